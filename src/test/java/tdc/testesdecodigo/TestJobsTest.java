/*
 * Robolectric tests that drive the app's test-taking screens by clicking their views and then
 * checking the intents they start, the dialogs they show, the "profile" and "resultados"+category
 * SharedPreferences, and the user rows in the inherited server. The static helpers below are
 * shared with TestSessionTest through a static import, so changing one affects both classes. Clean
 * runs before each test because ActivityHome keeps its flags in statics that outlive a test. The
 * usual flow is: LogIn stores an account, Start builds the mode screen and opens
 * ActivityTestProgress from the intent it started, Answer taps through the questions, End taps the
 * end dialog, and Build opens the result screen from End's intent.
 */
package tdc.testesdecodigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.IntStream;

import ru.dimorinny.showcasecard.ShowCaseView;

/** The test jobs: category and mode pickers, exam, theme, new-questions and instant tests (helpers for TestSessionTest). */
public class TestJobsTest extends ServerTest {

    // Job: choose a category; offline, only premium users get past either picker
    @Test
    public void categoryPickerOpensModesUnlessOfflineWithoutPremium() {
        // A null intent still goes through setup(), which runs create, start and resume, so the
        // returned screen is laid out and clickable.
        ActivityTestStart home = Build(ActivityTestStart.class, null);
        int[] buttons = {R.id.btn_categoriaAB, R.id.btn_categoriaA, R.id.btn_categoriaB, R.id.btn_categoriaC, R.id.btn_categoriaD};
        String[] cats = {"A+B", "A", "B", "C", "D"};
        // Next consumes the started intent. Each iteration therefore sees only the intent from its
        // own click, and the five buttons must map to the five "cat" values in the same order.
        for (int i = 0; i < 5; i++) {
            home.findViewById(buttons[i]).performClick();
            assertEquals(cats[i], Next(home, ActivityTestStartType.class).getStringExtra("cat"));
        }
        ActivityTestStartType modes = Modes("D");
        // Offline clears the active network, so the connectivity check on the next click fails on
        // both screens.
        Offline();
        for (Activity a : new Activity[]{home, modes}) {
            // On the home screen the category C button is tried, and on the mode screen the exam
            // button. Neither may start anything, and both must show the home_offlinetest dialog.
            a.findViewById(a == home ? R.id.btn_categoriaC : R.id.btn_exame).performClick();
            assertNull(shadowOf(a).getNextStartedActivity());
            assertEquals(S(R.string.home_offlinetest), Message());
        }
        // Only the static premium flag changes while the network stays off, so the exam now opens
        // (type 0) with no connection. Clean resets the flag for the next test.
        ActivityHome.isPremium = true;
        modes.findViewById(R.id.btn_exame).performClick();
        assertEquals(0, Next(modes, ActivityTestProgress.class).getIntExtra("type", -1));
    }

    // Job: after the splash's sync the home screen shows the users online; its chat item and one-time hint
    @Test
    public void homeShowsUsersOnlineAndOpensTheGlobalChat() {
        LogIn();
        Prefs().edit().putString("tutorial", "true").commit();
        ActivityLogin splash = Build(ActivityLogin.class, null);
        // The splash sync is asynchronous. Await polls until it has started something, and peek
        // leaves the intent in place so Next can check and consume it.
        Await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        ActivityTestStart home = Build(ActivityTestStart.class, Next(splash, ActivityTestStart.class));
        // Clean sets usersOnline to 0, so a positive count proves the sync in this test set it.
        assertTrue(ActivityHome.usersOnline > 0);
        assertEquals(ActivityHome.usersOnline + " utilizadores online", Text(home, R.id.toolbar_subtitle));
        // Idle lets the delayed hint appear. The first home screen has one ShowCaseView and the
        // second has none, so the hint shows only once.
        Idle(200);
        assertEquals(1, Hints(home));
        ActivityTestStart again = Build(ActivityTestStart.class, null);
        Idle(200);
        assertEquals(0, Hints(again));
        shadowOf(again).clickMenuItem(R.id.action_chat);
        Next(again, ActivityChatGlobal.class);
        Offline();
        // With the network off, the chat item starts nothing and shows connecttointernet2 instead.
        shadowOf(again).clickMenuItem(R.id.action_chat);
        assertNull(shadowOf(again).getNextStartedActivity());
        assertEquals(S(R.string.connecttointernet2), Message());
    }

