/*
 * Tests the charge-history screen, with today and yesterday tabs, summary and all-records buttons,
 * and delete-all, against a real charge log. The log is filled through ChargeLogTask as the
 * service would fill it. The tests then open the screen from the main screen and read back the
 * list rows, the dialog and the database. The static helpers here, for the clock, the log, taps,
 * lists and the delete-all dialog, are reused by the other charge-log tests. Each test first moves
 * the default time zone so that local time is about noon, and restores the old zone afterwards,
 * because rows are filed by local day.
 */
package galtetia.SmartBatteryManagement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import app.battery.util.ChargeHistoryDb;
import app.battery.util.DateFormatter;
import app.charge.ChargeLogTask;

@RunWith(RobolectricTestRunner.class)
public class ProChargeHistoryActivityTest {

    /**
     * Holds the zone that was active before the test, so that tearDown can restore it and later
     * tests are not affected.
     */
    private TimeZone savedZone;

    @Before
    public void setUp() {
        savedZone = nearNoon();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    /**
     * The log files charges by local day. Setting the local time near noon keeps a charge started
     * hours ago on today and one a day ago on yesterday, whenever the test runs. Returns the zone
     * to restore.
     */
    static TimeZone nearNoon() {
        // The caller must restore this zone after the test, because TimeZone.setDefault changes it
        // for the whole JVM.
        TimeZone saved = TimeZone.getDefault();
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks the offset that turns the current UTC hour into local hour 12. At 03:xx UTC this
        // gives "GMT+09:00", and at 20:xx UTC it gives "GMT-08:00". The %+03d format always writes
        // a sign and two digits, across the full range from +12 to -11.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", 12 - utcHour)));
        return saved;
    }

    /** A charge as the service logs it on unplug: plugged in minutesAgo at startLevel, unplugged now at level. */
    static void charge(int minutesAgo, int startLevel, int level, String type) throws Exception {
        Context ctx = Device.app();
        // Stores the start time and start level that the task reads as the beginning of the
        // charge, backdated by minutesAgo minutes. For example, 45 gives a start 2,700,000 ms
        // before now.
        ctx.getSharedPreferences("SBMSPP", 0).edit()
                .putString("logStartDt", DateFormatter.formatTime("yyyy-MM-dd HH:mm:ss",
                        System.currentTimeMillis() - minutesAgo * 60000L))
                .putString("logStartRate", String.valueOf(startLevel)).commit();
        // get() blocks until the background work finishes, so the row is already in the database
        // when this returns.
        new ChargeLogTask(ctx, "NONPLUG").execute(String.valueOf(level), "CHARGE", type).get();
        // Runs the main-looper work that the task posted after finishing, so nothing from it
        // spills into the screen the test opens next.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A battery-health caution row (overheat "OH", over-voltage "OV", cold "CO"), starting now. */
    static void caution(String type) throws Exception {
        Context ctx = Device.app();
        ctx.getSharedPreferences("SBMSPP", 0).edit()
                .putString("logStartDt", DateFormatter.formatNow("yyyy-MM-dd HH:mm:ss")).commit();
        // Only the start time is set here; the first two arguments differ from a charge, and the
        // type selects the caution kind.
        new ChargeLogTask(ctx, "CAUTION").execute("caution", "CAUTION", type).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static int logCount() {
        // Opens the log file that the app keeps in its files directory; flag 0 opens it
        // read-write. The database is closed before returning, so the count is a snapshot.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Device.app().getFilesDir().getPath() + "/batteryChargeLog.db", null, 0);
        int count = ChargeHistoryDb.queryRecords(db, "tab1").getCount();
        db.close();
        return count;
    }

    /** Taps the button showing the given text and builds the screen it starts. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T tap(Activity from, int text, Class<T> expected) {
        // Finds the first button with that text, searching from the window root.
        click(from.getWindow().getDecorView(), from.getString(text));
        // Robolectric removes the intent from the started-activity queue when it is read, so a
        // second tap on the same screen sees the next intent.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // setup() takes the new screen through create, start and resume, so its lists are filled
        // before it is returned.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /**
     * Searches depth-first for a Button whose text equals the given string. It returns
     * performClick's result, which is false for a button with no click listener, so in that case
     * the search moves on.
     */
    static boolean click(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    static ProChargeHistoryActivity openHistory() {
        ProMainActivity main = Robolectric.buildActivity(ProMainActivity.class).setup().get();
        return tap(main, R.string.main_history, ProChargeHistoryActivity.class);
    }

    /** Answers the delete-all question, which must ask to delete all charge records. */
    static void answerDeleteAll(boolean confirm) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Also checks the question text, so a dialog about something else fails here instead of
        // being answered.
        assertTrue(dialog.isShowing());
        assertEquals(Device.app().getString(R.string.cont_25),
                ((TextView) dialog.findViewById(R.id.txtContent)).getText().toString());
        // Clicks either the confirm button or the cancel button, as chosen by the caller.
        dialog.findViewById(confirm ? R.id.buttonConfirm : R.id.buttonCancel).performClick();
    }

    private static ListAdapter adapter(ListView list) {
        ListAdapter adapter = list.getAdapter();
        // When a ListView has header or footer views, it wraps the adapter in a
        // HeaderViewListAdapter. Unwrapping it makes counts and positions refer to data rows only.
        return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
    }

    static int rows(ListView list) {
        // A list that was never given an adapter counts as 0 rows, so an empty day does not need
        // an adapter.
        return adapter(list) == null ? 0 : adapter(list).getCount();
    }

    /** The texts a list row shows. */
    static List<String> row(ListView list, int position) {
        // Builds the row view fresh from the adapter instead of reading what is on screen. Every
        // child of the row must be a TextView, or the cast below fails.
        ViewGroup item = (ViewGroup) adapter(list).getView(position, null, list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < item.getChildCount(); i++) {
            texts.add(((TextView) item.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /** A history row: minutes charged, end time (unplugged today), levels and change. */
    static void assertCharge(List<String> row, String minutes, String levels, String change) {
        assertEquals(minutes, row.get(0));
        // Only the date part of the end time is checked, because the minutes change with each run.
        // The unplug is always now, so it must be today.
        assertTrue(row.get(1), row.get(1).startsWith(DateFormatter.formatNow("yyyy-MM-dd") + " "));
        assertEquals(levels, row.get(2));
        assertEquals(change, row.get(3));
    }

    @Test
    public void todayAndYesterdayTabsListThatDaysCharges() throws Exception {
        // The first charge starts exactly one day ago, so with local time near noon it falls on
        // yesterday. The second charge starts 45 minutes ago and falls on today.
        charge(24 * 60, 50, 90, "NO");
        charge(45, 40, 85, "NO");

        ProChargeHistoryActivity history = openHistory();

        ListView todayList = history.findViewById(R.id.cLoglist);
        assertEquals(1, rows(todayList));
        // A rise from 40% to 85% is shown as "+45%", and the charge length is shown in whole
        // minutes.
        assertCharge(row(todayList, 0), "45", "40%  \u2192  85%", "+45%");

        ((TabHost) history.findViewById(R.id.tabHost)).setCurrentTab(1);
        // Yesterday's rows go to a separate list, cLoglist2, which the test reads after switching
        // to the second tab.
        ListView yesterdayList = history.findViewById(R.id.cLoglist2);
        assertEquals(1, rows(yesterdayList));
        assertCharge(row(yesterdayList, 0), "1440", "50%  \u2192  90%", "+40%");
    }

    @Test
    public void deleteAllAsksThenEmptiesTheLogAndShowsTheEmptyList() throws Exception {
        charge(45, 40, 85, "NO");
        ProChargeHistoryActivity history = openHistory();

        click(history.getWindow().getDecorView(), history.getString(R.string.layout_delete_all));
        answerDeleteAll(true);

        assertEquals(0, logCount());
        // A confirmed delete-all finishes this screen and starts a new copy of it. The test builds
        // that copy from the queued intent to see the empty list.
        assertTrue(history.isFinishing());
        Intent next = shadowOf(history).getNextStartedActivity();
        assertEquals(ProChargeHistoryActivity.class.getName(), next.getComponent().getClassName());
        ProChargeHistoryActivity emptied = Robolectric.buildActivity(ProChargeHistoryActivity.class, next).setup().get();
        assertEquals(0, rows(emptied.findViewById(R.id.cLoglist)));
    }

    @Test
    public void summaryAndAllRecordsButtonsOpenThoseScreens() {
        ProChargeHistoryActivity history = openHistory();

        // Both taps use the same history screen; because tap consumes each started intent, the
        // second check sees the all-records intent.
        tap(history, R.string.layout_summary, ProChargeLogActivity.class);
        tap(history, R.string.layout_all_records, ProMonthChargeLogActivity.class);
    }

    @Test
    public void cancellingDeleteAllKeepsTheLogAndTheScreen() throws Exception {
        charge(45, 40, 85, "NO");
        ProChargeHistoryActivity history = openHistory();

        click(history.getWindow().getDecorView(), history.getString(R.string.layout_delete_all));
        answerDeleteAll(false);

        // Cancelling must dismiss the dialog while leaving the single logged charge, the open
        // screen and its one row in place.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, logCount());
        assertFalse(history.isFinishing());
        assertEquals(1, rows(history.findViewById(R.id.cLoglist)));
    }
}
