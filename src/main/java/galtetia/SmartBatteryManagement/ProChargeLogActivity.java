/*
 * Shows a two-tab charge log table, with no ads, plus six counters (full, normal, overcharge,
 * overheat, over-voltage, cold) read from the same batteryChargeLog.db as the history screen.
 * onCreate adds a titled header row to each list, opens the database, makes sure the table exists
 * and loads the first tab. Later tab switches call loadTab with the tab tag. loadTab runs the
 * short daily summary query, binds five columns per row to the matching list and copies the
 * counters from the first row, or sets them to zero when nothing comes back. onDestroy closes the
 * connection and the latest cursor.
 */
package galtetia.SmartBatteryManagement;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import app.battery.util.BaseActivity;
import app.battery.util.ChargeHistoryDb;

public class ProChargeLogActivity extends BaseActivity {
    ListView logList;
    ListView logList2;

    /**
     * Opened in onCreate, read by each loadTab call and closed in onDestroy.
     */
    SQLiteDatabase database;

    TabHost tabHost;

    /**
     * One view per count column of the query; loadTab fills them.
     */
    TextView fullCountText;
    TextView normalCountText;
    TextView overchargeCountText;
    TextView overVoltageCountText;
    TextView overheatCountText;
    TextView coldCountText;

    /**
     * Only the cursor from the latest loadTab call; onDestroy closes just this one.
     */
    Cursor cursor = null;


    private void close() {
        finish();
    }

