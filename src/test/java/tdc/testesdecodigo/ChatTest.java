/*
 * Robolectric tests that drive the global chat, conversation list and private chat screens while
 * two or three accounts talk through the shared server field. Each test registers accounts through
 * the server's own endpoints with Register, seeds messages with Post, and changes who is signed in
 * with LogIn, which rewrites the "profile" preferences, so screens built afterwards act as that
 * user while older screens stay open. Screens are built with Build under the server's lock. Taps,
 * long presses, dialog buttons and sends then move the main looper forward with Idle. Results are
 * read from the adapter's filteredData by reflection or from the visible view tree, and
 * asynchronous outcomes are checked with Await.
 */
package tdc.testesdecodigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import tdc.server.StubServer;

/** The chat jobs of two registered users: global chat, conversation list and private chat, against the stand-in server. */
public class ChatTest extends ServerTest {

    // The global chat is one room, and everyone is online: each test starts with an empty server
    // Job: global chat from the home screen's chat item; the rules until read; a message reaches the other user and back
    @Test
    public void globalChatReachesBothUsers() throws Exception {
        // Register returns each new account's uid, which every later call uses to name that user.
        String ana = Register("Ana Sousa"), rui = Register("Rui Lopes");
        // A null receiver makes Post send to the global endpoint, so the room holds twelve
        // messages from Rui before Ana opens it.
        for (int i = 1; i <= 12; i++) Post("tdc_chatmessageglobal.php", rui, null, "antiga " + i);
        LogIn(ana);
        ActivityTestStart home = Build(ActivityTestStart.class, null);
        // LogIn always stores chatrules as true, so removing it here is what makes the screen show
        // its rules dialog first.
        home.prefsPerfil.edit().remove("chatrules").commit();
        // The chat menu item only starts an intent; Open reads that started intent, checks its
        // class and builds the screen from it.
        home.onOptionsItemSelected(new RoboMenuItem(R.id.action_chat));
        ActivityChatGlobal chatAna = Open(home, ActivityChatGlobal.class);
        assertEquals(chatAna.getString(R.string.readchatrules), Message());
        Tap(chatAna.getString(R.string.readandunderstood));
        assertTrue(chatAna.prefsPerfil.getBoolean("chatrules", false));
        // Count returns -1 until the list has an adapter, so this waits for the loaded page and
        // not just for an empty list.
        Await(() -> Count(chatAna) == 12);
        // reading up to the oldest message, which names its sender; sending brings back the newest and the refresh
        ((RecyclerView) chatAna.findViewById(R.id.listview)).scrollBy(0, -5000);
        // Position 0 holds the newest message, so position 11 of twelve is the oldest; Holder
        // scrolls it into view before its name view is read.
        assertEquals(View.VISIBLE, Holder(chatAna, 11).findViewById(R.id.name).getVisibility());
        Send(chatAna, "Olá a todos");
        // The sent row stays flagged notSent until the server accepts it, so both conditions are
        // needed to know the message arrived.
        Await(() -> Shown(chatAna).contains("Olá a todos") && !Row(chatAna, 0).notSent());

        LogIn(rui);
        // Rui's screen reads the rewritten preferences, while Ana's screen from before keeps
        // running in the background.
        ActivityChatGlobal chatRui = Build(ActivityChatGlobal.class, null);
        Await(() -> Shown(chatRui).contains("Olá a todos"));
        Send(chatRui, "Olá Ana");
        Await(() -> !Row(chatRui, 0).notSent());
        // Ana's screen refreshes every 5 s while she is near the newest messages
        Await(() -> Shown(chatAna).contains("Olá Ana"));
    }

