/*
 * Shows aggregate app statistics fetched from the server as animated bars and percentage labels.
 * onCreate binds every view and then calls GetData(0). That method hides the content, shows the
 * loading panel and posts a job on the main-thread handler. The job cancels any earlier task and
 * starts a new GetData AsyncTask. The task POSTs a request in the background, then parses the
 * "result" array in onPostExecute and fills each section. A parse failure schedules another load
 * one second later, and onDestroy drops both the pending job and the running task.
 */
package tdc.testesdecodigo;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen built on ActivityHome, which supplies the drawer, layout inflation, CloseActivity and the
 * base URL used here. Its view fields must all be bound in onCreate before the first load
 * finishes, because onPostExecute writes to every one of them.
 */
public class ActivityStatistics extends ActivityHome {
    ScrollView scrollView;
    LinearLayout loadingPannel;
    ProgressBar feminino;
    TextView femininoTxt;
    ProgressBar masculino;
    TextView masculinoTxt;
    CircularProgressBar aprovacaoPremiumProgress;
    TextView aprovacaoPremiumText;
    TextView aprovacaoPremium;
    CircularProgressBar aprovacaoSemPremiumProgress;
    TextView aprovacaoSemPremiumText;
    TextView aprovacaoSemPremium;
    CircularProgressBar aprovacaoFemininosProgress;
    TextView aprovacaoFemininosText;
    TextView aprovacaoFemininos;
    CircularProgressBar aprovacaoMasculinosProgress;
    TextView aprovacaoMasculinosText;
    TextView aprovacaoMasculinos;
    CircularProgressBar certasProgress;
    TextView certasText;
    TextView certas;
    CircularProgressBar aprovadosProgress;
    TextView aprovadosText;
    TextView aprovados;
    ProgressBar idades1;
    TextView idades1Txt;
    ProgressBar idades2;
    TextView idades2Txt;
    ProgressBar idades3;
    TextView idades3Txt;
    ProgressBar idades4;
    TextView idades4Txt;
    ProgressBar idades5;
    TextView idades5Txt;
    ProgressBar idades6;
    TextView idades6Txt;
    TextView distrito1;
    ProgressBar distrito1Progress;
    TextView distrito1Txt;
    TextView distrito2;
    ProgressBar distrito2Progress;
    TextView distrito2Txt;
    TextView distrito3;
    ProgressBar distrito3Progress;
    TextView distrito3Txt;
    TextView distrito4;
    ProgressBar distrito4Progress;
    TextView distrito4Txt;

    /**
     * District counts indexed in step with distritosNames. Index 0 is held at zero, and indexes 1
     * to 21 take the per-district keys of the response. The array is reordered in place by the
     * descending sort, so after a load only the first four slots are meaningful for display.
     */
    int[] distritos = new int[22];
    /**
     * Replaced in onCreate by the distritos_perfil resource array. The sort indexes this array up
     * to distritos.length, so the resource must hold at least 22 names, listed in the same order
     * as the keys read into distritos.
     */
    String[] distritosNames = new String[22];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // InflateLayout comes before the findViewById calls, since those calls can only find views
        // once the statistics layout is set.
        super.onCreate(savedInstanceState);
        InflateLayout(R.layout.activity_statistics, getString(R.string.statistics), true);

        // Entry i of this array names the count stored in distritos[i]. The sort moves both arrays
        // together, so they stay paired.
        distritosNames = getResources().getStringArray(R.array.distritos_perfil);

        //scrollView fica invisivel até os dados serem preenchidos
        loadingPannel = findViewById(R.id.loadingPanel);
        scrollView = findViewById(R.id.scrollView);

        feminino = findViewById(R.id.feminino);
        femininoTxt = findViewById(R.id.femininoTxt);
        masculino = findViewById(R.id.masculino);
        masculinoTxt = findViewById(R.id.masculinoTxt);

        certasProgress = findViewById(R.id.certasProgress);
        certasText = findViewById(R.id.certasText);
        certas = findViewById(R.id.certas);
        aprovadosProgress = findViewById(R.id.aprovadosProgress);
        aprovadosText = findViewById(R.id.aprovadosText);
        aprovados = findViewById(R.id.aprovados);