    /**
     * Unlike on the history screen, loading here also updates the shared counters, so they always
     * reflect whichever tab was loaded last.
     */
    public void loadTab(final String tabName) {
        if(!isFinishing()) {
            try {
                cursor = ChargeHistoryDb.queryDailySummaryShort(database, tabName);

                if(cursor != null && cursor.getCount() > 0) {
                    // Registered with the activity so the cursor follows the activity lifecycle.
                    startManagingCursor(cursor);

                    // Positions match: _id to logTextView1, _start_date to logTextView2, _end_date
                    // to logTextView3, _charge_time to logTextView4 and _etc to logTextView5.
                    String[] from = { "_id", "_start_date", "_end_date",
                            "_charge_time", "_etc" };
                    int[] to = { R.id.logTextView1, R.id.logTextView2, R.id.logTextView3, R.id.logTextView4, R.id.logTextView5 };

                    // A fresh adapter is built on each load, so each tab's list keeps its own
                    // cursor.
                    SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.pro_charge_log_item, cursor, from, to);

                    if("tab1".equals(tabName)) {
                        logList.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }
                    else if("tab2".equals(tabName)) {
                        logList2.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                    }

                    // The counters are read from the first row; every row carries the same
                    // counts. The columns full_cnt through cold_cnt must be present in the query
                    // result.
                    cursor.moveToFirst();
                    // A new cursor starts before its first row, so the moveToFirst call above is
                    // needed before any getInt.
                    fullCountText.setText(String.valueOf(cursor.getInt(cursor.getColumnIndex("full_cnt"))));
                    normalCountText.setText(String.valueOf(cursor.getInt(cursor.getColumnIndex("normal_cnt"))));
                    overchargeCountText.setText(String.valueOf(cursor.getInt(cursor.getColumnIndex("overcharge_cnt"))));
                    overheatCountText.setText(String.valueOf(cursor.getInt(cursor.getColumnIndex("overheat_cnt"))));
                    overVoltageCountText.setText(String.valueOf(cursor.getInt(cursor.getColumnIndex("over_voltage_cnt"))));
                    coldCountText.setText(String.valueOf(cursor.getInt(cursor.getColumnIndex("cold_cnt"))));
                }
                else {
                    // An empty or null result sets every counter to 0, so the previous tab's
                    // counts do not stay on screen.
                    if(cursor != null)
                        cursor.close();
                    fullCountText.setText("0");
                    normalCountText.setText("0");
                    overchargeCountText.setText("0");
                    overheatCountText.setText("0");
                    overVoltageCountText.setText("0");
                    coldCountText.setText("0");
                }
            }
            catch (Exception e) {
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        close();
    }

    public void onBtnBackClicked(View v)
    {
        close();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pro_activity_charge_log);

        try {
            logList = (ListView) findViewById(R.id.cLoglist);
            logList2 = (ListView) findViewById(R.id.cLoglist2);
            tabHost = (TabHost) findViewById(R.id.tabHost);

            // The ids do not follow field order: overheat reads textView46 and over-voltage reads
            // textView47.
            fullCountText = (TextView) findViewById(R.id.textView43);
            normalCountText = (TextView) findViewById(R.id.textView44);
            overchargeCountText = (TextView) findViewById(R.id.textView45);
            overVoltageCountText = (TextView) findViewById(R.id.textView47);
            overheatCountText = (TextView) findViewById(R.id.textView46);
            coldCountText = (TextView) findViewById(R.id.textView49);

            // The full-screen flag hides the status bar on this screen.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // 첫번째 로그/추이보기에서 사용하는 view
            View header = getLayoutInflater().inflate(R.layout.pro_charge_log_item_header, logList, false);

            ((TextView) header.findViewById(R.id.textViewHeader1)).setText(getResources().getString(R.string.content_txt_75));
            ((TextView) header.findViewById(R.id.textViewHeader2)).setText(getResources().getString(R.string.content_txt_76));
            ((TextView) header.findViewById(R.id.textViewHeader3)).setText(getResources().getString(R.string.content_txt_77));
            ((TextView) header.findViewById(R.id.textViewHeader4)).setText(getResources().getString(R.string.content_txt_78));
            ((TextView) header.findViewById(R.id.textViewHeader5)).setText(getResources().getString(R.string.content_txt_79));

            // Headers are added before any adapter is set, which older ListView versions require;
            // they stay at the top of both tabs.
            logList.addHeaderView(header);

            // 두번째 로그/추이보기에서 사용하는 view
            View header2 = getLayoutInflater().inflate(R.layout.pro_charge_log_item_header, logList2, false);

            ((TextView) header2.findViewById(R.id.textViewHeader1)).setText(getResources().getString(R.string.content_txt_75));
            ((TextView) header2.findViewById(R.id.textViewHeader2)).setText(getResources().getString(R.string.content_txt_76));
            ((TextView) header2.findViewById(R.id.textViewHeader3)).setText(getResources().getString(R.string.content_txt_77));
            ((TextView) header2.findViewById(R.id.textViewHeader4)).setText(getResources().getString(R.string.content_txt_78));
            ((TextView) header2.findViewById(R.id.textViewHeader5)).setText(getResources().getString(R.string.content_txt_79));

            logList2.addHeaderView(header2);

            String dbPath = getFilesDir().getPath() + "/batteryChargeLog.db";

            // The same file and table setup as the history screen, done before the first query.
            database = openOrCreateDatabase(dbPath, Context.MODE_PRIVATE, null);
            ChargeHistoryDb.createTable(database);

            // Loaded directly because the listener is attached only after setCurrentTab(0), so the
            // initial selection fires no reload.
            loadTab("tab1");

            tabHost.setup();
            TabHost.TabSpec tabSpec1 = tabHost.newTabSpec("tab1");
            tabSpec1.setContent(R.id.cLoglist);
            tabSpec1.setIndicator(getResources().getString(R.string.content_txt_80));
            tabHost.addTab(tabSpec1);

            TabHost.TabSpec tabSpec2 = tabHost.newTabSpec("tab2");
            tabSpec2.setContent(R.id.cLoglist2);
            tabSpec2.setIndicator(getResources().getString(R.string.content_txt_81));
            tabHost.addTab(tabSpec2);

            tabHost.getTabWidget().setStripEnabled(false);
            tabHost.getTabWidget().setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            tabHost.setCurrentTab(0);

            for(int i=0; i<tabHost.getTabWidget().getChildCount(); i++) {
                TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                tv.setTextColor(getResources().getColor(R.color.colorxml_color_28));
            }

            // Each switch re-queries, refreshing both the list and the counters.
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

                @Override
                public void onTabChanged(String s) {
                    if("tab1".equals(s)) {
                        loadTab(s);
                    }
                    else if("tab2".equals(s)) {
                        loadTab(s);
                    }
                }

            });
        }
        catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Close DB
        if(cursor != null && !cursor.isClosed()) {
            // Unregistered before closing, so the activity does not manage a closed cursor.
            stopManagingCursor(cursor);
            cursor.close();
        }

        if(database != null) {
            // Closed after the cursor, because the cursor reads through this connection.
            database.close();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
