/*
 * Robolectric tests of the challenge hub, with two accounts registered through ChatTest's helpers.
 * Challenges are made either through the screens or straight through the challenge endpoint with
 * Post and Answer. On screen, the hub tabs lead to the setup dialog and ActivityTestProgress,
 * which Take answers. Post and Answer send category B questions 1 to 10, answered from the
 * questions asset. Results logs in as a user and reads the results tab into one string of header
 * counts and sorted verdicts, so a whole record is checked in one assertion.
 * ActivityHome.desafio_unlock is static; the test that sets it puts it back to false.
 */
package tdc.testesdecodigo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tdc.testesdecodigo.ChatTest.Build;
import static tdc.testesdecodigo.ChatTest.Drawer;
import static tdc.testesdecodigo.ChatTest.Idle;
import static tdc.testesdecodigo.ChatTest.LogIn;
import static tdc.testesdecodigo.ChatTest.Message;
import static tdc.testesdecodigo.ChatTest.Open;
import static tdc.testesdecodigo.ChatTest.Register;
import static tdc.testesdecodigo.ChatTest.Tap;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The challenge jobs of two registered users: hub, challenging, answering, outcomes, points and reviews. */
public class ChallengeTest extends ServerTest {

    // Everyone registered is online: each test starts with an empty server
    // Job: a challenge sent from the hub is pending for the other user, answered there with the same questions,
    // and shows as a result for both with the right outcome
    @Test
    public void challengeSentAnsweredAndScoredForBoth() throws Exception {
        // Two accounts; premium on the sender lets the challenge go through without the unlock.
        String ana = Register("Ana Desafia"), rui = Register("Rui Responde");
        server.User(ana).put("premium", "true");
        LogIn(ana);
        ActivityDesafios hub = Open(Drawer(Build(ActivityTestStart.class, null), R.id.drawer_desafios), ActivityDesafios.class);
        // Tab 1 lists the users to challenge; with one other user it has one row, while the tab
        // title shows (2).
        hub.viewPager.setCurrentItem(1);
        RecyclerView online = List(hub.res2);
        Await(() -> online.getAdapter() != null && online.getAdapter().getItemCount() == 1);
        assertEquals("Desafiar (2)", hub.tabLayout.getTabAt(1).getText().toString());
        Row(online, 0).findViewById(R.id.btn_desafiar).performClick();
        Dialog setup = ShadowDialog.getLatestDialog();
        assertEquals("Estás a desafiar Rui Responde", ((TextView) setup.findViewById(R.id.name)).getText().toString());
        // min20 gives a 20-question test, as the length of sent.questionNumbers shows.
        setup.findViewById(R.id.min20).performClick();
        setup.findViewById(R.id.catc).performClick();
        setup.findViewById(R.id.iniciar).performClick();
        // The started intent names the receiver; Take answers 12 right and ends the test.
        Intent test = shadowOf(hub).getNextStartedActivity();
        assertEquals(rui, test.getStringExtra("receiver_uid"));
        ActivityTestProgress sent = Take(test, 12);
        assertEquals(20, sent.questionNumbers.length);
        ActivityDesafioResult outcome = Open(sent, ActivityDesafioResult.class);
        assertEquals(outcome.getString(R.string.desafioresult_enviado), Text(outcome, R.id.resultadoView));
        assertEquals("12", Text(outcome, R.id.certasTxt));
        // Sending raises the receiver's desafio_count to 1.
        Await(() -> "1".equals(server.User(rui).get("desafio_count")));

        // Rui, offline sender: the pending row shows no online dot; he answers the same questions and wins
        server.User(ana).put("lastactive", "1000");
        LogIn(rui);
        // The desafio_received extra opens the hub on tab 3, the pending list.
        ActivityDesafios rHub = Build(ActivityDesafios.class, new Intent().putExtra("desafio_received", true));
        assertEquals(3, rHub.viewPager.getCurrentItem());
        RecyclerView pending = List(rHub.res4);
        Await(() -> pending.getAdapter() != null && pending.getAdapter().getItemCount() == 1);
        assertEquals("Pendentes (1)", rHub.tabLayout.getTabAt(3).getText().toString());
        assertEquals(View.GONE, Row(pending, 0).findViewById(R.id.online).getVisibility());
        Row(pending, 0).findViewById(R.id.btn_aceitar).performClick();
        // Accepting replays the same question numbers; 15 right against 12 gives the receiver the
        // win.
        ActivityTestProgress answered = Take(shadowOf(rHub).getNextStartedActivity(), 15);
        assertArrayEquals(sent.questionNumbers, answered.questionNumbers);
        ActivityDesafioResult won = Open(answered, ActivityDesafioResult.class);
        assertEquals(won.getString(R.string.vitoria), Text(won, R.id.resultadoView));
        assertEquals("contra Ana Desafia", Text(won, R.id.resultadoView2));
        assertEquals("12", Text(won, R.id.oponenteTxt));
        // The count falls back to 0 once the challenge is answered.
        Await(() -> "0".equals(server.User(rui).get("desafio_count")));

        // A single win scores 3 points for the winner; the loser has 0 points, no wins and one
        // loss.
        assertEquals("3 1 0 0 Vitória", Results(rui, 1));
        assertEquals("0 0 1 0 Derrota", Results(ana, 1));
    }