    // Job: exam in B, 3 wrong of 30 still passes; stored, posted, shown with time, preparation and themes
    @Test
    public void examInBPassesIsStoredPostedAndBrokenDownByTheme() throws JSONException {
        Map<String, String> user = LogIn();
        ActivityTestProgress p = Start("B", R.id.btn_exame);
        // Advancing the main looper by 60000 ms is what makes tempoTxt read "1" after the exam
        // ends.
        Idle(60000);
        // With 30 questions in B, Answer(p, 3, 0) answers indices 0–2 wrongly and 3–29 rightly,
        // which gives the 27 correct answers awaited below.
        Answer(p, 3, 0);
        ActivityTestResult r = Build(ActivityTestResult.class, End(p));
        // The post to the server is asynchronous, so the user row is polled until certasB reads
        // "27".
        Await(() -> "27".equals(user.get("certasB")));
        assertEquals("1", user.get("aprovadosB"));
        SharedPreferences res = Results("B");
        assertEquals("Exame", new JSONArray(res.getString("exames", "")).getJSONObject(0).getString("tipoteste"));
        assertEquals(1, new JSONArray(res.getString("exames2", "")).getJSONObject(0).getInt("aprovados"));
        assertEquals(30, new JSONArray(res.getString("vistas", "")).length());
        // The counts stored under each B theme name add up to the 3 wrong answers.
        assertEquals(3, Arrays.stream(ActivityHome.temasB).mapToInt(theme -> res.getInt(theme, 0)).sum());
        assertEquals(S(R.string.aproved), Text(r, R.id.resultadoView));
        assertEquals("27", Text(r, R.id.certasTxt));
        assertEquals("1", Text(r, R.id.tempoTxt));
        int ready = ((ProgressBar) r.findViewById(R.id.preparacao)).getProgress();
        assertTrue(ready > 0);
        assertEquals(ready + " %", Text(r, R.id.preparacaoTxt));
        // Column 1 of the result table adds up to the 3 wrong answers. On the themes screen,
        // column 1 adds up to 27 and column 3 to 30, the total asked.
        assertEquals(3, Column(r, 1));
        r.findViewById(R.id.revertemas).performClick();
        ActivityReviewThemes themes = Build(ActivityReviewThemes.class, Next(r, ActivityReviewThemes.class));
        assertEquals(27, Column(themes, 1));
        assertEquals(30, Column(themes, 3));
    }

    // Job: exam in A ended with unanswered questions: the end dialog counts them, and 2 of 10 fail
    @Test
    public void examInAEndedWithUnansweredQuestionsFails() {
        Map<String, String> user = LogIn();
        ActivityTestProgress p = Start("A", R.id.btn_exame);
        // Answer(p, 0, 2) skips indices 0 and 1 with the next button and answers the rest rightly.
        // The dialog then warns that 2 questions are still unanswered.
        Answer(p, 0, 2);
        assertEquals(String.format(S(R.string.attentionyoustillhave), "2"), Message());
        ActivityTestResult r = Build(ActivityTestResult.class, End(p));
        Await(() -> "1".equals(user.get("reprovadosA")));
        assertEquals(S(R.string.reproved), Text(r, R.id.resultadoView));
        // The two skipped questions count under "erradas" but create no per-question "errada"
        // keys, as the loop below checks.
        assertEquals(2, Results("A").getInt("erradas", 0));
        // unanswered is not answered wrong
        for (String key : Results("A").getAll().keySet()) assertFalse(key.matches("errada\\d+"));
    }

    // Job: theme test; one theme of A fills the test, theme 2 of C (6 questions) is topped up from question 7
    @Test
    public void themeTestHoldsTheChosenTheme() {
        for (String cat : new String[]{"A", "C"}) {
            ActivityTestStartType modes = Modes(cat);
            modes.findViewById(R.id.btn_tematico).performClick();
            AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
            // Item position 2 picks the third theme, which is why the checks compare against
            // p.temas[2].
            picker.getListView().performItemClick(null, 2, 2);
            picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Idle(10);
            ActivityTestProgress p = Progress(Next(modes, ActivityTestProgress.class));
            assertEquals(1, p.testType);
            // Question numbers are 1-based and temasArr is indexed by number minus 1. In A, all 10
            // questions belong to the chosen theme; in C, only its 6 do.
            assertEquals(cat.equals("A") ? 10 : 6, Arrays.stream(p.questionNumbers).filter(q -> p.temasArr[q - 1].equals(p.temas[2])).count());
            // Distinct count equal to numeroDePerguntas means the topping-up added no question
            // twice.
            assertEquals(p.numeroDePerguntas, Arrays.stream(p.questionNumbers).distinct().count());
            if (cat.equals("A")) {
                Answer(p, 0, 0);
                End(p);
                assertEquals(10, Results("A").getInt("certas", 0));
            }
        }
    }

