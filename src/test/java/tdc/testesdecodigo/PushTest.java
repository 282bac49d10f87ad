/*
 * Checks how pushes queued by the test server reach the app and what they do on screen. The other
 * user acts by posting forms straight to the server with Post, while the device user is set up
 * either through the real login with a pushed token (LogIn) or by writing the token on both sides
 * (Device). Deliver drains the server's push queue and starts PushService once for each push
 * addressed to the device's current token, waiting until the service stops itself. Tests then read
 * the posted notification by id, build the activity from its tap intent, and look for text in the
 * view tree or for highlight flags in the screen's rows.
 */
package tdc.testesdecodigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Pushes the stand-in server queues, delivered to PushService as the push service would: a private message shows
 * live in the open chat, and each notification opens its screen at the right place.
 */
public class PushTest extends ServerTest {

    /**
     * Application context, used for the preferences and the notification manager.
     */
    Context context;
    /**
     * The device's current push token; LogIn and Device replace it, and Deliver passes on only
     * pushes for this value.
     */
    String token;

    @Before
    public void NoScreensOpen() {
        context = RuntimeEnvironment.getApplication();
        // These statics mark an open chat or chat list; clearing them keeps a screen from an
        // earlier test from being treated as open.
        ActivityChat.instance = null;
        ActivityChatMessages.instance = null;
    }

    @Test
    public void privateMessageAppearsLiveInTheOpenChat() throws Exception {
        String ana = Register("Ana"), rui = Register("Rui");
        LogIn(rui);
        // the token the push service handed over went to the server with the login
        assertEquals(token, server.User(rui).get("token"));
        Intent open = new Intent(context, ActivityChat.class).putExtra("uid", ana).putExtra("name", "Ana").putExtra("gender", "");
        ActivityChat chat = Build(ActivityChat.class, open);
        // The empty-conversation view appears once the chat's load has returned, so the message is
        // sent only after that.
        Await(() -> chat.findViewById(R.id.noMessages).getVisibility() == View.VISIBLE);

        Send(ana, rui, "Olá Rui, estás aí?");
        assertEquals(1, Deliver());
        Await(() -> Shows(chat.getWindow().getDecorView(), "Olá Rui, estás aí?"));
        // With the chat for ana open, the message shows there and no notification is posted under
        // the hash of ana's uid.
        assertNull(Notified(ana.hashCode()));
    }

    @Test
    public void privateMessageNotifiesAndOpensTheChat() throws Exception {
        String ana = Register("Ana"), rui = Device(Register("Rui"));
        ActivityChatMessages list = Build(ActivityChatMessages.class, new Intent());
        Await(() -> list.findViewById(R.id.noMessages).getVisibility() == View.VISIBLE);
        Send(ana, rui, "Vamos treinar?");
        Deliver();
        // the open conversation list shows it too
        Await(() -> Shows(list.getWindow().getDecorView(), "Vamos treinar?"));

        // A private-message notification uses the sender uid's hashCode as its id, and its tap
        // intent opens ActivityChat for that sender.
        ActivityChat chat = Build(ActivityChat.class, Tapped(ana.hashCode(), ActivityChat.class));
        assertEquals(ana, chat.getIntent().getStringExtra("uid"));
        Await(() -> Shows(chat.getWindow().getDecorView(), "Vamos treinar?"));
        // Opening the chat with ana removes her notification.
        assertNull(Notified(ana.hashCode()));
    }

    @Test
    public void privateMessageBeforeTheListLoadsIsLeftToTheLoad() throws Exception {
        String ana = Register("Ana"), rui = Device(Register("Rui"));
        Send(ana, rui, "Chegou cedo?");
        ActivityChatMessages list;
        // the server answers no request while the test holds it, so the list's first page is still on its way
        synchronized (server) {
            list = Robolectric.buildActivity(ActivityChatMessages.class, new Intent()).setup().get();
            assertEquals(1, Deliver());
        }
        Await(() -> Shows(list.getWindow().getDecorView(), "Chegou cedo?"));
        assertNotNull(Notified(ana.hashCode()));
    }

