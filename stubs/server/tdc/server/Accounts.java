package tdc.server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * Accounts of the stand-in backend: registration, activation, login, sync, profile, passwords, presence, the
 * refused premium paths and the pages it serves; Results holds the test results and what is computed from them.
 *
 * User row fields (StubServer.users, every value a String; "" = unset; flags are "true" or ""):
 *   uid            decimal integer id ("1", "2"...), never reused
 *   nome, email    name as typed; email trimmed (compared ignoring case)
 *   pass           the plain password the app sends (Auth compares it)
 *   distrito, mes, ano, genero   the spinner display strings ("Lisboa", "Março", "1990", "Feminino"/"Masculino");
 *                  replies send genero under the key "gender"
 *   token          push token, "" after log off
 *   active         "true" once the activation link was used; acttoken = its token
 *   resettoken, resetuntil   password-reset token and its expiry (epoch s)
 *   referrer       uid of the user whose promo code was entered; promo_count = activated users they brought
 *   premium, admin, mod, banned   flags; nothing here ever sets premium (a test may, from test code)
 *   forumrank      int, "0" at creation (Forum raises it as posts are made)
 *   nochat, nodesafio   the two refusal switches of ActivityAbout
 *   lastactive     epoch s of the last request; online = lastactive + 120 >= now
 *   created        epoch s of registration
 *   lastupdate     client epoch s of the last results change ("0" = none); quizlevel int, "1" at creation
 *   imageCover     Base64 cover photo (the profile photo is the file profiles/<uid>.jpg)
 *   unread_chat, desafio_count   ints kept by Chat and Challenges, sent in the synced profile ("0" if absent)
 *   per category X in A-D: certasX, erradasX, aprovadosX, reprovadosX, timeX (int totals),
 *                  examesX, exames2X, vistasX, favoritasX (JSON text as the app stores it)
 * Other parts may add their own fields to a row. A deleted user's row is removed: User(id) == null means deleted.
 */
public class Accounts {
    static final String[] CATS = {"A", "B", "C", "D"};
    // per-category totals (ints) and stored lists (JSON text), under <key><cat> in the row
    static final String[] TOTALS = {"certas", "erradas", "aprovados", "reprovados", "time"};
    static final String[] LISTS = {"exames", "exames2", "vistas", "favoritas"};

    final StubServer s;
    final Results results;
    final SecureRandom random = new SecureRandom();
    int nextUid = 1;

    Accounts(StubServer s, Results results) {
        this.s = s;
        this.results = results;
    }

    public static void Register(StubServer s) {
        Results r = Results.Register(s);
        Accounts a = new Accounts(s, r);
        String v1 = "t78f54y/v1/";
        s.endpoints.put(v1 + "tdc_createprofile.php", a::Create);
        s.endpoints.put("tdc_verifyaccount_app.php", a::Verify);
        s.endpoints.put(v1 + "tdc_login.php", a::Login);
        s.endpoints.put(v1 + "tdc_sync.php", a::Sync);
        s.endpoints.put(v1 + "tdc_saveprofile.php", a::Save);
        s.endpoints.put(v1 + "tdc_logoff.php", a::LogOff);
        s.endpoints.put(v1 + "tdc_deleteaccount.php", a::Delete);
        s.endpoints.put(v1 + "tdc_recoverpassword.php", a::Recover);
        s.endpoints.put("resetpassword/tdc_resetpasswordapp.php", a::Reset);
        s.endpoints.put(v1 + "tdc_desativardesafio.php", p -> a.Switch(p, "nodesafio"));
        s.endpoints.put(v1 + "tdc_nochat.php", p -> a.Switch(p, "nochat"));
        s.endpoints.put(v1 + "tdc_online.php", a::Online);
        // a licence server stand-in: no code is ever valid, so nothing here grants premium
        s.endpoints.put(v1 + "tdc_premiumcodeuse.php", p -> "error");

        s.files.put("", Page("Testes de Código", "<p>Prepara o exame de código com testes por categoria.</p>"
                + "<p>Instala a aplicação e usa o código promocional de quem te convidou.</p>"));
        s.files.put("privacidade", Page("Política de Privacidade", "<p>Guardamos os dados do teu perfil (nome, e-mail, "
                + "distrito, mês e ano de nascimento, género e fotografia) e os resultados dos teus testes, para te mostrarmos "
                + "estatísticas, o ranking e a tua evolução.</p><p>Não partilhamos estes dados com terceiros. Podes apagar os "
                + "teus resultados nas opções e eliminar a conta no teu perfil, o que apaga o teu perfil e os teus resultados.</p>"));
        s.files.put("ajuda", Page("Ajuda", "<h3>Como é aprovado um exame?</h3><p>Com um erro no máximo por cada dez "
                + "perguntas.</p><h3>Porque preciso de um perfil?</h3><p>Para guardar os resultados, entrar no ranking e "
                + "participar na comunidade.</p><h3>Esqueci-me da palavra-passe.</h3><p>No ecrã de entrada, escolhe recuperar a "
                + "palavra-passe e segue a ligação que te enviamos por e-mail.</p>"));
        // the billing stand-in: the page never reports a completed transaction
        s.files.put("paypal_v3.php", Page("Premium", "<p>O pagamento não está disponível nesta versão.</p>"
                + "<p>Nenhuma compra foi feita.</p>"));
    }

