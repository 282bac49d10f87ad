/*
 * Shows a web payment page in a WebView and watches it for a completed transaction. GetPageFromWeb
 * opens a loading dialog if none exists, enables JavaScript and DOM storage, and loads the page
 * for the uid stored in prefsPerfil. A load error blanks the view and calls GetPageFromWeb again
 * after five seconds, so loading repeats until it succeeds. The page reports the outcome through
 * JavaScript alerts. One whose text contains "Transaction completed" marks the user premium in
 * memory, in the drawer and in prefsPerfil.
 */
package tdc.testesdecodigo;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ActivityPremiumPaypal extends ActivityHome {

    WebView webView;
    /**
     * Set by onReceivedError so that onPageFinished, which also fires for the failed load and for
     * the blank page, leaves the loading dialog open until a retry loads cleanly.
     */
    boolean error;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        InflateLayout(R.layout.activity_policyview, getString(R.string.premium), false);

        webView = findViewById(R.id.webView);

        GetPageFromWeb();
    }

    void GetPageFromWeb() {
        if (progressDialog == null) {
            LoadingWindow();
        }
        error = false;

        // The cache is emptied on every attempt, so each retry fetches the page from the network
        // again.
        webView.clearCache(true);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                error = true;
                webView.loadUrl("about:blank");
                new Handler().postDelayed(ActivityPremiumPaypal.this::GetPageFromWeb, 5000);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!error) {
                    progressDialog.cancel();
                }
            }
        });
        webView.loadUrl(URL + "paypal_v3.php?uid=" + prefsPerfil.getString("uid", ""));
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Alerts without this text are only acknowledged and change no state.
                if (message.contains("Transaction completed")) {
                    ShowMessage(getString(R.string.purchasesuccessfull), R.drawable.ic_verified, new DialogButtons(view1 -> CloseActivity()));
                    isPremium = true;
                    drawerPremium.setVisibility(View.VISIBLE);
                    SharedPreferences.Editor editor = prefsPerfil.edit();
                    editor.putBoolean("premium", true);
                    editor.apply();
                }
                // Releases the page's script, which waits for the alert to be answered
                result.confirm();
                return true;
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            CloseActivity();
        }
    }
}
