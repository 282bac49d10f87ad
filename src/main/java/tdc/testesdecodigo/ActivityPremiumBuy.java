/*
 * Shows the premium purchase screen and a server-side approval percentage. onCreate wires four
 * buttons: one to the purchase dialog, two to external help pages opened through ACTION_VIEW
 * intents, and one to the promo-code screen. It then starts a background statistics request.
 * GetData(int) schedules a new GetData task after a delay, first cancelling any task still held in
 * the getData field, so only one request is tracked at a time. When the reply arrives, the task
 * hides the spinner and fills a circular gauge with the value GetTaxa derives from the approved
 * and rejected premium counts. A reply that fails to parse schedules a retry one second later.
 */
package tdc.testesdecodigo;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPremiumBuy extends ActivityHome {

    Button buttonclick, debitCard, giftCard, promoCode;
    CircularProgressBar aprovacaoPremiumProgress;
    TextView aprovacaoPremiumText;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        InflateLayout(R.layout.activity_premiumbuy, "", true);

        buttonclick = findViewById(R.id.buyPremium);
        debitCard = findViewById(R.id.debitCard);
        giftCard = findViewById(R.id.giftCard);
        promoCode = findViewById(R.id.promoCode);
        aprovacaoPremiumProgress = findViewById(R.id.aprovacaoPremiumProgress);
        aprovacaoPremiumText = findViewById(R.id.aprovacaoPremiumText);
        progressBar = findViewById(R.id.progressBar);

        // The gauge stays hidden until onPostExecute has a result to draw into it.
        aprovacaoPremiumProgress.setVisibility(View.INVISIBLE);

        buttonclick.setOnClickListener(view -> PremiumDialog());
        debitCard.setOnClickListener(view -> {
            Uri uri = Uri.parse("https://support.google.com/googleplay/answer/4646404");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        });
        giftCard.setOnClickListener(view -> {
            Uri uri = Uri.parse("https://play.google.com/intl/pt-PT_pt/about/giftcards/");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        });
        promoCode.setOnClickListener(view -> GoToActivity(new Intent(getApplicationContext(), ActivityPremiumPromo.class), false));

        // Even with a zero delay the request goes through the Handler's queue, so it starts after
        // onCreate returns rather than inside it.
        GetData(0);
    }

    void GetData(int time) {
        // A Handler built with no arguments binds to the calling thread's Looper. Called from
        // onCreate or from onPostExecute, that is the main thread, which is where
        // AsyncTask.execute is invoked.
        new Handler().postDelayed(() -> {
            if (getData != null) {
                getData.cancel(true);
                getData = null;
            }
            getData = new GetData();
            getData.execute();
        }, time);
    }
    GetData getData;

    @Override
    public void onResume() {
        instance = this;
        super.onResume();
        // Returning to this screen after premium was granted elsewhere, for example by the promo
        // screen setting isPremium, closes it instead of offering the purchase again.
        if (isPremium) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            CloseActivity();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Any item the drawer toggle does not consume, such as the home arrow, closes the
        // activity.
        CloseActivity();
        return true;
    }

    private class GetData extends AsyncTask<String, Void, String> {
        RequestHandler rh = new RequestHandler();

        @Override
        protected String doInBackground(String... params) {
            HashMap<String, String> data = new HashMap<>();

            // The POST body is an empty map, so nothing but the endpoint is sent. The raw response
            // string is parsed later, on the UI thread.
            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_statistics.php", data);
        }

        @Override
        protected void onPostExecute(String strFromDoInBg) {
            try {

                JSONObject json = new JSONObject(strFromDoInBg);
                JSONArray users = json.getJSONArray("result");

                // Every element of "result" redraws the same gauge, so when several elements
                // arrive the last one decides what is shown.
                for (int i = 0; i < users.length(); i++) {
                    if (getApplicationContext() == null) {
                        continue;
                    }

                    JSONObject c = users.getJSONObject(i);

                    progressBar.setVisibility(View.GONE);
                    aprovacaoPremiumProgress.setVisibility(View.VISIBLE);

                    aprovacaoPremiumProgress.setWidth(15);
                    aprovacaoPremiumProgress.setMax(100);
                    aprovacaoPremiumProgress.setProgressColor(Color.WHITE);
                    aprovacaoPremiumProgress.setProgressBackgroundColor(ContextCompat.getColor(ActivityPremiumBuy.this, R.color.colorPrimary));
                    aprovacaoPremiumProgress.setOnProgressListener(progress -> aprovacaoPremiumText.setText(Html.fromHtml(progress + "<small>%</small>")));
                    // The two count strings go through tryParse and then GetTaxa, and the result
                    // is drawn against a maximum of 100. The listener writes the value followed by
                    // a small percent sign, so a progress of 75 reads "75%".
                    aprovacaoPremiumProgress.setProgress(GetTaxa(tryParse(c.getString("aprovadospremium")), tryParse(c.getString("reprovadospremium"))));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Text that is not the expected JSON, or lacks "result" or either count key,
                // re-runs the whole request after 1000 ms, with no cap on the number of attempts.
                GetData(1000);
            }
        }
    }
}
