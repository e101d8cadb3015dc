/*
 * Shows charge history in two tabbed lists, with an adaptive banner ad below, and lets the user
 * erase that history. onCreate opens batteryChargeLog.db in the app's files directory, makes sure
 * the table exists and fills the first tab. Each later tab switch calls loadTab with the tab's
 * tag, which queries a daily summary and binds it to the matching list through a
 * SimpleCursorAdapter. loadTab and onDestroy share the database field and the latest cursor, and
 * onDestroy closes both. Erasing goes through a confirmation dialog to resetDatabase, which
 * empties the table over its own connection and restarts this screen.
 */
package galtetia.SmartBatteryManagement;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import app.battery.util.BaseActivity;
import app.battery.util.ChargeHistoryDb;

public class ProChargeHistoryActivity extends BaseActivity {
    ListView logList;
    ListView logList2;

    /**
     * Opened in onCreate, used by every loadTab call and closed only in onDestroy.
     */
    SQLiteDatabase database;

    TabHost tabHost;

    SimpleCursorAdapter adapter;
    /**
     * Holds only the cursor from the latest loadTab call; earlier ones were handed to
     * startManagingCursor, and onDestroy closes just this one.
     */
    Cursor cursor = null;
    /**
     * Stays null until the runnable posted in setupAds runs, which is why each lifecycle method
     * checks it before use.
     */
    private AdView adView;
    private FrameLayout adContainer;

    private void close() {
        finish();
    }

