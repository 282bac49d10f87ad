package tdc.testesdecodigo;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ActivityFaqs extends ActivityHome {

    /**
     * Set when a load fails, so the finish of the blank page loaded afterwards does not dismiss
     * the loading dialog.
     */
    boolean error;
    WebView webView;
    /**
     * Posts the retries, so onDestroy can drop the one still pending.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Inicializa a ActivityHome
        InflateLayout(R.layout.activity_faqs, getString(R.string.faqs2), false);
        webView = findViewById(R.id.webView);
        GetPageFromWeb();
    }
    void GetPageFromWeb(){
        //inicializa o dialog de loading, se não tiver sido inicializado ainda
        if(progressDialog == null)
            LoadingWindow();

        // Reset on every attempt, so a retry that succeeds can cancel the dialog.
        error = false;

        webView.clearCache(true);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                //Em caso de erro, tenta carregar a página novamente após 5 segundos
                error = true;
                webView.loadUrl("about:blank");
                // There is no retry limit while the screen is open: each failure schedules another
                // full attempt after 5000 ms.
                handler.postDelayed(() -> GetPageFromWeb(), 5000);
            }

            //Quando a página termina de carregar, cancela a progressDialog
            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                if(!error) {
                    progressDialog.cancel();
                }
            }

        });

        webView.loadUrl(URL +"ajuda");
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
        // Back closes an open drawer first; only a second press leaves.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawers();
            return;
        }
        CloseActivity();
    }
}