    // the list's next page and a message arriving while it loads both land: the new conversation on top, the older below
    @Test
    public void privateMessageWhileTheListPages() throws Exception {
        String rui = Device(Register("Rui")), ana = Register("Ana");
        // 21 senders give one more conversation than the 20 that the first page holds; TakePushes
        // then drops their pushes, so none is delivered.
        for (int i = 0; i < 21; i++) Send(Register("U" + i), rui, "m" + i);
        server.TakePushes();
        ActivityChatMessages list = Build(ActivityChatMessages.class, new Intent());
        RecyclerView rows = list.findViewById(R.id.listview);
        Await(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 20);
        Send(ana, rui, "Olá do meio");
        synchronized (server) {
            // Scrolling to the last loaded row starts the next page, which cannot be answered
            // while the lock is held; after 50 ms the adapter holds 21 items.
            rows.scrollToPosition(19);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            assertEquals(21, rows.getAdapter().getItemCount());
            // The push that arrives mid-load must show ana's conversation before the page
            // completes.
            assertEquals(1, Deliver());
            Await(() -> Shows(list.getWindow().getDecorView(), "Olá do meio"));
        }
        // After the lock is released the page arrives; each retry scrolls to the end until m0, the
        // oldest conversation, is on screen.
        Await(() -> { rows.scrollToPosition(rows.getAdapter().getItemCount() - 1); return Shows(list.getWindow().getDecorView(), "m0"); });
    }

    @Test
    public void notificationsSwitchedOffPostNone() throws Exception {
        String ana = Register("Ana"), rui = Device(Register("Rui"));
        // With the notifications setting emptied, the push is still handled and counted by
        // Deliver, but no notification is posted.
        Prefs().edit().putString("notifications", "").apply();
        Send(ana, rui, "Olá");
        assertEquals(1, Deliver());
        assertNull(Notified(ana.hashCode()));
    }

    @Test
    public void forumReplyOpensTheTopicAtTheReply() throws Exception {
        String ana = Register("Ana"), rui = Device(Register("Rui"));
        // Id reads the new topic's id from the server reply; the notification for replies uses
        // that topic id, as an int, as its id.
        String topic = Id(Post("tdc_pergunta.php", "id", rui, "pass", "pw", "name", "Rui", "message", "Como se faz a rotunda?"));
        Post("tdc_resposta.php", "id", ana, "pass", "pw", "name", "Ana", "questionerId", rui, "perguntaId", topic, "message", "Pela direita.");
        String reply = Id(Post("tdc_resposta.php", "id", ana, "pass", "pw", "name", "Ana", "questionerId", rui, "perguntaId", topic,
                "message", "Sinaliza sempre a saída."));
        // Both replies push to the topic's author under the same notification id, so the later one
        // is what the tap opens.
        assertEquals(2, Deliver());

        // Undrawn keeps the rows from being drawn, because drawing clears their highlight flags.
        ActivityForumTopic screen = Undrawn(ActivityForumTopic.class, Tapped(Integer.parseInt(topic), ActivityForumTopic.class));
        Await(() -> Items(screen).size() == 3);
        // Items 1 and 2 are the two replies after the header, and only the reply named by the
        // tapped notification is highlighted.
        for (ItemsTopics item : Items(screen).subList(1, 3)) assertEquals(item.getId().equals(reply), item.getHighlighted());
    }

    @Test
    public void helpCommentOpensTheQuestionAtTheComment() throws Exception {
        String ana = Register("Ana"), rui = Device(Register("Rui"));
        // Rui's own comment sends no push to rui; only ana's comment is delivered, which gives the
        // count of 1 below.
        Post("tdc_ajudaresposta.php", "id", rui, "pass", "pw", "cat", "B", "name", "Rui", "perguntaId", "5", "message", "Porquê a C?");
        String comment = Id(Post("tdc_ajudaresposta.php", "id", ana, "pass", "pw", "cat", "B", "name", "Ana", "perguntaId", "5",
                "message", "Porque o peão tem prioridade."));
        assertEquals(1, Deliver());

        // Help notifications are keyed by category plus question id, here "B5".hashCode().
        ActivityAjuda screen = Undrawn(ActivityAjuda.class, Tapped(("B" + "5").hashCode(), ActivityAjuda.class));
        Await(() -> Items(screen).size() == 3);
        for (ItemsTopics item : Items(screen).subList(1, 3)) assertEquals(item.getId().equals(comment), item.getHighlighted());
        // Opening the question removes its notification.
        assertNull(Notified(("B" + "5").hashCode()));
    }