    // Job: new questions draws only unseen questions until every one has been seen
    @Test
    public void newQuestionsTestAvoidsSeenQuestions() {
        JSONArray seen = new JSONArray();
        // Marks 1–49 and 70–307 as seen, which leaves exactly 50–69 unseen: 20 questions, one full
        // test in C.
        for (int q = 1; q <= 307; q++) if (q < 50 || q >= 70) seen.put("" + q);
        Results("C").edit().putString("vistas", seen.toString()).commit();
        ActivityTestProgress p = Start("C", R.id.btn_erradas);
        assertEquals(2, p.testType);
        assertTrue(Arrays.stream(p.questionNumbers).allMatch(q -> q >= 50 && q < 70));
        Answer(p, 0, 0);
        End(p);
        // Once all 307 have been seen, a second start shows youstartedaexam and still draws 20
        // distinct questions.
        p = Start("C", R.id.btn_erradas);
        assertEquals(S(R.string.youstartedaexam), Message());
        assertEquals(20, Arrays.stream(p.questionNumbers).distinct().count());
    }

    // Job: instant test is locked without premium or unlock; each answer shows right and wrong at once
    @Test
    public void instantTestIsLockedThenRevealsEachAnswer() throws JSONException {
        ActivityTestStartType modes = Modes("D");
        modes.findViewById(R.id.btn_treino).performClick();
        assertNull(shadowOf(modes).getNextStartedActivity());
        assertEquals(S(R.string.home_premium_text), Message());
        ActivityHome.fastprep_unlock = true;
        ActivityTestProgress p = Start("D", R.id.btn_treino);
        assertEquals(5, p.testType);
        // certaArr holds the correct answer as text (1–3). Tapping 2 when it is 1, and 1
        // otherwise, always picks a wrong one.
        int certa = Integer.parseInt(p.certaArr[p.questionNumbers[0] - 1]);
        p.findViewById(Answer(certa == 1 ? 2 : 1)).performClick();
        // The check reads back the resource each answer button's background was created from: the
        // correct answer turns green-style and the tapped wrong one red-style.
        assertEquals(R.drawable.button_certo_transparent, Background(p, certa));
        assertEquals(R.drawable.button_errado_transparent, Background(p, certa == 1 ? 2 : 1));
        // 300 ms lets the instant test move past the first question before Answer continues from
        // numeroPergunta.
        Idle(300);
        Answer(p, 0, 0);
        End(p);
        assertEquals("Instantâneo", new JSONArray(Results("D").getString("exames", "")).getJSONObject(0).getString("tipoteste"));
    }

    // ---------------------------------------------------------------- helpers

    @Before
    public void Reset() {
        Clean();
    }

    // Statics of ActivityHome outlive a test; prefs as a user past the first start has them
    static void Clean() {
        // These statics persist across tests in the same JVM, so any flag a test sets would
        // otherwise leak into the next one.
        ActivityHome.runOnce = false;
        ActivityHome.isPremium = ActivityHome.fastprep_unlock = ActivityHome.dificulty_unlock = ActivityTestStart.syncTask = false;
        ActivityHome.usersOnline = 0;
        // Sets the prefs that the app checks before its first-start dialogs, so later dialog
        // checks see only the dialogs under test.
        Prefs().edit().putBoolean("politica", true).putBoolean("infodialog", true).putBoolean("dontrate", true).putInt("nevershowagain", 1).commit();
    }

    static String S(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static SharedPreferences Prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("profile", Context.MODE_PRIVATE);
    }

    static SharedPreferences Results(String cat) {
        return RuntimeEnvironment.getApplication().getSharedPreferences("resultados" + cat, Context.MODE_PRIVATE);
    }

    // A stored account as login leaves it; its server row is made here
    static Map<String, String> LogIn() {
        Map<String, String> u = new HashMap<>();
        // server.users is reached from a static method and grows with each call, so 900 plus its
        // size gives each account a uid not used before in that list.
        u.put("uid", "" + (900 + server.users.size()));
        u.put("pass", "pw");
        u.put("email", "ana@x.pt");
        server.users.add(u);
        // The same credentials go into the "profile" prefs, so the app acts as a logged-in user
        // whose posts reach this row.
        Prefs().edit().putString("uid", u.get("uid")).putString("pass", "pw").putString("email", "ana@x.pt").putString("nome", "Ana").commit();
        return u;
    }

