package tdc.testesdecodigo;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ActivityPolicyView extends ActivityHome {

    boolean error;

    WebView webView;

    /**
     * Posts the retries, so onDestroy can drop the one still pending.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        InflateLayout(R.layout.activity_policyview, getString(R.string.politica), false);

        webView = findViewById(R.id.webView);

        GetPageFromWeb();
    }

    /**
     * Loads the policy page. Each error retries after 5 s while the screen is open, and the loading
     * dialog stays open until a load finishes without error.
     */
    void GetPageFromWeb() {

        // The dialog is created only once, so retries reuse it.
        if (progressDialog == null) {
            LoadingWindow();
        }

        // Reset for each attempt, so a successful retry can close the dialog.
        error = false;

        webView.clearCache(true);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // onPageFinished also fires for the failed page and for about:blank. This flag
                // stops those from closing the dialog.
                error = true;

                webView.loadUrl("about:blank");

                handler.postDelayed(() -> {
                    GetPageFromWeb();
                }, 5000);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (!error) {
                    progressDialog.cancel();
                }
            }
        });

        webView.loadUrl(ActivityHome.URL + "privacidade");

    }

    @Override
    protected void onDestroy() {
        // A pending retry would keep reloading the closed screen every 5 s and keep it in memory
        handler.removeCallbacksAndMessages(null);
        webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first; only a second back press leaves the screen.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            CloseActivity();
        }
    }
}
