package tdc.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Global chat, private messages, the conversation list, blocks, deletions, read state and unread counts of the
 * stand-in backend. Keeps each user's row field "unread_chat" current for the profile object.
 */
public class Chat {

    /** One chat message; target is "" in the global chat. */
    static class Msg extends Forum.Item {
        String target = "";
        // when the receiver read it, 0 = unread
        long read;
        // users who deleted it (or its conversation) for themselves
        final Set<String> hidden = new HashSet<>();
    }

    static final int PAGE = 20;

    final StubServer s;
    // oldest first
    final List<Msg> messages = new ArrayList<>();
    final List<Msg> global = new ArrayList<>();
    // "blocker>blocked"
    final Set<String> blocks = new HashSet<>();
    int next = 1;

    Chat(StubServer s) {
        this.s = s;
    }

    static void Register(StubServer s) {
        Chat c = new Chat(s);
        String v = "t78f54y/v1/";
        s.endpoints.put(v + "tdc_chat.php", c::Messages);
        s.endpoints.put(v + "tdc_chatmessage.php", p -> c.Send(p, false));
        s.endpoints.put(v + "tdc_chatread.php", c::Read);
        s.endpoints.put(v + "tdc_chatglobal.php", c::Global);
        s.endpoints.put(v + "tdc_chatmessageglobal.php", p -> c.Send(p, true));
        s.endpoints.put(v + "tdc_getchatmessages.php", c::Conversations);
        s.endpoints.put(v + "tdc_chatblock.php", c::Block);
        s.endpoints.put(v + "tdc_chatdelete.php", c::DeleteMessage);
        s.endpoints.put(v + "tdc_chatglobaldelete.php", c::DeleteGlobal);
        s.endpoints.put(v + "tdc_chatdeleteconversation.php", c::DeleteConversation);
        // the like endpoint is the forum's; chat types are answered here
        StubServer.Endpoint like = s.endpoints.get(v + "tdc_like.php");
        s.endpoints.put(v + "tdc_like.php", p -> p.getOrDefault("type", "").startsWith("chat") ? c.Like(p) : like.Handle(p));
    }

    static String Flag(Map<String, String> u, String k) {
        return Forum.Is(u, k) ? "true" : "";
    }

    static String Field(Map<String, String> u, String k, String none) {
        return u == null ? none : u.getOrDefault(k, none);
    }

    boolean Between(Msg m, String a, String b) {
        return m.user.equals(a) && m.target.equals(b) || m.user.equals(b) && m.target.equals(a);
    }

    Msg Find(List<Msg> l, String id) {
        for (Msg m : l) if (("" + m.id).equals(id)) return m;
        return null;
    }

    /** Sets the user's unread_chat: the partners who sent a message the user has not read. */
    void Recount(String uid) {
        Map<String, String> u = s.User(uid);
        if (u == null) return;
        Set<String> partners = new HashSet<>();
        for (Msg m : messages) if (m.target.equals(uid) && m.read == 0 && !m.hidden.contains(uid)) partners.add(m.user);
        u.put("unread_chat", "" + partners.size());
    }

    String Empty() {
        return StubServer.Json(StubServer.Obj("result", List.of(), "result2", List.of()));
    }

    String Messages(Map<String, String> p) {
        Map<String, String> u = s.Auth(p);
        String target = p.getOrDefault("target", "");
        if (u == null) return Empty();
        String uid = u.get("uid");
        List<Msg> l = new ArrayList<>();
        for (Msg m : messages) if (Between(m, uid, target) && !m.hidden.contains(uid)) l.add(m);
        Collections.reverse(l);
        List<Object> rows = new ArrayList<>();
        for (Msg m : Forum.Page(l, p.get("page"), PAGE)) {
            Map<String, String> from = s.User(m.user);
            rows.add(StubServer.Obj("id", "" + m.id, "imageurl", "", "user", m.user, "date", m.date, "millis", StubServer.Now(),
                    "message", m.text, "read_date", m.read, "image", m.image ? "true" : "",
                    "lastactive", Field(from, "lastactive", "0"), "premium", Flag(from, "premium"), "likedby", Forum.Likes(m)));
        }
        Map<String, String> partner = s.User(target);
        Map<String, Object> head = StubServer.Obj("lastactive", Field(partner, "lastactive", "0"), "millis", StubServer.Now(),
                "name", partner == null ? null : partner.get("nome"),
                "iblocked", blocks.contains(uid + ">" + target) ? "1" : "0", "heblocked", blocks.contains(target + ">" + uid) ? "1" : "0");
        return StubServer.Json(StubServer.Obj("result", rows, "result2", List.of(head)));
    }

