package tdc.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Forum topics and replies, question help threads, testimonials, likes, bans and reports of the stand-in
 * backend. Every post is an Item; its kind names its image folder (kind + "pics/<id>.jpg").
 */
public class Forum {

    /** One stored post: a topic, a reply, a help comment, a testimonial or (in Chat) a message. */
    static class Item {
        int id;
        String kind, user, text, thread = "", title = "";
        // top-level reply id for a nested reply, else 0
        int parent;
        long date = StubServer.Now();
        boolean image, locked, lockedMod, moved, deleted;
        int views;
        // likers, uid -> nome, in liking order
        final Map<String, String> likes = new LinkedHashMap<>();
    }

    static final int PAGE = 10;

    final StubServer s;
    final List<Item> items = new ArrayList<>();
    // help threads ("cat/question") locked by staff
    final Set<String> helpLocked = new HashSet<>();
    // "uid/cat/question" a user hid from the commented-questions list
    final Set<String> helpHidden = new HashSet<>();
    /** Stored reports: reporter, reported, reason, date. */
    final List<Map<String, Object>> reports = new ArrayList<>();
    int next = 1;

    Forum(StubServer s) {
        this.s = s;
    }

    static void Register(StubServer s) {
        Forum f = new Forum(s);
        String v = "t78f54y/v1/";
        s.endpoints.put(v + "tdc_perguntas.php", f::Topics);
        s.endpoints.put(v + "tdc_pergunta.php", p -> f.Post(p, "perguntas", null));
        s.endpoints.put(v + "tdc_respostas.php", f::Replies);
        s.endpoints.put(v + "tdc_perguntaimage.php", f::TopicImage);
        s.endpoints.put(v + "tdc_perguntaimagedel.php", f::TopicImageDelete);
        s.endpoints.put(v + "tdc_resposta.php", p -> f.Post(p, "respostas", null));
        s.endpoints.put(v + "tdc_respostaresposta.php", p -> f.Post(p, "respostasrespostas", null));
        s.endpoints.put(v + "tdc_apagarresposta.php", p -> f.Delete(p, "respostas"));
        s.endpoints.put(v + "tdc_apagarrespostaresposta.php", p -> f.Delete(p, "respostasrespostas"));
        s.endpoints.put(v + "tdc_apagarpergunta.php", p -> f.Delete(p, "perguntas"));
        s.endpoints.put(v + "tdc_bloqueartopico.php", f::LockTopic);
        s.endpoints.put(v + "tdc_movetopic.php", f::MoveTopic);
        s.endpoints.put(v + "tdc_ajudas.php", f::Helps);
        s.endpoints.put(v + "tdc_ajudaresposta.php", p -> f.Post(p, "ajudas", p.get("perguntaId")));
        s.endpoints.put(v + "tdc_ajudarespostaresposta.php", p -> f.Post(p, "ajudasrespostas", p.get("questionId")));
        s.endpoints.put(v + "tdc_apagarajuda.php", p -> f.Delete(p, "ajudas"));
        s.endpoints.put(v + "tdc_apagarajudaresposta.php", p -> f.Delete(p, "ajudasrespostas"));
        s.endpoints.put(v + "tdc_bloquearajuda.php", f::LockHelp);
        s.endpoints.put(v + "tdc_getajudas.php", f::CommentedQuestions);
        s.endpoints.put(v + "tdc_ocultarajuda.php", f::HideHelp);
        s.endpoints.put(v + "tdc_testemunhos.php", f::Testimonials);
        s.endpoints.put(v + "tdc_testemunho.php", p -> f.Post(p, "testemunhos", null));
        s.endpoints.put(v + "tdc_apagartestemunho.php", p -> f.Delete(p, "testemunhos"));
        s.endpoints.put(v + "tdc_bann.php", f::Bann);
        s.endpoints.put(v + "tdc_like.php", f::Like);
        s.endpoints.put(v + "tdc_report.php", f::Report);
    }

    // ---- shared helpers (Chat and Challenges use them too) ----

