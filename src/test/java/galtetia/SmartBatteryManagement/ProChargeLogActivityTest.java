/*
 * Tests the charge-log summary screen, which is reached through the summary button on the history
 * screen. The log is filled with charges and caution rows through the shared helpers of
 * ProChargeHistoryActivityTest. Each tab lists that day's rows, and six counters by type follow
 * the selected tab. Local time is set near noon before each test and the old zone is restored
 * afterwards, so the day each row falls on is fixed.
 */
package galtetia.SmartBatteryManagement;

import static galtetia.SmartBatteryManagement.ProChargeHistoryActivityTest.caution;
import static galtetia.SmartBatteryManagement.ProChargeHistoryActivityTest.charge;
import static galtetia.SmartBatteryManagement.ProChargeHistoryActivityTest.openHistory;
import static galtetia.SmartBatteryManagement.ProChargeHistoryActivityTest.row;
import static galtetia.SmartBatteryManagement.ProChargeHistoryActivityTest.rows;
import static galtetia.SmartBatteryManagement.ProChargeHistoryActivityTest.tap;
import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ProChargeLogActivityTest {

    private TimeZone savedZone;

    @Before
    public void setUp() {
        savedZone = ProChargeHistoryActivityTest.nearNoon();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    private static ProChargeLogActivity openLog() {
        return tap(openHistory(), R.string.layout_summary, ProChargeLogActivity.class);
    }

    /** The six counters: full, normal, overcharge, overheat, over-voltage, cold. */
    private static String counters(ProChargeLogActivity log) {
        StringBuilder out = new StringBuilder();
        // Reads the counters in a fixed order and joins them with spaces, so a whole day's tally
        // is compared as one string, such as "1 2 1 1 1 2".
        for (int id : new int[] {R.id.textView43, R.id.textView44, R.id.textView45, R.id.textView46, R.id.textView47, R.id.textView49}) {
            out.append(((TextView) log.findViewById(id)).getText()).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void eachTabListsThatDaysRowsAndCountsThemByType() throws Exception {
        // One charge starts a day ago. Then four charges start between 610 and 45 minutes ago; at
        // local noon even 610 minutes ago is about 01:50, so all four stay on today. Four cautions
        // follow, starting now.
        charge(24 * 60, 50, 90, "NO");
        charge(610, 20, 100, "NO");
        charge(120, 30, 100, "FU");
        charge(60, 40, 70, "NO");
        charge(45, 40, 85, "NO");
        caution("OH");
        caution("OV");
        caution("CO");
        caution("CO");

        ProChargeLogActivity log = openLog();

        ListView today = log.findViewById(R.id.cLoglist);
        // Four charges plus four cautions make 8 rows today.
        assertEquals(8, rows(today));
        // Rows are newest first, so the four cautions logged last take rows 0 to 3 and the
        // 45-minute charge is row 4. Its fourth and fifth texts are the minutes and the end level.
        List<String> lastCharge = row(today, 4);
        assertEquals("45", lastCharge.get(3));
        assertEquals("85%", lastCharge.get(4));
        // The three "NO" charges today count as two normal and one overcharge. "FU" counts as
        // full, and the caution types give 1 overheat, 1 over-voltage and 2 cold.
        assertEquals("1 2 1 1 1 2", counters(log));

        // Yesterday has a single row: a charge of a day, logged as overcharge.
        ((TabHost) log.findViewById(R.id.tabHost)).setCurrentTab(1);
        ListView yesterday = log.findViewById(R.id.cLoglist2);
        assertEquals(1, rows(yesterday));
        assertEquals("1440", row(yesterday, 0).get(3));
        // The counters are recomputed for the selected tab; the day-long charge is tallied as
        // overcharge.
        assertEquals("0 0 1 0 0 0", counters(log));
    }

    @Test
    public void aDayWithoutChargesCountsZero() throws Exception {
        charge(45, 40, 85, "NO");

        ProChargeLogActivity log = openLog();
        assertEquals("0 1 0 0 0 0", counters(log));

        ((TabHost) log.findViewById(R.id.tabHost)).setCurrentTab(1);
        // With no rows on yesterday, the list has no data rows and every counter must read 0, not
        // keep today's values.
        assertEquals(0, rows(log.findViewById(R.id.cLoglist2)));
        assertEquals("0 0 0 0 0 0", counters(log));
    }
}
