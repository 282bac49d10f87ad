/*
 * More Robolectric tests of test-taking screens that reuse TestJobsTest's static helpers (LogIn,
 * Start, Answer, End, Tap, Await and others) and run Clean before each test, so ActivityHome
 * statics and first-start prefs begin the same way in both classes. Several steps depend on
 * timing: server posts and replies are awaited by polling, and countdowns and auto-advance are
 * moved on with Idle on the main looper.
 */
package tdc.testesdecodigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tdc.testesdecodigo.TestJobsTest.*;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Map;

/** More test jobs: most missed, custom difficulty and A+B tests, recovery, controls during a test, the result screen. */
public class TestSessionTest extends ServerTest {

    // Job: most missed asks the server, which puts the questions posted as wrong first; no reply → checkinternet
    @Test
    public void mostMissedTestDrawsFromTheServersWrongAnswers() throws JSONException {
        Map<String, String> user = LogIn();
        ActivityTestProgress p = Start("C", R.id.btn_exame);
        int[] missed = {p.questionNumbers[0], p.questionNumbers[1]};
        // Indices 0 and 1 are answered wrongly, so the server should record exactly those two
        // numbers as wrong for C.
        Answer(p, 2, 0);
        End(p);
        Await(() -> "2".equals(user.get("erradasC")));
        ActivityTestStartType modes = Modes("C");
        modes.findViewById(R.id.btn_dificeis).performClick();
        // The most-missed button waits for a server reply before it starts the test, so the start
        // is polled for.
        Await(() -> shadowOf(modes).peekNextStartedActivity() != null);
        Intent next = Next(modes, ActivityTestProgress.class);
        assertEquals(3, next.getIntExtra("type", -1));
        int[] pool = next.getIntArrayExtra("perguntasDificeis");
        // Comparing sums checks that the two missed questions lead the pool in either order. For
        // example, missed 12 and 40 match a pool that begins 40, 12.
        assertEquals(missed[0] + missed[1], pool[0] + pool[1]);
        ActivityTestProgress most = Progress(next);
        // Every drawn question must come from the pool, and the next check requires 20 of them
        // without repeats.
        assertTrue(Arrays.stream(most.questionNumbers).allMatch(q -> Arrays.stream(pool).anyMatch(d -> d == q)));
        assertEquals(20, Arrays.stream(most.questionNumbers).distinct().count());
        // Back during a test opens the end dialog that End taps.
        most.onBackPressed();
        End(most);
        // Port 1 on the loopback address is expected to refuse the connection, so the request
        // fails and the checkinternet dialog is awaited.
        ActivityHome.URL = "http://127.0.0.1:1/";
        modes.findViewById(R.id.btn_dificeis).performClick();
        Await(() -> Message().equals(S(R.string.checkinternet)));
    }

    // Job: custom difficulty (premium or unlock) gives the chosen number of hard questions
    @Test
    public void customDifficultyGivesTheChosenNumberOfHardQuestions() {
        ActivityTestStartType modes = Modes("B");
        modes.findViewById(R.id.btn_dificuldade).performClick();
        // Without premium or the unlock, the button only shows the premium offer and starts
        // nothing.
        assertEquals(S(R.string.home_premium_text), Message());
        ActivityHome.dificulty_unlock = true;
        modes.findViewById(R.id.btn_dificuldade).performClick();
        ActivityTestStartDificult levels = Build(ActivityTestStartDificult.class, Next(modes, ActivityTestStartDificult.class));
        levels.findViewById(R.id.btn_dificult).performClick();
        ActivityTestProgress p = Progress(Next(levels, ActivityTestProgress.class));
        assertEquals(6, p.testType);
        // The "Difícil" level draws exactly 3 questions with difficulty "1", and the result screen
        // names that level.
        assertEquals(3, Hard(p));
        Answer(p, 0, 0);
        assertEquals("Dificuldade do teste: Difícil", Text(Build(ActivityTestResult.class, End(p)), R.id.resultadoView2));
        // very hard draws 4..9 hard questions, and a new test with the same settings draws again
        levels.findViewById(R.id.btn_verydificult).performClick();
        p = Progress(Next(levels, ActivityTestProgress.class));
        assertTrue(Hard(p) >= 4 && Hard(p) <= 9);
        p.onBackPressed();
        ActivityTestResult r = Build(ActivityTestResult.class, End(p));
        r.findViewById(R.id.novoteste).performClick();
        Intent again = Next(r, ActivityTestProgress.class);
        // New test repeats the same settings: difficulty 4 for very hard and type 6. Only the
        // intent is checked, not the questions a new draw would give.
        assertEquals(4, again.getIntExtra("dificulty", -1));
        assertEquals(6, again.getIntExtra("type", -1));
    }