    /**
     * Converts the container width from pixels to dp, the unit the adaptive size call expects: a
     * 1080 px container at density 2.75 gives (int) 392.7 = 392 dp.
     */
    private AdSize computeAdSize(FrameLayout frameLayout) {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        float density = metrics.density;
        float widthPixels = frameLayout.getWidth();
        // A container that has not been laid out yet reports 0, so the full screen width is used
        // instead.
        if (widthPixels == 0) {
            widthPixels = metrics.widthPixels;
        }
        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Builds a fresh banner on each call; clearing the container first keeps repeated calls from
     * stacking banners.
     */
    private void loadBannerAd() {
        adView = new AdView(this.getApplicationContext());
        adView.setAdUnitId(getString(R.string.banner_ad_unit_id));

        adContainer.removeAllViews();
        adContainer.addView(adView);

        // The size is computed and set before loadAd, because a banner cannot load without one.
        AdSize adSize = computeAdSize(adContainer);
        adView.setAdSize(adSize);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    public void setupAds() {
        // The initialization callback is empty, so loading the banner does not wait for it.
        MobileAds.initialize(this, initializationStatus -> {
        });

        adContainer = (FrameLayout) findViewById(R.id.ad_view_container);
        // Posting defers loading until after the current UI pass, which gives the container a
        // chance to be measured so computeAdSize gets a real width.
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                loadBannerAd();
            }
        });
    }

    public void resetDatabase() {

        // This local shadows the field, so the reset works over a separate connection to the same
        // file and closes that connection itself.
        SQLiteDatabase database = null;

        try {
            database = openOrCreateDatabase(getFilesDir().getPath() + "/batteryChargeLog.db", Context.MODE_PRIVATE, null);

            if(database != null) {
                // Creating the table first lets the delete succeed even when the file has only
                // just been created.
                ChargeHistoryDb.createTable(database);

                // delete all records
                ChargeHistoryDb.deleteAllRecords(database);

                database.close();
            }
        }
        catch(SQLiteCantOpenDatabaseException e) {
        }
        catch (Exception e) {
        }
        finally {
            // reopen this screen so the emptied history is shown
            finish();
            // This runs whether the open or the delete succeeded or threw, so the user always
            // lands on a fresh instance, and this instance's onDestroy then closes the field
            // connection.
            Intent intent = new Intent(this, ProChargeHistoryActivity.class);
            startActivity(intent);
        }
    }

    public void onAllChargeLogClicked(View v) {
        Intent intent = new Intent(this, ProMonthChargeLogActivity.class);
        startActivity(intent);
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

        // The layout must be set before setupAds and the findViewById calls below, because they
        // look up its views.
        setContentView(R.layout.pro_activity_charge_log_new);

        // ad support
        setupAds();

        try {
            logList = (ListView) findViewById(R.id.cLoglist);
            logList2 = (ListView) findViewById(R.id.cLoglist2);
            tabHost = (TabHost) findViewById(R.id.tabHost);

            String dbPath = getFilesDir().getPath() + "/batteryChargeLog.db";
            database = openOrCreateDatabase(dbPath, Context.MODE_PRIVATE, null);
            // Ensures the table exists before the first query, for example on first launch.
            ChargeHistoryDb.createTable(database);

            // The first tab is filled directly because the change listener is attached only after
            // setCurrentTab(0), so the initial selection fires no reload.
            loadTab("tab1");

            tabHost.setup();
            TabHost.TabSpec tabSpec1 = tabHost.newTabSpec("tab1");
            // Each tab shows one of the two lists already in the layout; the tags tab1 and tab2
            // are the same strings loadTab compares against.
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
                // Assumes each tab indicator holds a TextView with the standard title id;
                // otherwise the cast fails.
                TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
                tv.setTextColor(getResources().getColor(R.color.colorxml_color_28));
            }

            // Re-queries on every switch, so a tab shows current data each time it is opened.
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

    public void onDeleteAllHistory(View view) {
        try {
            // Skips the dialog while the activity is closing, since its window would no longer be
            // usable.
            if(!isFinishing()) {
                final Dialog dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.pro_activity_question_dialog);
                // A transparent window background lets the dialog layout draw its own shape.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                TextView txt = (TextView) dialog.findViewById(R.id.txtContent);
                txt.setText(getResources().getString(R.string.cont_25));

                Button btnCancel = (Button) dialog.findViewById(R.id.buttonCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(v.getId() == R.id.buttonCancel) {
                            if(!isFinishing() && dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    }
                });

                Button btnConfirm = (Button) dialog.findViewById(R.id.buttonConfirm);
                btnConfirm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(v.getId() == R.id.buttonConfirm) {
                            // The dialog is dismissed before resetDatabase finishes this activity,
                            // so it does not outlive its window.
                            if(!isFinishing() && dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }

                            resetDatabase();
                        }
                    }
                });

                dialog.show();
            }
        }
        catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        // ad support
        if (adView != null) {
            // The ad view is released before super.onDestroy, while the activity is still valid.
            adView.destroy();
        }

        super.onDestroy();

        // Close DB
        if(cursor != null && !cursor.isClosed()) {
            // The cursor is unregistered before closing, so the activity no longer tries to manage
            // a closed cursor.
            stopManagingCursor(cursor);
            cursor.close();
        }

        if(database != null) {
            // Closed after the cursor, because the cursor reads through this connection.
            database.close();
        }
    }

    public void onLandscapeClicked(View v) {
        Intent intent = new Intent(this, ProChargeLogActivity.class);
        startActivity(intent);
    }

    @Override
    public void onPause() {
        // ad support
        if (adView != null) {
            // The ad is paused before the activity pauses, and onResume resumes it only after
            // super.onResume.
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // ad support
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Queries the summary for the given tab tag and binds it to that tag's list; a tag other than
     * tab1 or tab2 is queried but bound to nothing.
     */
    public void loadTab(final String tabName) {
        if(!isFinishing()) {
            try {
                cursor = ChargeHistoryDb.queryDailySummary(database, tabName);

                if(cursor != null) {
                    // An empty result is closed at once and no adapter is set, so the list keeps
                    // whatever adapter it had before.
                    if(cursor.getCount() > 0) {
                        // Hands the cursor to the activity so it is deactivated and requeried
                        // along with the activity lifecycle.
                        startManagingCursor(cursor);

                        // Columns map by position: _charge_time to logTextView1, _end_date to
                        // logTextView2 and the two note columns to logTextView3 and logTextView4;
                        // the cursor must also contain an _id column, which SimpleCursorAdapter
                        // requires.
                        String[] from = {"_charge_time", "_end_date",
                                "_note_column1", "_note_column2"};
                        int[] to = {R.id.logTextView1, R.id.logTextView2, R.id.logTextView3, R.id.logTextView4};

                        adapter = new SimpleCursorAdapter(this, R.layout.pro_charge_log_item_new, cursor, from, to);

                        if("tab1".equals(tabName)) {
                            logList.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                        else if("tab2".equals(tabName)) {
                            logList2.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                        cursor.close();
                }
            }
            catch (IllegalStateException e) {
                e.printStackTrace();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