    // Job: message actions in the global chat: time, like and likers, copy, picture, delete own, report; staff delete and ban
    @Test
    public void globalMessageActions() throws Exception {
        String ana = Register("Ana Reis"), rui = Register("Rui Mota");
        LogIn(rui);
        ActivityChatGlobal chat = Build(ActivityChatGlobal.class, null);
        // the first (empty) page is in before the messages go, or their rows have no list yet
        Await(() -> Count(chat) == 0);
        Send(chat, "Bom dia");
        Send(chat, "Mensagem a apagar");
        Await(() -> !Row(chat, 0).notSent() && !Row(chat, 1).notSent());
        // Two messages were sent, so position 1 is "Bom dia"; its id is kept to find the same
        // message in the server's listing.
        String first = Row(chat, 1).getId();
        // A tap on the bubble shows the second date view, which is hidden beforehand.
        Holder(chat, 1).findViewById(R.id.messageBubble).performClick();
        assertEquals(View.VISIBLE, Holder(chat, 1).findViewById(R.id.date2).getVisibility());

        Popup(chat, 1, R.id.like);
        // Global fetches the server's JSON row for this id; the liker's name appearing there shows
        // that the like was stored.
        Await(() -> Global(first).contains("Rui Mota"));
        Holder(chat, 1).findViewById(R.id.likepannel).performClick();
        // The likers panel starts an activity whose "jsonData" extra carries the likers, here Rui
        // himself.
        assertTrue(shadowOf(chat).getNextStartedActivity().getStringExtra("jsonData").contains("Rui Mota"));
        Popup(chat, 1, R.id.copy);
        ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Bom dia", clip.getPrimaryClip().getItemAt(0).getText().toString());
        // Position 0 is "Mensagem a apagar", Rui's own newest message; it stays in the list,
        // marked deleted, and shows the deleted text in its place.
        Popup(chat, 0, R.id.delete);
        Await(() -> "true".equals(Row(chat, 0).getDeleted()));
        assertTrue(Shown(chat).contains(chat.getString(R.string.messagedeleted)));
        SendPicture(chat);
        // After SendPicture the picture is the newest row, and the server stores its file under
        // the row's id.
        assertTrue(server.files.containsKey("chatglobalpics/" + Row(chat, 0).getId() + ".jpg"));

        // staff may report, delete another's message and ban its author, whose sending then fails
        server.User(ana).put("admin", "true");
        LogIn(ana);
        ActivityChatGlobal staff = Build(ActivityChatGlobal.class, null);
        // The three rows are the picture, the deleted message and "Bom dia"; the wait also covers
        // the picture row getting its image.
        Await(() -> Count(staff) == 3 && Row(staff, 0).getImg() != null);
        Holder(staff, 0).findViewById(R.id.img).performClick();
        assertEquals("Rui Mota", shadowOf(staff).getNextStartedActivity().getStringExtra("name"));
        // Position 2 is the oldest row, Rui's "Bom dia", which Ana as staff reports, deletes and
        // bans in turn.
        Popup(staff, 2, R.id.report);
        Tap(staff.getString(R.string.home_report));
        Await(() -> staff.getString(R.string.home_reportsent).equals(Message()));
        Popup(staff, 2, R.id.delete);
        Await(() -> "true".equals(Row(staff, 2).getDeleted()));
        Popup(staff, 2, R.id.bann);
        // The ban shows in two places: on the row and as "banned" on Rui's server record.
        Await(() -> Row(staff, 2).getBanned() && "true".equals(server.User(rui).get("banned")));
        LogIn(rui);
        // Rui's first screen is still open; once he is signed in again, the server refuses his
        // send and the message is not kept on screen.
        Send(chat, "Ainda posso?");
        Await(() -> chat.getString(R.string.errorsendingmessage).equals(Message()));
        assertFalse(Shown(chat).contains("Ainda posso?"));
        LogIn(ana);
        // The same menu item lifts the ban, and the server record's "banned" goes back to an empty
        // string.
        Popup(staff, 2, R.id.bann);
        Await(() -> "".equals(server.User(rui).get("banned")));
    }

