/*
 * Drives the question-help discussion screen and the testimonials screen through Robolectric,
 * checking both what the screens show and what the server then holds. Each test first seeds data
 * by calling the PHP endpoints directly with the shared password PASS. It then logs a user in and
 * builds the screen, which fetches on setup, and uses Loaded to wait for an exact row count. Only
 * after that does it click views inside rows. Seeding happens before the screen is built, so the
 * first fetch already sees the data. The helpers at the bottom open the help screen for a category
 * and question id, and wrap the comment, comment-list and testimonial endpoints.
 */
package tdc.testesdecodigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tdc.testesdecodigo.ForumTest.*;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Question help ("Ajuda") discussions and testimonials as their users run them, against the stand-in server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpTest extends ServerTest {

    @Test
    public void openHelpFromATestReviewEveryOtherQuestionWithoutPremium() throws Exception {
        Login(User("Ana"));
        // numbers lists questions 1 to 30 in order, and chosen keeps Java's default zeros, so the
        // review starts on the first question.
        int[] numbers = new int[30], chosen = new int[30];
        for (int i = 0; i < 30; i++) numbers[i] = i + 1;
        ActivityTestProgress review = Robolectric.buildActivity(ActivityTestProgress.class, new Intent().putExtra("type", 0)
                .putExtra("rever", true).putExtra("cat", "B").putExtra("subTitle", "").putExtra("nome", "Teste")
                .putExtra("questionNumbers", numbers).putExtra("chosenAnswer", chosen)
                .putStringArrayListExtra("favoritasArray", new ArrayList<>())).setup().get();
        review.findViewById(R.id.ajuda).performClick();
        ActivityAjuda help = Next(review, ActivityAjuda.class);
        // Row 0 of the help list is always the question header; with no comments seeded the list
        // holds exactly that one row.
        View header = Row(Loaded(help, 1), 0);
        assertEquals("Pergunta B1", Text(header, R.id.pergunta));
        // The header shows the question number and the subtitle shows its index. Here index 0 of
        // the review is question 1 of category B, so the texts read "B1" and "#0".
        assertEquals("Pergunta #0", Text(help.getWindow().getDecorView(), R.id.toolbar_subtitle));

        // The user has no premium, so asking for help on the second question shows the premium
        // offer instead of opening another help screen.
        review.findViewById(R.id.pergseguinte).performClick();
        review.findViewById(R.id.ajuda).performClick();
        AwaitMessage(review.getString(R.string.home_premium_text));
    }

    @Test
    public void openHelpFromTheQuestionsICommented() throws Exception {
        String ana = User("Ana");
        // Question id "0" of category A is the one the list later shows as "Pergunta A1", the same
        // index-to-number shift as in the review test.
        Comment(ana, "A", "0", "Não percebo a resposta.");
        Login(ana);
        ActivityQuestionsSaved saved = Open(R.id.drawer_commented, ActivityQuestionsSaved.class);
        View page = null;
        // The cast assumes every page fragment of the saved-questions screen is a
        // FragmentQuestionsSaved; the loop keeps the view of the page whose category is A.
        for (Fragment f : saved.getSupportFragmentManager().getFragments())
            if ("A".equals(((FragmentQuestionsSaved) f).categoria)) page = f.getView();
        // page is reassigned inside the loop, so the lambda below cannot capture it; this
        // effectively final copy lets it be used there.
        View a = page;
        Await(() -> Text(a, R.id.pergunta).equals("Pergunta A1"));
        a.findViewById(R.id.ajuda).performClick();
        // Two rows are expected: the header plus the one seeded comment.
        RecyclerView list = Loaded(Next(saved, ActivityAjuda.class), 2);
        assertEquals("Não percebo a resposta.", Text(Row(list, 1), R.id.pergunta));
    }

    @Test
    public void commentWithPictureThenReplyToIt() throws Exception {
        String rui = User("Rui"), ana = User("Ana");
        Comment(rui, "B", "4", "Qual é a certa?");
        Login(ana);
        ActivityAjuda help = Help("B", "4");
        RecyclerView list = Loaded(help, 2);
        // Sending with an empty message posts nothing and only shows the inputreply toast.
        help.findViewById(R.id.enviar).performClick();
        assertEquals(help.getString(R.string.inputreply), ShadowToast.getTextOfLatestToast());

        // The picked picture is not sent yet; the badge only marks that one is attached to the
        // next message.
        PickPicture(help, help.findViewById(R.id.image));
        assertEquals(View.VISIBLE, help.findViewById(R.id.badge).getVisibility());
        Send(help, "A segunda, vê a imagem.");
        Await(() -> list.getAdapter().getItemCount() == 3);
        // A newly sent comment lands at row 1, directly under the header, ahead of Rui's older
        // comment.
        assertEquals("A segunda, vê a imagem.", Text(Row(list, 1), R.id.pergunta));
        // The uid view of a row holds the comment id, which is also the name of its picture on the
        // server, ajudaspics/<id>.jpg.
        String mine = Text(Row(list, 1), R.id.uid);
        assertTrue(server.files.containsKey("ajudaspics/" + mine + ".jpg"));
        // The row's loading panel hides once its picture has loaded, so replying only starts after
        // the row has settled.
        Await(() -> Row(list, 1).findViewById(R.id.loadingPanel).getVisibility() == View.GONE);

        // Tapping reply on Ana's comment makes the next send a nested answer to it rather than a
        // new top-level comment.
        Row(list, 1).findViewById(R.id.reply).performClick();
        Send(help, "Obrigado!");
        Await(() -> list.getAdapter().getItemCount() == 4);
        assertEquals("Obrigado!", Text(Row(list, 2), R.id.pergunta));
        // The server returns comments and replies in one flat array. Index 1 is the reply, linked
        // to its parent only through parentid.
        JSONObject nested = Comments("B", "4").getJSONObject(1);
        assertEquals("Obrigado!", nested.getString("texto"));
        assertEquals(mine, nested.getString("parentid"));
    }

    @Test
    public void draftIsKeptPerQuestion() throws Exception {
        Login(User("Ana"));
        ActivityAjuda help = Help("C", "2");
        Loaded(help, 1);
        ((EditText) help.findViewById(R.id.mensagem)).setText("Ainda a pensar");
        // Finishing without sending keeps the typed text. A fresh screen for C2 gets it back,
        // while C3 starts empty, so drafts are stored per category and question.
        help.finish();
        assertEquals("Ainda a pensar", Text(Help("C", "2").getWindow().getDecorView(), R.id.mensagem));
        assertEquals("", Text(Help("C", "3").getWindow().getDecorView(), R.id.mensagem));
    }

    @Test
    public void everyFifthQuestionOfAUserWithoutPremiumOffersPremium() throws Exception {
        Login(User("Ana"));
        // Presetting the counter at 3 makes the first two sends pass with no dialog, and the third
        // one raises the premium-only offer.
        Prefs().edit().putInt("ajudacount", 3).apply();
        ActivityAjuda help = Help("B", "6");
        RecyclerView list = Loaded(help, 1);
        Send(help, "Sem dúvidas aqui.");
        Await(() -> list.getAdapter().getItemCount() == 2);
        Send(help, "Porquê?");
        Await(() -> list.getAdapter().getItemCount() == 3);
        // Message() returning empty confirms no dialog appeared after the second send.
        assertEquals("", Message());
        Send(help, "E agora?");
        AwaitMessage(help.getString(R.string.onlypremiumusers));
        Press(help.getString(R.string.obtainpremium));
        AwaitMessage(help.getString(R.string.home_premium_text));
    }

    @Test
    public void likeCommentsAndSeeWhoLiked() throws Exception {
        String rui = User("Rui"), ana = User("Ana");
        String top = Comment(rui, "D", "1", "Comentário");
        // The reply endpoint takes the top comment's id as respostaId, giving a thread of header,
        // comment and reply, hence three rows.
        Call("tdc_ajudarespostaresposta.php", "id", rui, "pass", PASS, "cat", "D", "questionId", "1", "respostaId", top, "message", "Resposta");
        Login(ana);
        ActivityAjuda help = Help("D", "1");
        RecyclerView list = Loaded(help, 3);
        Row(list, 1).findViewById(R.id.like).performClick();
        Row(list, 2).findViewById(R.id.like).performClick();
        // likedby is read as text, so contains checks for the name inside the serialized list;
        // index 0 is the top comment and index 1 the reply.
        Await(() -> Comments("D", "1").optJSONObject(0).optString("likedby").contains("Ana")
                && Comments("D", "1").optJSONObject(1).optString("likedby").contains("Ana"));
        // A second tap on the same like removes it, leaving the top comment's likedby as an empty
        // list.
        Row(list, 1).findViewById(R.id.like).performClick();
        Await(() -> Comments("D", "1").optJSONObject(0).optString("likedby").equals("[]"));
        // Tapping the like panel rather than the like button opens ActivityLikes, listing who
        // liked the reply.
        Row(list, 2).findViewById(R.id.likepannel).performClick();
        assertEquals("Ana", Text(Row(Loaded(Next(help, ActivityLikes.class), 1), 0), R.id.nome));
    }

    @Test
    public void longCommentsSeeMoreAndLess() throws Exception {
        String ana = User("Ana");
        for (int i = 0; i < 8; i++) Comment(ana, "A", "5", "1\n2\n3\n4\n5\n6\n7\n8");
        Login(ana);
        // Eight eight-line comments plus the header give nine rows; Idle lets their layout finish
        // before the see-more and see-less toggles are measured.
        RecyclerView list = Loaded(Help("A", "5"), 9);
        Idle();
        SeeMoreAndLess(list);
    }

    @Test
    public void authorsAndStaffDeleteAndOnlyStaffLockOrBan() throws Exception {
        String ana = User("Ana"), rui = User("Rui"), mod = User("Mod");
        // The mod flag is set straight on the server's user record, so this account gets staff
        // powers at its next login.
        server.User(mod).put("mod", "true");
        String top = Comment(ana, "B", "8", "Comentário da Ana");
        Call("tdc_ajudarespostaresposta.php", "id", rui, "pass", PASS, "cat", "B", "questionId", "8", "respostaId", top, "message", "Resposta do Rui");
        Comment(rui, "B", "8", "Comentário do Rui");
        Login(ana);
        ActivityAjuda help = Help("B", "8");
        // The rows are: header, Rui's own comment, Ana's comment, and Rui's reply under Ana's
        // comment.
        RecyclerView list = Loaded(help, 4);
        assertFalse(Menu(help).findItem(R.id.action_bloquear).isVisible());
        Row(list, 1).findViewById(R.id.delete).performClick();
        // In the popup for Rui's comment the delete item is hidden from Ana, who is not its
        // author.
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_eliminar).isVisible());
        Row(list, 2).findViewById(R.id.delete).performClick();
        Choose(R.id.action_eliminar);
        AwaitMessage(help.getString(R.string.replydeleted));
        // Deleting Ana's comment also removes Rui's reply under it. The list drops from 4 rows to
        // 2, and the server from 3 entries to 1.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(1, Comments("B", "8").length());

        Login(mod);
        help = Help("B", "8");
        list = Loaded(help, 2);
        Row(list, 1).findViewById(R.id.delete).performClick();
        Choose(R.id.action_banir);
        AwaitMessage(help.getString(R.string.bannresult));
        assertEquals("true", server.User(rui).get("banned"));
        // A banned author's name is drawn struck through, which is checked through the TextView
        // paint flags.
        assertTrue((((TextView) Row(list, 1).findViewById(R.id.nome)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // a long press on the banned author's comment lifts the ban
        Row(list, 1).performLongClick();
        // The long press picks the row, and the chosen item is then passed straight to
        // onContextItemSelected. On an already banned author the same action_banir lifts the ban.
        help.onContextItemSelected(new RoboMenuItem(R.id.action_banir));
        AwaitMessage(help.getString(R.string.unbannresult));
        assertEquals("", server.User(rui).get("banned"));

        assertTrue(Menu(help).findItem(R.id.action_bloquear).isVisible());
        help.onOptionsItemSelected(new RoboMenuItem(R.id.action_bloquear));
        AwaitMessage(help.getString(R.string.topiclocked));
        // Locking hides the message bar, and the server then refuses new comments on the question
        // with "error".
        assertEquals(View.GONE, help.findViewById(R.id.msg).getVisibility());
        assertEquals("error", Call("tdc_ajudaresposta.php", "id", ana, "pass", PASS, "cat", "B", "perguntaId", "8", "message", "Olá"));
    }

    @Test
    public void reportACommenterAndSeeTheUserCard() throws Exception {
        String rui = User("Rui");
        Comment(rui, "A", "2", "Comentário do Rui");
        Login(User("Ana"));
        ActivityAjuda help = Help("A", "2");
        RecyclerView list = Loaded(help, 2);
        Row(list, 1).findViewById(R.id.delete).performClick();
        // Report first asks for confirmation; pressing home_report sends it.
        Choose(R.id.action_report);
        Press(help.getString(R.string.home_report));
        AwaitMessage(help.getString(R.string.home_reportsent));
        // Tapping the commenter's picture opens a user card, which is awaited because its name
        // arrives from the server.
        Row(list, 1).findViewById(R.id.image).performClick();
        Await(() -> "Rui".equals(Card()));
    }

    // ---- testimonials ----

    @Test
    public void browseTestimonialsInPagesAndPostOnlyOnce() throws Exception {
        // Ten testimonials from a freshly created user each, then Ana's. That is eleven in all,
        // one more than the ten a first page shows.
        for (int i = 1; i <= 10; i++) Testimonial(User("Autor"), "Testemunho " + i);
        String ana = User("Ana");
        Testimonial(ana, "O meu testemunho");
        Login(ana);
        ActivityTestemunhos screen = Open(R.id.drawer_testemunhos, ActivityTestemunhos.class);
        RecyclerView list = Loaded(screen, 10);
        assertEquals("11 testemunhos", Text(screen.getWindow().getDecorView(), R.id.toolbar_subtitle));
        // Ana's post, the newest, is at row 0 of the first page.
        assertEquals("O meu testemunho", Text(Row(list, 0), R.id.pergunta));
        Pull(screen);
        // After the refresh, scrolling far past the end fetches the next page. Its single row, the
        // oldest post, lands at position 10, bringing the count to 11.
        list.scrollBy(0, 100000);
        Await(() -> RowText(list, 10).equals("Testemunho 1"));
        Idle();
        assertEquals(11, list.getAdapter().getItemCount());
        // the page without the user's post must not lift the one-per-user rule
        screen.findViewById(R.id.novapergunta).performClick();
        AwaitMessage(screen.getString(R.string.tocreatenewtestemunho));
    }

    @Test
    public void writeATestimonialWithRolePictureAndDraft() throws Exception {
        // A guest without login is only told to log in before posting a testimonial.
        ActivityTestemunhos guest = Robolectric.buildActivity(ActivityTestemunhos.class).setup().get();
        Loaded(guest, 0);
        guest.findViewById(R.id.novapergunta).performClick();
        AwaitMessage(guest.getString(R.string.toocreatetestemunho));
        Login(User("Ana"));
        ActivityTestemunhos screen = Robolectric.buildActivity(ActivityTestemunhos.class).setup().get();
        RecyclerView list = Loaded(screen, 0);
        screen.findViewById(R.id.novapergunta).performClick();
        Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.pergunta)).setText("Passei à primeira!");
        // Cancelling a dialog that has text asks whether to keep it as a draft; answering yes
        // brings it back the next time the dialog opens.
        dialog.findViewById(R.id.cancelar).performClick();
        AwaitMessage(screen.getString(R.string.savetopicasdraft));
        Press(screen.getString(R.string.yes));
        screen.findViewById(R.id.novapergunta).performClick();
        Dialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Passei à primeira!", Text(again.getWindow().getDecorView(), R.id.pergunta));
        ((Spinner) again.findViewById(R.id.spinner)).setSelection(1);
        PickPicture(screen, again.findViewById(R.id.adicionar));
        again.findViewById(R.id.enviar).performClick();
        AwaitMessage(screen.getString(R.string.testemunhoreatedsuccessfully));
        assertEquals("Aprovado(a) no exame de código", Text(Row(list, 0), R.id.cargo));
        // The attached picture is stored on the server under testemunhospics/ with the new row's
        // uid as its name.
        assertTrue(server.files.containsKey("testemunhospics/" + Text(Row(list, 0), R.id.uid) + ".jpg"));
        screen.findViewById(R.id.novapergunta).performClick();
        AwaitMessage(screen.getString(R.string.tocreatenewtestemunho));
    }

    @Test
    public void deleteOwnOrAsStaffBanAndReadTheInfo() throws Exception {
        String ana = User("Ana"), rui = User("Rui"), admin = User("Admin");
        server.User(admin).put("admin", "true");
        Testimonial(admin, "Da equipa");
        Testimonial(rui, "Do Rui");
        Testimonial(ana, "Da Ana");
        Login(ana);
        ActivityTestemunhos screen = Robolectric.buildActivity(ActivityTestemunhos.class).setup().get();
        RecyclerView list = Loaded(screen, 3);
        // Ana cannot delete Rui's post at row 1. In this data rows are newest first: Ana's, Rui's,
        // then the admin's.
        assertEquals(View.GONE, Row(list, 1).findViewById(R.id.delete).getVisibility());
        Row(list, 0).findViewById(R.id.delete).performClick();
        Choose(R.id.action_eliminar);
        AwaitMessage(screen.getString(R.string.testmentdeleted));
        screen.findViewById(R.id.novapergunta).performClick();
        // Once her own post is deleted, Ana may write again and the new-testimonial dialog opens.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        Login(admin);
        screen = Robolectric.buildActivity(ActivityTestemunhos.class).setup().get();
        list = Loaded(screen, 2);
        // With Ana's post gone, row 0 is now Rui's, so ban and then delete both act on him.
        Row(list, 0).findViewById(R.id.delete).performClick();
        Choose(R.id.action_banir);
        AwaitMessage(screen.getString(R.string.bannresult));
        assertEquals("true", server.User(rui).get("banned"));
        Row(list, 0).findViewById(R.id.delete).performClick();
        Choose(R.id.action_eliminar);
        AwaitMessage(screen.getString(R.string.testmentdeleted));
        // deleting another user's post leaves the staff member's own one counted
        screen.findViewById(R.id.novapergunta).performClick();
        AwaitMessage(screen.getString(R.string.tocreatenewtestemunho));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.action_info));
        AwaitMessage(screen.getString(R.string.info_testemunhos));
    }

    // ---- helpers ----

    /** The help screen of a question, as a notification opens it (uid and category). */
    static ActivityAjuda Help(String cat, String question) {
        // setup() runs create, start and resume, so the screen begins fetching its comments before
        // it is returned.
        return Robolectric.buildActivity(ActivityAjuda.class, new Intent().putExtra("uid", question).putExtra("cat", cat)).setup().get();
    }

    static String Comment(String uid, String cat, String question, String text) throws Exception {
        // The endpoint replies with a JSON array whose first element is the new comment's id.
        // Another reply makes the JSONArray constructor throw.
        return new JSONArray(Call("tdc_ajudaresposta.php", "id", uid, "pass", PASS, "cat", cat, "perguntaId", question, "message", text)).getString(0);
    }

    static JSONArray Comments(String cat, String question) {
        // Reads only page 0 of the question's comments; optJSONArray gives null if the reply has
        // no "result" array.
        return Obj("tdc_ajudas.php", "cat", cat, "id", question, "page", "0").optJSONArray("result");
    }

    static void Testimonial(String uid, String text) throws Exception {
        // Every seeded testimonial carries the same role title.
        Call("tdc_testemunho.php", "id", uid, "pass", PASS, "message", text, "title", "Aluno(a) de condução");
    }
}
