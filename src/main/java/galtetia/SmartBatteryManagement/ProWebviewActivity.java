/*
 * Shows a help or privacy web page in a WebView, choosing the page from the "ACTION" intent extra.
 * WebPageClient keeps the WebView hidden behind a progress bar while a page loads and reveals it
 * once content is committed, keeps followed links inside the same WebView, and answers certificate
 * errors with a dialog. The back key walks the WebView history before closing the screen.
 */
package galtetia.SmartBatteryManagement;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.battery.util.LocaleHelper;

public class ProWebviewActivity extends Activity {

    private WebSettings webSettings;
    private WebView webView;
    private TextView titleText;
    private ProgressBar progressBar;

    public void onBtnBackClicked(View v) {
        finish();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Only on Android 13 and later is the base context wrapped and the locale applied through
        // LocaleHelper; older versions attach the context unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            super.attachBaseContext(LocaleHelper.wrapContext(newBase));
            LocaleHelper.applyLocale(newBase);
        } else {
            super.attachBaseContext(newBase);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pro_activity_webview);

        webView = findViewById(R.id.webView);
        titleText = findViewById(R.id.textView13);
        progressBar = findViewById(R.id.progress1);
        webView.setWebViewClient(new WebPageClient());

        webView.setWebChromeClient(new WebChromeClient());
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webSettings.setSupportMultipleWindows(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);

        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        // Disabling the cache makes every opening fetch the page again rather than showing a
        // stored copy.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(true);

        // Stays empty unless the extra names one of the two known pages.
        String url = "";
        Intent it = getIntent();
        if (null != it) {
            String action = it.getStringExtra("ACTION");
            switch(action) {
                case "HELP":
                    url = "https://blog.example/187";
                    break;
                case "PRIVACY":
                    titleText.setText("");
                    url = "https://blog.example/169";
                    break;
            }
        }
        webView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Steps back through pages opened inside the WebView first; only when there is no history
        // does the key fall through and close the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private class WebPageClient extends WebViewClient {

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            // Reveals the page once its content is ready to draw, reversing what onPageStarted
            // hid.
            progressBar.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            progressBar.setVisibility(View.VISIBLE);
            webView.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ProWebviewActivity.this);

            String message = "SSL Certificate error.";
            // Picks the message from the primary error code; any code not listed keeps the generic
            // text.
            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    message = "The certificate authority is not trusted.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "The certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "The certificate Hostname mismatch.";
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = "The certificate is not yet valid.";
                    break;
            }

            builder.setTitle("SSL Certificate Error");
            builder.setMessage(message);
            // The dialog offers only a cancel button, which cancels the page load through the
            // handler.
            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Loading the URL here and returning true keeps every followed link inside this
            // WebView, so the progress handling above applies to it too.
            view.loadUrl(url);
            return true;
        }
    }
}
