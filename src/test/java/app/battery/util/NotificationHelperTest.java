/*
 * Robolectric tests of NotificationHelper, read through the shadow NotificationManager. From API
 * 26 the alarm and plain notifications appear under id 1006 on channel-danger-alert only about 5 s
 * after the call, so awaitText1006 polls for them. The complete notification is posted at once,
 * under an id taken from the clock. The last test forces SDK_INT to 25 and checks the separate
 * title and text, the fixed id 1004, and that everything is posted at once.
 */
package app.battery.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import galtetia.SmartBatteryManagement.ProMainActivity;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    /**
     * The application context is the one NotificationHelper posts through, so the shadow below
     * sees every notification it posts.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE));

    private static String text(Notification n) {
        // String.valueOf turns a missing text into "null", so a comparison fails instead of
        // throwing.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The text of notification 1006 once it reads as expected; it is posted from a Timer thread after 5 s. */
    private String awaitText1006(String expected) throws InterruptedException {
        // Polls up to 80 times at 100 ms, about 8 s, which is longer than the 5 s delay. It
        // returns the last text seen, or null, so a failed assertion shows what was actually
        // there.
        for (int i = 0; i < 80; i++) {
            Notification n = notifications.getNotification(1006);
            if (n != null && expected.equals(text(n))) {
                // The channel is checked only once the expected text has arrived.
                assertEquals("channel-danger-alert", n.getChannelId());
                return text(n);
            }
            Thread.sleep(100);
        }
        Notification n = notifications.getNotification(1006);
        return n == null ? null : text(n);
    }

    @Test
    public void alarmNotificationNamesEachHealthFiveSecondsLater() throws Exception {
        String[] expected = {"The battery is overheating.", "The battery voltage is too high.", "The battery is too cold."};
        // These are the BatteryManager codes for overheat, over voltage and cold, paired by index
        // with the expected texts.
        int[] health = {3, 5, 7};
        for (int i = 0; i < health.length; i++) {
            NotificationHelper.showAlarmNotification(ctx, health[i]);
            // From API 26 the title and message are joined in the text as "Battery caution\n"
            // followed by the message.
            assertEquals("Battery caution\n" + expected[i], awaitText1006("Battery caution\n" + expected[i]));
        }
    }

    @Test
    public void notificationShowsTheGivenText() throws Exception {
        NotificationHelper.showNotification(ctx, "Unplug the charger.");
        // Checked right after the call: nothing is posted yet, which shows the delay.
        assertNull(notifications.getNotification(1006));
        assertEquals("Battery caution\nUnplug the charger.", awaitText1006("Battery caution\nUnplug the charger."));
        // The full-screen intent opens ProMainActivity.
        assertEquals(ProMainActivity.class.getName(), shadowOf(notifications.getNotification(1006).fullScreenIntent)
                .getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void completeNotificationIsPostedAtOnceOnItsChannel() {
        long before = System.currentTimeMillis();
        NotificationHelper.showCompleteNotification(ctx);

        Notification n = null;
        // The id is the posting time in milliseconds mod 10000, so every millisecond between
        // before and now is tried. For example, a post at a time ending in 12345678 ms gets id
        // 5678.
        for (long t = before; n == null && t <= System.currentTimeMillis(); t++) {
            n = notifications.getNotification((int) (t % 10000));
        }
        assertEquals("channel-complete", n.getChannelId());
        assertEquals("Charging is complete.", text(n));
        assertEquals(ProMainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void beforeApi26TheyArePostedAtOnceWithATitle() {
        int sdk = Build.VERSION.SDK_INT;
        // Forces SDK_INT to 25 by reflection. The finally block restores it so that later tests
        // run at the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            NotificationHelper.showAlarmNotification(ctx, 7);
            Notification alarm = notifications.getNotification(1006);
            assertEquals("Battery caution", String.valueOf(alarm.extras.getCharSequence(Notification.EXTRA_TITLE)));
            assertEquals("The battery is too cold.", text(alarm));

            NotificationHelper.showNotification(ctx, "Unplug the charger.");
            assertEquals("Unplug the charger.", text(notifications.getNotification(1006)));

            NotificationHelper.showCompleteNotification(ctx);
            // Below API 26 the complete notification uses id 1004, and its text is the unplug
            // message. The count is 2 because the plain notification replaced the alarm at 1006.
            Notification complete = notifications.getNotification(1004);
            assertEquals("Charging is complete.", String.valueOf(complete.extras.getCharSequence(Notification.EXTRA_TITLE)));
            assertEquals("Unplug the charger.", text(complete));
            assertEquals(2, notifications.size());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