    // Rule: older global messages load once per scroll to the top, even after several 5-s refreshes
    @Test
    public void globalOlderMessagesLoadOnceAfterRefreshes() throws Exception {
        String ana = Register("Ana Paging");
        // Twenty-five messages means a first page of twenty and one older page of five.
        for (int i = 1; i <= 25; i++) Post("tdc_chatmessageglobal.php", ana, null, "g" + i);
        List<String> older = new ArrayList<>();
        StubServer.Endpoint global = server.endpoints.get("t78f54y/v1/tdc_chatglobal.php");
        // The wrapped endpoint records the page value of every request except the first, then
        // hands the request to the original handler unchanged.
        server.endpoints.put("t78f54y/v1/tdc_chatglobal.php", p -> {
            if (!p.get("page").equals("0")) older.add(p.get("page"));
            return global.Handle(p);
        });
        LogIn(ana);
        ActivityChatGlobal chat = Build(ActivityChatGlobal.class, null);
        Await(() -> Count(chat) == 20);
        // Each refresh puts a new adapter object on the list, so three changes of identity mean
        // three refreshes have passed before scrolling starts.
        for (int i = 0; i < 3; i++) {
            Object shown = Adapter(chat);
            Await(() -> Adapter(chat) != shown);
        }
        // screen frames pass while the older page is on its way
        RecyclerView list = chat.findViewById(R.id.listview);
        // Holding the server's lock keeps the older page's reply waiting while 500 ms of frames
        // pass at the top, which is where a second request would go out.
        synchronized (server) {
            list.scrollToPosition(19);
            Idle(500);
        }
        // Scrolling to the last row on each check keeps asking for more until all 25 rows are in
        // and the adapter's cantLoad flag is set.
        Await(() -> { list.scrollToPosition(Count(chat) - 1); return Count(chat) == 25 && (boolean) Field(Adapter(chat), "cantLoad"); });
        for (int i = 0; i < 25; i++) assertEquals("g" + (25 - i), Row(chat, i).getMessage());
        // Exactly two older requests, with offsets 20 and then 25, are allowed; any repeat of 20
        // caused by the refreshes would make this fail.
        assertEquals("[20, 25]", older.toString());
    }

    // Job: a private message from the user card reaches the partner's conversation list (unread, badge) and chat (read, seen)
    @Test
    public void privateMessageReachesTheConversationList() throws Exception {
        String ana = Register("Ana Matos"), rui = Register("Rui Dias");
        Post("tdc_chatmessageglobal.php", ana, null, "Alguém para estudar?");
        LogIn(rui);
        ActivityChatGlobal global = Build(ActivityChatGlobal.class, null);
        Await(() -> Count(global) == 1);
        // A tap on the sender's picture opens a user card dialog; the wait covers the dialog and
        // its message button.
        Holder(global, 0).findViewById(R.id.image).performClick();
        Await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.message).performClick();
        // This intent is kept: Rui's second chat screen is later built from it again.
        Intent toAna = shadowOf(global).getNextStartedActivity();
        ActivityChat chatRui = Build(ActivityChat.class, toAna);
        assertEquals("Ana Matos", toAna.getStringExtra("name"));
        Await(() -> chatRui.msgPannel.getVisibility() == View.VISIBLE);
        Send(chatRui, "Olá Ana, tudo bem?");
        // Private chat rows are ItemsChat, so Item is cast directly; Row only fits the global
        // chat's ItemsChatGlobal.
        Await(() -> !((ItemsChat) Item(chatRui, 0)).notSent());

        LogIn(ana);
        // Drawer fires the drawer's chat item on a fresh home screen, and Open builds the
        // conversation list from the intent it started.
        ActivityChatMessages list = Open(Drawer(Build(ActivityTestStart.class, null), R.id.drawer_chat), ActivityChatMessages.class);
        Await(() -> Count(list) == 1);
        assertTrue(Shown(list).contains("Rui Dias") && Shown(list).contains("Olá Ana, tudo bem?"));
        NavigationView nav = list.findViewById(R.id.drawer_nav);
        // The drawer item's title carries the unread count in brackets, here one message.
        assertEquals(list.getString(R.string.chat) + " (1)", nav.getMenu().findItem(R.id.drawer_chat).getTitle().toString());

