/*
 * Robolectric tests of ChargeLogTask writing to batteryChargeLog.db in the files directory, read
 * back by raw SQL and through ChargeHistoryDb. startCharge stores a charge start as logStartDt and
 * logStartRate. run executes the task with an event and values, waits for its result, then idles
 * the main looper.
 */
package app.charge;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import app.battery.util.ChargeHistoryDb;
import app.battery.util.DateFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChargeLogTaskTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private void startCharge(int minutesAgo, String rate) {
        // logStartDt is set minutesAgo before now, so the stored charge time comes out as that
        // many minutes.
        ctx.getSharedPreferences("SBMSPP", 0).edit()
                .putString("logStartDt", DateFormatter.formatTime("yyyy-MM-dd HH:mm:ss",
                        System.currentTimeMillis() - minutesAgo * 60000L))
                .putString("logStartRate", rate).commit();
    }

    private void run(String event, String... values) throws Exception {
        // get() waits only for the background work. Idling the main looper then runs
        // onPostExecute.
        new ChargeLogTask(ctx, event).execute((Object[]) values).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SQLiteDatabase open() {
        // Flag 0 opens the file the task created for reading and writing.
        return SQLiteDatabase.openDatabase(ctx.getFilesDir().getPath() + "/batteryChargeLog.db", null, 0);
    }

    private static int count(Cursor cursor) {
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    @Test
    public void unplugWritesOneChargeRowAndClearsTheStart() throws Exception {
        startCharge(45, "40");
        // The values are the end level 85, the type CHARGE, and NO, which ends up in the _type
        // column.
        run("NONPLUG", "85", "CHARGE", "NO");

        SQLiteDatabase db = open();
        Cursor c = db.rawQuery("SELECT _charge_time, _type, _etc, _note_column1, _note_column2 FROM TB_CHARGE_HISTORY", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // The charge started 45 minutes ago at 40% and ended at 85%, giving 45 minutes and "+45%"
        // in the note.
        assertEquals(45, c.getInt(0));
        assertEquals("NO", c.getString(1));
        assertEquals("85%", c.getString(2));
        assertEquals("40%  \u2192  85%", c.getString(3));
        assertEquals("+45%", c.getString(4));
        c.close();
        db.close();
        // The unplug clears logStartDt to "", which is why the second unplug below finds no start.
        assertEquals("", ctx.getSharedPreferences("SBMSPP", 0).getString("logStartDt", "x"));

        // A second unplug with no new start writes nothing.
        run("NONPLUG", "85", "CHARGE", "NO");
        db = open();
        // The table still holds only the first row.
        assertEquals(1, count(ChargeHistoryDb.queryRecords(db, "tab1")));
        db.close();
    }

    @Test
    public void cautionRowsAreCountedByTypeAndListedNewestFirst() throws Exception {
        startCharge(30, "50");
        // Each caution's first value goes into _etc. Its last value, OH or CO, is what the daily
        // summary counts as overheat or cold.
        run("CAUTION", "hot", "CAUTION", "OH");
        run("CAUTION", "cold", "CAUTION", "CO");
        run("CAUTION", "cold again", "CAUTION", "CO");

        SQLiteDatabase db = open();
        Cursor all = ChargeHistoryDb.queryRecords(db, "tab1");
        assertEquals(3, all.getCount());
        all.moveToFirst();
        // Rows are listed newest first, so the last insert, "cold again", comes first.
        assertEquals("cold again", all.getString(all.getColumnIndex("_etc")));
        all.close();

        Cursor today = ChargeHistoryDb.queryDailySummary(db, "tab1");
        // One overheat row and two cold rows give overheat_cnt 1, cold_cnt 2 and full_cnt 0.
        assertEquals(3, today.getCount());
        today.moveToFirst();
        assertEquals(1, today.getInt(today.getColumnIndex("overheat_cnt")));
        assertEquals(2, today.getInt(today.getColumnIndex("cold_cnt")));
        assertEquals(0, today.getInt(today.getColumnIndex("full_cnt")));
        today.close();
        Cursor shortToday = ChargeHistoryDb.queryDailySummaryShort(db, "tab1");
        shortToday.moveToFirst();
        assertEquals(2, shortToday.getInt(shortToday.getColumnIndex("cold_cnt")));
        shortToday.close();
        // tab2 returns no rows for these cautions.
        assertEquals(0, count(ChargeHistoryDb.queryDailySummary(db, "tab2")));

        // deleteAllRecords empties the table.
        ChargeHistoryDb.deleteAllRecords(db);
        assertEquals(0, count(ChargeHistoryDb.queryRecords(db, "tab1")));
        db.close();
    }
}
