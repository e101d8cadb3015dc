/*
 * Stores charge sessions in the SQLite table TB_CHARGE_HISTORY and reads them back by day.
 * createTable must run before the insert and query methods can work. The two insert methods take
 * the session start time and start level from the "SBMSPP" preferences, under "logStartDt" and
 * "logStartRate". Other code sets these, and saveChargeSession clears the start time once the
 * session is closed. Dates are stored as zero-padded "yyyy-MM-dd HH:mm:ss" text, so the range
 * filters compare strings, which sort in time order. The query methods choose a day from a tab
 * name and return a raw cursor that the caller must close.
 */
package app.battery.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class ChargeHistoryDb {

    /**
     * Calling this again is harmless because of "if not exists", and a null database returns
     * without doing anything. An execSQL failure is printed and swallowed, so the caller cannot
     * tell whether the table exists.
     */
    public static void createTable(SQLiteDatabase sqlitedatabase) {
        if (sqlitedatabase == null)
            return;
        try {
            String s = "CREATE TABLE if not exists TB_CHARGE_HISTORY ";
            s = s + "(_id integer PRIMARY KEY autoincrement,";
            s = s + "_start_date VARCHAR(20),";
            s = s + "_end_date VARCHAR(20),";
            s = s + "_charge_time integer,";
            s = s + "_type VARCHAR(3),";
            s = s + "_note_column1 VARCHAR(10),";
            s = s + "_note_column2 VARCHAR(20),";
            s = s + "_note_column3 VARCHAR(30),";
            s = s + "_int_column1 integer,";
            s = s + "_int_column2 integer,";
            s = s + "_int_column3 integer,";
            s = s + "_etc VARCHAR(100)";
            s = s + ");";
            sqlitedatabase.execSQL(s);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps rows from yesterday and today and deletes every row that started earlier. For example,
     * a call made during day D deletes rows whose start is before "D-1 00:00:00". Unlike the other
     * writers, it has no null check and does not catch SQL errors.
     */
    public static void deleteOldRecords(SQLiteDatabase sqlitedatabase) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.add handles month and year rollover, so on the first of a month this gives the
        // last day of the previous month.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd");
        String yesterday = simpledateformat.format(calendar.getTime());
        // The comparison is on text and is correct only because stored start dates use this same
        // zero-padded pattern.
        String sql = "DELETE FROM TB_CHARGE_HISTORY WHERE _start_date <'" + yesterday + " 00:00:00'";
        sqlitedatabase.execSQL(sql);
    }

    /**
     * Closes the session marked by the "logStartDt" and "logStartRate" preferences. level is the
     * current level as an integer string, type is the row type, and change is always replaced by
     * the computed change.
     */
    public static void saveChargeSession(SQLiteDatabase sqlitedatabase, Context context, String level, String change, String type) {

        if (sqlitedatabase == null)
            return;

        // "SBMSPP" is the preference file shared with LocaleHelper and TtsSpeaker.
        SharedPreferences sharedpreferences = context.getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
        String startDate = sharedpreferences.getString("logStartDt", "");
        String startRate = sharedpreferences.getString("logStartRate", "0");

        // parseInt runs outside the try, so a non-numeric level or start rate throws to the caller
        // and leaves logStartDt as it was. For example, level "85" and start "40" give 45 and
        // change "+45"; level "40" and start "40" give 0 and change "0".
        int difference = Integer.parseInt(level) - Integer.parseInt(startRate);
        if (difference <= 0)
            change = String.valueOf(difference);
        else
            change = "+" + String.valueOf(difference);
        try {
            SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // An empty start date means no session is open, so nothing is written and the
            // preference is left alone.
            if (!startDate.isEmpty()) {
                Date date = simpledateformat.parse(startDate);
                // The current time goes through the same text pattern, which cuts it to whole
                // seconds like the stored start date.
                Date date1 = simpledateformat.parse(DateFormatter.formatNow("yyyy-MM-dd HH:mm:ss"));
                // Whole minutes, rounded down: a 125-second gap gives 2, and a 59-second gap gives
                // 0.
                long minutes = (date1.getTime() - date.getTime()) / 1000L / 60L;
                // Sessions shorter than a minute write no row, but the start date is still cleared
                // below.
                if (minutes > 0L) {
                    // minutes / 60 > 9 means at least 600 minutes (ten hours). At 599 minutes the
                    // quotient is 9 and the caller's type is kept; at 600 it is 10 and the type
                    // becomes "OC".
                    if (minutes > 0L && minutes / 60L > 9L)
                        type = "OC";
                    StringBuilder stringbuilder = new StringBuilder();
                    stringbuilder.append("INSERT INTO TB_CHARGE_HISTORY");
                    stringbuilder.append("(_start_date, _end_date, _charge_time, _type, ");
                    stringbuilder.append("_etc, _note_column1, _note_column2) VALUES('");
                    stringbuilder.append(startDate);
                    stringbuilder.append("','").append(DateFormatter.formatNow("yyyy-MM-dd HH:mm:ss"));
                    stringbuilder.append("',").append(minutes);
                    stringbuilder.append(",'").append(type);
                    // _etc gets the end level, _note_column1 gets "start% → end%", and
                    // _note_column2 gets the signed change. With start 40 and level 85, these are
                    // "85%", "40%  →  85%" and "+45%".
                    stringbuilder.append("','").append(level).append("%");
                    stringbuilder.append("','").append(startRate).append("%  \u2192  ").append(level).append("%");
                    stringbuilder.append("','").append(change).append("%')");
                    String sql = stringbuilder.toString();
                    sqlitedatabase.execSQL(sql);
                }
                // This runs whenever a start date was present and both dates parsed, even if no
                // row was inserted. A repeated call therefore writes nothing. A parse failure
                // skips it, so the session stays open.
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("logStartDt", "");
                editor.apply();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes one row covering the time since the stored start, with no minimum length. It parses
     * logStartDt unconditionally: when that value is empty, the parse throws, the catch prints the
     * error, and no row is written. logStartDt is not cleared here.
     */
    public static void insertChargeRecord(SQLiteDatabase sqlitedatabase, Context context, String value, String event, String type) {
        if (sqlitedatabase == null)
            return;

        SharedPreferences sharedpreferences = context.getSharedPreferences("SBMSPP", Context.MODE_PRIVATE);
        String storedStartDate = sharedpreferences.getString("logStartDt", "");
        String startRate = sharedpreferences.getString("logStartRate", "0");

        try {
            SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String startDate = "";

            Date date = simpledateformat.parse(storedStartDate);
            Date date1 = simpledateformat.parse(DateFormatter.formatNow("yyyy-MM-dd HH:mm:ss"));
            // This is the same rounded-down minute count, but it is not checked for being above
            // zero, so rows with 0 minutes are inserted.
            long minutes = (date1.getTime() - date.getTime()) / 1000L / 60L;
            if (minutes > 0L && minutes / 60L > 9L)
                type = "OC";
            // For "CHARGE", the row runs from the stored start to now. For any other event, both
            // dates are now, but _charge_time still holds the minutes since the stored start.
            startDate = "CHARGE".equals(event) ? storedStartDate : DateFormatter.formatNow("yyyy-MM-dd HH:mm:ss");

            StringBuilder stringbuilder = new StringBuilder();
            stringbuilder.append("INSERT INTO TB_CHARGE_HISTORY");
            stringbuilder.append("(_start_date, _end_date, _charge_time, _type, _etc) VALUES('");
            stringbuilder.append(startDate);
            stringbuilder.append("','").append(DateFormatter.formatNow("yyyy-MM-dd HH:mm:ss"));
            stringbuilder.append("',").append(minutes);
            stringbuilder.append(",'").append(type);
            // Only for "CHARGE" is "%" appended to value in _etc. For example, value "85" is
            // stored as "85%", while other events store value exactly as given.
            String sql = (new StringBuilder())
                    .append(stringbuilder.toString())
                    .append("','")
                    .append("CHARGE".equals(event) ? (new StringBuilder()).append(value).append("%'").toString() : (new StringBuilder()).append(value).append("'").toString())
                    .append(")")
                    .toString();
            sqlitedatabase.execSQL(sql);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * The columns are _id, _start_date, _end_date, _charge_time, _etc, _note_column1 and
     * _note_column2, ordered by _id descending so the newest insert comes first. The caller owns
     * and must close the cursor.
     */
    public static Cursor queryRecords(SQLiteDatabase sqlitedatabase, String tab) {

        String day = "";
        if ("tab1".equals(tab)) {
            day = DateFormatter.formatNow("yyyy-MM-dd");
        } else if ("tab2".equals(tab)) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            try {
                SimpleDateFormat simpledateformat1 = new SimpleDateFormat("yyyy-MM-dd");
                day = simpledateformat1.format(calendar.getTime());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The date is computed but the query returns every record
        StringBuilder stringbuilder1 = new StringBuilder();
        stringbuilder1.append("SELECT _id, _start_date, _end_date, _charge_time, _etc ,_note_column1 ,_note_column2 ");
        stringbuilder1.append("FROM TB_CHARGE_HISTORY ");
        stringbuilder1.append("ORDER BY _id DESC");
        return sqlitedatabase.rawQuery(stringbuilder1.toString(), null);
    }

    /**
     * "tab1" selects today and "tab2" yesterday. Any other tab leaves day empty.
     */
    public static Cursor queryDailySummary(SQLiteDatabase sqlitedatabase, String tab) {

        String day = "";
        if ("tab1".equals(tab)) {
            day = DateFormatter.formatNow("yyyy-MM-dd");
        } else if ("tab2".equals(tab)) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            try {
                SimpleDateFormat simpledateformat1 = new SimpleDateFormat("yyyy-MM-dd");
                day = simpledateformat1.format(calendar.getTime());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        StringBuilder stringbuilder = new StringBuilder();
        // The day's rows are cross-joined with six single-row COUNT subqueries, so each returned
        // row carries the same totals: full_cnt for FU, normal_cnt for NO, overcharge_cnt for OC,
        // overheat_cnt for OH, over_voltage_cnt for OV and cold_cnt for CO. With three rows that
        // day, two of them NO, all three rows show normal_cnt 2. If the day has no rows, the
        // cursor is empty and no count can be read.
        stringbuilder.append("SELECT * FROM ( SELECT _id, _start_date, _end_date, _charge_time, _etc ,_note_column1 ,_note_column2 ");
        // The bounds include both ends and cover the whole day down to the second.
        stringbuilder.append("FROM TB_CHARGE_HISTORY WHERE _start_date >='").append(day).append(" 00:00:00' AND _start_date <='").append(day).append(" 23:59:59' ");
        stringbuilder.append("),(SELECT COUNT(1) AS full_cnt FROM TB_CHARGE_HISTORY WHERE _start_date >=");
        stringbuilder.append("'").append(day).append(" 00:00:00' AND _start_date <='").append(day).append(" 23:59:59' AND _type = 'FU'");
        stringbuilder.append("),(SELECT COUNT(1) AS normal_cnt FROM TB_CHARGE_HISTORY WHERE _start_date >=");
        stringbuilder.append("'").append(day).append(" 00:00:00' AND _start_date <='").append(day).append(" 23:59:59' AND _type = 'NO'");
        stringbuilder.append("),(SELECT COUNT(1) AS overcharge_cnt FROM TB_CHARGE_HISTORY WHERE _start_date >=");
        stringbuilder.append("'").append(day).append(" 00:00:00' AND _start_date <='").append(day).append(" 23:59:59' AND _type = 'OC'");
        stringbuilder.append("),(SELECT COUNT(1) AS overheat_cnt FROM TB_CHARGE_HISTORY WHERE _start_date >=");
        stringbuilder.append("'").append(day).append(" 00:00:00' AND _start_date <='").append(day).append(" 23:59:59' AND _type = 'OH'");
        stringbuilder.append("),(SELECT COUNT(1) AS over_voltage_cnt FROM TB_CHARGE_HISTORY WHERE _start_date >=");
        stringbuilder.append("'").append(day).append(" 00:00:00' AND _start_date <='").append(day).append(" 23:59:59' AND _type = 'OV'");
        stringbuilder.append("),(SELECT COUNT(1) AS cold_cnt FROM TB_CHARGE_HISTORY WHERE _start_date >=");
        stringbuilder.append("'").append(day).append(" 00:00:00' AND _start_date <='").append(day).append(" 23:59:59' AND _type = 'CO')");
        stringbuilder.append(" ORDER BY _id DESC");
        return sqlitedatabase.rawQuery(stringbuilder.toString(), null);
    }

    /**
     * This is the same cross join and the same six per-type counts as queryDailySummary, but the
     * inner select leaves out _note_column1 and _note_column2.
     */
    public static Cursor queryDailySummaryShort(SQLiteDatabase sqlitedatabase, String tab) {
        String day = "";
        if ("tab1".equals(tab)) {
            day = DateFormatter.formatNow("yyyy-MM-dd");
        } else if ("tab2".equals(tab)) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            try {
                SimpleDateFormat simpledateformat1 = new SimpleDateFormat("yyyy-MM-dd");
                day = simpledateformat1.format(calendar.getTime());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("SELECT * FROM ( SELECT _id, _start_date, _end_date, _charge_time, _etc  FROM TB_CHARGE_HISTORY WHERE _start_date >=");
        stringbuilder.append("'").append(day).append(" 00:00:00' AND _start_date <='").append(day).append(" 23:59:59' ");
        stringbuilder.append("),(SELECT COUNT(1) AS full_cnt FROM TB_CHARGE_HISTORY WHERE _start_date >=");
        stringbuilder.append("'").append(day).append(" 00:00:00' AND _start_date <='").append(day).append(" 23:59:59' AND _type = 'FU'");
        stringbuilder.append("),(SELECT COUNT(1) AS normal_cnt FROM TB_CHARGE_HISTORY WHERE _start_date >=");
        stringbuilder.append("'").append(day).append(" 00:00:00' AND _start_date <='").append(day).append(" 23:59:59' AND _type = 'NO'");
        stringbuilder.append("),(SELECT COUNT(1) AS overcharge_cnt FROM TB_CHARGE_HISTORY WHERE _start_date >=");
        stringbuilder.append("'").append(day).append(" 00:00:00' AND _start_date <='").append(day).append(" 23:59:59' AND _type = 'OC'");
        stringbuilder.append("),(SELECT COUNT(1) AS overheat_cnt FROM TB_CHARGE_HISTORY WHERE _start_date >=");
        stringbuilder.append("'").append(day).append(" 00:00:00' AND _start_date <='").append(day).append(" 23:59:59' AND _type = 'OH'");
        stringbuilder.append("),(SELECT COUNT(1) AS over_voltage_cnt FROM TB_CHARGE_HISTORY WHERE _start_date >=");
        stringbuilder.append("'").append(day).append(" 00:00:00' AND _start_date <='").append(day).append(" 23:59:59' AND _type = 'OV'");
        stringbuilder.append("),(SELECT COUNT(1) AS cold_cnt FROM TB_CHARGE_HISTORY WHERE _start_date >=");
        stringbuilder.append("'").append(day).append(" 00:00:00' AND _start_date <='").append(day).append(" 23:59:59' AND _type = 'CO')");
        stringbuilder.append(" ORDER BY _id DESC");
        return sqlitedatabase.rawQuery(stringbuilder.toString(), null);
    }

    /**
     * SQLite AUTOINCREMENT never reuses ids, so new rows continue numbering after the last id
     * deleted here.
     */
    public static void deleteAllRecords(SQLiteDatabase sqlitedatabase) {
        sqlitedatabase.execSQL("DELETE FROM TB_CHARGE_HISTORY");
    }
}