    @Test
    public void challengeReceivedOpensThePendingTab() throws Exception {
        String ana = Register("Ana"), rui = Device(Register("Rui"));
        Post("tdc_post_desafio.php", "uid", ana, "receiver_uid", rui, "cat", "B", "questions", "[1,2]", "chosen", "[1,0]", "certas", "1");
        assertEquals(1, Deliver());
        ActivityDesafios screen = Build(ActivityDesafios.class, Tapped("desafio".hashCode(), ActivityDesafios.class));
        // The challenge notification opens the screen at tab index 3.
        assertEquals(3, screen.viewPager.getCurrentItem());
    }

    @Test
    public void challengeResultOpensTheResultsTab() throws Exception {
        String ana = Register("Ana"), rui = Device(Register("Rui"));
        Post("tdc_post_desafio.php", "uid", rui, "receiver_uid", ana, "cat", "B", "questions", "[1,2]",
                "chosen", "[1,0]", "certas", "1");
        // Ana's first pending challenge supplies the uid that her answer refers to; posting that
        // answer is what pushes the result to rui.
        JSONObject pending = new JSONObject(Post("tdc_desafiospendentes.php", "uid", ana)).getJSONArray("result").getJSONObject(0);
        Post("tdc_post_desafio.php", "uid", ana, "receiver_uid", ana, "cat", "B", "questions", "[1,2]", "chosen", "[2,2]",
                "certas", "0", "desafio_uid", pending.getString("uid"), "sender_corrects", "1", "sender_uid", rui);
        assertEquals(1, Deliver());
        ActivityDesafios screen = Build(ActivityDesafios.class, Tapped("desafioresult".hashCode(), ActivityDesafios.class));
        assertTrue(screen.getIntent().getBooleanExtra("desafio_results", false));
        // The result notification carries desafio_results and opens the first tab, index 0.
        assertEquals(0, screen.viewPager.getCurrentItem());
    }

    @Test
    public void overtakenInTheRankingOpensTheMonthlyRanking() throws Exception {
        String ana = Register("Ana"), rui = Device(Register("Rui"));
        Exam(rui);
        // Rui's single exam sends no push.
        assertEquals(0, Deliver());
        Exam(ana);
        Exam(ana);
        // Ana's two passed exams against rui's one lead to at least one push for rui.
        assertTrue(Deliver() >= 1);

        ActivityRanking screen = Build(ActivityRanking.class, Tapped("ranking".hashCode(), ActivityRanking.class));
        // The ranking notification opens with the fragment's type set to "2" and the spinner on
        // its second entry.
        assertEquals("2", screen.res2.tp);
        Spinner type = screen.res2.getView().findViewById(R.id.spinner2);
        assertEquals(1, type.getSelectedItemPosition());
    }

    // ---- helpers: the other user acts through the server; the device is the app ----

    /** A new activated account (password "pw") on the server; its uid. */
    String Register(String nome) throws IOException {
        java.io.ByteArrayOutputStream photo = new java.io.ByteArrayOutputStream();
        // An 8 by 8 PNG, base64-encoded, fills the photo field of the form.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
        String png = java.util.Base64.getEncoder().encodeToString(photo.toByteArray());
        // The nanoTime suffix keeps each email unique, so several users with the same name can be
        // registered in one test.
        String reply = Post("tdc_createprofile.php", "nome", nome, "email", nome + System.nanoTime() + "@t.pt", "pass", "pw",
                "image", png, "genero", "Feminino");
        // The regex takes the digits of the picId field in the JSON reply as the uid.
        String uid = reply.replaceAll(".*\"picId\":\"(\\d+)\".*", "$1");
        server.User(uid).put("active", "true");
        return uid;
    }

    /** The push service hands the device a token, then the user logs in on the login form. */
    void LogIn(String uid) {
        token = "tok" + System.nanoTime();
        // The token reaches the app through PushService's new-token intent, the path a token
        // refresh takes.
        Start(new Intent(FirebaseMessagingService.NEW_TOKEN).putExtra("token", token));
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(server.User(uid).get("email"));
        ((EditText) login.findViewById(R.id.password)).setText("pw");
        login.LogIn(login.findViewById(R.id.login));
        // The login answers asynchronously, and the uid stored in preferences marks it done.
        Await(() -> uid.equals(Prefs().getString("uid", "")));
    }