        idades1 = findViewById(R.id.idades1);
        idades1Txt = findViewById(R.id.idades1Txt);
        idades2 = findViewById(R.id.idades2);
        idades2Txt = findViewById(R.id.idades2Txt);
        idades3 = findViewById(R.id.idades3);
        idades3Txt = findViewById(R.id.idades3Txt);
        idades4 = findViewById(R.id.idades4);
        idades4Txt = findViewById(R.id.idades4Txt);
        idades5 = findViewById(R.id.idades5);
        idades5Txt = findViewById(R.id.idades5Txt);
        idades6 = findViewById(R.id.idades6);
        idades6Txt = findViewById(R.id.idades6Txt);

        distrito1 = findViewById(R.id.distrito1);
        distrito1Progress = findViewById(R.id.distrito1Progress);
        distrito1Txt = findViewById(R.id.distrito1Txt);
        distrito2 = findViewById(R.id.distrito2);
        distrito2Progress = findViewById(R.id.distrito2Progress);
        distrito2Txt = findViewById(R.id.distrito2Txt);
        distrito3 = findViewById(R.id.distrito3);
        distrito3Progress = findViewById(R.id.distrito3Progress);
        distrito3Txt = findViewById(R.id.distrito3Txt);
        distrito4 = findViewById(R.id.distrito4);
        distrito4Progress = findViewById(R.id.distrito4Progress);
        distrito4Txt = findViewById(R.id.distrito4Txt);

        aprovacaoPremiumProgress = findViewById(R.id.aprovacaoPremiumProgress);
        aprovacaoPremiumText = findViewById(R.id.aprovacaoPremiumText);
        aprovacaoPremium = findViewById(R.id.aprovacaoPremium);
        aprovacaoSemPremiumProgress = findViewById(R.id.aprovacaoSemPremiumProgress);
        aprovacaoSemPremiumText = findViewById(R.id.aprovacaoSemPremiumText);
        aprovacaoSemPremium = findViewById(R.id.aprovacaoSemPremium);
        aprovacaoFemininosProgress = findViewById(R.id.aprovacaoFemininosProgress);
        aprovacaoFemininosText = findViewById(R.id.aprovacaoFemininosText);
        aprovacaoFemininos = findViewById(R.id.aprovacaoFemininos);
        aprovacaoMasculinosProgress = findViewById(R.id.aprovacaoMasculinosProgress);
        aprovacaoMasculinosText = findViewById(R.id.aprovacaoMasculinosText);
        aprovacaoMasculinos = findViewById(R.id.aprovacaoMasculinos);