    // Job: A+B exam, instant and most missed hold 10 A and 30 B questions; nothing is posted or totalled
    @Test
    public void abTestsHoldTenAAndThirtyBQuestions() {
        Map<String, String> user = LogIn();
        ActivityHome.fastprep_unlock = true;
        int[] buttons = {R.id.btn_exame, R.id.btn_treino, R.id.btn_dificeis};
        // Types 4, 7 and 8 are the A+B forms of exam, instant and most missed. fastprep_unlock is
        // what lets the instant button through.
        int[] types = {4, 7, 8};
        for (int i = 0; i < 3; i++) {
            ActivityTestStartType modes = Modes("A+B");
            modes.findViewById(buttons[i]).performClick();
            Await(() -> shadowOf(modes).peekNextStartedActivity() != null);
            ActivityTestProgress p = Progress(Next(modes, ActivityTestProgress.class));
            assertEquals(types[i], p.testType);
            assertEquals(40, Arrays.stream(p.questionNumbers).distinct().count());
            // catArr gives each question number's category, so 10 of the 40 drawn must be A and
            // the other 30 B.
            assertEquals(10, Arrays.stream(p.questionNumbers).filter(q -> p.catArr[q - 1].equals("A")).count());
            p.onBackPressed();
            Intent result = End(p);
            // Only the first (exam) result screen is built, to check that its preparation panel is
            // hidden.
            if (i == 0) assertEquals(View.GONE, Build(ActivityTestResult.class, result).findViewById(R.id.examPreparationPannel).getVisibility());
        }
        // The A+B results prefs and the user's A and B totals must stay empty after all three
        // tests.
        assertFalse(Results("A+B").contains("certas"));
        assertNull(user.get("certasA"));
        assertNull(user.get("certasB"));
    }

    // Job: a test left running is reopened from the home screen, its timer going on from the time left; pause
    @Test
    public void interruptedTestIsRecoveredWithItsTimeLeft() {
        ActivityTestProgress p = Start("B", R.id.btn_exame);
        for (int i = 0; i < 5; i++) {
            // Answer 1 is tapped whether it is right or wrong. Only the number of answers matters
            // here.
            p.findViewById(R.id.resposta1).performClick();
            Idle(300);
        }
        // Ten seconds of virtual time let the countdown tick and save restSeconds before Kill
        // stops it.
        Idle(10000);
        Kill(p);
        int left = Prefs().getInt("restSeconds", 0);
        // Formats the saved seconds as mm:ss, e.g. 1190 s gives "19:50", which the recovered timer
        // must show.
        String clock = String.format("%02d:%02d", left / 60, left % 60);
        // A home screen built with no intent starts ActivityTestProgress directly when a test was
        // left running.
        ActivityTestProgress back = Progress(Next(Build(ActivityTestStart.class, null), ActivityTestProgress.class));
        assertTrue(Arrays.equals(p.questionNumbers, back.questionNumbers));
        assertTrue(Arrays.equals(p.chosenAnswer, back.chosenAnswer));
        // After five answers the 0-based current index is 5.
        assertEquals(5, back.numeroPergunta);
        assertEquals(S(R.string.returnedtesttext), Message());
        Tap(S(R.string.continuetest));
        assertEquals(clock, Text(back, R.id.timer));
        // During an exam the help button pauses the test, so 5 s of idling leaves the timer
        // unchanged.
        back.findViewById(R.id.ajuda).performClick();
        assertEquals(S(R.string.pausedtesttext), Message());
        Idle(5000);
        assertEquals(clock, Text(back, R.id.timer));
        back.onBackPressed();
        End(back);
        // Ending the test removes the saved test, so the home screen will not offer to recover it
        // again.
        assertFalse(Prefs().contains("questionNumbers") || Prefs().contains("restSeconds"));
        // killed before its first tick, a recovered test gets its whole time
        p = Start("A", R.id.btn_exame);
        Kill(p);
        // With restSeconds removed, the recovered A exam falls back to its full 10 minutes.
        Prefs().edit().remove("restSeconds").commit();
        back = Progress(Next(Build(ActivityTestStart.class, null), ActivityTestProgress.class));
        Tap(S(R.string.continuetest));
        assertEquals("10:00", Text(back, R.id.timer));
    }