    /** The user whose uid is under key (id, sender, adminid...) and whose password is under passKey, or null. */
    static Map<String, String> Auth(StubServer s, Map<String, String> p, String key, String passKey) {
        Map<String, String> c = new HashMap<>();
        c.put("uid", p.getOrDefault(key, ""));
        c.put("pass", p.getOrDefault(passKey, ""));
        return s.Auth(c);
    }

    static boolean Is(Map<String, String> u, String flag) {
        return u != null && "true".equals(u.get(flag));
    }

    static boolean Staff(Map<String, String> u) {
        return Is(u, "admin") || Is(u, "mod");
    }

    static int Int(String v) {
        try {
            return Integer.parseInt(v.trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /** Rows from offset page on (a row offset), at most size of them. */
    static <T> List<T> Page(List<T> l, String page, int size) {
        int from = Math.min(Math.max(Int(page == null ? "" : page), 0), l.size());
        return new ArrayList<>(l.subList(from, Math.min(from + size, l.size())));
    }

    /** The likers as the app reads them: JSON-array text of {uid, nome}, uid a string. */
    static String Likes(Item it) {
        List<Object> l = new ArrayList<>();
        it.likes.forEach((uid, nome) -> l.add(StubServer.Obj("uid", uid, "nome", nome)));
        return StubServer.Json(l);
    }

    /** Adds or removes u's like; liking twice or unliking an unliked item changes nothing. */
    static void SetLike(Item it, Map<String, String> u, boolean like) {
        if (like) it.likes.putIfAbsent(u.get("uid"), u.get("nome"));
        else it.likes.remove(u.get("uid"));
    }

    /** The author keys of a row; a deleted author gets nome null. */
    static void Author(StubServer s, Map<String, Object> r, String uid) {
        Map<String, String> u = s.User(uid);
        r.put("nome", u == null ? null : u.get("nome"));
        for (String k : new String[] {"admin", "mod", "banned", "premium"}) r.put(k, Is(u, k) ? "true" : "");
        r.put("gender", u == null ? "" : u.getOrDefault("genero", ""));
        r.put("lastactive", u == null ? "0" : u.getOrDefault("lastactive", "0"));
        r.put("forumrank", u == null ? "0" : u.getOrDefault("forumrank", "0"));
    }

    Item Get(String kind, String id) {
        for (Item it : items) {
            if (it.kind.equals(kind) && ("" + it.id).equals(id)) return it;
        }
        return null;
    }

    List<Item> Find(Predicate<Item> test) {
        List<Item> l = new ArrayList<>();
        for (Item it : items) if (test.test(it)) l.add(it);
        return l;
    }

    Map<String, Object> Row(Item it) {
        Map<String, Object> r = StubServer.Obj("uid", "" + it.id, "imageurl", "", "userid", it.user);
        Author(s, r, it.user);
        r.put("texto", it.text);
        r.put("date", it.date);
        r.put("millis", StubServer.Now());
        r.put("likedby", Likes(it));
        r.put("image", it.image ? "true" : "");
        return r;
    }

    /** A topic's or help thread's rows: top-level newest first, each followed by its nested replies, oldest first. */
    List<Object> Thread(String top, String thread) {
        List<Item> tops = Find(it -> it.kind.equals(top) && it.thread.equals(thread));
        Collections.reverse(tops);
        List<Object> rows = new ArrayList<>();
        for (Item t : tops) {
            rows.add(ThreadRow(t, "false", t.id));
            for (Item n : Find(it -> it.kind.equals(top + "respostas") && it.parent == t.id)) rows.add(ThreadRow(n, "", t.id));
        }
        return rows;
    }

    Map<String, Object> ThreadRow(Item it, String isreply, int parent) {
        Map<String, Object> r = Row(it);
        r.put("isreply", isreply);
        r.put("parentid", "" + parent);
        return r;
    }

    // forum posts count towards the author's forumrank badge
    void Rank(String uid, int delta) {
        Map<String, String> u = s.User(uid);
        if (u != null) u.put("forumrank", "" + Math.max(0, Int(u.getOrDefault("forumrank", "0")) + delta));
    }

    void Remove(Item it) {
        items.remove(it);
        s.files.remove(it.kind + "pics/" + it.id + ".jpg");
        if (!it.kind.equals("testemunhos")) Rank(it.user, -1);
    }

    // ---- forum ----

    String Topics(Map<String, String> p) {
        String mine = p.get("id");
        List<Item> l = Find(it -> it.kind.equals("perguntas") && !it.moved && (mine == null || it.user.equals(mine)));
        Collections.reverse(l);
        List<Object> rows = new ArrayList<>();
        for (Item it : Page(l, p.get("page"), PAGE)) {
            Map<String, Object> r = Row(it);
            int replies = Find(x -> (x.kind.equals("respostas") || x.kind.equals("respostasrespostas")) && x.thread.equals("" + it.id)).size();
            r.put("bloqueado", it.locked ? "true" : "");
            r.put("bloqueado_mod", it.lockedMod ? "true" : "");
            r.put("respostas", replies == 0 ? "" : "" + replies);
            r.put("views", it.views == 0 ? "" : "" + it.views);
            r.put("total", "" + l.size());
            rows.add(r);
        }
        return StubServer.Json(StubServer.Obj("result", rows));
    }

    /**
     * New topic, reply, nested reply, help comment or testimonial. thread is the help question id, or null where
     * the kind finds its thread itself. Replies [id, imageurl]; imageurl is "" since the picture's stem is the id.
     */
    String Post(Map<String, String> p, String kind, String thread) {
        Map<String, String> u = Auth(s, p, "id", "pass");
        String text = p.getOrDefault("message", "").trim();
        byte[] img = StubServer.Image(p.get("image"));
        // a ban stops all public posting
        if (u == null || Is(u, "banned") || (p.containsKey("image") && img == null) || (text.isEmpty() && img == null)) return "error";
        Item it = new Item();
        switch (kind) {
            case "respostas":
            case "respostasrespostas":
                Item topic = Get("perguntas", p.get(kind.equals("respostas") ? "perguntaId" : "questionId"));
                if (topic == null || topic.locked || topic.lockedMod) return "error";
                it.thread = "" + topic.id;
                break;
            case "ajudas":
            case "ajudasrespostas":
                String cat = p.getOrDefault("cat", "");
                if (!cat.matches("[A-D]") || Int(thread) < 0 || helpLocked.contains(cat + "/" + Int(thread))) return "error";
                it.thread = cat + "/" + Int(thread);
                helpHidden.remove(u.get("uid") + "/" + it.thread);
                break;
            case "testemunhos":
                // one testimonial per user
                if (!Find(x -> x.kind.equals("testemunhos") && x.user.equals(u.get("uid"))).isEmpty() || text.isEmpty()) return "error";
                it.title = p.getOrDefault("title", "").trim();
                break;
        }
        if (kind.endsWith("respostasrespostas") || kind.equals("ajudasrespostas")) {
            // a nested reply hangs under a top-level reply of the same thread
            Item top = Get(kind.equals("ajudasrespostas") ? "ajudas" : "respostas", p.get("respostaId"));
            if (top == null || !top.thread.equals(it.thread)) return "error";
            it.parent = top.id;
        }
        it.id = next++;
        it.kind = kind;
        it.user = u.get("uid");
        it.text = text;
        it.image = img != null;
        if (img != null) s.files.put(kind + "pics/" + it.id + ".jpg", img);
        items.add(it);
        if (!kind.equals("testemunhos")) Rank(it.user, 1);
        Notify(it, u.get("nome"));
        return StubServer.Json(List.of("" + it.id, ""));
    }

    /**
     * Pushes a forum reply or help comment to those it answers: the topic's author, the author of the reply
     * it hangs under, and for a new help comment on a question, who commented that question before.
     */
    void Notify(Item it, String nome) {
        boolean forum = it.kind.startsWith("respostas");
        if (!forum && !it.kind.startsWith("ajudas")) return;
        Set<String> to = new java.util.LinkedHashSet<>();
        if (forum) to.add(Get("perguntas", it.thread).user);
        if (it.parent != 0) to.add(Get(forum ? "respostas" : "ajudas", "" + it.parent).user);
        else if (!forum) for (Item x : Find(x -> x.kind.startsWith("ajudas") && x.thread.equals(it.thread))) to.add(x.user);
        to.remove(it.user);
        for (String r : to) {
            if (forum) s.Push(r, "type", "forum", "id", it.thread, "userid", Get("perguntas", it.thread).user,
                    "respostaid", "" + it.id, "nome", nome, "message", it.text);
            else s.Push(r, "type", "ajuda", "cat", it.thread.substring(0, 1), "id", it.thread.substring(2),
                    "respostaid", "" + it.id, "nome", nome, "message", it.text);
        }
    }

    String Replies(Map<String, String> p) {
        Item topic = Get("perguntas", p.get("id"));
        if (topic == null) return StubServer.Json(StubServer.Obj("result2", List.of(), "result", List.of()));
        if (Int(p.get("page")) <= 0) topic.views++;
        Map<String, Object> t = Row(topic);
        t.put("pergunta", topic.text);
        t.put("bloqueado", topic.locked ? "true" : "");
        t.put("bloqueado_mod", topic.lockedMod ? "true" : "");
        return StubServer.Json(StubServer.Obj("result2", List.of(t), "result", Page(Thread("respostas", "" + topic.id), p.get("page"), PAGE)));
    }

    String TopicImage(Map<String, String> p) {
        Map<String, String> u = s.Auth(p);
        Item topic = Get("perguntas", p.get("id"));
        byte[] img = StubServer.Image(p.get("image"));
        if (u == null || topic == null || img == null || !topic.user.equals(u.get("uid"))) return "error";
        s.files.put("perguntaspics/" + topic.id + ".jpg", img);
        topic.image = true;
        return StubServer.Json(List.of(""));
    }

    String TopicImageDelete(Map<String, String> p) {
        Map<String, String> u = s.Auth(p);
        Item topic = Get("perguntas", p.get("id"));
        if (u == null || topic == null || !(topic.user.equals(u.get("uid")) || Staff(u))) return "error";
        s.files.remove("perguntaspics/" + topic.id + ".jpg");
        topic.image = false;
        return "ok";
    }

    /** Deletes a post with everything hanging under it; allowed to its author, the topic's author and staff. */
    String Delete(Map<String, String> p, String kind) {
        Map<String, String> u = s.Auth(p);
        Item it = Get(kind, p.get("id"));
        if (u == null || it == null) return "error";
        Item topic = kind.startsWith("respostas") ? Get("perguntas", it.thread) : null;
        boolean may = it.user.equals(u.get("uid")) || Staff(u) || (topic != null && topic.user.equals(u.get("uid")));
        if (!may) return "error";
        // a topic takes all its replies along, a top-level reply its nested ones
        for (Item x : kind.equals("perguntas") ? Find(x -> x.kind.startsWith("respostas") && x.thread.equals("" + it.id))
                : Find(x -> x.parent == it.id && x.kind.equals(kind + "respostas"))) Remove(x);
        Remove(it);
        return "ok";
    }

    String LockTopic(Map<String, String> p) {
        Map<String, String> u = s.Auth(p);
        Item topic = Get("perguntas", p.get("id"));
        boolean lock = "true".equals(p.get("bloqueado"));
        if (u == null || topic == null) return "error";
        if ("true".equals(p.get("admin"))) {
            // a staff lock the author can't lift; a staff unlock lifts both
            if (!Staff(u)) return "error";
            topic.lockedMod = lock;
            if (!lock) topic.locked = false;
        } else {
            if (!topic.user.equals(u.get("uid")) || topic.lockedMod) return "error";
            topic.locked = lock;
        }
        return "ok";
    }

    String MoveTopic(Map<String, String> p) {
        Map<String, String> u = Auth(s, p, "adminid", "adminpass");
        Item topic = Get("perguntas", p.get("id"));
        if (!Staff(u) || topic == null) return "error";
        // moved out of the study room: no longer listed, still readable by id
        topic.moved = true;
        return "ok";
    }

    // ---- question help ----

    String Helps(Map<String, String> p) {
        String cat = p.getOrDefault("cat", "");
        int q = Int(p.getOrDefault("id", ""));
        if (!cat.matches("[A-D]") || q < 0) return StubServer.Json(StubServer.Obj("result2", List.of(), "result", List.of()));
        String thread = cat + "/" + q;
        return StubServer.Json(StubServer.Obj("result2", List.of(StubServer.Obj("bloqueado", helpLocked.contains(thread) ? "true" : "")),
                "result", Page(Thread("ajudas", thread), p.get("page"), PAGE)));
    }

    String LockHelp(Map<String, String> p) {
        Map<String, String> u = s.Auth(p);
        String cat = p.getOrDefault("cat", "");
        int q = Int(p.getOrDefault("id", ""));
        if (!Staff(u) || !cat.matches("[A-D]") || q < 0) return "error";
        if ("true".equals(p.get("bloqueado"))) helpLocked.add(cat + "/" + q);
        else helpLocked.remove(cat + "/" + q);
        return "ok";
    }

    String CommentedQuestions(Map<String, String> p) {
        Map<String, String> u = s.Auth(p);
        List<Object> rows = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        String cat = p.getOrDefault("cat", "");
        for (int i = items.size() - 1; u != null && i >= 0; i--) {
            Item it = items.get(i);
            if (it.kind.startsWith("ajudas") && it.user.equals(u.get("uid")) && it.thread.startsWith(cat + "/")
                    && !helpHidden.contains(u.get("uid") + "/" + it.thread) && seen.add(it.thread)) {
                rows.add(StubServer.Obj("id", it.thread.substring(2)));
            }
        }
        return StubServer.Json(StubServer.Obj("result", rows));
    }

    String HideHelp(Map<String, String> p) {
        Map<String, String> u = Auth(s, p, "id", "pass");
        int q = Int(p.getOrDefault("perguntaid", ""));
        if (u == null || q < 0) return "error";
        helpHidden.add(u.get("uid") + "/" + p.getOrDefault("cat", "") + "/" + q);
        return "ok";
    }

    // ---- testimonials ----

    String Testimonials(Map<String, String> p) {
        List<Item> l = Find(it -> it.kind.equals("testemunhos"));
        Collections.reverse(l);
        List<Object> rows = new ArrayList<>();
        for (Item it : Page(l, p.get("page"), PAGE)) {
            Map<String, String> u = s.User(it.user);
            rows.add(StubServer.Obj("uid", "" + it.id, "imageurl", "", "userid", it.user, "nome", u == null ? null : u.get("nome"),
                    "texto", it.text, "date", it.date, "millis", StubServer.Now(),
                    "lastactive", u == null ? "0" : u.getOrDefault("lastactive", "0"), "image", it.image ? "true" : "",
                    "titulo", it.title, "banned", Is(u, "banned") ? "true" : "", "premium", Is(u, "premium") ? "true" : "",
                    "total", "" + l.size()));
        }
        return StubServer.Json(StubServer.Obj("result", rows));
    }

    // ---- likes, bans, reports ----

    String Bann(Map<String, String> p) {
        Map<String, String> u = s.Auth(p);
        Map<String, String> target = s.User(p.getOrDefault("id", ""));
        if (!Staff(u) || target == null) return "error";
        // the value received is applied as is (the client may send either state)
        target.put("banned", "true".equals(p.get("bann")) ? "true" : "");
        return "ok";
    }

    /** Like or unlike: type names the kind; "ajudasX" and "ajudasXrespostas" carry the category. */
    String Like(Map<String, String> p) {
        Map<String, String> u = s.Auth(p);
        String type = p.getOrDefault("type", "");
        Item it = Get(type.replaceFirst("^ajudas[A-D]", "ajudas"), p.get("id"));
        if (u == null || it == null) return "error";
        // a help comment's type names its category
        if (type.startsWith("ajudas") && !(type.matches("ajudas[A-D].*") && it.thread.startsWith(type.charAt(6) + "/"))) return "error";
        SetLike(it, u, "true".equals(p.get("like")));
        return "ok";
    }

    String Report(Map<String, String> p) {
        Map<String, String> u = s.Auth(p);
        if (u == null || s.User(p.getOrDefault("id", "")) == null) return "error";
        reports.add(StubServer.Obj("reporter", u.get("uid"), "reported", p.get("id"), "reason", p.getOrDefault("reason", ""),
                "date", StubServer.Now()));
        return "ok";
    }
}
