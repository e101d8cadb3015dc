/*
 * Shows saved charge-log rows from the SQLite file "batteryChargeLog.db" in the app's files
 * directory, and can delete every row after a confirmation dialog. onCreate opens a connection
 * kept in a field, makes sure the table exists, and binds the "tab1" query to the list through a
 * cursor adapter. onDestroy releases that cursor and connection. Deleting uses a second,
 * short-lived connection, then closes this screen and opens the charge history screen.
 */
package galtetia.SmartBatteryManagement;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import app.battery.util.BaseActivity;
import app.battery.util.ChargeHistoryDb;

public class ProMonthChargeLogActivity extends BaseActivity {

    ListView listView;
    /**
     * Holds the query result bound to the adapter. It belongs to this activity and is closed in
     * onDestroy.
     */
    Cursor cursor = null;
    /**
     * Opened in onCreate and closed in onDestroy. It stays null if opening fails.
     */
    SQLiteDatabase database;
    SimpleCursorAdapter adapter;

    private void closeActivity() {
        finish();
    }

    /**
     * Opens its own connection and creates the table first, so deleting also works on a fresh
     * file, then closes the connection. The finally block runs even when opening or deleting
     * fails, so the screen is always replaced by the charge history screen, and errors are
     * silently ignored.
     */
    public void clearChargeLog() {
        try {
            String strDb = getFilesDir().getPath() + "/" + "batteryChargeLog.db";
            SQLiteDatabase sqliteDb = openOrCreateDatabase(strDb, MODE_PRIVATE, null);

            if ((sqliteDb != null)) {
                ChargeHistoryDb.createTable(sqliteDb);
                ChargeHistoryDb.deleteAllRecords(sqliteDb);
                sqliteDb.close();
            }
        } catch (SQLiteCantOpenDatabaseException e) {
        } catch (Exception e) {
        } finally {
            finish();
            Intent intent = new Intent(this, ProChargeHistoryActivity.class);
            startActivity(intent);
        }

        return;
    }

    /**
     * Does nothing while the activity is finishing. An adapter is built only when the query
     * returns at least one row, so an empty or failed query leaves the list without an adapter.
     * The four columns fill the four text views in the same order.
     */
    public void loadChargeLog(String strTabId) {
        if (isFinishing() == false) {
            try {
                cursor = ChargeHistoryDb.queryRecords(database, strTabId);
                if ((cursor != null) && (cursor.getCount() > 0)) {
                    // Ties the cursor to the activity lifecycle. onDestroy undoes this before
                    // closing it.
                    startManagingCursor(cursor);
                    String[] from = new String[]{"_charge_time", "_end_date", "_note_column1", "_note_column2"};
                    int[] to = new int[]{R.id.logTextView1, R.id.logTextView2, R.id.logTextView3, R.id.logTextView4};

                    adapter = new SimpleCursorAdapter(this, R.layout.pro_charge_log_item_new, cursor, from, to);
                    this.listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onBackPressed()
    {
        this.closeActivity();
    }

    public void onBtnBackClicked(View v)
    {
        this.closeActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pro_activity_charge_log_all);

        // Any failure, such as the database not opening, is swallowed. The screen then shows an
        // empty list, and the database field may still be null.
        try {
            listView = (ListView) findViewById(R.id.cLoglist);

            String strDb = getFilesDir().getPath() + "/" + "batteryChargeLog.db";
            this.database = openOrCreateDatabase(strDb, MODE_PRIVATE, null);

            ChargeHistoryDb.createTable(database);
            this.loadChargeLog("tab1");
        } catch (Exception e) {
        }
    }

    public void onDeleteAllHistory(View view) {
        Button btnCancel;
        Button btnConfirm;
        TextView txtContent;
        final Dialog dialog;

        try {
            if (isFinishing() == false) {
                dialog = new Dialog(ProMonthChargeLogActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.pro_activity_question_dialog);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                txtContent = dialog.findViewById(R.id.txtContent);
                // The dialog's question text comes from the string resource cont_25.
                txtContent.setText(getResources().getString(R.string.cont_25));

                btnCancel = dialog.findViewById(R.id.buttonCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.buttonCancel) {
                            if (isFinishing() == false && dialog != null && dialog.isShowing())
                                dialog.dismiss();
                        }
                    }
                });

                btnConfirm = dialog.findViewById(R.id.buttonConfirm);
                btnConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getId() == R.id.buttonConfirm) {

                            // The dialog is dismissed before clearChargeLog, because that call
                            // finishes this activity.
                            if (isFinishing() == false && dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            clearChargeLog();
                        }
                    }
                });

                dialog.show();
            }

        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Management is stopped before closing, and the isClosed check avoids closing the cursor
        // twice.
        if(this.cursor != null && this.cursor.isClosed() == false) {
            stopManagingCursor(this.cursor);
            this.cursor.close();
        }

        if(this.database != null)
            this.database.close();
    }
}