        Holder(list, 0).performClick();
        ActivityChat chatAna = Open(list, ActivityChat.class);
        // Opening the conversation makes the server reset Ana's unread_chat to "0".
        Await(() -> Shown(chatAna).contains("Olá Ana, tudo bem?") && "0".equals(server.User(ana).get("unread_chat")));
        // Back in the list, the row's read date turns to "1" once the conversation has been read.
        Await(() -> "1".equals(((ItemsUsersChat) Item(list, 0)).getReadDate()));
        chatAna.onOptionsItemSelected(new RoboMenuItem(R.id.viewprofile));
        Await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.nome) != null
                && "Rui Dias".equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.nome)).getText().toString()));

        // Rui sees his message read
        LogIn(rui);
        ActivityChat again = Build(ActivityChat.class, toAna);
        // Rui's new screen shows the seen panel on his message because Ana has read it.
        Await(() -> Count(again) == 1 && Holder(again, 0).findViewById(R.id.seenpannel).getVisibility() == View.VISIBLE);
        // Ana's reply updates her conversation list at once
        LogIn(ana);
        Send(chatAna, "Tudo!");
        // No Await here: the list row must already read "you: Tudo!" right after the send, before
        // any server reply.
        assertEquals(chatAna.getString(R.string.you) + ": Tudo!", ((ItemsUsersChat) Item(list, 0)).getMessage());
        assertTrue(((ItemsUsersChat) Item(list, 0)).isMySelf());
        Await(() -> !((ItemsChat) Item(chatAna, 0)).notSent());
    }

    // Job: send a picture in a private chat (pick, crop, sent at once) and read older messages
    @Test
    public void privatePictureAndOlderMessages() throws Exception {
        String ana = Register("Ana Foto"), rui = Register("Rui Foto");
        // Senders alternate: even numbers go from Ana to Rui and odd numbers from Rui to Ana,
        // giving one conversation of 25 messages.
        for (int i = 1; i <= 25; i++) Post("tdc_chatmessage.php", i % 2 == 0 ? ana : rui, i % 2 == 0 ? rui : ana, "m" + i);
        LogIn(rui);
        ActivityChat chat = Build(ActivityChat.class, ChatWith(ana, "Ana Foto"));
        RecyclerView list = chat.findViewById(R.id.listview);
        // Scrolling to the last loaded row on each check pulls in older pages until all 25 are
        // there.
        Await(() -> { list.scrollToPosition(Math.max(0, Count(chat) - 1)); return Count(chat) == 25; });
        // Newest comes first, so position 0 is m25 and position 24 is m1.
        for (int i = 0; i < 25; i++) assertEquals("m" + (25 - i), ((ItemsChat) Item(chat, i)).getMessage());

        SendPicture(chat);
        // Private pictures are stored under chatpics, not chatglobalpics, keyed by the new row's
        // id.
        assertTrue(server.files.containsKey("chatpics/" + ((ItemsChat) Item(chat, 0)).getId() + ".jpg"));
    }

    // Rule: blocks in either direction stop a private chat with their messages, and the server refuses what slips through
    @Test
    public void blockedChatsRefuseMessages() throws Exception {
        String ana = Register("Ana Bloqueia"), rui = Register("Rui Bloqueado");
        LogIn(rui);
        // Rui's screen is opened before any block exists and stays open to test what the server
        // does later.
        ActivityChat early = Build(ActivityChat.class, ChatWith(ana, "Ana Bloqueia"));
        Await(() -> early.msgPannel.getVisibility() == View.VISIBLE);

        LogIn(ana);
        ActivityChat chat = Build(ActivityChat.class, ChatWith(rui, "Rui Bloqueado"));
        // blockUserItem is only set once the menu is built, so the wait covers both it and the
        // loaded panel.
        Await(() -> chat.msgPannel.getVisibility() == View.VISIBLE && chat.blockUserItem != null);
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.blockuser));
        Await(() -> chat.getString(R.string.unblock).equals(chat.blockUserItem.getTitle().toString()));
        Send(chat, "Olá");
        // While Ana blocks Rui, her own send is stopped on her device with a dialog, and nothing
        // is added to the list.
        assertEquals(chat.getString(R.string.tousechatunblockfirst), Message());
        assertEquals(0, Count(chat));

        // Rui's screen opened before the block: the server refuses, the message goes
        LogIn(rui);
        Send(early, "Estás aí?");
        // The early screen does not know about the block, so the server refuses the message and
        // the row is removed again.
        Await(() -> early.getString(R.string.errorsendingmessage).equals(Message()));
        assertEquals(0, Count(early));
        ActivityChat later = Build(ActivityChat.class, ChatWith(ana, "Ana Bloqueia"));
        // A screen opened after the block learns that Rui is blocked and refuses to send locally
        // with a different dialog.
        Await(() -> later.heblocked);
        Send(later, "Estás aí?");
        assertEquals(later.getString(R.string.cantsendmessage), Message());

        LogIn(ana);
        // The same menu item unblocks; its title going back to "block" confirms it, and a send
        // then goes through.
        chat.onOptionsItemSelected(new RoboMenuItem(R.id.blockuser));
        Await(() -> chat.getString(R.string.block).equals(chat.blockUserItem.getTitle().toString()));
        Send(chat, "Desbloqueado");
        Await(() -> Count(chat) == 1 && !((ItemsChat) Item(chat, 0)).notSent());
    }

    // Rule: deleting my message removes it for both, the partner's only for me; a deleted conversation leaves my list only
    @Test
    public void deleteMessagesAndConversations() throws Exception {
        String ana = Register("Ana Apaga"), rui = Register("Rui Apaga");
        Post("tdc_chatmessage.php", ana, rui, "da Ana");
        Post("tdc_chatmessage.php", rui, ana, "do Rui");
        LogIn(rui);
        // Position 0 is "do Rui", Rui's own and newer message; after it goes, position 0 is Ana's
        // "da Ana".
        ActivityChat chat = Build(ActivityChat.class, ChatWith(ana, "Ana Apaga"));
        Await(() -> Count(chat) == 2);
        Popup(chat, 0, R.id.delete);
        Await(() -> Count(chat) == 1);
        Popup(chat, 0, R.id.delete);
        Await(() -> Count(chat) == 0);

        LogIn(ana);
        ActivityChat anaChat = Build(ActivityChat.class, ChatWith(rui, "Rui Apaga"));
        // Ana still has her own message while Rui's is gone: his delete of his own message reached
        // both users, his delete of hers reached only him.
        Await(() -> Count(anaChat) == 1 && Shown(anaChat).contains("da Ana"));
        ActivityController<ActivityChatMessages> screen;
        synchronized (server) {
            // Built like Build but the controller is kept, so the list can be paused and resumed
            // later.
            screen = Robolectric.buildActivity(ActivityChatMessages.class).setup();
        }
        ActivityChatMessages list = screen.get();
        Await(() -> Count(list) == 1);
        Holder(list, 0).performLongClick();
        // A long press registers the row for the context menu, and delete removes the whole
        // conversation from Ana's list.
        list.onContextItemSelected(new RoboMenuItem(R.id.delete));
        Await(() -> Count(list) == 0);
        // a new message brings the conversation back; deleting it from the chat closes the chat and the row
        Post("tdc_chatmessage.php", rui, ana, "voltei");
        // The list only sees the new message after a pull to refresh.
        PullToRefresh(list);
        Await(() -> Count(list) == 1);
        anaChat.onOptionsItemSelected(new RoboMenuItem(R.id.deleteconversation));
        Await(anaChat::isFinishing);
        // Resuming reloads the list; the conversation deleted from the chat screen must then be
        // missing.
        screen.pause().resume();
        assertEquals(0, Count(list));
    }

    // Rule: every chat screen needs a profile: create one or leave; back from making one, the screen loads
    @Test
    public void chatScreensNeedAProfile() throws Exception {
        String ana = Register("Ana Perfil"), rui = Register("Rui Perfil");
        Post("tdc_chatmessageglobal.php", ana, null, "Olá a todos");
        Post("tdc_chatmessage.php", ana, rui, "Olá Rui");
        // The same check runs for each of the three chat screens, each given a private-chat intent
        // with Ana.
        for (Class<? extends ActivityHome> screen : new Class[]{ActivityChatGlobal.class, ActivityChatMessages.class, ActivityChat.class}) {
            // Clearing the preferences removes any uid, so no profile is present, while chatrules
            // stays true so the rules dialog does not come first.
            RuntimeEnvironment.getApplication().getSharedPreferences("profile", 0).edit().clear().putBoolean("chatrules", true).commit();
            ActivityController<? extends ActivityHome> first;
            synchronized (server) {
                first = Robolectric.buildActivity(screen, ChatWith(ana, "Ana Perfil")).setup();
            }
            ActivityHome a = first.get();
            assertEquals(a.getString(R.string.tousechatcreateprofile), Message());
            Tap(a.getString(R.string.createprofile));
            Intent profile = shadowOf(a).getNextStartedActivity();
            assertEquals(ActivityProfile.class.getName(), profile.getComponent().getClassName());
            // The create-profile button starts the profile screen with "register" set to true.
            assertTrue(profile.getBooleanExtra("register", false));
            ActivityHome b = Build(screen, ChatWith(ana, "Ana Perfil"));
            // Tap uses the latest dialog, which belongs to the second screen b, so its exit button
            // is what closes b.
            Tap(a.getString(R.string.exit));
            assertTrue(b.isFinishing());
            LogIn(rui);
            // After Rui signs in, resuming the first screen loads its single row: the global
            // message, the conversation, or "Olá Rui".
            first.pause().resume();
            Await(() -> Count(a) == 1);
        }
    }

    // Rule: a chat screen left while the server fails stops asking it again
    @Test
    public void closedChatScreensStopRetrying() throws Exception {
        String ana = Register("Ana Falha");
        LogIn(Register("Rui Falha"));
        AtomicInteger asked = new AtomicInteger();
        // Each chat read endpoint now answers with an empty body and counts every call.
        for (String e : new String[]{"tdc_chatglobal.php", "tdc_getchatmessages.php", "tdc_chat.php"})
            server.endpoints.put("t78f54y/v1/" + e, p -> { asked.incrementAndGet(); return ""; });
        for (Class<? extends ActivityHome> screen : new Class[]{ActivityChatGlobal.class, ActivityChatMessages.class, ActivityChat.class}) {
            asked.set(0);
            ActivityController<? extends ActivityHome> c = Robolectric.buildActivity(screen, ChatWith(ana, "Ana Falha")).setup();
            // the first reply failed and its retry went out
            Await(() -> asked.get() >= 2);
            c.pause().stop().destroy();
            int before = asked.get();
            // Sixty rounds move the looper 12 s in total, with a short real pause in each round
            // for background work; the call count must not change.
            for (int i = 0; i < 60; i++) {
                Idle(200);
                Thread.sleep(10);
            }
            // The screen's class name is the assertion message, so a failure names the screen that
            // kept asking.
            assertEquals(screen.getSimpleName(), before, asked.get());
        }
    }

    // Rule: a chat opened from a user card shows its partner's picture, never the previous chat's
    @Test
    public void chatPictureIsThePartners() throws Exception {
        String ana = Register("Ana Retrato"), rui = Register("Rui Retrato"), eva = Register("Eva Sem Foto");
        // Eva's profile picture is removed from the server files, so her chat has no picture to
        // load.
        server.files.remove("profiles/" + eva + ".jpg");
        LogIn(rui);
        ActivityController<ActivityChat> first;
        synchronized (server) {
            first = Robolectric.buildActivity(ActivityChat.class, ChatWith(ana, "Ana Retrato")).setup();
        }
        // The picture is held in the static ActivityChat.bitmap, which outlives the screen that
        // loaded it.
        Await(() -> ActivityChat.bitmap != null);
        Bitmap anas = ActivityChat.bitmap;
        first.pause().stop().destroy();
        ActivityChat chat = Build(ActivityChat.class, ChatWith(eva, "Eva Sem Foto"));
        Await(() -> chat.msgPannel.getVisibility() == View.VISIBLE);
        Idle(500);
        // Eva's screen must not show the very Bitmap object loaded for Ana's chat.
        assertFalse(chat.img.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) chat.img.getDrawable()).getBitmap() == anas);
    }

    // ---------------------------------------------------------------- helpers

    static int users;

    /** Registers and activates an account through the server's endpoints; returns its uid. */
    static String Register(String nome) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HashMap<String, String> data = new HashMap<>();
        data.put("nome", nome);
        data.put("email", "chat" + (++users) + "@exemplo.pt");
        data.put("pass", "segredo");
        data.put("genero", "Feminino");
        try (InputStream in = context.getAssets().open("imgsB/1.jpg")) {
            // The profile picture is an asset image sent as Base64 text, as the create-profile
            // endpoint expects.
            data.put("image", Base64.encodeToString(in.readAllBytes(), Base64.DEFAULT));
        }
        // The created profile's uid is taken from the reply's "picId" field.
        String uid = new JSONObject(new RequestHandler().sendPostRequest(context, server.Url() + "t78f54y/v1/tdc_createprofile.php", data)).getString("picId");
        // The account is marked active on the server record directly, without going through
        // activation.
        server.User(uid).put("active", "true");
        return uid;
    }

    /** Stores uid's profile as a login does, on a cleared device where the chat and challenge rules were read. */
    static void LogIn(String uid) {
        Map<String, String> u = server.User(uid);
        // clear() wipes the previous user before writing; admin and premium turn from the server's
        // "true" strings into booleans.
        RuntimeEnvironment.getApplication().getSharedPreferences("profile", 0).edit().clear().putString("uid", uid)
                .putString("pass", "segredo").putString("nome", u.get("nome")).putString("email", u.get("email"))
                .putString("genero", u.get("genero")).putBoolean("admin", "true".equals(u.get("admin")))
                .putBoolean("premium", "true".equals(u.get("premium"))).putBoolean("chatrules", true).putBoolean("desafiorules", true).commit();
    }

    /** Posts a message straight to the server: a private one when to is set. */
    static void Post(String endpoint, String from, String to, String text) {
        HashMap<String, String> data = new HashMap<>();
        data.put("sender", from);
        data.put("pass", "segredo");
        data.put("sendername", server.User(from).get("nome"));
        if (to != null) data.put("receiver", to);
        data.put("message", text);
        // A reply starting with "[" is treated as success; any other reply fails the test at once.
        assertTrue(new RequestHandler().sendPostRequest(null, server.Url() + "t78f54y/v1/" + endpoint, data).startsWith("["));
    }

    static Intent ChatWith(String uid, String name) {
        // The extras name the partner for ActivityChat, with zero for lastactive and millis.
        return new Intent().putExtra("uid", uid).putExtra("name", name).putExtra("lastactive", "0").putExtra("millis", "0")
                .putExtra("gender", "Feminino");
    }

    /** Opens the screen; its first replies wait until its first frame has built the menu, as on a device. */
    static <T extends Activity> T Build(Class<T> cls, Intent intent) {
        // While the server's lock is held, requests sent during setup cannot be answered until the
        // 50 ms idle has passed and the lock is released.
        synchronized (server) {
            T a = Robolectric.buildActivity(cls, intent).setup().get();
            Idle(50);
            return a;
        }
    }

    static <T extends Activity> T Open(Activity from, Class<T> cls) {
        // The activity must already have been started by from; the check fails if its class
        // differs from cls.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Build(cls, next);
    }

    static Activity Drawer(ActivityHome from, int item) {
        ((NavigationView) from.findViewById(R.id.drawer_nav)).getMenu().performIdentifierAction(item, 0);
        return from;
    }

    /** Picks a picture in the gallery and crops it, as the image button leads the user; it is sent at once. */
    static void SendPicture(ActivityHome chat) throws Exception {
        // The read permission is granted first, so the image button goes straight to the picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES);
        chat.findViewById(R.id.image).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        Intent crop = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The crop request carries code 3 in its extras.
        assertEquals(3, crop.getIntExtra("code", 0));
        try (OutputStream out = chat.openFileOutput("bitmap.png", Context.MODE_PRIVATE)) {
            // A 40 by 30 PNG is written to the app's files as bitmap.png, the name the crop result
            // passes back.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(chat).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("image", "bitmap.png"));
        // A one-element array lets the lambda see the item; the instanceof check covers both
        // private and global rows.
        Object[] sent = {Item(chat, 0)};
        Await(() -> sent[0] instanceof ItemsChat ? !((ItemsChat) sent[0]).notSent() : !((ItemsChatGlobal) sent[0]).notSent());
    }

    static void PullToRefresh(Activity a) throws Exception {
        // SwipeRefreshLayout has no public way to fire its listener, so the private mListener
        // field is read and called directly.
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(a.findViewById(R.id.swipe_refresh_layout))).onRefresh();
    }

    static void Send(Activity chat, String text) {
        ((EditText) chat.findViewById(R.id.message)).setText(text);
        // The text is set first, because the send button sends whatever the message field holds at
        // the moment of the click.
        chat.findViewById(R.id.send).performClick();
        Idle(100);
    }

    static RecyclerView.Adapter<?> Adapter(Activity a) {
        return ((RecyclerView) a.findViewById(R.id.listview)).getAdapter();
    }

    static int Count(Activity a) {
        RecyclerView.Adapter<?> adapter = Adapter(a);
        // -1 tells "no adapter yet" apart from an empty list.
        return adapter == null ? -1 : adapter.getItemCount();
    }

    /** A private field of the screen's list adapter. */
    static Object Field(Object adapter, String name) {
        try {
            // getDeclaredField looks only at the adapter's own class, so the field must be
            // declared there and not in a parent class.
            java.lang.reflect.Field f = adapter.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(adapter);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    static Object Item(Activity a, int position) {
        // Rows come from the adapter's filteredData list, in display order: position 0 is the
        // newest.
        return ((java.util.List<?>) Field(Adapter(a), "filteredData")).get(position);
    }

    static ItemsChatGlobal Row(Activity a, int position) {
        return (ItemsChatGlobal) Item(a, position);
    }

    /** The row view at position, scrolled into view and laid out. */
    static View Holder(Activity a, int position) {
        RecyclerView list = a.findViewById(R.id.listview);
        // Scrolling first ensures a view holder exists; the idle lets the layout pass create it.
        list.scrollToPosition(position);
        Idle(50);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the message bubble at position and picks item from its menu. */
    static void Popup(Activity a, int position, int item) {
        Holder(a, position).findViewById(R.id.messageBubble).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The item must be visible in the menu for this message, so an action hidden from the user
        // fails here.
        assertTrue(popup.getMenu().findItem(item).isVisible());
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        Idle(50);
    }

    /** The server's row of a global message, as the global chat lists it. */
    static String Global(String id) {
        HashMap<String, String> data = new HashMap<>();
        // Requests as the first registered user, reading only page 0; an empty string means the id
        // is not on that page.
        data.put("uid", server.users.get(0).get("uid"));
        data.put("pass", "segredo");
        data.put("page", "0");
        try {
            JSONArray rows = new JSONObject(new RequestHandler().sendPostRequest(null, server.Url() + "t78f54y/v1/tdc_chatglobal.php", data)).getJSONArray("result");
            for (int i = 0; i < rows.length(); i++) if (rows.getJSONObject(i).getString("id").equals(id)) return rows.getJSONObject(i).toString();
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return "";
    }

    /** The text of every shown TextView under the activity's content. */
    static String Shown(Activity a) {
        // The idle lets pending layout and list changes reach the views before they are read.
        Idle(50);
        StringBuilder b = new StringBuilder();
        Collect(a.getWindow().getDecorView(), b);
        return b.toString();
    }

    static void Collect(View v, StringBuilder b) {
        // A hidden view stops the walk, so text inside hidden containers is left out.
        if (!v.isShown()) return;
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) Collect(((ViewGroup) v).getChildAt(i), b);
    }

    static String Message() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog has been shown or the latest one is closed; otherwise
        // StudyTest.Message gets the dialog's text.
        return d == null || !d.isShowing() ? null : StudyTest.Message(d);
    }

    /** Taps the button labelled text of the latest dialog. */
    static void Tap(String text) {
        LinearLayout box = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_buttons);
        for (int i = 0; i < box.getChildCount(); i++) {
            // Buttons are matched by their exact label; if none matches, the test fails and names
            // the label.
            if (((Button) box.getChildAt(i)).getText().toString().equals(text)) {
                box.getChildAt(i).performClick();
                Idle(50);
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    static void Idle(long ms) {
        // Moves the main looper forward by simulated time, running every task and delayed post
        // that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