    static void Offline() {
        // A null active network info is what makes the app's connectivity checks report no
        // connection.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    static <T extends Activity> T Build(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    // The mode screen of a category, as the home screen opens it
    static ActivityTestStartType Modes(String cat) {
        return Build(ActivityTestStartType.class, new Intent().putExtra("cat", cat));
    }

    static ActivityTestProgress Start(String cat, int modeButton) {
        ActivityTestStartType modes = Modes(cat);
        modes.findViewById(modeButton).performClick();
        return Progress(Next(modes, ActivityTestProgress.class));
    }

    static ActivityTestProgress Progress(Intent intent) {
        return Build(ActivityTestProgress.class, intent);
    }

    static Intent Next(Activity activity, Class<?> expected) {
        // This consumes the intent. If nothing was started, next is null and the following line
        // fails with a NullPointerException rather than an assertion error.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    static void Idle(long ms) {
        // Runs all main-looper tasks that fall due within ms of the virtual clock, which includes
        // the app's postDelayed steps and timer ticks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // Taps an answer to each question left, auto-advancing: the first `wrong` wrongly, the next `skip` none
    static void Answer(ActivityTestProgress p, int wrong, int skip) {
        // Starting at numeroPergunta lets a resumed test be finished from where it stopped. The
        // wrong and skip bounds are absolute indices, not counts from that point.
        for (int i = p.numeroPergunta; i < p.numeroDePerguntas; i++) {
            // certaArr is indexed by question number minus 1, because question numbers are
            // 1-based.
            int certa = Integer.parseInt(p.certaArr[p.questionNumbers[i] - 1]);
            if (i >= wrong && i < wrong + skip) p.findViewById(R.id.pergseguinte).performClick();
            else p.findViewById(Answer(i < wrong ? (certa == 1 ? 2 : 1) : certa)).performClick();
            // 300 ms gives the app time to move on to the next question before the loop reads the
            // next index.
            Idle(300);
        }
    }

    static int Answer(int n) {
        // Maps answer 1–3 to its button id. Any other value throws ArrayIndexOutOfBoundsException.
        return new int[]{R.id.resposta1, R.id.resposta2, R.id.resposta3}[n - 1];
    }

    // Ends the test from its end dialog; the result screen's intent
    static Intent End(ActivityTestProgress p) {
        // Expects the end dialog to be the latest one shown, either from the last answer or from
        // onBackPressed.
        Tap(S(R.string.endtest));
        return Next(p, ActivityTestResult.class);
    }

    // The process dies: the test's screen and timer are gone
    static void Kill(ActivityTestProgress p) {
        // Cancelling the countdown stops further ticks, so restSeconds stays at the value saved
        // before the kill.
        p.countDown.cancel();
        p.finish();
    }

    static long Hard(ActivityTestProgress p) {
        // Counts the drawn questions whose difficulty entry in difArr is "1", again indexed by
        // question number minus 1.
        return Arrays.stream(p.questionNumbers).filter(q -> p.difArr[q - 1].equals("1")).count();
    }

    static int Hints(Activity a) {
        ViewGroup root = (ViewGroup) a.getWindow().getDecorView();
        // Counts only direct children of the decor view, where the hint views are expected to be
        // attached.
        return (int) IntStream.range(0, root.getChildCount()).filter(i -> root.getChildAt(i) instanceof ShowCaseView).count();
    }

    static int Background(Activity a, int answer) {
        // getCreatedFromResId reports the drawable resource the background was loaded from, which
        // is how colours are compared without reading pixels.
        return shadowOf(a.findViewById(Answer(answer)).getBackground()).getCreatedFromResId();
    }

    static String Text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // Sum of a numeric column of a table, its heading row left out
    static int Column(Activity a, int column) {
        TableLayout table = a.findViewById(R.id.table);
        int sum = 0;
        // Row 0 is the heading. Children that are not rows are skipped, and a non-numeric cell
        // fails with NumberFormatException.
        for (int i = 1; i < table.getChildCount(); i++)
            if (table.getChildAt(i) instanceof ViewGroup) sum += Integer.parseInt(((TextView) ((ViewGroup) table.getChildAt(i)).getChildAt(column)).getText().toString());
        return sum;
    }

    static String Message() {
        return StudyTest.Message(ShadowDialog.getLatestDialog());
    }

    static void Tap(String button) {
        // Assumes the latest dialog uses the app's layout with a dialog_buttons container of
        // TextView buttons.
        ViewGroup box = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_buttons);
        for (int i = 0; i < box.getChildCount(); i++)
            if (((TextView) box.getChildAt(i)).getText().toString().equals(button)) {
                box.getChildAt(i).performClick();
                // 10 ms lets work posted by the click run before the caller checks the next screen
                // or dialog.
                Idle(10);
                return;
            }
        // The error includes the dialog's message so a wrong dialog can be identified from the
        // failure alone.
        throw new AssertionError("no button " + button + " in " + Message());
    }
}
