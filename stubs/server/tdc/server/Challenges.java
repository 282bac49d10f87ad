package tdc.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Challenges ("desafios") of the stand-in backend: users online, challenges pending, sent
 * and finished, and points. Both players get the same questions; each side's correct count is worked out here from
 * its answers against the app's question bank, and a win scores 3 points, a draw 1. Keeps each user's row field
 * "desafio_count" (challenges received and not answered) current for the profile object.
 */
public class Challenges {

    /** One challenge; questions are 1-based numbers in the cat bank, chosen answers 0-3 (0 = unanswered). */
    static class Challenge {
        int id;
        String sender, receiver, cat;
        List<Integer> questions, senderChosen, receiverChosen = new ArrayList<>();
        int senderCorrects, receiverCorrects;
        long date = StubServer.Now(), finished;
    }

    /** The bank's folder: its <cat>.tsv lines hold the correct answer (1-3) in column 3. */
    static final File BANK = new File(System.getProperty("tdc.bank", "src/main/assets/questions"));
    static final Map<String, List<String>> answers = new HashMap<>();

    final StubServer s;
    final List<Challenge> list = new ArrayList<>();
    int next = 1;

    Challenges(StubServer s) {
        this.s = s;
    }

    static void Register(StubServer s) {
        Challenges c = new Challenges(s);
        String v = "t78f54y/v1/";
        s.endpoints.put(v + "tdc_utilizadoresactivos.php", c::Online);
        s.endpoints.put(v + "tdc_desafiospendentes.php", c::Pending);
        s.endpoints.put(v + "tdc_desafioslancados.php", c::Sent);
        s.endpoints.put(v + "tdc_desafiosresultados.php", c::Results);
        s.endpoints.put(v + "tdc_post_desafio.php", c::Post);
    }

    /** The numbers in a JSON int array (or a string holding one). */
    static List<Integer> Ints(String json) {
        List<Integer> l = new ArrayList<>();
        Matcher m = Pattern.compile("-?\\d+").matcher(json == null ? "" : json);
        while (m.find()) l.add(Integer.parseInt(m.group()));
        return l;
    }

    /** The correct answers of cat's bank, or null when the bank isn't at hand. */
    static synchronized List<String> Answers(String cat) {
        if (!answers.containsKey(cat)) {
            List<String> l = null;
            try {
                l = new ArrayList<>();
                for (String line : Files.readAllLines(new File(BANK, cat + ".tsv").toPath(), StandardCharsets.UTF_8)) l.add(line.split("\t", -1)[3]);
            } catch (Exception e) {
                l = null;
            }
            answers.put(cat, l);
        }
        return answers.get(cat);
    }

    /** Correct answers among chosen; without the bank the app's own count (certas) stands. */
    static int Corrects(String cat, List<Integer> questions, List<Integer> chosen, String certas) {
        List<String> key = Answers(cat);
        if (key == null) return Math.max(0, Forum.Int(certas));
        int n = 0;
        for (int i = 0; i < questions.size() && i < chosen.size(); i++) {
            int q = questions.get(i);
            if (q >= 1 && q <= key.size() && key.get(q - 1).equals("" + chosen.get(i))) n++;
        }
        return n;
    }

    /** The user's points, wins, losses and draws over finished challenges. */
    int[] Totals(String uid) {
        int[] t = new int[4];
        for (Challenge c : list) {
            if (c.finished == 0 || !(uid.equals(c.sender) || uid.equals(c.receiver))) continue;
            int mine = uid.equals(c.sender) ? c.senderCorrects : c.receiverCorrects;
            int theirs = uid.equals(c.sender) ? c.receiverCorrects : c.senderCorrects;
            t[mine > theirs ? 1 : mine < theirs ? 2 : 3]++;
        }
        t[0] = 3 * t[1] + t[3];
        return t;
    }

    void Recount(String uid) {
        Map<String, String> u = s.User(uid);
        int n = 0;
        for (Challenge c : list) if (c.receiver.equals(uid) && c.finished == 0) n++;
        if (u != null) u.put("desafio_count", "" + n);
    }

    static String Flag(Map<String, String> u, String k) {
        return Forum.Is(u, k) ? "true" : "";
    }

    String Online(Map<String, String> p) {
        List<Object> rows = new ArrayList<>();
        long now = StubServer.Now();
        for (Map<String, String> u : s.users) {
            if (Forum.Int(u.getOrDefault("lastactive", "0")) + 120 >= now) {
                rows.add(StubServer.Obj("uid", u.get("uid"), "nome", u.get("nome"), "premium", Flag(u, "premium"), "mod", Flag(u, "mod"),
                        "nodesafio", Flag(u, "nodesafio"), "lastactive", u.get("lastactive"), "millis", now));
            }
        }
        return StubServer.Json(StubServer.Obj("result", rows));
    }

    /** Received and not answered yet; nome, premium, mod and lastactive are the sender's. */
    String Pending(Map<String, String> p) {
        String uid = p.getOrDefault("uid", "");
        List<Object> rows = new ArrayList<>();
        for (int i = list.size() - 1; i >= 0; i--) {
            Challenge c = list.get(i);
            if (!c.receiver.equals(uid) || c.finished != 0) continue;
            Map<String, String> u = s.User(c.sender);
            rows.add(StubServer.Obj("uid", "" + c.id, "nome", u == null ? null : u.get("nome"), "premium", Flag(u, "premium"), "mod", Flag(u, "mod"),
                    "lastactive", u == null ? "0" : u.getOrDefault("lastactive", "0"), "millis", StubServer.Now(), "sender_uid", c.sender,
                    "date", c.date, "category", c.cat, "questions", StubServer.Json(c.questions), "chosen", StubServer.Json(c.senderChosen),
                    "desafiopoints", Totals(c.sender)[0], "corrects", c.senderCorrects));
        }
        return StubServer.Json(StubServer.Obj("result", rows));
    }

