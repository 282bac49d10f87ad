/*
 * Shows the stored results of one category on a statistics screen: percentage progress bars, a
 * table of past exams, two seven-point line charts and, for premium users, the three themes with
 * the highest ratio. Every figure comes from a private SharedPreferences file named "resultados"
 * plus the category. SetResults draws everything; it runs from onCreateView and again after
 * results are deleted. Within it, FillTable runs first because it refills lastAproved,
 * lastWrongQuestions and totalExams, which the later rate and preparation figures read. Deleting
 * starts in ReporResults, which either posts to the server through DeleteTask or clears the file
 * locally, and then redraws.
 */
package tdc.testesdecodigo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.wasabeef.blurry.Blurry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects to be hosted by ActivityHome, since activityMain is dereferenced throughout with no null
 * check.
 */
public class FragmentResults extends Fragment {
    ActivityHome activityMain;
    /**
     * Fixed to "B" here. It picks the preferences file name ("resultadosB"), the question total,
     * the tint, the theme array and the AddArrays divisors, and it is sent as cat on delete.
     */
    String categoria = "B";

    private TextView texto;
    private LinearLayout examTime;
    private LinearLayout temasErrados;
    private LinearLayout temasErradosBuy;
    private LinearLayout temposBuy;
    private ImageView blurView;
    private ImageView blurView2;
    /**
     * Holds a color resource id, not a color value; each use resolves it with
     * ContextCompat.getColor.
     */
    private int categoryColor;

    private CircularProgressBar progressBar1;
    private CircularProgressBar progressBar2;
    private CircularProgressBar progressBar3;
    private CircularProgressBar progressBar4;
    private CircularProgressBar progressBar5;

    private TextView taxa;
    private TextView vistas;
    private TextView aprovados;
    private TextView certas;

    private TextView text1;
    private TextView text2;
    private TextView text3;
    private TextView text4;
    private TextView text5;

    private TextView totaltime;
    private TextView mediumtime;

    private ProgressBar tema1;
    private ProgressBar tema2;
    private ProgressBar tema3;
    private TextView temaTxt1;
    private TextView temaTxt2;
    private TextView temaTxt3;
    private TableLayout tl;
    private TextView preparacaoTxt;
    private LineChart lineChartAproved;
    private LineChart lineChartWrong;

    private SharedPreferences prefsResultados;

