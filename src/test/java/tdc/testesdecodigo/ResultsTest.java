/*
 * Tests for the results, statistics and saved-questions screens, plus the shared helpers that
 * RankingTest imports statically. Register creates and activates an account on the stub server.
 * Login signs it in on a device whose preferences are cleared first. TakeExam and Finish drive a
 * test screen answer by answer and, when logged in, wait until the server has counted the exam.
 * The tests then open screens through Drawer and Open and read them with Text, DialogText,
 * Subtitle, LastCell and ChartToday. The pure rate and daily-total methods of ActivityHome are
 * checked with set numbers.
 */
package tdc.testesdecodigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.LineData;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;


/** My results, reset, community statistics and saved questions, from tests taken in the app. */
public class ResultsTest extends ServerTest {

    @Test
    public void myResultsShowTheTestsTakenInTheAppWithPremiumSectionsBlurred() throws Exception {
        ActivityTestStart home = Login(Register("Ana Silva", "ana@x.pt", "Lisboa", "Feminino", 1990));
        // The A exam is passed with 10 of 10 right, and the C exam is failed with 15 of 20 right.
        TakeExam(home, "A", 0, null, false);
        TakeExam(home, "C", 5, null, false);
        ActivityResults results = Open(ActivityResults.class, Drawer(home, R.id.drawer_results));

        View a = results.res1.getView();
        assertEquals("1/1", Text(a, R.id.aprovados));
        assertEquals("10/10", Text(a, R.id.certas));
        assertEquals("1/10", Text(a, R.id.taxa));
        assertTrue(Text(a, R.id.vistas).startsWith("10/"));
        // Column 2 of the newest row holds its wrong answers: 0 here and 5 for C.
        assertEquals("0", LastCell(a, 2));
        // today is the chart's last point
        assertEquals(1f, ChartToday(a, R.id.lineChartAproved), 0);
        // Today's point on the wrong-answers chart is 0 for A and 5 for C.
        assertEquals(0f, ChartToday(a, R.id.lineChartWrong), 0);

        View c = results.res3.getView();
        assertEquals("0/1", Text(c, R.id.aprovados));
        assertEquals("15/20", Text(c, R.id.certas));
        assertEquals("5", LastCell(c, 2));
        assertEquals(5f, ChartToday(c, R.id.lineChartWrong), 0);

        View b = results.res2.getView();
        assertEquals("0/0", Text(b, R.id.aprovados));
        // Only the header row remains, because nothing was taken in B.
        assertEquals(1, ((TableLayout) b.findViewById(R.id.table)).getChildCount());
        assertEquals(results.getString(R.string.preparationhint0), Text(b, R.id.preparacaoTxt));

        // This user is not premium, so the B page shows a blurred image and hides the weak themes.
        assertEquals(View.VISIBLE, b.findViewById(R.id.blurView).getVisibility());
        assertNotNull(((android.widget.ImageView) b.findViewById(R.id.blurView)).getDrawable());
        assertEquals(View.INVISIBLE, b.findViewById(R.id.temasErrados).getVisibility());
        // Buy premium opens the premium dialog.
        b.findViewById(R.id.buyPremium).performClick();
        assertEquals(results.getString(R.string.premium), Text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_title));
    }

    // Each theme of the bank holds the questions GetNumber divides by, so weak themes rank by the share missed
    @Test
    public void premiumSeesTheWeakestThemesByTheShareOfTheBankMissed() throws Exception {
        String uid = Register("Rui Costa", "rui@x.pt", "Porto", "Masculino", 1985);
        server.User(uid).put("premium", "true");
        ActivityTestStart home = Login(uid);
        // B: "Sinais de trânsito" 1-410, "Cedência de passagem" 411-745, "Velocidade" 746-875
        int[] questions = new int[30];
        // Questions 3 to 29 are in the first theme. The first three slots, the ones missed, hold
        // two questions from "Cedência de passagem" and one from "Velocidade".
        for (int i = 3; i < 30; i++) questions[i] = i;
        questions[0] = 411;
        questions[1] = 412;
        questions[2] = 746;
        // Three wrong answers miss 411, 412 and 746.
        TakeExam(home, "B", 3, questions, false);
        ActivityResults results = Open(ActivityResults.class, Drawer(home, R.id.drawer_results));

        View b = results.res2.getView();
        assertEquals(View.GONE, b.findViewById(R.id.blurView).getVisibility());
        assertEquals(View.VISIBLE, b.findViewById(R.id.examTime).getVisibility());
        // Themes rank by the share missed: Velocidade has 1 of 130 (about 0.77%) against
        // Cedência's 2 of 335 (about 0.60%), so the theme with fewer misses comes first.
        assertEquals("Velocidade", Text(b, R.id.temaTxt1));
        assertEquals("Cedência de passagem", Text(b, R.id.temaTxt2));
        // Only two themes had misses, so the third slot is hidden.
        assertEquals(View.GONE, b.findViewById(R.id.tema3).getVisibility());
        // 30 questions seen out of a bank of 3909. The separator is normalised because the locale
        // may use either mark.
        assertEquals("30/3,909", Text(b, R.id.vistas).replace('.', ','));

        // GetNumber is private, so it is called by reflection.
        Method number = FragmentResults.class.getDeclaredMethod("GetNumber", String.class);
        number.setAccessible(true);
        for (FragmentResults f : new FragmentResults[]{results.res1, results.res2, results.res3, results.res4}) {
            String[] temas = home.GetQuestion("temas", f.categoria);
            String[] names = f.categoria.equals("A") ? ActivityHome.temasA : f.categoria.equals("B") ? ActivityHome.temasB
                    : f.categoria.equals("C") ? ActivityHome.temasC : ActivityHome.temasD;
            // Index 0 of the names is skipped. Each other theme name must equal the number of
            // times it appears in that category's temas list.
            for (int t = 1; t < names.length; t++) {
                String name = names[t];
                assertEquals(f.categoria + " " + name, number.invoke(f, name), (int) Arrays.stream(temas).filter(name::equals).count());
            }
        }
    }

    @Test
    public void resetDeletesTheCategoryOnTheServerThenRedraws() throws Exception {
        String uid = Register("Ana Silva", "ana@x.pt", "Lisboa", "Feminino", 1990);
        ActivityTestStart home = Login(uid);
        TakeExam(home, "C", 5, null, false);
        TakeExam(home, "A", 0, null, false);
        ActivityResults results = Open(ActivityResults.class, Drawer(home, R.id.drawer_results));
        // Page 2 is category C, so the reset applies to C.
        results.viewPager.setCurrentItem(2);

        results.onOptionsItemSelected(new RoboMenuItem(R.id.action_repor));
        ClickDialog(results.getString(R.string.yes));
        View c = results.res3.getView();
        Await(() -> "0/0".equals(Text(c, R.id.aprovados)));
        assertEquals(1, ((TableLayout) c.findViewById(R.id.table)).getChildCount());
        // The server's C counter goes to "0", while A's pass stays on the server and in the local
        // resultadosA preferences, so only the shown category is reset.
        assertEquals("0", server.User(uid).get("reprovadosC"));
        assertEquals("1", server.User(uid).get("aprovadosA"));
        assertEquals(1, results.getSharedPreferences("resultadosA", 0).getInt("aprovado", 0));
    }

    @Test
    public void resetRefusedByTheServerKeepsTheResultsAndWithoutAccountClearsLocally() throws Exception {
        String uid = Register("Ana Silva", "ana@x.pt", "Lisboa", "Feminino", 1990);
        ActivityTestStart home = Login(uid);
        TakeExam(home, "A", 0, null, false);
        // Changing the password on the server makes the app's stored "segredo" wrong, so the
        // server refuses the reset.
        server.User(uid).put("pass", "mudada");
        ActivityResults results = Open(ActivityResults.class, Drawer(home, R.id.drawer_results));
        results.viewPager.setCurrentItem(0);
        results.onOptionsItemSelected(new RoboMenuItem(R.id.action_repor));
        ClickDialog(results.getString(R.string.yes));
        Await(() -> results.getString(R.string.cannotremoveresults).equals(DialogText()));
        // After the refusal the A results remain on screen.
        assertEquals("1/1", Text(results.res1.getView(), R.id.aprovados));

        // Clearing the profile makes the user account-less. The reset then only clears the local
        // results, and the server keeps its "1".
        home.prefsPerfil.edit().clear().commit();
        results.onOptionsItemSelected(new RoboMenuItem(R.id.action_repor));
        ClickDialog(results.getString(R.string.yes));
        assertEquals("0/0", Text(results.res1.getView(), R.id.aprovados));
        assertEquals("1", server.User(uid).get("aprovadosA"));
    }

    @Test
    public void statisticsShowWhatTheServerComputedFromItsUsers() throws Exception {
        // Birth years are set so the three users are 17, 30 and 41 years old.
        int year = java.time.LocalDate.now().getYear();
        String ana = Register("Ana Silva", "ana@x.pt", "Lisboa", "Feminino", year - 17);
        server.User(ana).put("premium", "true");
        TakeExam(Login(ana), "A", 0, null, false);
        TakeExam(Login(Register("Rui Costa", "rui@x.pt", "Porto", "Masculino", year - 30)), "C", 5, null, false);
        Register("Eva Lopes", "eva@x.pt", "Lisboa", "Feminino", year - 41);

        ActivityStatistics stats = Open(ActivityStatistics.class, Drawer(Login(ana), R.id.drawer_statistics));
        Await(() -> stats.scrollView.getVisibility() == View.VISIBLE);
        // The figures are animated, so two draws a second apart let them reach their final text.
        Frames(stats);
        // 10 right from Ana's A exam plus 15 from Rui's C exam, out of 30 questions: 25 of 30,
        // shown as 83%.
        assertEquals("25 / 30", stats.certas.getText().toString());
        // One of the two exams passed: Ana's premium, female pass against Rui's failed exam.
        assertEquals("1 / 2", stats.aprovados.getText().toString());
        assertEquals("1 / 1", stats.aprovacaoPremium.getText().toString());
        assertEquals("0 / 1", stats.aprovacaoSemPremium.getText().toString());
        assertEquals("1 / 1", stats.aprovacaoFemininos.getText().toString());
        assertEquals("0 / 1", stats.aprovacaoMasculinos.getText().toString());
        assertEquals("83%", stats.certasText.getText().toString());
        // Two of the three registered users are female, so 67%. Each of the three ages takes a
        // third.
        assertEquals("67%", stats.femininoTxt.getText().toString());
        assertEquals("33%", stats.idades1Txt.getText().toString());
        assertEquals("0%", stats.idades2Txt.getText().toString());
        assertEquals("33%", stats.idades4Txt.getText().toString());
        assertEquals("33%", stats.idades6Txt.getText().toString());
        assertEquals("Lisboa", stats.distrito1.getText().toString());
        // Ana and Eva are from Lisboa, two of three users, and Rui from Porto is the other third.
        assertEquals("67%", stats.distrito1Txt.getText().toString());
        assertEquals("Porto", stats.distrito2.getText().toString());
        assertEquals("33%", stats.distrito2Txt.getText().toString());
    }

    @Test
    public void favouritesStarredDuringATestShowWithTheirAnswer() {
        // No login here, so TakeExam posts nothing and waits on no server count.
        ActivityTestStart home = Open(ActivityTestStart.class, null);
        ActivityTestProgress test = TakeExam(home, "A", 0, null, true);
        // Question numbers are 1-based, and the arrays are 0-based.
        int index = test.questionNumbers[0] - 1;
        ActivityQuestionsSaved saved = Open(ActivityQuestionsSaved.class, Drawer(home, R.id.drawer_favorites));

        View b = saved.res1.getView();
        assertEquals(test.perguntasArr[index], Text(b, R.id.pergunta));
        int right = Integer.parseInt(test.certaArr[index]);
        TextView answer = b.findViewById(right == 1 ? R.id.resposta1 : right == 2 ? R.id.resposta2 : R.id.resposta3);
        // The starred question's right answer is the one drawn in white.
        assertEquals(android.graphics.Color.WHITE, answer.getCurrentTextColor());
        assertEquals(View.VISIBLE, saved.res3.getView().findViewById(R.id.noContentContainer2).getVisibility());

        // Tapping the star again removes it, leaving the saved list as "[]".
        b.findViewById(R.id.favorite).performClick();
        assertEquals("[]", home.getSharedPreferences("resultadosA", 0).getString("favoritas", ""));
    }

    @Test
    public void mostMissedListsQuestionsMissedTwiceMostFirst() {
        ActivityTestStart home = Open(ActivityTestStart.class, null);
        // Question 10 comes first and question 2 second, so missing the first n answers misses
        // those questions.
        int[] questions = {10, 2, 3, 4, 5, 6, 7, 8, 9, 1};
        // question 10 missed three times, question 2 twice, question 3 once
        TakeExam(home, "A", 3, questions, false);
        TakeExam(home, "A", 2, questions, false);
        TakeExam(home, "A", 1, questions, false);
        ActivityQuestionsSaved saved = Open(ActivityQuestionsSaved.class, Drawer(home, R.id.drawer_wrong));
        assertEquals(View.VISIBLE, saved.res3.getView().findViewById(R.id.noContentContainer).getVisibility());
        // Page 0 is opened, and idling lets it be created before it is read.
        saved.viewPager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();

        View c = saved.res1.getView();
        String[] texts = home.GetQuestion("perguntas_pt", "A");
        // texts is 0-based, so index 9 is question 10, missed three times.
        assertEquals(texts[9], Text(c, R.id.pergunta));
        assertEquals(saved.getString(R.string.wrongtimes, "3"), Subtitle(saved));
        c.findViewById(R.id.pergseguinte).performClick();
        assertEquals(texts[1], Text(c, R.id.pergunta));
        assertEquals(saved.getString(R.string.wrongtimes, "2"), Subtitle(saved));
        // Question 3 was missed only once, so after question 2 there is no next question and the
        // button is hidden.
        assertEquals(View.INVISIBLE, c.findViewById(R.id.pergseguinte).getVisibility());
    }

    @Test
    public void commentedQuestionsComeFromTheServerAndCanBeHidden() throws Exception {
        String uid = Register("Ana Silva", "ana@x.pt", "Lisboa", "Feminino", 1990);
        ActivityTestStart home = Login(uid);
        HashMap<String, String> comment = new HashMap<>();
        comment.put("id", uid);
        comment.put("pass", "segredo");
        comment.put("cat", "B");
        comment.put("perguntaId", "3");
        comment.put("message", "Porque é a resposta 2?");
        // The comment is posted straight to the server for question 3 of B.
        new RequestHandler().sendPostRequest(home, server.Url() + "t78f54y/v1/tdc_ajudaresposta.php", comment);

        ActivityQuestionsSaved saved = Open(ActivityQuestionsSaved.class, Drawer(home, R.id.drawer_commented));
        View b = saved.res2.getView();
        Await(() -> b.findViewById(R.id.mainContainer).getVisibility() == View.VISIBLE);
        // The commented question's text is taken at index 3 of the B array.
        assertEquals(home.GetQuestion("perguntas_pt", "B")[3], Text(b, R.id.pergunta));
        assertEquals(View.VISIBLE, b.findViewById(R.id.favorite).getVisibility());
        assertTrue(saved.item.isVisible());
        Await(() -> saved.res1.getView().findViewById(R.id.noContentContainer3).getVisibility() == View.VISIBLE);

        // The menu item hides the commented question.
        saved.onOptionsItemSelected(saved.item);
        Await(() -> b.findViewById(R.id.noContentContainer3).getVisibility() == View.VISIBLE);
        assertTrue(!saved.item.isVisible());
        comment.put("uid", uid);
        // The same map, now with "uid", asks the server for the comments. The empty list shows the
        // hiding was stored on the server.
        assertEquals("{\"result\":[]}", new RequestHandler().sendPostRequest(home, server.Url() + "t78f54y/v1/tdc_getajudas.php", comment));
    }

    @Test
    public void ratesPreparationAndDailyTotals() {
        ActivityHome home = Open(ActivityTestStart.class, null);
        // No tests give 0 rather than a division by zero. 2 passed of 3 gives 67, and 5 of 5 gives
        // 100.
        assertEquals(0, (int) home.GetTaxa(0, 0));
        assertEquals(67, (int) home.GetTaxa(2, 1));
        assertEquals(100, (int) home.GetTaxa(5, 0));
        assertEquals(0, (int) home.GetTaxaPreparacao(0, 640, 0, 0, 40, 0));
        // Everything seen, 10 of 10 passed and no wrong answers gives the full 100.
        assertEquals(100, (int) home.GetTaxaPreparacao(640, 640, 10, 0, 40, 10));
        // 40% of half seen + 40% of 5/10 passed + 20% of half the wrong budget left over 10 exams
        assertEquals(50, (int) home.GetTaxaPreparacao(320, 640, 5, 20, 40, 10));
        // wrong answers beyond the budget never go below zero
        assertEquals(40, (int) home.GetTaxaPreparacao(640, 640, 0, 99, 40, 10));

        long now = System.currentTimeMillis() / 1000;
        // Entries stamped in epoch seconds for today, one day back and six days back.
        String days = "[{\"d\":" + now + ",\"aprovados\":2,\"erradas\":3},{\"d\":" + (now - 86400)
                + ",\"aprovados\":1,\"erradas\":7},{\"d\":" + (now - 6 * 86400) + ",\"aprovados\":4,\"erradas\":0}]";
        // The first argument counts days back: 0 is today's entry, 1 yesterday's and 6 the oldest.
        assertEquals(2f, home.GetTests(0, days, "aprovados"), 0);
        assertEquals(7f, home.GetTests(1, days, "erradas"), 0);
        assertEquals(4f, home.GetTests(6, days, "aprovados"), 0);
        // A day with no entry gives 0, and so does text that is not JSON.
        assertEquals(0f, home.GetTests(3, days, "aprovados"), 0);
        assertEquals(0f, home.GetTests(0, "x", "aprovados"), 0);
    }

    // ---------------------------------------------------------------- helpers

    /** Registers an account through tdc_createprofile.php and activates it by its link; returns the uid. */
    static String Register(String nome, String email, String distrito, String genero, int ano) throws Exception {
        // The account data is posted outright, with the password "segredo" that Login later uses.
        Context context = RuntimeEnvironment.getApplication();
        HashMap<String, String> data = new HashMap<>();
        data.put("nome", nome);
        data.put("email", email);
        data.put("pass", "segredo");
        data.put("distrito", distrito);
        data.put("genero", genero);
        data.put("mes", "Janeiro");
        data.put("ano", "" + ano);
        // The uploaded photo is a bundled question image, sent as Base64.
        try (InputStream in = context.getAssets().open("imgsB/1.jpg")) {
            data.put("image", Base64.encodeToString(in.readAllBytes(), Base64.DEFAULT));
        }
        // The server answers with JSON whose picId is the new user's uid.
        String uid = new JSONObject(new RequestHandler().sendPostRequest(context, server.Url() + "t78f54y/v1/tdc_createprofile.php", data)).getString("picId");
        HashMap<String, String> link = new HashMap<>();
        link.put("e", email);
        // The activation token is read from the stub server's user record, as the emailed link
        // would carry it.
        link.put("t", server.User(uid).get("acttoken"));
        assertEquals("ok", new RequestHandler().sendPostRequest(context, server.Url() + "tdc_verifyaccount_app.php", link));
        return uid;
    }

    /** Logs in through the app's LoginTask on a fresh device and returns a home screen. */
    static ActivityTestStart Login(String uid) {
        // Clearing all five preference files first means no profile or results from a previous
        // user remain.
        Context context = RuntimeEnvironment.getApplication();
        for (String file : new String[]{"profile", "resultadosA", "resultadosB", "resultadosC", "resultadosD"})
            context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().clear().commit();
        ActivityTestStart start = Open(ActivityTestStart.class, null);
        // The app's own login task is run with the registered email.
        start.new LoginTask(server.User(uid).get("email"), "segredo").execute();
        // The login is done when the profile preferences hold this uid.
        Await(() -> uid.equals(start.prefsPerfil.getString("uid", "")));
        // A new home screen is opened so it starts with the logged-in preferences.
        return Open(ActivityTestStart.class, null);
    }

    /**
     * Builds the screen, takes it through setup and idles the main looper so posted work has run
     * before the caller reads it.
     */
    static <T extends ActivityHome> T Open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The screen a drawer entry of from starts. */
    static Intent Drawer(ActivityHome from, int item) {
        ((NavigationView) from.findViewById(R.id.drawer_nav)).getMenu().performIdentifierAction(item, 0);
        // The drawer action only starts the next screen; the intent is returned for the test to
        // open with Open.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    /**
     * Takes an exam of cat in the app, missing the first `wrong` questions (starring the first with star), and
     * ends it; with questions, as a recovered test on those. Waits for the post when logged in.
     */
    static ActivityTestProgress TakeExam(ActivityHome from, String cat, int wrong, int[] questions, boolean star) {
        Intent intent = new Intent(from, ActivityTestProgress.class);
        // Every theme of the category is switched on, as a full exam uses.
        String[] temas = cat.equals("A") ? ActivityHome.temasA : cat.equals("B") ? ActivityHome.temasB
                : cat.equals("C") ? ActivityHome.temasC : ActivityHome.temasD;
        boolean[] bools = new boolean[temas.length];
        Arrays.fill(bools, true);
        // Type 0 is an exam, unlike type 1 used for themed tests.
        intent.putExtra("type", 0).putExtra("cat", cat).putExtra("temas", temas).putExtra("bools", bools).putExtra("nome", "Exame");
        if (questions != null) intent.putExtra("questionNumbers", questions);
        String uid = from.prefsPerfil.getString("uid", "");
        // The server total before the test; the wait below needs it to tell when this exam has
        // been counted.
        int posted = uid.equals("") ? 0 : Total(uid, cat);
        ActivityTestProgress test = Open(ActivityTestProgress.class, intent);
        // A test with set questions first asks whether to continue, and that prompt is accepted.
        if (questions != null) ClickDialog(from.getString(R.string.continuetest));
        if (star) test.findViewById(R.id.favorite).performClick();
        Finish(test, wrong);
        // Waiting for the total to rise by one means the next step sees this exam on the server.
        if (!uid.equals("")) Await(() -> Total(uid, cat) == posted + 1);
        return test;
    }

    /** Answers every question of a running test, missing the first `wrong`, and ends it. */
    static void Finish(ActivityTestProgress test, int wrong) {
        for (int q = 0; q < test.numeroDePerguntas; q++) {
            // The right answer for the question on screen, from certaArr at its 1-based number.
            int right = Integer.parseInt(test.certaArr[test.questionNumbers[test.numeroPergunta] - 1]);
            // For right answers 1 to 3, right % 2 + 1 gives 2, 1 or 2, which is never the right
            // one. For example, right answer 3 gives a wrong answer of 2.
            int answer = q < wrong ? right % 2 + 1 : right;
            test.findViewById(answer == 1 ? R.id.resposta1 : answer == 2 ? R.id.resposta2 : R.id.resposta3).performClick();
            // 300 ms of idle lets the test move on to the next question before the next click.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        // Ending the test starts the result screen, which callers read as the test's next started
        // activity.
        ClickDialog(test.getString(R.string.endtest));
    }

    /**
     * Exams counted on the server for the category, passes plus fails. Integer.parseInt throws if
     * either counter is missing.
     */
    static int Total(String uid, String cat) {
        return Integer.parseInt(server.User(uid).get("aprovados" + cat)) + Integer.parseInt(server.User(uid).get("reprovados" + cat));
    }

    /** Taps the button labelled text of the latest dialog. */
    static void ClickDialog(String text) {
        // The buttons are matched by their text; with no match an AssertionError names the missing
        // label.
        LinearLayout box = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_buttons);
        for (int i = 0; i < box.getChildCount(); i++) {
            if (((Button) box.getChildAt(i)).getText().toString().equals(text)) {
                box.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** The message of the latest dialog, or null. */
    static String DialogText() {
        // Null is returned when there is no dialog or no message view, so waits can poll before a
        // dialog appears.
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(R.id.dialog_message);
        return message == null ? null : message.getText().toString();
    }

    /** The text of a view, null while it is not there. */
    static String Text(View root, int id) {
        // A missing view gives null, so waits can poll a page that is still being built.
        TextView view = root.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /**
     * The toolbar subtitle of a screen.
     */
    static String Subtitle(ActivityHome screen) {
        return Text(screen.getWindow().getDecorView(), R.id.toolbar_subtitle);
    }

    // the cell of the newest exam row of the results table
    static String LastCell(View page, int column) {
        // Child 0 is the header row, so child 1 is the first exam row.
        TableRow row = (TableRow) ((TableLayout) page.findViewById(R.id.table)).getChildAt(1);
        return ((TextView) row.getChildAt(column)).getText().toString();
    }

    // the value the app gave the chart for today (its last point)
    static float ChartToday(View page, int chart) throws Exception {
        // The chart's data field is private, so it is read by reflection.
        Field data = LineChart.class.getDeclaredField("data");
        data.setAccessible(true);
        LineData line = (LineData) data.get(page.findViewById(chart));
        // Index 6 is the seventh point, the one for today.
        return line.getDataSets().get(0).getEntries().get(6).getY();
    }

    /** Draws the screen twice a second apart, so the view animations run to their end. */
    static void Frames(ActivityHome screen) {
        View root = screen.getWindow().getDecorView();
        // The canvas is sized to the window so every view is drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        root.draw(canvas);
        // 1.1 s idle between the two draws gives the view animations time to run to their end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        root.draw(canvas);
    }
}