    // Rule: the server counts each side's right answers itself; a win scores 3, a draw 1, a loss 0
    @Test
    public void pointsWinsDrawsAndLosses() throws Exception {
        String ana = Register("Ana Pontos"), rui = Register("Rui Pontos");
        // Each Play passes the sender's right answers, the receiver's and the count the sender
        // claims. Ana wins 10-5, draws 6-6, loses the third (0 real against 1), and wins 8-3: 2
        // wins, 1 draw, 1 loss, so 3+3+1 = 7 points. Rui has 1 win, 1 draw and 2 losses: 4 points.
        Play(ana, rui, 10, 5, "10");
        Play(ana, rui, 6, 6, "6");
        // Ana claims 10 right with every answer wrong
        Play(ana, rui, 0, 1, "10");
        Play(ana, rui, 8, 3, "8");
        assertEquals("7 2 1 1 Derrota Empate Vitória Vitória", Results(ana, 4));
        assertEquals("4 1 2 1 Derrota Derrota Empate Vitória", Results(rui, 4));
    }

    // Job: challenging needs premium or the unlock, and a user who accepts challenges
    @Test
    public void challengingNeedsPremiumAndAWillingUser() throws Exception {
        String ana = Register("Ana Gratis"), rui = Register("Rui Recusa");
        server.User(rui).put("nodesafio", "true");
        LogIn(ana);
        // No premium and no unlock for the sender.
        ActivityHome.desafio_unlock = false;
        ActivityDesafios hub = Build(ActivityDesafios.class, null);
        hub.viewPager.setCurrentItem(1);
        RecyclerView online = List(hub.res2);
        Await(() -> online.getAdapter() != null && online.getAdapter().getItemCount() == 1);
        Row(online, 0).findViewById(R.id.btn_desafiar).performClick();
        // A receiver with nodesafio set refuses challenges; clearing it and resuming the tab
        // reloads the list with a new adapter.
        assertEquals("Este utilizador não permite ser desafiado.", Message());
        server.User(rui).put("nodesafio", "");
        Object before = online.getAdapter();
        hub.res2.onResume();
        Await(() -> online.getAdapter() != before);
        Row(online, 0).findViewById(R.id.btn_desafiar).performClick();
        // Next the missing premium blocks the challenge; with the unlock set, the setup dialog
        // starts a test whose type extra is 9.
        assertEquals(hub.getString(R.string.home_premium_text), Message());
        ActivityHome.desafio_unlock = true;
        Row(online, 0).findViewById(R.id.btn_desafiar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.iniciar).performClick();
        assertEquals(9, shadowOf(hub).getNextStartedActivity().getIntExtra("type", 0));
        // The flag is static and outlives this test, so it is put back to false.
        ActivityHome.desafio_unlock = false;
    }

