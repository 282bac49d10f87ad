/*
 * Robolectric tests that drive the forum screens and the server object inherited from ServerTest,
 * plus static helpers that other tests reuse. Each test first builds its data on the server
 * directly: User registers and activates an account, then Topic and Reply post to the endpoint
 * handlers. Login then makes the app hold that account in the "profile" preferences, and only
 * after that are real activities built and clicked through. Waits poll with Await until lists,
 * dialogs or server state settle. The static users counter and the preferences are shared state,
 * so a User must exist before its Login, and a Login must come before any screen that reads the
 * uid.
 */
package tdc.testesdecodigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;


/** The study-room forum as its users run it: topics, replies, likes and moderation against the stand-in server. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForumTest extends ServerTest {

    /**
     * Eleven topics against a first page of ten checks paging. The topics are listed newest first,
     * so "Tópico 11" is on row 0 while the toolbar counts all 11. Removing "forumrules" makes the
     * rules dialog appear again on entry, and accepting it must write the flag back.
     */
    @Test
    public void browseTopicsInPagesFromTheDrawer() throws Exception {
        String ana = User("Ana");
        for (int i = 1; i <= 11; i++) Topic(ana, "Tópico " + i);
        Login(ana);
        Prefs().edit().remove("forumrules").apply();
        ActivityForum forum = Open(R.id.drawer_forum, ActivityForum.class);
        AwaitMessage(forum.getString(R.string.readforumrules));
        Press(forum.getString(R.string.readandunderstood));
        assertTrue(Prefs().getBoolean("forumrules", false));
        RecyclerView list = forum.findViewById(R.id.listview);
        Await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        assertEquals("11 Tópicos", ((TextView) forum.findViewById(R.id.toolbar_subtitle)).getText().toString());
        assertEquals("Tópico 11", Text(Row(list, 0), R.id.pergunta));

        // a refresh builds a new adapter: paging must still ask once for the next page
        Pull(forum);
        // Scrolling to the end asks for the next page, and the new-topic button stays disabled
        // while that page loads. Idle followed by a count of exactly 11 shows the page was asked
        // for only once. Scrolling back up makes the button usable again.
        list.scrollBy(0, 100000);
        assertFalse(forum.findViewById(R.id.novapergunta).isEnabled());
        Await(() -> RowText(list, 10).equals("Tópico 1"));
        Idle();
        assertEquals(11, list.getAdapter().getItemCount());
        list.scrollBy(0, -100);
        Await(() -> forum.findViewById(R.id.novapergunta).isEnabled());
        forum.onOptionsItemSelected(new RoboMenuItem(R.id.action_info));
        AwaitMessage(forum.getString(R.string.regras_salaestudo));
    }

    /**
     * Without a Login the "my topics" item is hidden, and pressing new topic only explains that an
     * account is needed. After Login the two filters switch the same list between 1 and 2 rows.
     */
    @Test
    public void myTopicsAndAllTopics() throws Exception {
        String ana = User("Ana"), rui = User("Rui");
        Topic(ana, "Da Ana");
        Topic(rui, "Do Rui");
        ActivityForum guest = Robolectric.buildActivity(ActivityForum.class).setup().get();
        assertFalse(Menu(guest).findItem(R.id.action_minhas).isVisible());
        guest.findViewById(R.id.novapergunta).performClick();
        AwaitMessage(guest.getString(R.string.toocreatetopic));
        Login(ana);
        ActivityForum forum = Robolectric.buildActivity(ActivityForum.class).setup().get();
        RecyclerView list = Loaded(forum, 2);
        assertTrue(Menu(forum).findItem(R.id.action_minhas).isVisible());
        forum.onOptionsItemSelected(new RoboMenuItem(R.id.action_minhas));
        Await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("Da Ana", Text(Row(list, 0), R.id.pergunta));
        forum.onOptionsItemSelected(new RoboMenuItem(R.id.action_todas));
        Await(() -> list.getAdapter().getItemCount() == 2);
    }

    /**
     * The counter shows length/limit. "Quem passa primeiro na rotunda?" is 31 characters, hence
     * "31/750". Cancelling asks whether to keep a draft, and answering yes makes the next dialog
     * reopen with that text.
     */
    @Test
    public void createTopicWithPictureKeepingTheDraft() throws Exception {
        Login(User("Ana"));
        ActivityForum forum = Robolectric.buildActivity(ActivityForum.class).setup().get();
        RecyclerView list = Loaded(forum, 0);
        forum.findViewById(R.id.novapergunta).performClick();
        Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.pergunta)).setText("Quem passa primeiro na rotunda?");
        assertEquals("31/750", Text(dialog.getWindow().getDecorView(), R.id.contador));
        dialog.findViewById(R.id.cancelar).performClick();
        AwaitMessage(forum.getString(R.string.savetopicasdraft));
        Press(forum.getString(R.string.yes));

        forum.findViewById(R.id.novapergunta).performClick();
        Dialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quem passa primeiro na rotunda?", Text(again.getWindow().getDecorView(), R.id.pergunta));
        PickPicture(forum, again.findViewById(R.id.adicionar));
        assertEquals(View.VISIBLE, again.findViewById(R.id.imagepannel).getVisibility());
        again.findViewById(R.id.enviar).performClick();
        AwaitMessage(forum.getString(R.string.topiccreatedsuccessfully));
        assertEquals("Quem passa primeiro na rotunda?", Text(Row(list, 0), R.id.pergunta));
        // The uploaded picture is stored under the new topic's uid, which the row shows in its uid
        // view. The default "x" tells an emptied draft apart from a key that was never written.
        assertTrue(server.files.containsKey("perguntaspics/" + Text(Row(list, 0), R.id.uid) + ".jpg"));
        assertEquals("", Prefs().getString("topictext", "x"));
    }

    /**
     * Row 0 is the topic itself and replies follow, so one existing reply gives 2 rows.
     */
    @Test
    public void replyAndReplyToAReplyInThreads() throws Exception {
        String rui = User("Rui"), ana = User("Ana");
        String id = Topic(rui, "Quando se usam os mínimos?");
        Reply(rui, id, "À noite.");
        Login(ana);
        ActivityForumTopic topic = OpenTopic(id);
        RecyclerView list = topic.findViewById(R.id.listview);
        assertEquals("Quando se usam os mínimos?", Text(Row(list, 0), R.id.pergunta));
        assertEquals(2, list.getAdapter().getItemCount());

        // an empty reply is refused on the spot
        topic.findViewById(R.id.enviar).performClick();
        // The toast appears right after the click, without any server round trip, so no Await is
        // needed here.
        assertEquals(topic.getString(R.string.inputreply), ShadowToast.getTextOfLatestToast());
        Send(topic, "E com nevoeiro.");
        Await(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("E com nevoeiro.", Text(Row(list, 1), R.id.pergunta));
        // The per-topic reply draft key is "topicreply" followed by the topic id. It must be empty
        // after a successful send.
        assertEquals("", Prefs().getString("topicreply" + id, "x"));

        // the new reply starts its own thread: a reply to it goes under it, here and on the server
        Row(list, 1).findViewById(R.id.reply).performClick();
        assertEquals(topic.getString(R.string.replyingto) + " Ana", Text(topic.getWindow().getDecorView(), R.id.replyText));
        Send(topic, "Também com chuva forte.");
        Await(() -> list.getAdapter().getItemCount() == 4);
        // The child reply is placed directly under its parent at row 2. On the server it is the
        // next row, and its parentid holds the parent's uid.
        assertEquals("Também com chuva forte.", Text(Row(list, 2), R.id.pergunta));
        JSONArray rows = Replies(id);
        assertEquals("Também com chuva forte.", rows.getJSONObject(1).getString("texto"));
        assertEquals(rows.getJSONObject(0).getString("uid"), rows.getJSONObject(1).getString("parentid"));
        Pull(topic);
        // After a reload, Rui's older reply comes after the whole new thread.
        assertEquals("À noite.", Text(Row(list, 3), R.id.pergunta));
    }

    /**
     * Twelve replies and a first page of 11 rows, which is the header plus 10 replies. Replies are
     * listed newest first, so reply 11 (the notified one) sits at row 2 and is the only row
     * flashing. The next page adds the last row, "Resposta 1", at position 12.
     */
    @Test
    public void repliesComeInPagesAndANotifiedReplyFlashes() throws Exception {
        String ana = User("Ana");
        String id = Topic(ana, "Dúvida"), notified = "";
        for (int i = 1; i <= 12; i++) {
            String reply = Reply(ana, id, "Resposta " + i);
            if (i == 11) notified = reply;
        }
        Login(ana);
        // a notification opens the topic by id, with the reply to show
        ActivityForumTopic topic = Robolectric.buildActivity(ActivityForumTopic.class,
                new Intent().putExtra("id", id).putExtra("respostaid", notified)).setup().get();
        RecyclerView list = Loaded(topic, 11);
        assertTrue(Flashing(Row(list, 2)));
        assertFalse(Flashing(Row(list, 1)));
        list.scrollBy(0, 100000);
        Await(() -> list.getAdapter().getItemCount() == 13);
        Idle();
        assertEquals(13, list.getAdapter().getItemCount());
        assertEquals("Resposta 1", Text(Row(list, 12), R.id.pergunta));
    }

    /**
     * A like from the forum list must reach the server before the topic is opened. On the topic,
     * the header counts 1 like and names the viewer's own like as "Tu". Each further tap toggles
     * the like, which the server text shows as "[]" or as a list with Ana in it.
     */
    @Test
    public void likeAndUnlikeEverywhereThenSeeWhoLiked() throws Exception {
        String rui = User("Rui"), ana = User("Ana");
        String id = Topic(rui, "Pergunta do Rui");
        Reply(rui, id, "Resposta do Rui");
        Login(ana);
        ActivityForum forum = Robolectric.buildActivity(ActivityForum.class).setup().get();
        RecyclerView rows = Loaded(forum, 1);
        Row(rows, 0).findViewById(R.id.like).performClick();
        Await(() -> TopicLikes(id).contains("Ana"));

        Row(rows, 0).performClick();
        ActivityForumTopic topic = Next(forum, ActivityForumTopic.class);
        RecyclerView list = Loaded(topic, 2);
        assertEquals("1", Text(Row(list, 0), R.id.likes));
        assertEquals("Tu", Text(Row(list, 0), R.id.likenames));
        Row(list, 0).findViewById(R.id.like).performClick();
        Await(() -> TopicLikes(id).equals("[]"));
        Row(list, 0).findViewById(R.id.like).performClick();
        Await(() -> TopicLikes(id).contains("Ana"));
        Row(list, 1).findViewById(R.id.like).performClick();
        // Once the reply is liked, its like button shows the "not like" label.
        Await(() -> Text(Row(list, 1), R.id.like).equals(topic.getString(R.string.notlike)));
        Await(() -> Replies(id).optJSONObject(0).optString("likedby").contains("Ana"));

        // The like panel opens the list of who liked the reply. Tapping a liker there opens that
        // user's card.
        Row(list, 1).findViewById(R.id.likepannel).performClick();
        ActivityLikes likes = Next(topic, ActivityLikes.class);
        RecyclerView likers = Loaded(likes, 1);
        assertEquals("Ana", Text(Row(likers, 0), R.id.nome));
        Row(likers, 0).performClick();
        Await(() -> "Ana".equals(Card()));
    }

    /**
     * The report goes through the options menu and a confirming button. Tapping the author's photo
     * on the header row shows the author's card.
     */
    @Test
    public void reportTheAuthorAndSeeTheUserCard() throws Exception {
        String rui = User("Rui"), ana = User("Ana");
        String id = Topic(rui, "Pergunta do Rui");
        Login(ana);
        ActivityForumTopic topic = OpenTopic(id);
        topic.onOptionsItemSelected(new RoboMenuItem(R.id.action_report));
        Press(topic.getString(R.string.home_report));
        AwaitMessage(topic.getString(R.string.home_reportsent));
        Row(topic.findViewById(R.id.listview), 0).findViewById(R.id.foto).performClick();
        Await(() -> "Rui".equals(Card()));
    }

    /**
     * The header row holds the topic picture controls. When the picture is deleted, the add button
     * comes back and the server file is gone.
     */
    @Test
    public void authorAddsAndDeletesTheTopicPicture() throws Exception {
        String ana = User("Ana");
        String id = Topic(ana, "Pergunta com imagem");
        Login(ana);
        ActivityForumTopic topic = OpenTopic(id);
        View header = Row(topic.findViewById(R.id.listview), 0);
        PickPicture(topic, header.findViewById(R.id.adicionar));
        Await(() -> server.files.containsKey("perguntaspics/" + id + ".jpg"));
        assertEquals(View.VISIBLE, header.findViewById(R.id.imagepannel).getVisibility());
        header.findViewById(R.id.del).performClick();
        Await(() -> header.findViewById(R.id.adicionar).getVisibility() == View.VISIBLE);
        assertFalse(server.files.containsKey("perguntaspics/" + id + ".jpg"));
    }

    /**
     * Ana's reply to Rui's reply gives a three-row thread: header, Rui's reply, and Ana's nested
     * reply. Ze owns neither the topic nor a reply, so neither the row popup nor the options menu
     * offers delete to him.
     */
    @Test
    public void onlyAuthorsAndStaffDeleteRepliesAndTopics() throws Exception {
        String ana = User("Ana"), rui = User("Rui"), ze = User("Ze"), mod = User("Mod");
        server.User(mod).put("mod", "true");
        String id = Topic(ana, "Pergunta da Ana");
        String reply = Reply(rui, id, "Resposta do Rui");
        Call("tdc_respostaresposta.php", "id", ana, "pass", PASS, "questionId", id, "respostaId", reply, "message", "Obrigada");
        Login(ze);
        ActivityForumTopic topic = OpenTopic(id);
        Row(topic.findViewById(R.id.listview), 1).findViewById(R.id.delete).performClick();
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_eliminar).isVisible());
        assertFalse(Menu(topic).findItem(R.id.action_eliminar).isVisible());

        // the topic's author deletes another user's reply, which takes its replies along; a moderator the topic
        Login(ana);
        topic = OpenTopic(id);
        RecyclerView list = Loaded(topic, 3);
        // Deleting Rui's reply also removes Ana's nested reply, so both the list and the server
        // end up with no replies.
        Row(list, 1).findViewById(R.id.delete).performClick();
        Choose(R.id.action_eliminar);
        AwaitMessage(topic.getString(R.string.replydeleted));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(0, Replies(id).length());
        Login(mod);
        // The forum screen is kept through its controller so that pause() and resume() can run on
        // it later. After that cycle its list must show the deleted topic gone.
        ActivityController<ActivityForum> forum = Robolectric.buildActivity(ActivityForum.class).setup();
        Loaded(forum.get(), 1);
        topic = OpenTopic(id);
        topic.onOptionsItemSelected(new RoboMenuItem(R.id.action_eliminar));
        Press(topic.getString(R.string.yes));
        AwaitMessage(topic.getString(R.string.topicdeleted));
        Press(topic.getString(android.R.string.ok));
        assertTrue(topic.isFinishing());
        forum.pause().resume();
        assertEquals(0, forum.get().<RecyclerView>findViewById(R.id.listview).getAdapter().getItemCount());
    }

    /**
     * The author's own lock hides the reply box, and the server then refuses posts even from a
     * moderator. A second lock call toggles the lock off again.
     */
    @Test
    public void authorLocksButAStaffLockHoldsAgainstTheAuthor() throws Exception {
        String ana = User("Ana"), mod = User("Mod");
        server.User(mod).put("mod", "true");
        String id = Topic(ana, "Pergunta da Ana");
        Login(ana);
        ActivityForumTopic topic = OpenTopic(id);
        topic.onOptionsItemSelected(new RoboMenuItem(R.id.action_bloquear));
        AwaitMessage(topic.getString(R.string.topiclocked));
        assertEquals(View.GONE, topic.findViewById(R.id.msg).getVisibility());
        assertEquals("error", Call("tdc_resposta.php", "id", mod, "pass", PASS, "perguntaId", id, "message", "Olá"));
        topic.onOptionsItemSelected(new RoboMenuItem(R.id.action_bloquear));
        AwaitMessage(topic.getString(R.string.topicunlocked));
        assertEquals(View.VISIBLE, topic.findViewById(R.id.msg).getVisibility());

        // A lock made by a moderator shows the second notice to the author. The author's toggle is
        // then refused with the "locked by admin" message.
        Login(mod);
        OpenTopic(id).onOptionsItemSelected(new RoboMenuItem(R.id.action_bloquear));
        AwaitMessage(topic.getString(R.string.topiclocked));
        Login(ana);
        topic = OpenTopic(id);
        assertEquals(View.VISIBLE, topic.findViewById(R.id.msg2).getVisibility());
        topic.onOptionsItemSelected(new RoboMenuItem(R.id.action_bloquear));
        AwaitMessage(topic.getString(R.string.topiclockedbyadmin));
    }

    /**
     * The move item is hidden for the author and visible for an admin role. After the move the
     * topic is gone both from the reloaded list and from page 0 of the topic endpoint.
     */
    @Test
    public void onlyStaffMoveATopicOutOfTheList() throws Exception {
        String ana = User("Ana"), admin = User("Admin");
        server.User(admin).put("admin", "true");
        String id = Topic(ana, "Pergunta fora do sítio");
        Login(ana);
        assertFalse(Menu(OpenTopic(id)).findItem(R.id.action_movetopic).isVisible());
        Login(admin);
        ActivityController<ActivityForum> forum = Robolectric.buildActivity(ActivityForum.class).setup();
        Loaded(forum.get(), 1);
        ActivityForumTopic topic = OpenTopic(id);
        assertTrue(Menu(topic).findItem(R.id.action_movetopic).isVisible());
        topic.onOptionsItemSelected(new RoboMenuItem(R.id.action_movetopic));
        Press(topic.getString(R.string.yes));
        AwaitMessage(topic.getString(R.string.topicmoved));
        forum.pause().resume();
        assertEquals(0, forum.get().<RecyclerView>findViewById(R.id.listview).getAdapter().getItemCount());
        assertEquals("{\"result\":[]}", Call("tdc_perguntas.php", "page", "0"));
    }

    /**
     * Banning from a reply's popup marks the author banned on the server. It also strikes through
     * the name on that row, and the banned author's posts are refused.
     */
    @Test
    public void staffBanAndUnbanFromEachMenu() throws Exception {
        String ana = User("Ana"), rui = User("Rui"), mod = User("Mod");
        server.User(mod).put("mod", "true");
        String id = Topic(ana, "Pergunta da Ana");
        Reply(rui, id, "Resposta do Rui");
        Login(mod);
        ActivityForumTopic topic = OpenTopic(id);
        RecyclerView list = topic.findViewById(R.id.listview);
        Row(list, 1).findViewById(R.id.delete).performClick();
        Choose(R.id.action_banir);
        AwaitMessage(topic.getString(R.string.bannresult));
        assertEquals("true", server.User(rui).get("banned"));
        assertTrue((((TextView) Row(list, 1).findViewById(R.id.nome)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals("error", Call("tdc_resposta.php", "id", rui, "pass", PASS, "perguntaId", id, "message", "Olá"));

        // a long press on the banned reply offers to lift the ban, whatever the author's state
        Row(list, 1).performLongClick();
        topic.onContextItemSelected(new RoboMenuItem(R.id.action_banir));
        AwaitMessage(topic.getString(R.string.unbannresult));
        assertEquals("", server.User(rui).get("banned"));
        // Banning from the options menu targets the topic's author, Ana, not a reply author.
        topic.onOptionsItemSelected(new RoboMenuItem(R.id.action_banir));
        AwaitMessage(topic.getString(R.string.bannresult));
        assertEquals("true", server.User(ana).get("banned"));
    }

    /**
     * Eight replies of eight lines each are long enough to show "see more", and they also force
     * some rows to be recycled.
     */
    @Test
    public void longRepliesSeeMoreAndLess() throws Exception {
        String ana = User("Ana");
        String id = Topic(ana, "Pergunta");
        for (int i = 0; i < 8; i++) Reply(ana, id, "1\n2\n3\n4\n5\n6\n7\n8");
        Login(ana);
        RecyclerView list = OpenTopic(id).findViewById(R.id.listview);
        Idle();
        assertEquals(View.VISIBLE, Row(list, 1).findViewById(R.id.seemore).getVisibility());
        SeeMoreAndLess(list);
    }

    // ---- helpers, shared with HelpTest ----

    static final String PASS = "segredo1";
    /**
     * Incremented by User on every account it creates, so each email address it builds is
     * distinct.
     */
    static int users;

    /** Registers an account and follows its activation link, through the server's own endpoints; returns the uid. */
    static String User(String nome) throws Exception {
        String email = nome.toLowerCase() + (++users) + "@teste.pt";
        String uid = Obj("tdc_createprofile.php", "nome", nome, "email", email, "pass", PASS, "genero", "Feminino",
                "image", Base64.encodeToString(Jpeg(), Base64.DEFAULT)).getString("picId");
        // A leading slash makes Call use this path as it is, without the API prefix. The
        // activation token is read straight from the server's user record.
        Call("/tdc_verifyaccount_app.php", "e", email, "t", server.User(uid).get("acttoken"));
        return uid;
    }

    /** Logs the app in as uid with its own login task, which stores the profile the server sends (roles included). */
    static void Login(String uid) {
        // Any screen that extends ActivityHome can host LoginTask. The Await waits until the task
        // has stored this uid.
        ActivityHome any = Robolectric.buildActivity(ActivityMaterialEstudo.class).setup().get();
        any.new LoginTask(server.User(uid).get("email"), PASS).execute();
        Await(() -> uid.equals(Prefs().getString("uid", "")));
        // Marking policy, info and rules as already seen keeps their first-run dialogs out of the
        // later tests.
        Prefs().edit().putBoolean("politica", true).putBoolean("infodialog", true).putBoolean("forumrules", true).apply();
    }

    /** A post made by uid straight to the server (set-up); returns its id. */
    static String Topic(String uid, String text) throws Exception {
        // The endpoint answers with a JSON array whose first element is the new id.
        return new JSONArray(Call("tdc_pergunta.php", "id", uid, "pass", PASS, "message", text)).getString(0);
    }

    static String Reply(String uid, String topic, String text) throws Exception {
        return new JSONArray(Call("tdc_resposta.php", "id", uid, "pass", PASS, "perguntaId", topic, "message", text)).getString(0);
    }

    /**
     * Reads the likedby text of the first object in "result2" from page 1. It is compared as raw
     * text, so no likes reads as "[]".
     */
    static String TopicLikes(String topic) {
        return Obj("tdc_respostas.php", "id", topic, "page", "1").optJSONArray("result2").optJSONObject(0).optString("likedby");
    }

    /** The topic's rows as the server lists them. */
    static JSONArray Replies(String topic) {
        return Obj("tdc_respostas.php", "id", topic, "page", "0").optJSONArray("result");
    }

    /** The server's reply to a form posted to an endpoint. */
    static String Call(String path, String... kv) {
        // A path without a leading slash gets the API prefix, while a path with one has the slash
        // dropped. The handler's exceptions become AssertionErrors, so a broken endpoint fails the
        // test with its cause.
        try {
            return server.endpoints.get(path.startsWith("/") ? path.substring(1) : "t78f54y/v1/" + path).Handle(Form(kv));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static JSONObject Obj(String path, String... kv) {
        try {
            return new JSONObject(Call(path, kv));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Pairs key, value, key, value from the arguments. A repeated key keeps its last value, and an
     * odd count fails on the missing value.
     */
    static Map<String, String> Form(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /**
     * The app's "profile" preferences, opened with mode 0 (MODE_PRIVATE). The uid and the
     * first-run flags are kept here.
     */
    static android.content.SharedPreferences Prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("profile", 0);
    }

    /** The list of a screen once its first page is in. */
    static RecyclerView Loaded(Activity screen, int rows) {
        RecyclerView list = screen.findViewById(R.id.listview);
        // Waits for an adapter holding exactly this many rows, so a list that settles on a
        // different count never satisfies the wait.
        Await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
        return list;
    }

    /** Opens the topic from the forum list, as a tap on its row does. */
    static ActivityForumTopic OpenTopic(String id) {
        // A fresh forum screen is built and searched row by row for a uid text equal to id.
        ActivityForum forum = Robolectric.buildActivity(ActivityForum.class).setup().get();
        RecyclerView list = forum.findViewById(R.id.listview);
        Await(() -> list.getAdapter() != null);
        // The loop has no upper bound. It ends only when a row matches, so the topic must be
        // reachable in the forum list.
        for (int i = 0; ; i++) {
            if (Text(Row(list, i), R.id.uid).equals(id)) {
                Row(list, i).performClick();
                ActivityForumTopic topic = Next(forum, ActivityForumTopic.class);
                // The reply button becomes visible only once the topic has loaded. Returning after
                // that means callers can read its rows at once.
                Await(() -> topic.findViewById(R.id.enviar).getVisibility() == View.VISIBLE);
                return topic;
            }
        }
    }

    /**
     * Fills the reply box and taps send. Waiting for the result is left to the caller.
     */
    static void Send(Activity screen, String text) {
        ((EditText) screen.findViewById(R.id.mensagem)).setText(text);
        screen.findViewById(R.id.enviar).performClick();
    }

    /** Whether a reply's bubble was set flashing (TransitionDrawable has no public state). */
    static boolean Flashing(View row) throws Exception {
        // Reads the private transition state by reflection. Any value other than 2 counts as
        // flashing.
        java.lang.reflect.Field f = TransitionDrawable.class.getDeclaredField("mTransitionState");
        f.setAccessible(true);
        return f.getInt(row.findViewById(R.id.mainBubble).getBackground()) != 2;
    }

    /** Opens a screen from the drawer (of a light screen that has one). */
    static <T extends Activity> T Open(int drawerItem, Class<T> screen) {
        // Taps the drawer item on a fresh home screen, then builds the activity that the tap
        // started.
        ActivityHome home = Robolectric.buildActivity(ActivityMaterialEstudo.class).setup().get();
        ((NavigationView) home.findViewById(R.id.drawer_nav)).getMenu().performIdentifierAction(drawerItem, 0);
        return Next(home, screen);
    }

    /** Follows the user to the screen an activity started last of the given kind. */
    static <T extends Activity> T Next(Activity from, Class<T> screen) {
        Intent intent;
        // Started intents for other classes are taken off the queue and dropped until one names
        // this class. That intent is then used to build and set up a new activity.
        do intent = shadowOf(from).getNextStartedActivity();
        while (!intent.getComponent().getClassName().equals(screen.getName()));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Picks a picture in the gallery and crops it, feeding both activity results as the app receives them. */
    static void PickPicture(Activity screen, View button) {
        // Granting the media permission first keeps the permission request out of the way, so the
        // click starts the picker directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        button.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        byte[] jpeg = Jpeg();
        // The content resolver answers the picked URI with a freshly generated JPEG each time it
        // is opened.
        shadowOf(screen.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(jpeg));
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        // The crop screen is built from the intent the app started for a result, so it receives
        // the app's own extras.
        ActivityCropPhoto cropper = Robolectric.buildActivity(ActivityCropPhoto.class, crop.intent).setup().get();
        Await(() -> cropper.cropView.getCroppedImage() != null);
        cropper.onOptionsItemSelected(new RoboMenuItem(R.id.action_savewhite));
        // The cropper's result code and intent are passed back as the crop result, completing the
        // same two-step flow the app expects.
        shadowOf(screen).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    static byte[] Jpeg() {
        // A small 40 by 30 bitmap filled with one color, compressed at JPEG quality 90. It is
        // enough for uploads and cropping.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Pulls the list down, as SwipeRefreshLayout reports it, and waits for the reloaded list. */
    static void Pull(Activity screen) throws Exception {
        // The adapter is recorded first because the reload replaces it. The wait below checks for
        // a different instance.
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_refresh_layout);
        RecyclerView.Adapter<?> before = screen.<RecyclerView>findViewById(R.id.listview).getAdapter();
        // Calls the listener held in the layout's private field instead of a drag gesture.
        // setRefreshing(true) comes first so the app's own refresh end can turn it off.
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        Await(() -> !swipe.isRefreshing() && screen.<RecyclerView>findViewById(R.id.listview).getAdapter() != before);
    }

    /** Lets the main looper run its due work and the next frames (layout passes). */
    /** Expands the first of eight long rows and collapses it again. */
    static void SeeMoreAndLess(RecyclerView list) {
        // Expands row 1 and then collapses it. Idle lets the layout pass rebind the text before it
        // is read.
        Row(list, 1).findViewById(R.id.seemore).performClick();
        Idle();
        assertEquals("Ver menos", Text(Row(list, 1), R.id.seemore));
        Row(list, 1).findViewById(R.id.seemore).performClick();
        Idle();
        // collapsed rows, recycled ones included, offer to see more
        for (int i = 1; i <= 8; i++) assertEquals("Ver mais", Text(Row(list, i), R.id.seemore));
    }

    /**
     * Advances the main looper by 100 ms and runs all work due by then. Several tests idle after a
     * wait so that late posts, such as a second page load, happen before the final count.
     */
    static void Idle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    }

    /** The view of a list row, scrolled into sight. */
    static View Row(RecyclerView list, int position) {
        // Each poll scrolls to the position again and checks for a bound holder, because the
        // holder exists only once the layout has run.
        Await(() -> {
            list.scrollToPosition(position);
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The text of a list row; "" for the loading row. */
    static String RowText(RecyclerView list, int position) {
        // The loading row has no question view, which is why this falls back to "".
        TextView t = Row(list, position).findViewById(R.id.pergunta);
        return t == null ? "" : t.getText().toString();
    }

    static String Text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The name on the user card on screen, or null. */
    static String Card() {
        // Idling first lets a card that was just requested appear. A dialog that is dismissed or
        // lacks a name view gives null.
        Idle();
        Dialog d = ShadowDialog.getLatestDialog();
        TextView t = d == null || !d.isShowing() ? null : d.findViewById(R.id.nome);
        return t == null ? null : t.getText().toString();
    }

    /** The options menu a screen builds, to see what it offers. */
    static Menu Menu(Activity screen) {
        // The PopupMenu serves only to get an empty Menu. The screen fills it, so the visibility
        // of each item reflects the user's roles and ownership at this moment.
        Menu menu = new PopupMenu(screen, screen.findViewById(R.id.listview)).getMenu();
        screen.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Chooses an item of the row menu on screen. */
    static void Choose(int item) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // A hidden item fails here, before its listener is called directly.
        assertTrue(popup.getMenu().findItem(item).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    static String Message() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Gives "" when no dialog is showing, so AwaitMessage keeps polling until the expected
        // text appears.
        return d == null || !d.isShowing() ? "" : StudyTest.Message(d);
    }

    static void AwaitMessage(String message) {
        Await(() -> Message().equals(message));
    }

    /** Taps a button of the message on screen. */
    static void Press(String label) {
        // Buttons are matched by their visible label in the latest dialog's button row. When no
        // label matches, an AssertionError names the missing label.
        ViewGroup box = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_buttons);
        for (int i = 0; i < box.getChildCount(); i++) {
            if (((Button) box.getChildAt(i)).getText().toString().equals(label)) {
                box.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }
}