    /** A private or global message. error1 = refused for good (the app drops it); the array = stored. */
    String Send(Map<String, String> p, boolean isGlobal) {
        Map<String, String> u = Forum.Auth(s, p, "sender", "pass");
        String text = p.getOrDefault("message", "").trim();
        byte[] img = StubServer.Image(p.get("image"));
        if (u == null || (p.containsKey("image") && img == null) || (text.isEmpty() && img == null)) return "error1";
        String uid = u.get("uid");
        Msg m = new Msg();
        if (isGlobal) {
            // a ban stops public posting
            if (Forum.Is(u, "banned")) return "error1";
        } else {
            String to = p.getOrDefault("receiver", "");
            Map<String, String> r = s.User(to);
            if (r == null || to.equals(uid) || blocks.contains(uid + ">" + to) || blocks.contains(to + ">" + uid)) return "error1";
            // nochat: nobody may start a new conversation with this user; replies to them still go through
            boolean wrote = false;
            for (Msg x : messages) wrote |= x.user.equals(to) && x.target.equals(uid);
            if (Forum.Is(r, "nochat") && !wrote) return "error1";
            m.target = to;
            // answering means the partner's earlier messages were seen
            for (Msg x : messages) if (x.user.equals(to) && x.target.equals(uid) && x.read == 0) x.read = m.date;
        }
        m.id = next++;
        m.kind = isGlobal ? "chatglobal" : "chat";
        m.user = uid;
        m.text = text;
        m.image = img != null;
        if (img != null) s.files.put(m.kind + "pics/" + m.id + ".jpg", img);
        (isGlobal ? global : messages).add(m);
        if (!isGlobal) {
            Recount(m.target);
            Recount(uid);
            s.Push(m.target, "type", "chat", "id", "" + m.id, "user", uid, "nome", u.get("nome"), "gender", u.getOrDefault("genero", ""),
                    "mod", Flag(u, "mod"), "message", m.text, "image", m.image ? "true" : "");
        }
        return StubServer.Json(List.of("" + m.id, m.date, ""));
    }

    String Read(Map<String, String> p) {
        Map<String, String> u = s.Auth(p);
        Msg last = Find(messages, p.get("id"));
        if (u == null || last == null) return "error";
        // that message and every earlier one from the partner are read now
        for (Msg m : messages) {
            boolean toMe = m.user.equals(p.getOrDefault("target", "")) && m.target.equals(u.get("uid"));
            if (toMe && m.id <= last.id && m.read == 0) m.read = StubServer.Now();
        }
        Recount(u.get("uid"));
        return "ok";
    }

    String Global(Map<String, String> p) {
        if (s.Auth(p) == null) return Empty();
        List<Msg> l = new ArrayList<>(global);
        Collections.reverse(l);
        List<Object> rows = new ArrayList<>();
        for (Msg m : Forum.Page(l, p.get("page"), PAGE)) {
            Map<String, String> from = s.User(m.user);
            rows.add(StubServer.Obj("id", "" + m.id, "imageurl", "", "user", m.user, "nome", from == null ? null : from.get("nome"),
                    "date", m.date, "millis", StubServer.Now(), "lastactive", Field(from, "lastactive", "0"),
                    "premium", Flag(from, "premium"), "message", m.deleted ? "" : m.text, "deleted", m.deleted ? "true" : "",
                    "image", m.image ? "true" : "", "banned", Flag(from, "banned"), "likedby", Forum.Likes(m)));
        }
        return StubServer.Json(StubServer.Obj("result", rows));
    }