    /** The device of a user logged in earlier, whose token the server holds (as LogIn leaves it, quicker); the uid. */
    String Device(String uid) {
        token = "tok" + System.nanoTime();
        // Writing the token on the server row and in preferences gives the state that LogIn
        // leaves, without the form and its request.
        server.User(uid).put("token", token);
        Prefs().edit().putString("token", token).putString("uid", uid).putString("pass", "pw").putString("nome", "Rui").apply();
        return uid;
    }

    SharedPreferences Prefs() {
        return context.getSharedPreferences("profile", Context.MODE_PRIVATE);
    }

    /** Hands the server's pushes for the device's token to PushService, as the push service would; how many. */
    int Deliver() {
        // TakePushes empties the queue, so pushes for other tokens are dropped, not kept for a
        // later Deliver.
        List<Map.Entry<String, Map<String, String>>> pushes = server.TakePushes();
        int n = 0;
        for (Map.Entry<String, Map<String, String>> push : pushes) {
            if (!push.getKey().equals(token)) continue;
            Intent intent = new Intent(FirebaseMessagingService.MESSAGING_EVENT);
            // Each data entry becomes a string extra on the messaging-event intent.
            push.getValue().forEach(intent::putExtra);
            Start(intent);
            n++;
        }
        return n;
    }

    void Start(Intent intent) {
        // startCommand(0, 1) passes flags 0 and start id 1; the wait below lasts until the service
        // calls stopSelf, so its work is done when Start returns.
        ServiceController<PushService> service = Robolectric.buildService(PushService.class, intent).create().startCommand(0, 1);
        Await(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    Notification Notified(int id) {
        // Null when no notification with this id is posted.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The intent tapping notification id starts, which must open screen. */
    Intent Tapped(int id, Class<? extends ActivityHome> screen) {
        Notification n = Notified(id);
        assertNotNull(n);
        // The saved intent inside the notification's pending intent builds the screen as a tap
        // would.
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The screen shown; the server waits until its menu exists, as on a device where drawing beats the network. */
    static <T extends ActivityHome> T Build(Class<T> screen, Intent intent) {
        // The lock keeps the server from answering until setup and 50 ms of main-looper time are
        // over, so the menu exists before any reply is handled.
        synchronized (server) {
            T a = Robolectric.buildActivity(screen, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return a;
        }
    }

    /** The screen created and resumed but not drawn, so its rows keep their highlight flags. */
    static <T extends ActivityHome> T Undrawn(Class<T> screen, Intent intent) {
        // create, start and resume without visible(), so the window is never laid out or drawn.
        return Robolectric.buildActivity(screen, intent).create().start().resume().get();
    }

    void Send(String from, String to, String text) throws IOException {
        // The sender's name is read from its server row.
        Post("tdc_chatmessage.php", "sender", from, "pass", "pw", "sendername", server.User(from).get("nome"), "receiver", to, "message", text);
    }

    void Exam(String uid) throws IOException {
        // One passed category-B exam for the user; the ranking test relies on these posts to
        // trigger pushes.
        Post("tdc_post.php", "uid", uid, "pass", "pw", "cat", "B", "aprovados", "1", "exames", "[{\"tipoteste\":\"Exame\"}]");
    }

    static String Id(String reply) {
        // A reply that begins with a quoted number in a JSON array yields that number; any other
        // reply comes back unchanged.
        return reply.replaceAll("^\\[\"(\\d+)\".*", "$1");
    }

    // the rows a topic or help screen holds, header first (drawing clears their highlight)
    @SuppressWarnings("unchecked")
    static List<ItemsTopics> Items(ActivityHome screen) {
        try {
            // mProductList is read by reflection; a missing field or an access failure fails the
            // test.
            java.lang.reflect.Field f = screen.getClass().getDeclaredField("mProductList");
            f.setAccessible(true);
            return (List<ItemsTopics>) f.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static boolean Shows(View v, String text) {
        // Depth-first search through the view tree for any TextView whose text contains the
        // string.
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (Shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    static String Post(String endpoint, String... kv) throws IOException {
        StringBuilder form = new StringBuilder();
        // Pairs are taken two at a time, so kv must have even length; for example "message","Pela
        // direita." encodes as message=Pela+direita.
        for (int i = 0; i < kv.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(URLEncoder.encode(kv[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(kv[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.Url() + "t78f54y/v1/" + endpoint).openConnection();
        // setDoOutput makes HttpURLConnection send a POST with the form as its body.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // The whole reply is read as UTF-8; an error status makes getInputStream throw
        // IOException.
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
