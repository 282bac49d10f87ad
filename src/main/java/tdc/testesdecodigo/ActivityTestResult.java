/*
 * Displays the result screen for a finished test, built from the Intent extras sent by the test
 * screen: pass or fail, a difficulty label, the correct count, minutes used and a table of themes
 * that had errors. For every category except "A+B" it also reads stored history from that
 * category's preferences to fill a preparation percentage bar and a seven-point chart of approved
 * tests. onCreate must run first, because the fields it copies from the Intent are what
 * ReverTeste, NovoTeste and the themes-review click later forward to other screens. The share menu
 * action saves a screenshot of the window to the cache and sends it through a FileProvider URI. A
 * perfect score may open a dialog whose "don't show again" choice is saved in the inherited
 * profile preferences.
 */
package tdc.testesdecodigo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTestResult extends ActivityHome {
    SharedPreferences prefsResultados;
    /**
     * The sized initial arrays are replaced in onCreate by whatever the Intent carries, which can
     * be a different length or null when the extra is absent.
     */
    int[] questionNumbers = new int[30];
    int[] chosenAnswer = new int[30];
    String currentCategory = "A";
    int testType = 0;
    /**
     * Received from the test screen and only forwarded unchanged to a new test in NovoTeste.
     */
    boolean[] bools;
    String[] temas = new String[]{};
    /**
     * Parallel to temas: temasErr[i] and temasCer[i] count the wrong and right answers for theme
     * temas[i].
     */
    int[] temasErr = new int[]{};
    int[] temasCer = new int[]{};
    /**
     * Two difficulty values are kept apart: dificulty is only forwarded to the next test, while
     * dificuldade picks the label shown on this screen.
     */
    int dificulty = 0;
    int dificuldade = 0;
    ArrayList<String> favoritasArray = new ArrayList<>();
    int numeroDePerguntas;
    String subTitle;
    Button btnReverTeste, btnNovoTeste;
    TextView seeMore;
    LinearLayout resultadoPannel;
    TextView resultadoView, resultadoView2;
    TextView nothingthemewrong;
    int testTime;
    LinearLayout showMorePannel;
    TextView respostasCertas;
    TextView tempoUtilizado;
    int respostasErradas;
    TextView color1, color2, color3, color4, color5;
    int timeUsed;
    int testColor, testColorSecondary;
    String testName;
    ProgressBar preparacao;
    TextView preparacaoTxt;
    int[] perguntasDificeis = new int[]{};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InflateLayout(R.layout.activity_testresult, getString(R.string.resultadoteste),false);

        currentCategory = getIntent().getStringExtra("cat");
        testType = getIntent().getIntExtra("type", 0);
        numeroDePerguntas = getIntent().getIntExtra("numeroDePerguntas", 0);
        testTime = getIntent().getIntExtra("testTime", 0);
        respostasErradas = getIntent().getIntExtra("erradas", 0);
        timeUsed = getIntent().getIntExtra("timeUsed", 0);
        bools = getIntent().getBooleanArrayExtra("bools");
        temas = getIntent().getStringArrayExtra("temas");
        temasErr = getIntent().getIntArrayExtra("temasErr");
        temasCer = getIntent().getIntArrayExtra("temasCer");
        testName = getIntent().getStringExtra("nome");
        dificulty = getIntent().getIntExtra("dificulty", 0);
        dificuldade = getIntent().getIntExtra("dificuldade", 0);
        questionNumbers = getIntent().getIntArrayExtra("questionNumbers");
        chosenAnswer = getIntent().getIntArrayExtra("chosenAnswer");
        favoritasArray = getIntent().getStringArrayListExtra("favoritasArray");
        perguntasDificeis = getIntent().getIntArrayExtra("perguntasDificeis");

        // Results are stored in a separate preferences file per category.
        prefsResultados = getSharedPreferences("resultados" + currentCategory, MODE_PRIVATE);

        btnReverTeste = findViewById(R.id.reverteste);
        btnNovoTeste = findViewById(R.id.novoteste);
        seeMore = findViewById(R.id.revertemas);
        resultadoPannel = findViewById(R.id.resultadoPannel);
        seeMore.setOnClickListener(view -> {
            Intent myIntent = new Intent(getApplicationContext(), ActivityReviewThemes.class);
            myIntent.putExtra("cat", currentCategory);
            myIntent.putExtra("temas", temas);
            myIntent.putExtra("temasErr", temasErr);
            myIntent.putExtra("temasCer", temasCer);
            myIntent.putExtra("numeroDePerguntas", numeroDePerguntas);
            myIntent.putExtra("erradas", respostasErradas);
            GoToActivity(myIntent, false);
        });
        preparacao = findViewById(R.id.preparacao);
        preparacaoTxt = findViewById(R.id.preparacaoTxt);
        resultadoView = findViewById(R.id.resultadoView);
        resultadoView2 = findViewById(R.id.resultadoView2);
        respostasCertas = findViewById(R.id.certasTxt);
        tempoUtilizado = findViewById(R.id.tempoTxt);
        nothingthemewrong = findViewById(R.id.nothingthemewrong);
        showMorePannel = findViewById(R.id.showMorePannel);
        color1 = findViewById(R.id.color1);
        color2 = findViewById(R.id.color2);
        color3 = findViewById(R.id.color3);
        color4 = findViewById(R.id.color4);
        color5 = findViewById(R.id.color5);

        // Number of questions loaded for this category in the current language, used later as the
        // total for the preparation rate.
        int purposedQuestions = GetQuestion("perguntas_" + getLanguage(),currentCategory).length;

        SetSubtitle("Categoria " + currentCategory);
        // Target passed to GetTaxaPreparacao; it stays 40 for "B" and for any category not listed,
        // and the colors below are set only for the five listed categories.
        int meta = 40;
        switch (currentCategory) {
            case "A":
                testColor = R.color.catA;
                testColorSecondary = R.color.catASecondary;
                meta = 20;
                break;
            case "B":
                testColor = R.color.catB;
                testColorSecondary = R.color.catBSecondary;
                break;
            case "C":
                testColor = R.color.catC;
                testColorSecondary = R.color.catCSecondary;
                meta = 50;
                break;
            case "D":
                testColor = R.color.catD;
                testColorSecondary = R.color.catDSecondary;
                meta = 50;
                break;
            case "A+B":
                testColor = R.color.catAB;
                testColorSecondary = R.color.catABSecondary;
                meta = 60;
                break;
        }
        SetStatusBarColor(testColorSecondary);
        SetActionBarColor(testColor);

        btnReverTeste.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), testColor)));
        btnNovoTeste.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), testColor)));
        color1.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), testColor)));
        color2.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), testColor)));
        color3.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), testColor)));
        color4.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), testColor)));
        color5.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), testColor)));

        String dificuldadeTxt = "";
        // Maps the level to a label: -1 is "N/D", 0 to 3 each get their own text, and 4 or more
        // share "Muito difícil"; a value below -1 leaves the label empty.
        if (dificuldade == -1)
            dificuldadeTxt = "N/D";
        else if (dificuldade == 0)
            dificuldadeTxt = "Muito fácil";
        else if (dificuldade == 1)
            dificuldadeTxt = "Fácil";
        else if (dificuldade == 2)
            dificuldadeTxt = "Médio";
        else if (dificuldade == 3)
            dificuldadeTxt = "Difícil";
        else if (dificuldade >= 4)
            dificuldadeTxt = "Muito difícil";
        resultadoView2.setText("Dificuldade do teste: " + dificuldadeTxt);

        // Integer division sets the pass limit, so with 30 questions the limit is 3: three wrong
        // answers pass and four fail; with 25 questions the limit drops to 2.
        if (respostasErradas > numeroDePerguntas / 10) {
            resultadoPannel.setBackgroundResource(R.drawable.button_reprovado);
            resultadoView.setText(R.string.reproved);
            resultadoView.setTextColor(Color.parseColor("#ff0000"));
            resultadoView2.setTextColor(Color.parseColor("#ff0000"));
            subTitle = getString(R.string.reproved);
        } else {
            resultadoPannel.setBackgroundResource(R.drawable.button_aprovado);
            resultadoView.setText(R.string.aproved);
            resultadoView.setTextColor(Color.parseColor("#35c908"));
            resultadoView2.setTextColor(Color.parseColor("#35c908"));
            subTitle = getString(R.string.aproved);
            // The rating prompt is offered only after a pass, and never once the inherited profile
            // preferences hold "dontrate" as true.
            if (!prefsPerfil.getBoolean("dontrate", false)) {
                RateAppDialog();
            }
        }

        TableLayout tl = findViewById(R.id.table);
        float textSize = getResources().getDimension(R.dimen.textNormalSize);
        // Dividing the pixel dimension by scaledDensity turns it back into sp, so the table text
        // set with COMPLEX_UNIT_SP comes out the same size as the dimen resource.
        final float scale = getResources().getDisplayMetrics().scaledDensity;
        ArrayList<String> temasTempArray = new ArrayList<>();
        ArrayList<Integer> temasTempErrArray = new ArrayList<>();
        // Copies into lists so entries can be removed; temasErr must be at least as long as temas
        // because the same index reads both.
        for (String s : temas) {
            temasTempArray.add(s);
        }
        for (int temasTempErr : temasErr) {
            temasTempErrArray.add(temasTempErr);
        }
        // Remover categorias corretas
        for (int a = temasTempArray.size() - 1; a >= 1; a--) {
            if (temasTempErrArray.get(a) == 0) {
                temasTempArray.remove(a);
                temasTempErrArray.remove(a);
            }
        }
        // Starts at 1 like the removal loop, so the first theme entry is kept but never drawn;
        // each remaining row shows a theme name next to its error count.
        for (int a = 1; a < temasTempArray.size(); a++) {
            TableRow row = new TableRow(this);
            row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));

            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
            params.setMargins(10, 5, 10, 5);

            TextView temaView = new TextView(this);
            temaView.setLayoutParams(params);
            temaView.setText(temasTempArray.get(a));
            temaView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize / scale);
            temaView.setTextColor(ContextCompat.getColor(this, R.color.darkGrey));
            row.addView(temaView);

            TextView errosView = new TextView(this);
            errosView.setLayoutParams(params);
            errosView.setText("" + temasTempErrArray.get(a));
            errosView.setGravity(Gravity.CENTER);
            errosView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize / scale);
            errosView.setTextColor(Color.GRAY);
            row.addView(errosView);

            tl.addView(row);
        }
        respostasCertas.setText("" + (numeroDePerguntas - respostasErradas));
        // Integer division by 60 drops the remainder, so 150 gives 2.
        tempoUtilizado.setText("" + (timeUsed / 60));

        if (!currentCategory.equals("A+B")) {
            int totalExames = 0;
            int totalVistas = 0;
            int examesAprovados = 0;
            int erros = 0;


            try {
                // Each stored entry in "vistas" adds one, so totalVistas ends up equal to the
                // array length.
                JSONArray jsonArrayVistas = new JSONArray(prefsResultados.getString("vistas", "[]"));
                for (int i = 0; i < jsonArrayVistas.length(); i++) {
                    totalVistas++;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // totalExames is set before the loop, so if a later entry fails to parse, the
                // catch keeps the full count while the approved and error totals hold only the
                // entries read before the failure.
                JSONArray jsonArrayExames = new JSONArray(prefsResultados.getString("exames", "[]"));
                totalExames = jsonArrayExames.length();
                for (int i = 0; i < jsonArrayExames.length(); i++) {
                    JSONObject exame = jsonArrayExames.getJSONObject(i);
                    String aprov = exame.getString("aprovacao");
                    // Approval is stored as text and counts only when it is exactly "true".
                    if (aprov.equals("true")) {
                        examesAprovados++;
                    }

                    erros += tryParse(exame.getString("erradas"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("fodase", "Erro: " + e.toString());
            }
            // The rate is drawn on a 0–100 bar, so the call is expected to return a percentage.
            int progresso = GetTaxaPreparacao(totalVistas, purposedQuestions, examesAprovados, erros, meta, totalExames);
            preparacao.setMax(100);
            preparacao.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), testColor)));
            preparacao.setProgress(progresso);
            preparacaoTxt.setText(progresso + " %");

            LineChart chart = findViewById(R.id.lineChart);
            // The chart reads "exames2", a key separate from the "exames" list used for the rate
            // above.
            String examesString = prefsResultados.getString("exames2", "[]");
            ArrayList<Entry> entries = new ArrayList<>();
            // X positions 1 to 7 pair with first arguments 6 down to 0, so the value for 6 sits at
            // the far left and the value for 0 at the far right.
            entries.add(new Entry((1), GetTests(6, examesString, "aprovados")));
            entries.add(new Entry((2), GetTests(5, examesString, "aprovados")));
            entries.add(new Entry((3), GetTests(4, examesString, "aprovados")));
            entries.add(new Entry((4), GetTests(3, examesString, "aprovados")));
            entries.add(new Entry((5), GetTests(2, examesString, "aprovados")));
            entries.add(new Entry((6), GetTests(1, examesString, "aprovados")));
            entries.add(new Entry((7), GetTests(0, examesString, "aprovados")));
            // IndexAxisValueFormatter uses the x value as the array index, so the empty string at
            // index 0 makes x = 1 show ConvertToWeek(6), matching the entry built with GetTests(6,
            // ...).
            final String[] weeks = new String[]{"", ConvertToWeek(6), ConvertToWeek(5), ConvertToWeek(4), ConvertToWeek(3), ConvertToWeek(2), ConvertToWeek(1), ConvertToWeek(0)};
            chart.getXAxis().setValueFormatter(new IndexAxisValueFormatter(weeks));
            chart.getXAxis().setGranularity(1f);
            LineDataSet dataSet = new LineDataSet(entries, "");
            dataSet.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
            dataSet.setDrawCircles(false);
            dataSet.setLineWidth(3f);
            dataSet.setColors(ContextCompat.getColor(getApplicationContext(), testColor));
            LineData lineData = new LineData(dataSet);
            lineData.setValueFormatter(new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    // Floors each point label to a whole number, so 2.7 is shown as "2".
                    return String.valueOf((int) Math.floor(value));
                }
            });
            lineData.setValueTextColor(ContextCompat.getColor(getApplicationContext(), R.color.darkGrey));
            // The pixel dimension is divided by density so the chart receives a
            // density-independent size rather than raw pixels.
            lineData.setValueTextSize((int) (getResources().getDimension(R.dimen.textSmallSize) / getResources().getDisplayMetrics().density));

            chart.getXAxis().setDrawGridLines(false);
            chart.getAxisLeft().setDrawGridLines(false);
            chart.getAxisRight().setDrawGridLines(false);
            chart.getAxisRight().setEnabled(false);
            chart.getAxisLeft().setEnabled(false);
            chart.setDrawBorders(false);
            chart.setScaleEnabled(false);

            chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
            chart.getXAxis().setTextSize((int) (getResources().getDimension(R.dimen.textSmallSize) / getResources().getDisplayMetrics().density));
            chart.getXAxis().setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.darkGrey));
            chart.getLegend().setEnabled(false);
            chart.getDescription().setEnabled(false);
            chart.setTouchEnabled(false);
            chart.setExtraBottomOffset(10);
            chart.setExtraLeftOffset(20);
            chart.setExtraRightOffset(20);
            chart.setData(lineData);
        } else {
            // For "A+B" no history is read and the preparation and chart panels are hidden.
            findViewById(R.id.examPreparationPannel).setVisibility(View.GONE);
            findViewById(R.id.approvedByDayPannel).setVisibility(View.GONE);
        }
        // Smaller offsets start sooner, so the buttons appear first at 100 ms and the result panel
        // last at 600 ms; both buttons share one Animation object.
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.popup_buttons);
        anim.setStartOffset(600);
        resultadoPannel.startAnimation(anim);

        anim = AnimationUtils.loadAnimation(this, R.anim.popup_buttons);
        anim.setStartOffset(500);
        findViewById(R.id.testResultPannel).startAnimation(anim);

        anim = AnimationUtils.loadAnimation(this, R.anim.popup_buttons);
        anim.setStartOffset(400);
        findViewById(R.id.examPreparationPannel).startAnimation(anim);

        anim = AnimationUtils.loadAnimation(this, R.anim.popup_buttons);
        anim.setStartOffset(300);
        findViewById(R.id.approvedByDayPannel).startAnimation(anim);

        anim = AnimationUtils.loadAnimation(this, R.anim.popup_buttons);
        anim.setStartOffset(200);
        findViewById(R.id.pannelThemes).startAnimation(anim);

        anim = AnimationUtils.loadAnimation(this, R.anim.popup_buttons);
        anim.setStartOffset(100);
        btnReverTeste.startAnimation(anim);
        btnNovoTeste.startAnimation(anim);

        // The congratulation dialog appears only for a perfect score, until the user picks "don't
        // show again", which sets "nevershowagain" to 1.
        if (respostasErradas == 0 && prefsPerfil.getInt("nevershowagain", 0) == 0) {
            CreateWindow();
        }

        if (respostasErradas == 0) {
            nothingthemewrong.setVisibility(View.VISIBLE);
            showMorePannel.setVisibility(View.GONE);
            // With zero height and a weight of 2, the chart panel takes over the space left by the
            // hidden theme panel, as long as its parent is a weighted vertical LinearLayout.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    0,
                    2
            );
            findViewById(R.id.approvedByDayPannel).setLayoutParams(params);
        } else {
            nothingthemewrong.setVisibility(View.GONE);
            showMorePannel.setVisibility(View.VISIBLE);
        }
    }



    @Override
    public void onBackPressed() {
        CloseActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Any item other than share, including the up arrow, closes the screen; the method always
        // reports the item as handled.
        if (id != R.id.action_share) {
            CloseActivity();
        } else {
            ShareResult();
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        // The share item is hidden by default in the shared menu resource and is turned on only
        // here.
        menu.findItem(R.id.action_share).setVisible(true);
        return true;
    }

    /**
     * Review mode sends "rever" with the original question numbers and chosen answers, so the test
     * screen can replay the same test with the user's answers.
     */
    public void ReverTeste(View v) {
        Intent intent = new Intent(getApplicationContext(), ActivityTestProgress.class);
        intent.putExtra("type", testType);
        intent.putExtra("rever", true);
        intent.putExtra("cat", currentCategory);
        intent.putExtra("subTitle", subTitle);
        intent.putExtra("nome", testName);
        intent.putExtra("dificulty", dificulty);
        intent.putExtra("questionNumbers", questionNumbers);
        intent.putExtra("chosenAnswer", chosenAnswer);
        intent.putStringArrayListExtra("favoritasArray", favoritasArray);
        intent.putExtra("perguntasDificeis", perguntasDificeis);
        GoToActivity(intent, true);
    }

    /**
     * A new test starts only with a network connection or the inherited premium flag, otherwise
     * the purchase prompt is shown; unlike review it sends no question numbers, and the
     * interstitial ad is requested after the new screen is launched.
     */
    public void NovoTeste(View v) {
        if (isNetworkAvailable() || isPremium) {
            Intent intent = new Intent(getApplicationContext(), ActivityTestProgress.class);
            intent.putExtra("type", testType);
            intent.putExtra("cat", currentCategory);
            intent.putExtra("bools", bools);
            intent.putExtra("temas", temas);
            intent.putExtra("nome", testName);
            intent.putExtra("dificulty", dificulty);
            intent.putExtra("chosenAnswer", chosenAnswer);
            intent.putStringArrayListExtra("favoritasArray", favoritasArray);
            intent.putExtra("perguntasDificeis", perguntasDificeis);
            GoToActivity(intent, true);
            ShowInterstitialAd();
        } else {
            BuyPremiumToStartTest();
        }
    }

    void ShareResult() {
        View rootView = getWindow().getDecorView().getRootView();
        rootView.setDrawingCacheEnabled(true);
        // Takes the bitmap from the drawing cache of the whole window, so the shared image matches
        // what is on screen at that moment.
        Bitmap bmp = rootView.getDrawingCache();
        try {
            File cachePath = new File(getCacheDir(), "images");
            cachePath.mkdirs(); // don't forget to make the directory
            // The fixed name means each share overwrites the last image; if writing fails, the
            // error is only printed and sharing continues with any file already in place.
            FileOutputStream stream = new FileOutputStream(cachePath + "/image.png"); // overwrites this image every time
            bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        //---Share File---
        File imagePath = new File(getCacheDir(), "images");
        File newFile = new File(imagePath, "image.png");
        // The authority must match the FileProvider declared in the manifest, and the file's
        // folder must be among that provider's configured paths, or getUriForFile throws
        // IllegalArgumentException.
        Uri contentUri = FileProvider.getUriForFile(this, "tdc.testesdecodigo.fileprovider", newFile);

        if (contentUri != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temp permission for receiving app to read this file
            shareIntent.setDataAndType(contentUri, getContentResolver().getType(contentUri));
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.shareresult)));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 retries the share, and only when the first permission was granted.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ShareResult();
            }
        }
    }



    void CreateWindow() {
        // A non-empty saved profile name selects the ranking dialog; without one the dialog offers
        // to create a profile, opening the profile screen with "register" set to true.
        if (prefsPerfil.getString("nome", null) != null && !prefsPerfil.getString("nome", "").equals("")) {
            ShowMessage(getString(R.string.youpassallquestions2),
                    R.drawable.ic_verified,
                    new DialogButtons(getString(R.string.seeranking), view ->
                            GoToActivity(new Intent(getApplicationContext(), ActivityRanking.class), false)),
                    new DialogButtons(getString(R.string.dontshowagain), view -> {
                        SharedPreferences.Editor editor = prefsPerfil.edit();
                        editor.putInt("nevershowagain", 1);
                        editor.apply();
                    })
            );
        } else {
            ShowMessage(getString(R.string.youpassallquestions),
                    R.drawable.ic_verified,
                    new DialogButtons(getString(R.string.createprofile), view -> {
                        Intent intent = new Intent(this, ActivityProfile.class);
                        intent.putExtra("register", true);
                        startActivity(intent);
                    }),
                    new DialogButtons(getString(R.string.dontshowagain), view -> {
                        SharedPreferences.Editor editor = prefsPerfil.edit();
                        editor.putInt("nevershowagain", 1);
                        editor.apply();
                    })
            );
        }
    }
}