        // A zero delay still goes through the handler, so the request starts only after onCreate
        // returns, when every field above is already bound.
        GetData(0);
    }

    //region //MENUS E OPTIONS
    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only closes the screen when no drawer is open.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
            mDrawerLayout.closeDrawers();
        else CloseActivity();
    }
    @Override
    protected void onDestroy() {
        // A pending or running load would keep retrying every second for the closed screen
        handler.removeCallbacksAndMessages(null);
        // A cancelled AsyncTask skips onPostExecute, so a response that arrives after this point
        // never writes to the views of the destroyed screen.
        if (getData != null) getData.cancel(true);
        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle consumes the home button to open or close the drawer. Any other
        // selected item closes the screen.
        if (mDrawerToggle.onOptionsItemSelected(item)) return true;
        CloseActivity();
        return true;
    }
    //endregion

    //region //FUNCOES GERAIS
    GetData getData;
    /**
     * Posts the loads, so onDestroy can drop the one still pending.
     */
    Handler handler = new Handler();
    /**
     * Starts a load after the given delay: 0 from onCreate, 1000 from the retry path. The content
     * is hidden at the moment of the call, not when the job runs, so a retry shows the loading
     * panel again straight away.
     */
    void GetData(int milliseconds){
        scrollView.setVisibility(View.GONE);
        loadingPannel.setVisibility(View.VISIBLE);
        // handler was made with the screen, so it posts to the main thread, and AsyncTask.execute
        // must be called from there.
        handler.postDelayed(() -> {
            // Only one request is kept alive. An earlier task is cancelled before a new one
            // starts, so a stale response cannot overwrite newer data.
            if(getData != null){
                getData.cancel(true);
                getData = null;
            }
            getData = new GetData();
            getData.execute();
        }, milliseconds);
    }
    /**
     * Background fetch plus UI update. doInBackground runs off the main thread and only makes the
     * request. onPostExecute runs on the main thread and does all parsing and view work.
     */
    private class GetData extends AsyncTask<String, Void, String> {
        /**
         * Each task gets its own RequestHandler, because a new GetData is made for every load.
         */
        RequestHandler rh = new RequestHandler();
        @Override
        protected String doInBackground(String... arg0) {
            HashMap<String, String> data = new HashMap<>();
            // The POST carries an empty parameter map. Whatever string sendPostRequest returns
            // goes straight to onPostExecute as the JSON text.
            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_statistics.php", data);
        }
        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(String json) {
            // Any JSONException in this block, including one from getString when a key is absent,
            // ends the update at that point and goes to the retry below. Views already filled keep
            // their new values.
            try {
                JSONObject jsonObject = new JSONObject(json);
                // The response must be an object holding a "result" array. If that array is empty
                // the loop never runs, so the loading panel stays up and no retry is scheduled.
                JSONArray jsonArray = jsonObject.getJSONArray("result");
                // Every entry writes to the same views, so with several entries the last one
                // decides what stays on screen.
                for(int i = 0; i < jsonArray.length(); i++){
                    // An entry is skipped when there is no application context, because the color
                    // lookups below need one.
                    if(getApplicationContext() == null) continue;
                    JSONObject objectData = jsonArray.getJSONObject(i);

                    //Feminino/Masculino
                    {
                        // GetTaxa gets the female count as its first argument and the male count
                        // as its second. The male bar below swaps the two. Each bar animates from
                        // 0 to the int value of the result over 1000 ms, slowing toward the end.
                        ProgressBarAnimation anim = new ProgressBarAnimation(feminino, 0, GetTaxa(tryParse(objectData.getString("feminino")), tryParse(objectData.getString("masculino"))).intValue());
                        anim.setDuration(1000);
                        anim.setInterpolator(new DecelerateInterpolator());
                        feminino.startAnimation(anim);
                        // The listener is attached after startAnimation, which is still in time:
                        // Android runs animation frames on later draws of the main thread, never
                        // inside this call. Each frame's value is written with a smaller percent
                        // sign.
                        anim.setOnProgressListener(currentValue -> femininoTxt.setText(Html.fromHtml(currentValue + "<small>%</small>")));

                        anim = new ProgressBarAnimation(masculino, 0, GetTaxa(tryParse(objectData.getString("masculino")), tryParse(objectData.getString("feminino"))).intValue());
                        anim.setDuration(1000);
                        anim.setInterpolator(new DecelerateInterpolator());
                        masculino.startAnimation(anim);
                        anim.setOnProgressListener(currentValue -> masculinoTxt.setText(Html.fromHtml(currentValue + "<small>%</small>")));
                    }
                    //Certas/Erradas
                    {
                        // The label reads "right / total", where total is right plus wrong.
                        // Numbers are grouped by the device locale, so 1234 right and 766 wrong
                        // give "1,234 / 2,000" in English and "1.234 / 2.000" in Portuguese.
                        String texto = String.format(Locale.getDefault(),"%,d", tryParse(objectData.getString("certas"))) +
                                " / " + String.format(Locale.getDefault(),"%,d", tryParse(objectData.getString("certas")) + tryParse(objectData.getString("erradas")));
                        certas.setText(texto);
                        // The circular bars get a max of 100 and the primary color each time,
                        // before their value is set.
                        certasProgress.setMax(100);
                        certasProgress.setProgressColor(ContextCompat.getColor(getApplicationContext(),R.color.colorPrimary));
                        certasProgress.setOnProgressListener(currentValue -> certasText.setText(Html.fromHtml(currentValue + "<small>%</small>")));
                        // The arguments follow the same order as the bars above: the right answers
                        // first, the wrong answers second, and the result goes to the circular bar
                        // unconverted.
                        certasProgress.setProgress(GetTaxa(tryParse(objectData.getString("certas")), tryParse(objectData.getString("erradas"))));
                    }
                    //Aprovados/Reprovados
                    {
                        // Same label pattern as above, with approved over approved plus failed.
                        String texto = String.format(Locale.getDefault(),"%,d", tryParse(objectData.getString("aprovados"))) +
                                " / " + String.format(Locale.getDefault(),"%,d", tryParse(objectData.getString("aprovados")) + tryParse(objectData.getString("reprovados")));
                        aprovados.setText(texto);
                        aprovadosProgress.setMax(100);
                        aprovadosProgress.setProgressColor(ContextCompat.getColor(getApplicationContext(),R.color.colorPrimary));
                        aprovadosProgress.setOnProgressListener(currentValue -> aprovadosText.setText(Html.fromHtml(currentValue + "<small>%</small>")));
                        aprovadosProgress.setProgress(GetTaxa(tryParse(objectData.getString("aprovados")), tryParse(objectData.getString("reprovados"))));
                    }
                    //Idades
                    {
                        // Six age-bracket counts, read once and reused for all six bars.
                        int idades1I = tryParse(objectData.getString("idades1"));
                        int idades2I = tryParse(objectData.getString("idades2"));
                        int idades3I = tryParse(objectData.getString("idades3"));
                        int idades4I = tryParse(objectData.getString("idades4"));
                        int idades5I = tryParse(objectData.getString("idades5"));
                        int idades6I = tryParse(objectData.getString("idades6"));

                        // Each bracket is weighed against the sum of the other five. With counts
                        // 10, 20, 30, 40, 0, 0, the first bar gets GetTaxa(10, 90) and the fourth
                        // gets GetTaxa(40, 60).
                        ProgressBarAnimation anim = new ProgressBarAnimation(idades1, 0, GetTaxa(idades1I, idades2I + idades3I + idades4I + idades5I + idades6I).intValue());
                        anim.setDuration(1000);
                        anim.setInterpolator(new DecelerateInterpolator());
                        idades1.startAnimation(anim);
                        anim.setOnProgressListener(currentValue -> idades1Txt.setText(Html.fromHtml(currentValue + "<small>%</small>")));

                        anim = new ProgressBarAnimation(idades2, 0, GetTaxa(idades2I, idades1I + idades3I + idades4I + idades5I + idades6I).intValue());
                        anim.setDuration(1000);
                        anim.setInterpolator(new DecelerateInterpolator());
                        idades2.startAnimation(anim);
                        anim.setOnProgressListener(currentValue -> idades2Txt.setText(Html.fromHtml(currentValue + "<small>%</small>")));

                        anim = new ProgressBarAnimation(idades3, 0, GetTaxa(idades3I, idades1I + idades2I + idades4I + idades5I + idades6I).intValue());
                        anim.setDuration(1000);
                        anim.setInterpolator(new DecelerateInterpolator());
                        idades3.startAnimation(anim);
                        anim.setOnProgressListener(currentValue -> idades3Txt.setText(Html.fromHtml(currentValue + "<small>%</small>")));

                        anim = new ProgressBarAnimation(idades4, 0, GetTaxa(idades4I, idades1I + idades2I + idades3I + idades5I + idades6I).intValue());
                        anim.setDuration(1000);
                        anim.setInterpolator(new DecelerateInterpolator());
                        idades4.startAnimation(anim);
                        anim.setOnProgressListener(currentValue -> idades4Txt.setText(Html.fromHtml(currentValue + "<small>%</small>")));

                        anim = new ProgressBarAnimation(idades5, 0, GetTaxa(idades5I, idades1I + idades2I + idades3I + idades4I + idades6I).intValue());
                        anim.setDuration(1000);
                        anim.setInterpolator(new DecelerateInterpolator());
                        idades5.startAnimation(anim);
                        anim.setOnProgressListener(currentValue -> idades5Txt.setText(Html.fromHtml(currentValue + "<small>%</small>")));

                        anim = new ProgressBarAnimation(idades6, 0, GetTaxa(idades6I, idades1I + idades2I + idades3I + idades4I + idades5I).intValue());
                        anim.setDuration(1000);
                        anim.setInterpolator(new DecelerateInterpolator());
                        idades6.startAnimation(anim);
                        anim.setOnProgressListener(currentValue -> idades6Txt.setText(Html.fromHtml(currentValue + "<small>%</small>")));
                    }
                    //PremiumNoPremium
                    {
                        // Approvals are split into two groups here, keyed "premium" and
                        // "nopremium". Each group has its own "approved / approved plus failed"
                        // label and its own circular bar.
                        String texto = String.format(Locale.getDefault(),"%,d", tryParse(objectData.getString("aprovadospremium"))) +
                                " / " + String.format(Locale.getDefault(),"%,d", tryParse(objectData.getString("aprovadospremium")) + tryParse(objectData.getString("reprovadospremium")));
                        aprovacaoPremium.setText(texto);
                        aprovacaoPremiumProgress.setMax(100);
                        aprovacaoPremiumProgress.setProgressColor(ContextCompat.getColor(getApplicationContext(),R.color.colorPrimary));
                        aprovacaoPremiumProgress.setOnProgressListener(currentValue -> aprovacaoPremiumText.setText(Html.fromHtml(currentValue + "<small>%</small>")));
                        aprovacaoPremiumProgress.setProgress(GetTaxa(tryParse(objectData.getString("aprovadospremium")), tryParse(objectData.getString("reprovadospremium"))));

                        texto = String.format(Locale.getDefault(),"%,d", tryParse(objectData.getString("aprovadosnopremium"))) +
                                " / " + String.format(Locale.getDefault(),"%,d", tryParse(objectData.getString("aprovadosnopremium")) + tryParse(objectData.getString("reprovadosnopremium")));
                        aprovacaoSemPremium.setText(texto);
                        aprovacaoSemPremiumProgress.setMax(100);
                        aprovacaoSemPremiumProgress.setProgressColor(ContextCompat.getColor(getApplicationContext(),R.color.colorPrimary));
                        aprovacaoSemPremiumProgress.setOnProgressListener(currentValue -> aprovacaoSemPremiumText.setText(Html.fromHtml(currentValue + "<small>%</small>")));
                        aprovacaoSemPremiumProgress.setProgress(GetTaxa(tryParse(objectData.getString("aprovadosnopremium")), tryParse(objectData.getString("reprovadosnopremium"))));
                    }
                    //MasculinoFeminino
                    {
                        // Same two-group pattern, split by the feminine and masculine key
                        // suffixes.
                        String texto = String.format(Locale.getDefault(),"%,d", tryParse(objectData.getString("aprovadosfeminino"))) +
                                " / " + String.format(Locale.getDefault(),"%,d", tryParse(objectData.getString("aprovadosfeminino")) + tryParse(objectData.getString("reprovadosfeminino")));
                        aprovacaoFemininos.setText(texto);
                        aprovacaoFemininosProgress.setMax(100);
                        aprovacaoFemininosProgress.setProgressColor(ContextCompat.getColor(getApplicationContext(),R.color.colorPrimary));
                        aprovacaoFemininosProgress.setOnProgressListener(currentValue -> aprovacaoFemininosText.setText(Html.fromHtml(currentValue + "<small>%</small>")));
                        aprovacaoFemininosProgress.setProgress(GetTaxa(tryParse(objectData.getString("aprovadosfeminino")), tryParse(objectData.getString("reprovadosfeminino"))));

                        texto = String.format(Locale.getDefault(),"%,d", tryParse(objectData.getString("aprovadosmasculino"))) +
                                " / " + String.format(Locale.getDefault(),"%,d", tryParse(objectData.getString("aprovadosmasculino")) + tryParse(objectData.getString("reprovadosmasculino")));
                        aprovacaoMasculinos.setText(texto);
                        aprovacaoMasculinosProgress.setMax(100);
                        aprovacaoMasculinosProgress.setProgressColor(ContextCompat.getColor(getApplicationContext(),R.color.colorPrimary));
                        aprovacaoMasculinosProgress.setOnProgressListener(currentValue -> aprovacaoMasculinosText.setText(Html.fromHtml(currentValue + "<small>%</small>")));
                        aprovacaoMasculinosProgress.setProgress(GetTaxa(tryParse(objectData.getString("aprovadosmasculino")), tryParse(objectData.getString("reprovadosmasculino"))));
                    }

                    //Distritos
                    {
                        // Slot 0 has no response key and is forced to zero on every load, so it
                        // sorts below every positive count.
                        distritos[0] = 0;
                        distritos[1] = tryParse(objectData.getString("Aveiro"));
                        distritos[2] = tryParse(objectData.getString("Beja"));
                        distritos[3] = tryParse(objectData.getString("Braga"));
                        distritos[4] = tryParse(objectData.getString("Braganca"));
                        distritos[5] = tryParse(objectData.getString("CasteloBranco"));
                        distritos[6] = tryParse(objectData.getString("Coimbra"));
                        distritos[7] = tryParse(objectData.getString("Evora"));
                        distritos[8] = tryParse(objectData.getString("Faro"));
                        distritos[9] = tryParse(objectData.getString("Guarda"));
                        distritos[10] = tryParse(objectData.getString("Leiria"));
                        distritos[11] = tryParse(objectData.getString("Lisboa"));
                        distritos[12] = tryParse(objectData.getString("Portalegre"));
                        distritos[13] = tryParse(objectData.getString("Porto"));
                        distritos[14] = tryParse(objectData.getString("Madeira"));
                        distritos[15] = tryParse(objectData.getString("Acores"));
                        distritos[16] = tryParse(objectData.getString("Santarem"));
                        distritos[17] = tryParse(objectData.getString("Setubal"));
                        distritos[18] = tryParse(objectData.getString("VianadoCastelo"));
                        distritos[19] = tryParse(objectData.getString("VilaReal"));
                        distritos[20] = tryParse(objectData.getString("Viseu"));
                        distritos[21] = tryParse(objectData.getString("Outro"));
                        int totalDistritos = 0;
                        // The total is taken over all 22 slots, including "Outro". Sorting does
                        // not change the sum, so taking it before the sort gives the same value.
                        for (int d : distritos) totalDistritos += d;

                        // ORDENAR MAIOR->MENOR - ORDER BY
                        for (int x = 1; x < distritos.length; x++) {
                            for (int j = 0; j < distritos.length - x; j++) {
                                // Using <= means equal neighbors are swapped too, so districts
                                // with the same count can come out in either order between them.
                                if (distritos[j] <= distritos[j + 1]) {
                                    int aux = distritos[j];
                                    distritos[j] = distritos[j + 1];
                                    distritos[j + 1] = aux;
                                    // The name moves with its count, so distritosNames[k] still
                                    // labels distritos[k] after the sort.
                                    String aux2 = distritosNames[j];
                                    distritosNames[j] = distritosNames[j + 1];
                                    distritosNames[j + 1] = aux2;
                                }
                            }
                        }

                        // Only the four largest districts are shown, taken from the front of the
                        // sorted arrays.
                        distrito1.setText(distritosNames[0]);
                        distrito2.setText(distritosNames[1]);
                        distrito3.setText(distritosNames[2]);
                        distrito4.setText(distritosNames[3]);

                        // Each target is the district's share of the users of all districts, a rate
                        // from GetTaxa like the other bars.
                        ProgressBarAnimation anim = new ProgressBarAnimation(distrito1Progress, 0, GetTaxa(distritos[0], totalDistritos - distritos[0]).intValue());
                        // With a total of 200 and a top district of 50, the first bar's target is
                        // GetTaxa(50, 150). The other three bars follow the same pattern with
                        // slots 1 to 3.
                        anim.setDuration(1000);
                        anim.setInterpolator(new DecelerateInterpolator());
                        distrito1Progress.startAnimation(anim);
                        anim.setOnProgressListener(currentValue -> distrito1Txt.setText(Html.fromHtml(currentValue + "<small>%</small>")));

                        anim = new ProgressBarAnimation(distrito2Progress, 0, GetTaxa(distritos[1], totalDistritos - distritos[1]).intValue());
                        anim.setDuration(1000);
                        anim.setInterpolator(new DecelerateInterpolator());
                        distrito2Progress.startAnimation(anim);
                        anim.setOnProgressListener(currentValue -> distrito2Txt.setText(Html.fromHtml(currentValue + "<small>%</small>")));

                        anim = new ProgressBarAnimation(distrito3Progress, 0, GetTaxa(distritos[2], totalDistritos - distritos[2]).intValue());
                        anim.setDuration(1000);
                        anim.setInterpolator(new DecelerateInterpolator());
                        distrito3Progress.startAnimation(anim);
                        anim.setOnProgressListener(currentValue -> distrito3Txt.setText(Html.fromHtml(currentValue + "<small>%</small>")));

                        anim = new ProgressBarAnimation(distrito4Progress, 0, GetTaxa(distritos[3], totalDistritos - distritos[3]).intValue());
                        anim.setDuration(1000);
                        anim.setInterpolator(new DecelerateInterpolator());
                        distrito4Progress.startAnimation(anim);
                        anim.setOnProgressListener(currentValue -> distrito4Txt.setText(Html.fromHtml(currentValue + "<small>%</small>")));
                    }

                    // The content is revealed inside the loop, right after the first entry is
                    // fully processed.
                    loadingPannel.setVisibility(View.GONE);
                    scrollView.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                // A failed parse or a missing key only logs the error here, with no message shown
                // on screen.
                e.printStackTrace();
                // Retries after one second, and shows the loading panel again. This repeats for as
                // long as the response cannot be parsed, until onDestroy removes the pending job.
                GetData(1000);
            }
        }
    }
    //endregion
}