    /**
     * FillTable recomputes lastAproved, lastWrongQuestions and totalExams on every SetResults, and
     * they are only read after that. lastCorrectQuestionsTotal is set per category in onCreateView
     * (40 for B).
     */
    private int lastAproved = 0;
    private int lastWrongQuestions = 0;
    private int lastCorrectQuestionsTotal = 40;
    private int totalExams = 0;
    /**
     * textNormalSize holds pixels from getDimension. Dividing it by scaledDensity turns it back
     * into sp for setTextSize, e.g. 42px at a scaled density of 3.0 gives 14sp.
     */
    private float textNormalSize;
    private float scaledDensity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_results, container, false);

        FragmentActivity activity = getActivity();
        // activityMain stays null if the host is another activity, and the lines below already
        // call through it, so this fragment requires an ActivityHome host.
        if (activity instanceof ActivityHome) {
            activityMain = (ActivityHome) activity;
        }

        // Per-category file: with categoria "B" the name is "resultadosB", which SetResults reads
        // and DeleteResults clears.
        prefsResultados = activityMain.getSharedPreferences("resultados" + categoria, Context.MODE_PRIVATE);

        textNormalSize = getResources().getDimension(R.dimen.textNormalSize);
        scaledDensity = getResources().getDisplayMetrics().scaledDensity;

        tl = view.findViewById(R.id.table);
        lineChartAproved = view.findViewById(R.id.lineChartAproved);
        lineChartWrong = view.findViewById(R.id.lineChartWrong);
        preparacaoTxt = view.findViewById(R.id.preparacaoTxt);

        taxa = view.findViewById(R.id.taxa);
        vistas = view.findViewById(R.id.vistas);
        aprovados = view.findViewById(R.id.aprovados);
        certas = view.findViewById(R.id.certas);

        progressBar1 = view.findViewById(R.id.progressBar1);
        progressBar2 = view.findViewById(R.id.progressBar2);
        progressBar3 = view.findViewById(R.id.progressBar3);
        progressBar4 = view.findViewById(R.id.progressBar4);
        progressBar5 = view.findViewById(R.id.progressBar5);

        TextView color1 = view.findViewById(R.id.color1);
        TextView color2 = view.findViewById(R.id.color2);
        TextView color3 = view.findViewById(R.id.color3);
        TextView color4 = view.findViewById(R.id.color4);
        TextView color5 = view.findViewById(R.id.color5);
        TextView color6 = view.findViewById(R.id.color6);
        TextView color7 = view.findViewById(R.id.color7);
        TextView color8 = view.findViewById(R.id.color8);
        TextView color9 = view.findViewById(R.id.color9);
        TextView color10 = view.findViewById(R.id.color10);

        text1 = view.findViewById(R.id.text1);
        text2 = view.findViewById(R.id.text2);
        text3 = view.findViewById(R.id.text3);
        text4 = view.findViewById(R.id.text4);
        text5 = view.findViewById(R.id.text5);

        totaltime = view.findViewById(R.id.totaltime);
        mediumtime = view.findViewById(R.id.mediumtime);

        tema1 = view.findViewById(R.id.tema1);
        tema2 = view.findViewById(R.id.tema2);
        tema3 = view.findViewById(R.id.tema3);
        temaTxt1 = view.findViewById(R.id.temaTxt1);
        temaTxt2 = view.findViewById(R.id.temaTxt2);
        temaTxt3 = view.findViewById(R.id.temaTxt3);

        texto = view.findViewById(R.id.texto);
        examTime = view.findViewById(R.id.examTime);
        temasErrados = view.findViewById(R.id.temasErrados);
        temasErradosBuy = view.findViewById(R.id.temasErradosBuy);
        temposBuy = view.findViewById(R.id.temposBuy);
        blurView = view.findViewById(R.id.blurView);
        blurView2 = view.findViewById(R.id.blurView2);
        Button buyPremium = view.findViewById(R.id.buyPremium);
        Button buyPremium2 = view.findViewById(R.id.buyPremium2);

        buyPremium.setOnClickListener(v ->
            activityMain.PremiumDialog());

        buyPremium2.setOnClickListener(v ->
            activityMain.PremiumDialog());

        // Sets the question total later passed to GetTaxaPreparacao and the tint shared by the
        // swatches, progress bars and chart lines. A value outside A to D leaves both at their
        // initial values.
        switch (categoria) {
            case "A":
                lastCorrectQuestionsTotal = 20;
                categoryColor = R.color.catA;
                break;
            case "B":
                lastCorrectQuestionsTotal = 40;
                categoryColor = R.color.catB;
                break;
            case "C":
                lastCorrectQuestionsTotal = 50;
                categoryColor = R.color.catC;
                break;
            case "D":
                lastCorrectQuestionsTotal = 50;
                categoryColor = R.color.catD;
                break;
        }

        color1.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activityMain, categoryColor)));
        color2.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activityMain, categoryColor)));
        color3.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activityMain, categoryColor)));
        color4.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activityMain, categoryColor)));
        color5.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activityMain, categoryColor)));

        color6.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activityMain, categoryColor)));
        color7.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activityMain, categoryColor)));
        color8.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activityMain, categoryColor)));
        color9.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activityMain, categoryColor)));
        color10.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activityMain, categoryColor)));

        progressBar1.setProgressColor(ContextCompat.getColor(activityMain, categoryColor));
        progressBar2.setProgressColor(ContextCompat.getColor(activityMain, categoryColor));
        progressBar3.setProgressColor(ContextCompat.getColor(activityMain, categoryColor));
        progressBar4.setProgressColor(ContextCompat.getColor(activityMain, categoryColor));
        progressBar5.setProgressColor(ContextCompat.getColor(activityMain, categoryColor));

        // Runs after every view lookup and tint above, since it writes into those views.
        SetResults();
        return view;
    }

    /**
     * On yes, when both email and pass are stored non-empty, the server copy is deleted first and
     * the local file is cleared only if the server answers ok (see DeleteTask). Otherwise the
     * local file is cleared and redrawn at once. The no button does nothing.
     */
    void ReporResults() {
        activityMain.ShowMessage(getString(R.string.removeresults), getString(R.string.areyousureremoveresults), R.drawable.ic_warning,
                new DialogButtons(getString(R.string.yes), v -> {
                    if (!activityMain.prefsPerfil.getString("email", "").equals("") && !activityMain.prefsPerfil.getString("pass", "").equals("")) {
                        new DeleteTask().execute();
                        activityMain.LoadingWindow();
                    } else {
                        DeleteResults();
                        SetResults();
                    }
                }),
                new DialogButtons(getString(R.string.no), v -> {
                }));
    }

    private void DeleteResults() {

        // clear removes every key in this category's file, so all counters read back as their
        // defaults. apply updates the in-memory values at once, so the SetResults that follows
        // already sees them cleared even before the disk write ends.
        SharedPreferences.Editor editor = prefsResultados.edit();

        editor.clear();
        editor.apply();
    }

    /**
     * Redraws the whole screen from the preferences file and is safe to call again after deletion.
     * Each rate pairs a hit count with a miss count through GetTaxa. Each progress listener is
     * attached before setProgress so that its text view follows the value.
     */
    private void SetResults() {
        // Shows passed over total, e.g. aprovado 3 and reprovado 1 give "3/4". %,d adds the
        // locale's grouping separator, so 1234 shows as "1,234" in an English locale.
        aprovados.setText(String.format(Locale.getDefault(), "%,d", prefsResultados.getInt("aprovado", 0)) + "/" + String.format(Locale.getDefault(), "%,d", prefsResultados.getInt("aprovado", 0) + prefsResultados.getInt("reprovado", 0)));

        // The listener writes the number with a smaller percent sign through Html.fromHtml; it
        // fires from setProgress, two lines below.
        progressBar4.setOnProgressListener(progress -> text4.setText(Html.fromHtml(progress + "<small>%</small>")));
        progressBar4.setMax(100);
        progressBar4.setProgress(activityMain.GetTaxa(prefsResultados.getInt("aprovado", 0), prefsResultados.getInt("reprovado", 0)));

        certas.setText(String.format(Locale.getDefault(), "%,d", prefsResultados.getInt("certas", 0)) + "/" + String.format(Locale.getDefault(), "%,d", prefsResultados.getInt("certas", 0) + prefsResultados.getInt("erradas", 0)));

        progressBar5.setOnProgressListener(progress -> text5.setText(Html.fromHtml(progress + "<small>%</small>")));
        progressBar5.setMax(100);
        progressBar5.setProgress(activityMain.GetTaxa(prefsResultados.getInt("certas", 0), prefsResultados.getInt("erradas", 0)));

        // max is the size of the question set for the current language and category. value counts
        // the entries of the stored vistas array and stays 0 if that string is not valid JSON.
        int max = activityMain.GetQuestion("perguntas_" + activityMain.getLanguage(), categoria).length;
        int value = 0;

        try {
            JSONArray lista = new JSONArray(prefsResultados.getString("vistas", "[]"));

            for (int a = 0; a < lista.length(); a++) {
                value++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        vistas.setText(String.format(Locale.getDefault(), "%,d", value) + "/" + String.format(Locale.getDefault(), "%,d", max));

        progressBar3.setOnProgressListener(progress -> text3.setText(Html.fromHtml(progress + "<small>%</small>")));
        progressBar3.setMax(100);
        // The miss count is what remains of max, e.g. 120 of 500 seen gives GetTaxa(120, 380).
        progressBar3.setProgress(activityMain.GetTaxa(value, (max - value)));

        // Must run before the lines below, because it resets and refills lastAproved,
        // lastWrongQuestions and totalExams.
        FillTable(prefsResultados.getString("exames", "[]"));

        // Counted out of a fixed 10: with 7 approvals the text is "7/10" and the rate is
        // GetTaxa(7, 3).
        taxa.setText(lastAproved + "/10");

        progressBar2.setOnProgressListener(progress -> text2.setText(Html.fromHtml(progress + "<small>%</small>")));
        progressBar2.setMax(100);
        progressBar2.setProgress(activityMain.GetTaxa(lastAproved, (10 - lastAproved)));

        int preparacao = activityMain.GetTaxaPreparacao(value, max, lastAproved, lastWrongQuestions, lastCorrectQuestionsTotal, totalExams);

        progressBar1.setOnProgressListener(progress -> text1.setText(Html.fromHtml(progress + "<small>%</small>")));
        progressBar1.setMax(100);
        progressBar1.setProgress(preparacao);

        // Integer division drops the remainder at each step, so 7199 seconds shows "1 horas".
        totaltime.setText(prefsResultados.getInt("time", 0) / 60 / 60 + " horas");

        // The guard keeps the division away from zero exams. For example, 7200 seconds over 4
        // exams is 1800 seconds, shown as "30 minutos".
        if (prefsResultados.getInt("aprovado", 0) + prefsResultados.getInt("reprovado", 0) > 0)
            mediumtime.setText(((prefsResultados.getInt("time", 0) / (prefsResultados.getInt("aprovado", 0) + prefsResultados.getInt("reprovado", 0))) / 60) + " minutos");
        else
            mediumtime.setText("0 minutos");

        // Picks a hint by band: 0, 1 to 25, 26 to 50, 51 to 65, 66 to 75, 76 to 85, 86 to 95 and
        // 96 to 100. A value outside 0 to 100 leaves the text empty.
        String text = "";
        if (preparacao == 0) {
            text = getString(R.string.preparationhint0);
        } else if (preparacao > 0 && preparacao <= 25) {
            text = getString(R.string.preparationhint1);
        } else if (preparacao > 25 && preparacao <= 50) {
            text = getString(R.string.preparationhint2);
        } else if (preparacao > 50 && preparacao <= 65) {
            text = getString(R.string.preparationhint3);
        } else if (preparacao > 65 && preparacao <= 75) {
            text = getString(R.string.preparationhint4);
        } else if (preparacao > 75 && preparacao <= 85) {
            text = getString(R.string.preparationhint5);
        } else if (preparacao > 85 && preparacao <= 95) {
            text = getString(R.string.preparationhint6);
        } else if (preparacao > 95 && preparacao <= 100) {
            text = getString(R.string.preparationhint7);
        }

        preparacaoTxt.setText(text);

        // Both charts read the separate exames2 array, not the exames list used for the table.
        GenerateAprovedByWeek();
        GenerateWrongByWeek();

        // Premium shows the real sections and hides the blurred images and buy panels; the theme
        // bars are then filled from the category's theme array.
        if (ActivityHome.isPremium) {
            blurView.setVisibility(View.GONE);
            blurView2.setVisibility(View.GONE);
            examTime.setVisibility(View.VISIBLE);
            temasErrados.setVisibility(View.VISIBLE);
            temasErradosBuy.setVisibility(View.GONE);
            temposBuy.setVisibility(View.GONE);


            switch (categoria) {
                case "A":
                    AddArrays(ActivityTestStartType.temasA);
                    break;
                case "B":
                    AddArrays(ActivityTestStartType.temasB);
                    break;
                case "C":
                    AddArrays(ActivityTestStartType.temasC);
                    break;
                case "D":
                    AddArrays(ActivityTestStartType.temasD);
                    break;
            }
        } else {
            // The snapshot is taken from a global layout callback so the section has a measured
            // size. Each listener removes itself, so the blur is built once per SetResults and not
            // on every later layout pass of the window.
            temasErrados.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    temasErrados.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    Blurry.with(activityMain).radius(8).sampling(8).from(getScreenViewBitmap(temasErrados)).into(blurView);
                }
            });
            examTime.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    examTime.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    Blurry.with(activityMain).radius(6).sampling(6).from(getScreenViewBitmap(examTime)).into(blurView2);
                }
            });

            // INVISIBLE rather than GONE keeps both sections in the layout with their size, so the
            // callbacks above can still snapshot them while the blurred images show in their
            // place.
            blurView.setVisibility(View.VISIBLE);
            blurView2.setVisibility(View.VISIBLE);
            examTime.setVisibility(View.INVISIBLE);
            temasErrados.setVisibility(View.INVISIBLE);
            temasErradosBuy.setVisibility(View.VISIBLE);
            temposBuy.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads the view's drawing cache, so the view must already be laid out with a size, which is
     * why callers run it from global layout callbacks. The cache is turned off again once the
     * bitmap has been created from it.
     */
    private Bitmap getScreenViewBitmap(View activityLayout) {
        activityLayout.setDrawingCacheEnabled(true);
        activityLayout.buildDrawingCache(true);
        Bitmap bmp = Bitmap.createBitmap(activityLayout.getDrawingCache());
        activityLayout.setDrawingCacheEnabled(false);

        return bmp;
    }

    /**
     * Rebuilds the exam table from a JSON array string and, along the way, recomputes totalExams,
     * lastAproved and lastWrongQuestions.
     */
    private void FillTable(String testes) {
        // Child 0 is kept and every later row removed, so a repeat call replaces the rows instead
        // of appending to them.
        if (tl.getChildCount() > 1) {
            tl.removeViews(1, tl.getChildCount() - 1);
        }

        try {
            JSONArray lista = new JSONArray(testes);
            // totalExams counts every entry, including any skipped below while the fragment has no
            // context.
            totalExams = lista.length();
            lastAproved = 0;
            lastWrongQuestions = 0;

            for (int a = 0; a < lista.length(); a++) {
                // While the fragment is detached, the row and its counts are skipped but the loop
                // keeps going.
                if (getContext() != null) {
                    JSONObject jsonDados = lista.getJSONObject(a);
                    TableRow row = new TableRow(activityMain);
                    row.setGravity(Gravity.CENTER);

                    TextView dificuldade = new TextView(activityMain);

                    try {
                        // A tryParse result of 0 to 3 maps to a named level, and 4 or more maps to
                        // the hardest. A lower value leaves the cell blank, and a missing key
                        // shows "N/D".
                        if (activityMain.tryParse(jsonDados.getString("dificuldade")) == 0) {
                            dificuldade.setText("Muito fácil");
                        } else if (activityMain.tryParse(jsonDados.getString("dificuldade")) == 1) {
                            dificuldade.setText("Fácil");
                        } else if (activityMain.tryParse(jsonDados.getString("dificuldade")) == 2) {
                            dificuldade.setText("Médio");
                        } else if (activityMain.tryParse(jsonDados.getString("dificuldade")) == 3) {
                            dificuldade.setText("Difícil");
                        } else if (activityMain.tryParse(jsonDados.getString("dificuldade")) >= 4) {
                            dificuldade.setText("Muito difícil");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        dificuldade.setText("N/D");
                    }
                    // Same pixel-to-sp conversion as noted at the fields, so table text matches
                    // textNormalSize at any font scale.
                    dificuldade.setTextSize(TypedValue.COMPLEX_UNIT_SP, textNormalSize / scaledDensity);
                    dificuldade.setTextColor(Color.GRAY);
                    dificuldade.setGravity(Gravity.CENTER);
                    dificuldade.setSingleLine(true);
                    dificuldade.setEllipsize(TextUtils.TruncateAt.END);
                    dificuldade.setWidth(0);

                    row.addView(dificuldade);

                    TextView type = new TextView(activityMain);
                    type.setText(jsonDados.getString("tipoteste"));
                    type.setTextSize(TypedValue.COMPLEX_UNIT_SP, textNormalSize / scaledDensity);
                    type.setTextColor(Color.GRAY);
                    type.setGravity(Gravity.CENTER);
                    type.setSingleLine(true);
                    type.setEllipsize(TextUtils.TruncateAt.END);
                    type.setWidth(0);

                    row.addView(type);

                    TextView wrong = new TextView(activityMain);
                    wrong.setText(jsonDados.getString("erradas"));
                    wrong.setTextSize(TypedValue.COMPLEX_UNIT_SP, textNormalSize / scaledDensity);
                    wrong.setTextColor(Color.GRAY);
                    wrong.setGravity(Gravity.CENTER);
                    wrong.setSingleLine(true);
                    wrong.setEllipsize(TextUtils.TruncateAt.END);
                    wrong.setWidth(0);

                    row.addView(wrong);

                    ImageView correct = new ImageView(activityMain);

                    // Only the exact string "true" counts as approved and bumps lastAproved; any
                    // other value shows the wrong icon.
                    if (jsonDados.getString("aprovacao").equals("true")) {
                        correct.setImageDrawable(ContextCompat.getDrawable(activityMain, R.drawable.ic_correct));
                        lastAproved++;
                    } else {
                        correct.setImageDrawable(ContextCompat.getDrawable(activityMain, R.drawable.ic_wrong));
                    }

                    // Scaled by scaledDensity, so the 15-unit icon also follows the font scale. At
                    // 3.0 it is 45px square.
                    correct.setLayoutParams(new TableRow.LayoutParams((int) (15 * scaledDensity), (int) (15 * scaledDensity)));

                    row.addView(correct);

                    tl.addView(row);

                    // Sums the parsed erradas of every row, e.g. rows with 3 and 5 give 8.
                    lastWrongQuestions += activityMain.tryParse(jsonDados.getString("erradas"));
                }
            }
        } catch (JSONException e) {
            // A malformed entry ends the loop here. Rows already added stay, and the counters keep
            // their partial totals.
            e.printStackTrace();
            Log.d("fodase", "Erro: " + e.toString());
        }
    }

    /**
     * Turns each theme name into a [name, ratio] pair, where ratio is the stored int for that name
     * divided by GetNumber(name). It then sorts by ratio and shows the top three. Index 0 of the
     * array is skipped, and the array needs at least four entries because three results are read.
     */
    private void AddArrays(String[] array) {
        List<List<String>> allTemas = new ArrayList<>();

        for (int a = 1; a < array.length; a++) {
            List<String> tema = new ArrayList<>();
            tema.add(array[a]);
            // This is float division: 41 stored with a divisor of 410 gives "0.1". A name
            // GetNumber does not match divides by 0 and gives Infinity, or NaN if the stored int
            // is also 0, with no exception.
            tema.add(String.valueOf((float) prefsResultados.getInt(array[a], 0) / GetNumber(array[a])));
            allTemas.add(tema);
        }

        // Highest ratio first
        Collections.sort(allTemas, (o1, o2) -> {
            Float number1 = Float.parseFloat(o1.get(1));
            Float number2 = Float.parseFloat(o2.get(1));
            return number2.compareTo(number1);
        });

        temaTxt1.setText(allTemas.get(0).get(0));
        temaTxt2.setText(allTemas.get(1).get(0));
        temaTxt3.setText(allTemas.get(2).get(0));

        float top1 = Float.parseFloat(allTemas.get(0).get(1));
        float top2 = Float.parseFloat(allTemas.get(1).get(1));
        float top3 = Float.parseFloat(allTemas.get(2).get(1));

        // A zero ratio hides that text and bar. Otherwise the ratio becomes a truncated percent,
        // e.g. 0.257 sets 25.
        if (top1 == 0) {
            temaTxt1.setVisibility(View.GONE);
            tema1.setVisibility(View.GONE);
        } else {
            int percent = (int) (top1 * 100);

            tema1.setProgress(percent);
        }

        if (top2 == 0) {
            temaTxt2.setVisibility(View.GONE);
            tema2.setVisibility(View.GONE);
        } else {
            int percent = (int) (top2 * 100);

            tema2.setProgress(percent);
        }

        if (top3 == 0) {
            temaTxt3.setVisibility(View.GONE);
            tema3.setVisibility(View.GONE);
        } else {
            int percent = (int) (top3 * 100);

            tema3.setProgress(percent);
        }

        // Only when all three are zero is the no-values message written into texto.
        if (top1 == 0 && top2 == 0 && top3 == 0) {
            texto.setText(getString(R.string.novaluestoshow));
        }
    }

    /**
     * Returns the divisor AddArrays uses for one theme name, matched by string equality against
     * index 1 onward of the category's theme array, the same indexes AddArrays walks. A name with
     * no match, or a category outside A to D, returns 0.
     */
    private int GetNumber(String nome) {
        switch (categoria) {
            case "A":
                if (nome.equals(ActivityTestStartType.temasA[1])) {
                    return 75;
                } else if (nome.equals(ActivityTestStartType.temasA[2])) {
                    return 137;
                } else if (nome.equals(ActivityTestStartType.temasA[3])) {
                    return 153;
                } else if (nome.equals(ActivityTestStartType.temasA[4])) {
                    return 228;
                }

                break;
            case "B":
                if (nome.equals(ActivityTestStartType.temasB[1])) {
                    return 410;
                } else if (nome.equals(ActivityTestStartType.temasB[2])) {
                    return 335;
                } else if (nome.equals(ActivityTestStartType.temasB[3])) {
                    return 130;
                } else if (nome.equals(ActivityTestStartType.temasB[4])) {
                    return 214;
                } else if (nome.equals(ActivityTestStartType.temasB[5])) {
                    return 364;
                } else if (nome.equals(ActivityTestStartType.temasB[6])) {
                    return 320;
                } else if (nome.equals(ActivityTestStartType.temasB[7])) {
                    return 205;
                } else if (nome.equals(ActivityTestStartType.temasB[8])) {
                    return 166;
                } else if (nome.equals(ActivityTestStartType.temasB[9])) {
                    return 284;
                } else if (nome.equals(ActivityTestStartType.temasB[10])) {
                    return 115;
                } else if (nome.equals(ActivityTestStartType.temasB[11])) {
                    return 300;
                } else if (nome.equals(ActivityTestStartType.temasB[12])) {
                    return 326;
                } else if (nome.equals(ActivityTestStartType.temasB[13])) {
                    return 129;
                } else if (nome.equals(ActivityTestStartType.temasB[14])) {
                    return 114;
                } else if (nome.equals(ActivityTestStartType.temasB[15])) {
                    return 381;
                } else if (nome.equals(ActivityTestStartType.temasB[16])) {
                    return 116;
                }

                break;
            case "C":
                if (nome.equals(ActivityTestStartType.temasC[1])) {
                    return 31;
                } else if (nome.equals(ActivityTestStartType.temasC[2])) {
                    return 6;
                } else if (nome.equals(ActivityTestStartType.temasC[3])) {
                    return 11;
                } else if (nome.equals(ActivityTestStartType.temasC[4])) {
                    return 53;
                } else if (nome.equals(ActivityTestStartType.temasC[5])) {
                    return 70;
                } else if (nome.equals(ActivityTestStartType.temasC[6])) {
                    return 24;
                } else if (nome.equals(ActivityTestStartType.temasC[7])) {
                    return 30;
                } else if (nome.equals(ActivityTestStartType.temasC[8])) {
                    return 82;
                }

                break;
            case "D":
                if (nome.equals(ActivityTestStartType.temasD[1])) {
                    return 31;
                } else if (nome.equals(ActivityTestStartType.temasD[2])) {
                    return 6;
                } else if (nome.equals(ActivityTestStartType.temasD[3])) {
                    return 11;
                } else if (nome.equals(ActivityTestStartType.temasD[4])) {
                    return 53;
                } else if (nome.equals(ActivityTestStartType.temasD[5])) {
                    return 70;
                } else if (nome.equals(ActivityTestStartType.temasD[6])) {
                    return 24;
                } else if (nome.equals(ActivityTestStartType.temasD[7])) {
                    return 30;
                } else if (nome.equals(ActivityTestStartType.temasD[8])) {
                    return 125;
                }

                break;
        }

        return 0;
    }

    /**
     * Plots seven points from the exames2 string. x positions 1 to 7 take GetTests indexes 6 down
     * to 0, so index 0 ends at the right edge.
     */
    void GenerateAprovedByWeek() {
        String exames2 = prefsResultados.getString("exames2", "[]");
        ArrayList<Entry> aproved = new ArrayList<>();

        aproved.add(new Entry(1, activityMain.GetTests(6, exames2, "aprovados")));
        aproved.add(new Entry(2, activityMain.GetTests(5, exames2, "aprovados")));
        aproved.add(new Entry(3, activityMain.GetTests(4, exames2, "aprovados")));
        aproved.add(new Entry(4, activityMain.GetTests(3, exames2, "aprovados")));
        aproved.add(new Entry(5, activityMain.GetTests(2, exames2, "aprovados")));
        aproved.add(new Entry(6, activityMain.GetTests(1, exames2, "aprovados")));
        aproved.add(new Entry(7, activityMain.GetTests(0, exames2, "aprovados")));

        // values[0] is blank so that each label index equals its x position: x = 1 shows
        // ConvertToWeek(6), matching the first entry.
        String[] values = new String[]{
                "", activityMain.ConvertToWeek(6), activityMain.ConvertToWeek(5),
                activityMain.ConvertToWeek(4), activityMain.ConvertToWeek(3),
                activityMain.ConvertToWeek(2), activityMain.ConvertToWeek(1),
                activityMain.ConvertToWeek(0)
        };

        lineChartAproved.getXAxis().setValueFormatter(new IndexAxisValueFormatter(values));
        lineChartAproved.getXAxis().setGranularity(1f);

        LineDataSet dataset = new LineDataSet(aproved, "");
        dataset.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        dataset.setDrawCircles(false);
        dataset.setLineWidth(3);
        dataset.setColors(ContextCompat.getColor(activityMain, categoryColor));

        ArrayList<ILineDataSet> finalChart = new ArrayList<>();
        finalChart.add(dataset);

        LineData data = new LineData(finalChart);

        // Floors each point label to a whole number, e.g. 2.0 shows "2".
        data.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.valueOf((int) Math.floor(value));
            }
        });

        data.setValueTextColor(ContextCompat.getColor(activityMain, R.color.darkGrey));
        // The pixel dimension divided by density turns back into a density-independent number,
        // truncated by the cast, e.g. 36px at 3.0 gives 12.
        data.setValueTextSize((int) (getResources().getDimension(R.dimen.textSmallSize) / getResources().getDisplayMetrics().density));

        lineChartAproved.getXAxis().setDrawGridLines(false);
        lineChartAproved.getAxisLeft().setDrawGridLines(false);
        lineChartAproved.getAxisRight().setDrawGridLines(false);
        lineChartAproved.getAxisRight().setEnabled(false);
        lineChartAproved.getAxisLeft().setEnabled(false);
        lineChartAproved.setDrawBorders(false);
        lineChartAproved.setScaleEnabled(false);

        lineChartAproved.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        lineChartAproved.getXAxis().setTextSize((int) (getResources().getDimension(R.dimen.textSmallSize) / getResources().getDisplayMetrics().density));
        lineChartAproved.getXAxis().setTextColor(ContextCompat.getColor(activityMain, R.color.darkGrey));

        lineChartAproved.getLegend().setEnabled(false);
        lineChartAproved.getDescription().setEnabled(false);

        lineChartAproved.setTouchEnabled(false);
        lineChartAproved.setExtraBottomOffset(10f);
        lineChartAproved.setExtraLeftOffset(20f);
        lineChartAproved.setExtraRightOffset(20f);

        // setData comes after all axis and style settings. Each SetResults call builds a fresh
        // data object and replaces the previous one.
        lineChartAproved.setData(data);
    }

    /**
     * Same construction as GenerateAprovedByWeek, but with the "erradas" key and lineChartWrong.
     * The two methods share no code, so a change to one chart's setup does not reach the other.
     */
    void GenerateWrongByWeek() {
        String exames2 = prefsResultados.getString("exames2", "[]");
        ArrayList<Entry> wrong = new ArrayList<>();

        wrong.add(new Entry(1, activityMain.GetTests(6, exames2, "erradas")));
        wrong.add(new Entry(2, activityMain.GetTests(5, exames2, "erradas")));
        wrong.add(new Entry(3, activityMain.GetTests(4, exames2, "erradas")));
        wrong.add(new Entry(4, activityMain.GetTests(3, exames2, "erradas")));
        wrong.add(new Entry(5, activityMain.GetTests(2, exames2, "erradas")));
        wrong.add(new Entry(6, activityMain.GetTests(1, exames2, "erradas")));
        wrong.add(new Entry(7, activityMain.GetTests(0, exames2, "erradas")));

        String[] values = new String[]{
                "", activityMain.ConvertToWeek(6), activityMain.ConvertToWeek(5),
                activityMain.ConvertToWeek(4), activityMain.ConvertToWeek(3),
                activityMain.ConvertToWeek(2), activityMain.ConvertToWeek(1),
                activityMain.ConvertToWeek(0)
        };

        lineChartWrong.getXAxis().setValueFormatter(new IndexAxisValueFormatter(values));
        lineChartWrong.getXAxis().setGranularity(1f);

        LineDataSet dataset = new LineDataSet(wrong, "");
        dataset.setMode(LineDataSet.Mode.HORIZONTAL_BEZIER);
        dataset.setDrawCircles(false);
        dataset.setLineWidth(3);
        dataset.setColors(ContextCompat.getColor(activityMain, categoryColor));

        ArrayList<ILineDataSet> finalChart = new ArrayList<>();
        finalChart.add(dataset);

        LineData data = new LineData(finalChart);

        data.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                return String.valueOf((int) Math.floor(value));
            }
        });

        data.setValueTextColor(ContextCompat.getColor(activityMain, R.color.darkGrey));
        data.setValueTextSize((int) (getResources().getDimension(R.dimen.textSmallSize) / getResources().getDisplayMetrics().density));

        lineChartWrong.getXAxis().setDrawGridLines(false);
        lineChartWrong.getAxisLeft().setDrawGridLines(false);
        lineChartWrong.getAxisRight().setDrawGridLines(false);
        lineChartWrong.getAxisRight().setEnabled(false);
        lineChartWrong.getAxisLeft().setEnabled(false);
        lineChartWrong.setDrawBorders(false);
        lineChartWrong.setScaleEnabled(false);

        lineChartWrong.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        lineChartWrong.getXAxis().setTextSize((int) (getResources().getDimension(R.dimen.textSmallSize) / getResources().getDisplayMetrics().density));
        lineChartWrong.getXAxis().setTextColor(ContextCompat.getColor(activityMain, R.color.darkGrey));

        lineChartWrong.getLegend().setEnabled(false);
        lineChartWrong.getDescription().setEnabled(false);

        lineChartWrong.setTouchEnabled(false);
        lineChartWrong.setExtraBottomOffset(10f);
        lineChartWrong.setExtraLeftOffset(20f);
        lineChartWrong.setExtraRightOffset(20f);

        lineChartWrong.setData(data);
    }

    /**
     * Sends the deletion from a background thread and handles the reply on the main thread.
     */
    private class DeleteTask extends AsyncTask<String, Void, String> {
        RequestHandler rh = new RequestHandler();

        @Override
        protected String doInBackground(String... urls) {
            // The request carries the stored uid and pass from the profile preferences, plus the
            // current category as cat.
            HashMap<String, String> data = new HashMap<>();
            data.put("uid", activityMain.prefsPerfil.getString("uid", ""));
            data.put("pass", activityMain.prefsPerfil.getString("pass", ""));
            data.put("cat", categoria);

            return rh.sendPostRequest(activityMain, ActivityHome.URL + "t78f54y/v1/tdc_delete.php", data);
        }

        @Override
        protected void onPostExecute(String json) {
            // cancel runs before the reply is checked, so the activity's progress dialog closes on
            // success and failure alike.
            activityMain.progressDialog.cancel();

            // Only an exact "ok" reply clears and redraws locally; any other reply keeps the local
            // results and shows an error message.
            if (json.equals("ok")) {
                DeleteResults();
                SetResults();
            } else {
                activityMain.ShowMessage(getString(R.string.cannotremoveresults), R.drawable.ic_error);
            }
        }
    }
}
