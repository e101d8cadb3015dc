/*
 * Tests the all-records screen, which is opened from the history screen, using the charge-log
 * helpers of ProChargeHistoryActivityTest. It checks that every charge is listed newest first,
 * whatever its day. It also checks that a confirmed delete-all empties the log, finishes the
 * screen and returns to the history screen. Local time is set near noon before each test and
 * restored afterwards, so the charges fall on known days.
 */
package galtetia.SmartBatteryManagement;

import static galtetia.SmartBatteryManagement.ProChargeHistoryActivityTest.answerDeleteAll;
import static galtetia.SmartBatteryManagement.ProChargeHistoryActivityTest.assertCharge;
import static galtetia.SmartBatteryManagement.ProChargeHistoryActivityTest.charge;
import static galtetia.SmartBatteryManagement.ProChargeHistoryActivityTest.click;
import static galtetia.SmartBatteryManagement.ProChargeHistoryActivityTest.logCount;
import static galtetia.SmartBatteryManagement.ProChargeHistoryActivityTest.openHistory;
import static galtetia.SmartBatteryManagement.ProChargeHistoryActivityTest.row;
import static galtetia.SmartBatteryManagement.ProChargeHistoryActivityTest.rows;
import static galtetia.SmartBatteryManagement.ProChargeHistoryActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ProMonthChargeLogActivityTest {

    private TimeZone savedZone;

    @Before
    public void setUp() {
        savedZone = ProChargeHistoryActivityTest.nearNoon();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    private static ProMonthChargeLogActivity openAllRecords() {
        return tap(openHistory(), R.string.layout_all_records, ProMonthChargeLogActivity.class);
    }

    @Test
    public void listsEveryChargeNewestFirst() throws Exception {
        // The charges span yesterday and today, so one list holding all three shows that this
        // screen does not filter by day.
        charge(24 * 60, 50, 90, "NO");
        charge(120, 30, 100, "FU");
        charge(45, 40, 85, "NO");

        ListView list = openAllRecords().findViewById(R.id.cLoglist);

        assertEquals(3, rows(list));
        // Newest first: the 45-minute charge is at the top, and the one that started 1440 minutes
        // ago is at the bottom. A rise from 30% to 100% shows as "+70%".
        assertCharge(row(list, 0), "45", "40%  \u2192  85%", "+45%");
        assertCharge(row(list, 1), "120", "30%  \u2192  100%", "+70%");
        assertCharge(row(list, 2), "1440", "50%  \u2192  90%", "+40%");
    }

    @Test
    public void deleteAllEmptiesTheLogAndReturnsToTheHistory() throws Exception {
        charge(24 * 60, 50, 90, "NO");
        charge(45, 40, 85, "NO");
        ProMonthChargeLogActivity all = openAllRecords();

        click(all.getWindow().getDecorView(), all.getString(R.string.layout_delete_all));
        answerDeleteAll(true);

        // Reads the database directly, so the check does not depend on what either screen shows.
        assertEquals(0, logCount());
        assertTrue(all.isFinishing());
        // Unlike the history screen, which restarts itself, this screen sends the user to the
        // history screen after a delete-all.
        assertEquals(ProChargeHistoryActivity.class.getName(),
                shadowOf(all).getNextStartedActivity().getComponent().getClassName());
    }
}