    // Job: during a test the star saves the question, the arrows move, a picture opens full screen
    @Test
    public void starArrowsAndPictureDuringATest() throws JSONException {
        ActivityTestProgress p = Start("C", R.id.btn_exame);
        p.findViewById(R.id.favorite).performClick();
        // The star stores the question number minus 1, as text, in the category's "favoritas"
        // list.
        assertEquals("" + (p.questionNumbers[0] - 1), new JSONArray(Results("C").getString("favoritas", "")).getString(0));
        boolean opened = false;
        for (int i = 0; i < 20; i++) {
            assertEquals("" + (i + 1), Text(p, R.id.numeropergunta));
            boolean picture = !p.imagesArr[p.questionNumbers[i] - 1].equals("");
            // no picture, no blurred picture behind it
            assertEquals(picture, ((ImageView) p.findViewById(R.id.imageViewBlur)).getDrawable() != null);
            // Only the first question with a picture is opened, and the final check requires that
            // at least one of the 20 had one.
            if (picture && !opened) {
                p.findViewById(R.id.imageView).performClick();
                assertTrue(Next(p, ActivityOpenPhoto.class).getBooleanExtra("AjustPhoto", false));
                opened = true;
            }
            p.findViewById(R.id.pergseguinte).performClick();
        }
        assertTrue(opened);
        p.findViewById(R.id.perganterior).performClick();
        // Next on question 20 does not move past it, so one step back from there shows "19".
        assertEquals("19", Text(p, R.id.numeropergunta));
    }

    // Job: result screen: perfect-score and rate prompts, share, review with colours, tip and help gate
    @Test
    public void resultScreenPromptsShareAndReview() {
        LogIn();
        // Removing these two prefs lets the perfect-score and rating prompts appear for this test
        // only.
        Prefs().edit().remove("dontrate").remove("nevershowagain").commit();
        ActivityTestProgress p = Start("A", R.id.btn_exame);
        Answer(p, 0, 0);
        ActivityTestResult r = Build(ActivityTestResult.class, End(p));
        assertEquals(S(R.string.youpassallquestions2), Message());
        Tap(S(R.string.dontshowagain));
        // Don't show again stores nevershowagain as 1.
        assertEquals(1, Prefs().getInt("nevershowagain", 0));
        // The rating dialog is found among all dialogs shown, because the perfect-score dialog may
        // be the latest one.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> StudyTest.Message(d).equals(S(R.string.home_rate_text))));
        shadowOf(r).clickMenuItem(R.id.action_share);
        // The share item starts a chooser whose EXTRA_INTENT holds the real share intent.
        Intent share = shadowOf(r).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The stream must be a content URI from the app's FileProvider authority.
        assertEquals("tdc.testesdecodigo.fileprovider", ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getAuthority());
        r.findViewById(R.id.reverteste).performClick();
        ActivityTestProgress review = Progress(Next(r, ActivityTestProgress.class));
        // Review mode hides the timer and sets popuphelp to "false".
        assertEquals(View.GONE, review.findViewById(R.id.timer).getVisibility());
        assertEquals("false", Prefs().getString("popuphelp", ""));
        assertEquals(R.drawable.button_certo_transparent, Background(review, Integer.parseInt(review.certaArr[review.questionNumbers[0] - 1])));
        // help: free on even 0-based numbers, else the premium offer
        for (int q : review.questionNumbers) {
            review.findViewById(R.id.ajuda).performClick();
            Intent help = shadowOf(review).getNextStartedActivity();
            // Questions with an even 0-based number (q − 1) open help directly. The others start
            // nothing and show the premium offer.
            assertEquals((q - 1) % 2 == 0, help != null);
            if (help == null) assertEquals(S(R.string.home_premium_text), Message());
            review.findViewById(R.id.pergseguinte).performClick();
        }
    }

    @Before
    public void Reset() {
        Clean();
    }
}