    /** Sent and not answered yet; nome, premium, mod and lastactive are the receiver's. */
    String Sent(Map<String, String> p) {
        String uid = p.getOrDefault("uid", "");
        List<Object> rows = new ArrayList<>();
        for (int i = list.size() - 1; i >= 0; i--) {
            Challenge c = list.get(i);
            if (!c.sender.equals(uid) || c.finished != 0) continue;
            Map<String, String> u = s.User(c.receiver);
            rows.add(StubServer.Obj("uid", "" + c.id, "nome", u == null ? null : u.get("nome"), "premium", Flag(u, "premium"), "mod", Flag(u, "mod"),
                    "lastactive", u == null ? "0" : u.getOrDefault("lastactive", "0"), "millis", StubServer.Now(), "receiver_uid", c.receiver,
                    "date", c.date, "category", c.cat, "questions", StubServer.Json(c.questions), "chosen", StubServer.Json(c.senderChosen),
                    "desafiopoints", Totals(c.receiver)[0]));
        }
        return StubServer.Json(StubServer.Obj("result", rows));
    }

    /** Finished challenges of the user, newest result first, both sides; result2 = the user's totals. */
    String Results(Map<String, String> p) {
        String uid = p.getOrDefault("uid", "");
        List<Challenge> done = new ArrayList<>();
        for (Challenge c : list) if (c.finished != 0 && (c.sender.equals(uid) || c.receiver.equals(uid))) done.add(c);
        done.sort((a, b) -> Long.compare(b.finished, a.finished));
        List<Object> rows = new ArrayList<>();
        for (Challenge c : done) {
            Map<String, String> a = s.User(c.sender), b = s.User(c.receiver);
            rows.add(StubServer.Obj("uid", "" + c.id, "sender_uid", c.sender, "receiver_uid", c.receiver,
                    "sender_nome", a == null ? null : a.get("nome"), "receiver_nome", b == null ? null : b.get("nome"),
                    "sender_premium", Flag(a, "premium"), "receiver_premium", Flag(b, "premium"),
                    "sender_mod", Flag(a, "mod"), "receiver_mod", Flag(b, "mod"),
                    "sender_lastactive", a == null ? "0" : a.getOrDefault("lastactive", "0"),
                    "receiver_lastactive", b == null ? "0" : b.getOrDefault("lastactive", "0"),
                    "millis", StubServer.Now(), "date", c.finished, "category", c.cat, "questions", StubServer.Json(c.questions),
                    "sender_chosen", StubServer.Json(c.senderChosen), "receiver_chosen", StubServer.Json(c.receiverChosen),
                    "sender_desafiopoints", Totals(c.sender)[0], "receiver_desafiopoints", Totals(c.receiver)[0],
                    "sender_corrects", c.senderCorrects, "receiver_corrects", c.receiverCorrects));
        }
        int[] t = Totals(uid);
        return StubServer.Json(StubServer.Obj("result", rows, "result2",
                List.of(StubServer.Obj("desafiopoints", t[0], "desafiowins", t[1], "desafioloses", t[2], "desafiodraws", t[3]))));
    }

    /** A new challenge (no desafio_uid), or the receiver's answer to one; the app ignores the reply. */
    String Post(Map<String, String> p) {
        String uid = p.getOrDefault("uid", "");
        List<Integer> chosen = Ints(p.get("chosen"));
        if (s.User(uid) == null) return "error";
        if (p.containsKey("desafio_uid")) {
            Challenge c = null;
            for (Challenge x : list) if (("" + x.id).equals(p.get("desafio_uid"))) c = x;
            // only the receiver answers, once; the questions are the stored ones
            if (c == null || !c.receiver.equals(uid) || c.finished != 0 || chosen.size() != c.questions.size()) return "error";
            c.receiverChosen = chosen;
            c.receiverCorrects = Corrects(c.cat, c.questions, chosen, p.get("certas"));
            c.finished = StubServer.Now();
            Recount(uid);
            s.Push(c.sender, "type", "desafioresult", "nome", s.User(uid).get("nome"), "cat", c.cat);
            return "ok";
        }
        Map<String, String> r = s.User(p.getOrDefault("receiver_uid", ""));
        Challenge c = new Challenge();
        c.questions = Ints(p.get("questions"));
        c.cat = p.getOrDefault("cat", "");
        if (r == null || r.get("uid").equals(uid) || Forum.Is(r, "nodesafio") || !c.cat.matches("[A-D]")
                || c.questions.isEmpty() || chosen.size() != c.questions.size()) return "error";
        c.id = next++;
        c.sender = uid;
        c.receiver = r.get("uid");
        c.senderChosen = chosen;
        c.senderCorrects = Corrects(c.cat, c.questions, chosen, p.get("certas"));
        list.add(c);
        Recount(c.receiver);
        s.Push(c.receiver, "type", "desafio", "nome", s.User(uid).get("nome"), "cat", c.cat);
        return "ok";
    }
}