    static byte[] Page(String title, String body) {
        return ("<!DOCTYPE html><html lang=\"pt\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                + "content=\"width=device-width\"><title>" + title + "</title></head><body><h2>" + title + "</h2>"
                + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    // every new account waits for its activation link
    String Create(Map<String, String> p) {
        String email = p.getOrDefault("email", "").trim();
        byte[] photo = StubServer.Image(p.get("image"));
        if (p.getOrDefault("nome", "").trim().isEmpty() || !email.contains("@") || p.getOrDefault("pass", "").isEmpty() || photo == null) {
            return "error";
        }
        if (ByEmail(email) != null) return "error1";
        for (Map<String, String> u : s.users) nextUid = Math.max(nextUid, Integer.parseInt(u.get("uid")) + 1);
        String uid = "" + nextUid++;
        Map<String, String> u = new HashMap<>();
        u.put("uid", uid);
        u.put("nome", p.get("nome").trim());
        u.put("email", email);
        u.put("pass", p.get("pass"));
        for (String k : new String[]{"distrito", "mes", "ano", "genero", "token"}) u.put(k, p.getOrDefault(k, ""));
        u.put("active", "");
        u.put("acttoken", Token());
        u.put("resettoken", "");
        u.put("resetuntil", "0");
        Map<String, String> referrer = s.User(p.getOrDefault("promocode", ""));
        u.put("referrer", referrer != null ? referrer.get("uid") : "");
        u.put("promo_count", "0");
        for (String k : new String[]{"premium", "admin", "mod", "banned", "nochat", "nodesafio"}) u.put(k, "");
        // staff roles come from the server's own data: emails listed in -Dtdc.admins / -Dtdc.mods
        if (Listed("tdc.admins", email)) u.put("admin", "true");
        if (Listed("tdc.mods", email)) u.put("mod", "true");
        u.put("forumrank", "0");
        u.put("lastactive", "" + StubServer.Now());
        u.put("created", "" + StubServer.Now());
        u.put("lastupdate", "0");
        u.put("quizlevel", "1");
        byte[] cover = StubServer.Image(p.get("imageCover"));
        u.put("imageCover", cover != null ? Base64.getEncoder().encodeToString(cover) : "");
        // the device's results so far become the account's
        for (String c : CATS) {
            for (String k : TOTALS) u.put(k + c, "" + Math.max(0, Int(p.get(k + c))));
            for (String k : LISTS) u.put(k + c, List(p.get(k + c)));
        }
        s.users.add(u);
        s.files.put("profiles/" + uid + ".jpg", photo);
        Mail(email, "ativação da conta", s.Url() + "ativarconta?e=" + Enc(email) + "&t=" + u.get("acttoken"));
        return StubServer.Json(StubServer.Obj("status", "ok", "email", "ok", "picId", uid));
    }

    String Verify(Map<String, String> p) {
        Map<String, String> u = ByEmail(p.getOrDefault("e", ""));
        if (u == null) return "error";
        if (u.get("active").equals("true")) return "active";
        if (!u.get("acttoken").equals(p.get("t"))) return "error";
        Activate(u);
        return "ok";
    }

    void Activate(Map<String, String> u) {
        if (u.get("active").equals("true")) return;
        u.put("active", "true");
        // a referral counts once the referred account is real; the count alone grants nothing
        Map<String, String> referrer = s.User(u.get("referrer"));
        if (referrer != null) referrer.put("promo_count", "" + (Int(referrer.get("promo_count")) + 1));
    }

    String Login(Map<String, String> p) {
        Map<String, String> u = ByEmail(p.getOrDefault("email", ""));
        if (u == null || !u.get("pass").equals(p.get("pass"))) return "error1";
        if (!u.get("active").equals("true")) return "error2";
        u.put("token", p.getOrDefault("token", ""));
        u.put("lastactive", "" + StubServer.Now());
        return StubServer.Json(Profile(u));
    }

    // the side with the newer lastupdate keeps its results
    String Sync(Map<String, String> p) {
        Map<String, String> u = s.Auth(p);
        if (u == null) return "error";
        if (p.containsKey("token")) u.put("token", p.get("token"));
        long posted = Long(p.get("lastupdate"));
        if (posted > Long(u.get("lastupdate"))) {
            for (String c : CATS) {
                for (String k : TOTALS) if (p.containsKey(k + c)) u.put(k + c, "" + Math.max(0, Int(p.get(k + c))));
                for (String k : LISTS) if (p.containsKey(k + c)) u.put(k + c, List(p.get(k + c)));
            }
            if (Int(p.get("quizlevel")) > 0) u.put("quizlevel", "" + Int(p.get("quizlevel")));
            u.put("lastupdate", "" + posted);
        }
        Map<String, Object> o = Profile(u);
        long now = StubServer.Now();
        int online = 0;
        for (Map<String, String> x : s.users) if (Long(x.get("lastactive")) + 120 >= now) online++;
        o.put("usersonline", "" + online);
        // kept current in the row by the chat and challenge parts
        o.put("unread_chat", u.getOrDefault("unread_chat", "0"));
        o.put("desafio_count", u.getOrDefault("desafio_count", "0"));
        return StubServer.Json(o);
    }

    Map<String, Object> Profile(Map<String, String> u) {
        Map<String, Object> o = StubServer.Obj("status", "ok");
        for (String k : new String[]{"uid", "nome", "email", "distrito", "mes", "ano", "genero"}) o.put(k, u.get(k));
        byte[] photo = s.files.get("profiles/" + u.get("uid") + ".jpg");
        o.put("image", photo != null ? Base64.getEncoder().encodeToString(photo) : "");
        for (String k : new String[]{"imageCover", "promo_count", "forumrank", "premium", "admin", "mod", "nochat",
                "nodesafio", "quizlevel", "lastupdate"}) {
            o.put(k, u.get(k));
        }
        for (String c : CATS) {
            for (String k : TOTALS) o.put(k + c, u.get(k + c));
            for (String k : LISTS) o.put(k + c, u.get(k + c));
        }
        return o;
    }

    // pass may be a new password, so the old email is the proof
    String Save(Map<String, String> p) {
        Map<String, String> u = s.User(p.getOrDefault("uid", ""));
        if (u == null || !u.get("email").equalsIgnoreCase(p.getOrDefault("email", "").trim())) return "error";
        String newEmail = p.getOrDefault("newemail", "").trim();
        Map<String, String> other = ByEmail(newEmail);
        if (other != null && other != u) return "error1";
        byte[] photo = StubServer.Image(p.get("image"));
        byte[] cover = StubServer.Image(p.get("imageCover"));
        if (p.containsKey("image") && photo == null || p.containsKey("imageCover") && cover == null) return "error";
        if (newEmail.contains("@")) u.put("email", newEmail);
        for (String k : new String[]{"nome", "distrito", "mes", "ano", "genero", "pass"}) {
            String v = p.getOrDefault(k, "").trim();
            if (!v.isEmpty()) u.put(k, k.equals("pass") ? p.get(k) : v);
        }
        if (photo != null) s.files.put("profiles/" + u.get("uid") + ".jpg", photo);
        if (cover != null) u.put("imageCover", Base64.getEncoder().encodeToString(cover));
        return "ok";
    }

    String LogOff(Map<String, String> p) {
        Map<String, String> u = s.Auth(p);
        if (u == null) return "error";
        u.put("token", "");
        u.put("lastactive", "" + (StubServer.Now() - 121));
        return "ok";
    }

    // posts stay; their author then reads as deleted (User(id) == null)
    String Delete(Map<String, String> p) {
        Map<String, String> u = s.Auth(p);
        if (u == null) return "error";
        s.users.remove(u);
        s.files.remove("profiles/" + u.get("uid") + ".jpg");
        results.Forget(u.get("uid"), null);
        return "ok";
    }

    // error2 (unknown email) reads as success in the app, so nobody learns who is registered
    String Recover(Map<String, String> p) {
        String email = p.getOrDefault("email", "").trim();
        Map<String, String> u = ByEmail(email);
        if (u == null) return "error2";
        u.put("resettoken", Token());
        u.put("resetuntil", "" + (StubServer.Now() + 86400));
        Mail(u.get("email"), "nova palavra-passe", s.Url() + "resetpassword/?t=" + u.get("resettoken") + "&e=" + Enc(u.get("email")));
        return "ok";
    }

    String Reset(Map<String, String> p) {
        String pass = p.getOrDefault("password", "");
        if (!pass.equals(p.getOrDefault("repassword", ""))) return "error1";
        Map<String, String> u = ByEmail(p.getOrDefault("email", ""));
        if (pass.isEmpty() || u == null || u.get("resettoken").isEmpty() || !u.get("resettoken").equals(p.get("token"))
                || Long(u.get("resetuntil")) < StubServer.Now()) {
            return "error";
        }
        u.put("pass", pass);
        u.put("resettoken", "");
        // the link proved the mailbox, as the activation link would have
        Activate(u);
        return "ok";
    }

    String Switch(Map<String, String> p, String flag) {
        Map<String, String> u = s.Auth(p);
        if (u == null) return "error";
        u.put(flag, "true".equals(p.get(flag)) ? "true" : "");
        return "ok";
    }

    // Auth has already stamped lastactive; going to the background shows the user offline at once
    String Online(Map<String, String> p) {
        Map<String, String> u = s.Auth(p);
        if (u == null) return "error";
        if ("true".equals(p.get("off"))) u.put("lastactive", "" + (StubServer.Now() - 121));
        return "ok";
    }

    Map<String, String> ByEmail(String email) {
        for (Map<String, String> u : s.users) {
            if (u.get("email").equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    String Token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder t = new StringBuilder();
        for (byte x : b) t.append(String.format("%02x", x));
        return t.toString();
    }

    // no mail can leave here, so the link is printed
    static void Mail(String to, String subject, String link) {
        System.out.println("Mail to " + to + " (" + subject + "): " + link);
    }

    // whether email is in the comma-separated list of a system property
    static boolean Listed(String property, String email) {
        for (String e : System.getProperty(property, "").split(",")) if (e.trim().equalsIgnoreCase(email)) return true;
        return false;
    }

    static String Enc(String v) {
        return URLEncoder.encode(v, StandardCharsets.UTF_8);
    }

    // a stored list: the JSON text as the app sent it, "[]" for none
    static String List(String v) {
        return v == null || v.trim().isEmpty() ? "[]" : v;
    }

    static int Int(String v) {
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    static long Long(String v) {
        try {
            return java.lang.Long.parseLong(v.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }
}