    /** One row per partner, the latest message visible to the user, most recent first. */
    String Conversations(Map<String, String> p) {
        Map<String, String> u = s.Auth(p);
        if (u == null) return Empty();
        String uid = u.get("uid");
        Map<String, Msg> latest = new LinkedHashMap<>();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Msg m = messages.get(i);
            if ((m.user.equals(uid) || m.target.equals(uid)) && !m.hidden.contains(uid)) {
                latest.putIfAbsent(m.user.equals(uid) ? m.target : m.user, m);
            }
        }
        List<Object> rows = new ArrayList<>();
        for (Msg m : Forum.Page(new ArrayList<>(latest.values()), p.get("page"), PAGE)) {
            Map<String, String> a = s.User(m.user), b = s.User(m.target);
            rows.add(StubServer.Obj("user", m.user, "target", m.target,
                    "name", a == null ? null : a.get("nome"), "nametarget", b == null ? null : b.get("nome"),
                    "gender", Field(a, "genero", ""), "gendertarget", Field(b, "genero", ""),
                    "online", Field(a, "lastactive", "0"), "onlinetarget", Field(b, "lastactive", "0"),
                    "admin", Flag(a, "admin"), "admintarget", Flag(b, "admin"), "mod", Flag(a, "mod"), "modtarget", Flag(b, "mod"),
                    "premium", Flag(a, "premium"), "premiumtarget", Flag(b, "premium"),
                    "message", m.text, "date", m.date, "millis", StubServer.Now(), "read_date", "" + m.read));
        }
        Recount(uid);
        return StubServer.Json(StubServer.Obj("result", rows, "result2", List.of(StubServer.Obj("unread_chat", u.get("unread_chat")))));
    }

    String Block(Map<String, String> p) {
        Map<String, String> u = s.Auth(p);
        String target = p.getOrDefault("target", "");
        if (u == null || target.equals(u.get("uid")) || s.User(target) == null) return "error";
        if ("true".equals(p.get("block"))) blocks.add(u.get("uid") + ">" + target);
        else blocks.remove(u.get("uid") + ">" + target);
        return "ok";
    }

    /** Own message: gone for both. The partner's: hidden for the requester only. */
    String DeleteMessage(Map<String, String> p) {
        Map<String, String> u = s.Auth(p);
        Msg m = Find(messages, p.get("id"));
        String uid = u == null ? "" : u.get("uid");
        if (m == null || !(m.user.equals(uid) || m.target.equals(uid)) || m.hidden.contains(uid)) return "error";
        if (m.user.equals(uid)) {
            messages.remove(m);
            s.files.remove("chatpics/" + m.id + ".jpg");
        } else {
            m.hidden.add(uid);
        }
        Recount(m.user);
        Recount(m.target);
        return "ok";
    }

    /** Soft delete: the row stays with deleted "true"; own messages, or any for staff. */
    String DeleteGlobal(Map<String, String> p) {
        Map<String, String> u = s.Auth(p);
        Msg m = Find(global, p.get("id"));
        if (u == null || m == null || !(m.user.equals(u.get("uid")) || Forum.Staff(u))) return "error";
        m.deleted = true;
        m.image = false;
        s.files.remove("chatglobalpics/" + m.id + ".jpg");
        return "ok";
    }

    /** Hides the conversation for the requester only; a new message brings it back. */
    String DeleteConversation(Map<String, String> p) {
        Map<String, String> u = s.Auth(p);
        if (u == null) return "error";
        for (Msg m : messages) if (Between(m, u.get("uid"), p.getOrDefault("target", ""))) m.hidden.add(u.get("uid"));
        Recount(u.get("uid"));
        return "ok";
    }

    String Like(Map<String, String> p) {
        Map<String, String> u = s.Auth(p);
        String type = p.get("type");
        Msg m = type.equals("chat") ? Find(messages, p.get("id")) : type.equals("chatglobal") ? Find(global, p.get("id")) : null;
        // a private message can be liked by its two users only
        if (u == null || m == null || !m.target.isEmpty() && !m.user.equals(u.get("uid")) && !m.target.equals(u.get("uid"))) return "error";
        Forum.SetLike(m, u, "true".equals(p.get("like")));
        return "ok";
    }
}
