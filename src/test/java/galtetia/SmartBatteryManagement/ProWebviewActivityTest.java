/*
 * Robolectric tests for the web page screen, opened from the main screen's help and privacy
 * buttons through the tap helper of ProChargeHistoryActivityTest. ShadowWebView supplies the last
 * loaded URL and a history the tests fill in. The tests check which page loads, that the back
 * control and back key first move back through page history before closing the screen, and that a
 * certificate error dialog lets the user only cancel.
 */
package galtetia.SmartBatteryManagement;

import static galtetia.SmartBatteryManagement.ProChargeHistoryActivityTest.click;
import static galtetia.SmartBatteryManagement.ProChargeHistoryActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ProWebviewActivityTest {

    private static ProWebviewActivity open(int button) {
        // A fresh main screen is built each time, and the screen that tapping the button with this
        // string starts is returned.
        ProMainActivity main = Robolectric.buildActivity(ProMainActivity.class).setup().get();
        return tap(main, button, ProWebviewActivity.class);
    }

    private static ShadowWebView page(ProWebviewActivity screen) {
        return shadowOf((WebView) screen.findViewById(R.id.webView));
    }

    @Test
    public void helpLoadsTheHelpPageAndBackLeaves() {
        ProWebviewActivity help = open(R.string.layout_help);

        assertEquals("https://blog.example/187", page(help).getLastLoadedUrl());
        // The back control is found by its text anywhere under the window's decor view and
        // clicked.
        click(help.getWindow().getDecorView(), help.getString(R.string.layout_back));
        assertTrue(help.isFinishing());
    }

    @Test
    public void privacyLoadsThePrivacyPageAndBackLeaves() {
        ProWebviewActivity privacy = open(R.string.main_privacy);

        assertEquals("https://blog.example/169", page(privacy).getLastLoadedUrl());
        // The privacy screen's textView13 is expected to be empty.
        assertEquals("", ((TextView) privacy.findViewById(R.id.textView13)).getText().toString());
        click(privacy.getWindow().getDecorView(), privacy.getString(R.string.layout_back));
        assertTrue(privacy.isFinishing());
    }

    @Test
    public void afterAFollowedLinkTheBackKeyReturnsToThePageInsteadOfLeaving() {
        ProWebviewActivity help = open(R.string.layout_help);
        WebView webView = help.findViewById(R.id.webView);
        page(help).pushEntryToHistory("https://blog.example/187");
        // Two history entries give WebView one step to go back.
        page(help).pushEntryToHistory("https://blog.example/200");

        // onKeyDown returns true, meaning the key was used to step back through history rather
        // than to close the screen.
        assertTrue(help.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("https://blog.example/187", webView.getUrl());
        assertFalse(webView.canGoBack());
        assertFalse(help.isFinishing());
    }

    @Test
    public void aCertificateErrorOffersOnlyToCancelTheLoad() {
        ProWebviewActivity help = open(R.string.layout_help);
        WebView webView = help.findViewById(R.id.webView);
        final StringBuilder answers = new StringBuilder();
        // The handler records each proceed or cancel call, so the test can see which one the
        // dialog made.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { answers.append("proceed "); }
            @Override public void cancel() { answers.append("cancel "); }
        };

        // The client's SSL callback is called directly with an expired-certificate error and no
        // certificate.
        webView.getWebViewClient().onReceivedSslError(webView, handler,
                new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, "https://blog.example/187"));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button is hidden, so cancel is the only choice offered.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Dialog button clicks are delivered through the main looper, so it is idled before the
        // recorded answers are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one cancel and no proceed must have been recorded.
        assertEquals("cancel ", answers.toString());
    }
}