    // Job: the sent tab reviews my answers; the results tab reviews both players' answers with their photos
    @Test
    public void sentAndFinishedChallengesAreReviewed() throws Exception {
        String ana = Register("Ana Revê"), rui = Register("Rui Revê");
        // Sends the challenge straight to the endpoint with 4 right and keeps the chosen answers
        // for comparison.
        int[] chosen = Post(ana, rui, null, 4, "4");
        // lastactive at 1000 is far behind the server's clock, so the receiver shows as offline.
        server.User(rui).put("lastactive", "1000");
        LogIn(ana);
        ActivityDesafios hub = Build(ActivityDesafios.class, null);
        // Tab 2 lists the challenges sent; reviewing one passes the rever flag, the receiver and
        // the same chosen answers.
        hub.viewPager.setCurrentItem(2);
        RecyclerView sent = List(hub.res3);
        Await(() -> sent.getAdapter() != null && sent.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, Row(sent, 0).findViewById(R.id.online).getVisibility());
        Row(sent, 0).findViewById(R.id.btn_verteste).performClick();
        Intent review = shadowOf(hub).getNextStartedActivity();
        assertTrue(review.getBooleanExtra("rever", false));
        assertEquals(rui, review.getStringExtra("receiver_uid"));
        assertArrayEquals(chosen, review.getIntArrayExtra("chosenAnswer"));

        // Once the receiver answers with 7 right, the results list holds the header and one row, 2
        // items in all.
        Answer(rui, 7);
        ActivityDesafios again = Build(ActivityDesafios.class, new Intent().putExtra("desafio_results", true));
        RecyclerView results = List(again.res1);
        Await(() -> results.getAdapter() != null && results.getAdapter().getItemCount() == 2);
        // Tapping the row opens the opponent's profile dialog, which fills in after loading, hence
        // the wait.
        Row(results, 1).performClick();
        Await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.nome) != null);
        assertEquals("Rui Revê", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.nome)).getText().toString());
        Row(results, 1).findViewById(R.id.btn_verteste).performClick();
        ActivityTestProgress both = Open(again, ActivityTestProgress.class);
        assertEquals(both.getString(R.string.reverdesafio), Text(both, R.id.toolbar_title));
        assertEquals("Desafio com Rui Revê", Text(both, R.id.toolbar_subtitle));
        int[] ids = {R.id.resposta1profile1, R.id.resposta2profile1, R.id.resposta3profile1};
        // chosen[0] is 1, 2 or 3, so it picks the marker of the first player's answer to the first
        // question, which must be visible.
        assertEquals(View.VISIBLE, both.findViewById(ids[chosen[0] - 1]).getVisibility());
    }

    // Job: the hub shows its rules until read, its info on demand, and needs a profile
    @Test
    public void hubRulesInfoAndProfileGate() throws Exception {
        LogIn(Register("Ana Regras"));
        ActivityDesafios hub = Build(ActivityDesafios.class, null);
        // Removing desafiorules makes the next hub show its rules dialog.
        hub.prefsPerfil.edit().remove("desafiorules").commit();
        ActivityDesafios first = Build(ActivityDesafios.class, null);
        assertEquals(first.getString(R.string.info_desafios), Message());
        // The OK stores desafiorules as true; the info menu item shows the same text on demand.
        Tap(first.getString(android.R.string.ok));
        assertTrue(first.prefsPerfil.getBoolean("desafiorules", false));
        first.onOptionsItemSelected(new RoboMenuItem(R.id.action_info));
        assertEquals(first.getString(R.string.info_desafios), Message());
        // no results yet: the button leads to the users to challenge
        View now = first.res1.getView().findViewById(R.id.btn_desafiaragora);
        // Waits for the button to show, since it appears only after the empty results have loaded;
        // it then switches the pager to tab 1.
        Await(() -> now.isShown());
        now.performClick();
        assertEquals(1, first.viewPager.getCurrentItem());

        // Without a stored name the hub is gated: createprofile starts a screen with the register
        // flag, and exit finishes the hub.
        first.prefsPerfil.edit().remove("nome").commit();
        ActivityDesafios gate = Build(ActivityDesafios.class, null);
        assertEquals(gate.getString(R.string.tousedesafioscreateprofile), Message());
        Tap(gate.getString(R.string.createprofile));
        assertTrue(shadowOf(gate).getNextStartedActivity().getBooleanExtra("register", false));
        ActivityDesafios leave = Build(ActivityDesafios.class, null);
        Tap(leave.getString(R.string.exit));
        assertTrue(leave.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    /** Takes a type-9 test from intent with the first `right` answers right, and ends it. */
    static ActivityTestProgress Take(Intent intent, int right) {
        ActivityTestProgress t = Build(ActivityTestProgress.class, intent);
        for (int q = 0; q < t.numeroDePerguntas; q++) {
            // certaArr is indexed by question number minus one and holds the right answer of the
            // question now shown.
            int ok = Integer.parseInt(t.certaArr[t.questionNumbers[t.numeroPergunta] - 1]);
            // A wrong answer is ok % 2 + 1, which always differs from ok: 1 gives 2, 2 gives 1 and
            // 3 gives 2.
            int a = q < right ? ok : ok % 2 + 1;
            t.findViewById(a == 1 ? R.id.resposta1 : a == 2 ? R.id.resposta2 : R.id.resposta3).performClick();
            // 300 ms on the main looper lets the test move on to the next question before the next
            // click.
            Idle(300);
        }
        Tap(t.getString(R.string.endtest));
        return t;
    }

    static RecyclerView List(Fragment tab) {
        // Every hub tab keeps its list under the id listview.
        return tab.getView().findViewById(R.id.listview);
    }

    static View Row(RecyclerView list, int position) {
        // Scrolls and idles so the row gets bound; without this, findViewHolderForAdapterPosition
        // returns null for a row off screen.
        list.scrollToPosition(position);
        Idle(50);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String Text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** uid's results tab: header points, wins, losses, draws, then the verdicts of its `rows` rows, sorted. */
    static String Results(String uid, int rows) {
        LogIn(uid);
        ActivityDesafios hub = Build(ActivityDesafios.class, new Intent().putExtra("desafio_results", true));
        RecyclerView list = List(hub.res1);
        // rows + 1 counts the header, which takes position 0.
        Await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows + 1);
        View head = Row(list, 0);
        List<String> b = new ArrayList<>();
        // The header counts are read in the order points, wins, losses, draws.
        for (int id : new int[]{R.id.points, R.id.wins, R.id.loses, R.id.draws}) b.add(((TextView) head.findViewById(id)).getText().toString());
        List<String> verdicts = new ArrayList<>();
        for (int i = 1; i <= rows; i++) verdicts.add(((TextView) Row(list, i).findViewById(R.id.result)).getText().toString());
        // Sorting makes the verdicts independent of the list's row order.
        java.util.Collections.sort(verdicts);
        b.addAll(verdicts);
        return String.join(" ", b);
    }

    /** Questions 1-10 of category B, answered with the first `right` right. */
    static int[] Answers(int right) throws Exception {
        int[] a = new int[10];
        // Reads the first 10 lines of questions/B.tsv as questions 1 to 10.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(RuntimeEnvironment.getApplication().getAssets().open("questions/B.tsv"), "UTF-8"))) {
            for (int q = 0; q < 10; q++) {
                // The fourth tab-separated field holds the number of the right answer; the limit
                // -1 keeps empty fields, so the index stays fixed.
                int ok = Integer.parseInt(in.readLine().split("\t", -1)[3]);
                a[q] = q < right ? ok : ok % 2 + 1;
            }
        }
        return a;
    }

    /** Posts a challenge (or, with desafio, the answer to it) as the app's PostData2 does; returns the answers. */
    static int[] Post(String uid, String receiver, String desafio, int right, String certas) throws Exception {
        // certas is sent apart from the answers, so a test can claim a count that the chosen
        // answers do not bear out.
        int[] chosen = Answers(right);
        HashMap<String, String> data = new HashMap<>();
        data.put("uid", uid);
        data.put("receiver_uid", receiver);
        data.put("cat", "B");
        data.put("questions", "[1,2,3,4,5,6,7,8,9,10]");
        // The chosen answers go as a JSON array, in the order of the question list above.
        data.put("chosen", new JSONArray(chosen).toString());
        data.put("certas", certas);
        // A desafio_uid turns the post into the answer to that challenge instead of a new one.
        if (desafio != null) data.put("desafio_uid", desafio);
        assertEquals("ok", new RequestHandler().sendPostRequest(null, server.Url() + "t78f54y/v1/tdc_post_desafio.php", data));
        return chosen;
    }

    /** receiver answers its newest pending challenge with the first `right` answers right. */
    static void Answer(String receiver, int right) throws Exception {
        HashMap<String, String> data = new HashMap<>();
        data.put("uid", receiver);
        // Fetches the receiver's pending challenges and answers the first one, posting the
        // receiver as both uid and receiver_uid and claiming its real count.
        JSONArray pending = new JSONObject(new RequestHandler().sendPostRequest(null, server.Url() + "t78f54y/v1/tdc_desafiospendentes.php", data)).getJSONArray("result");
        Post(receiver, receiver, pending.getJSONObject(0).getString("uid"), right, "" + right);
    }

    static void Play(String sender, String receiver, int senderRight, int receiverRight, String senderCertas) throws Exception {
        // The sender posts first, then the receiver answers that challenge.
        Post(sender, receiver, null, senderRight, senderCertas);
        Answer(receiver, receiverRight);
    }
}
