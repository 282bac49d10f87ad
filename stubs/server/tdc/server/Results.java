package tdc.server;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test results of the stand-in backend: posting and deleting them, and what is computed from them (most-missed
 * questions, community statistics, rankings, winners and the user card).
 */
public class Results {

    /** One test posted by tdc_post.php. */
    static class Test {
        String uid, cat;
        boolean passed, exam;
        long date;
        List<Integer> wrong = new ArrayList<>();
    }

    static final ZoneId ZONE = ZoneId.of("Europe/Lisbon");
    // the app's question banks (assets/questions/<cat>.tsv line counts) and test lengths
    static final Map<String, Integer> BANK = Map.of("A", 593, "B", 3909, "C", 307, "D", 350);
    static final Map<String, Integer> LENGTH = Map.of("A", 10, "B", 30, "C", 20, "D", 20);
    static final String[] MESES = {"Janeiro", "Fevereiro", "Março", "Abril", "Maio", "Junho", "Julho", "Agosto",
            "Setembro", "Outubro", "Novembro", "Dezembro"};
    // R.array.distritos_perfil without "-", and the statistics key of each
    static final String[] DISTRITOS = {"Aveiro", "Beja", "Braga", "Bragança", "Castelo Branco", "Coimbra", "Évora",
            "Faro", "Guarda", "Leiria", "Lisboa", "Portalegre", "Porto", "Madeira", "Açores", "Santarém", "Setúbal",
            "Viana do Castelo", "Vila Real", "Viseu", "Outro"};
    static final String[] DISTRITO_KEYS = {"Aveiro", "Beja", "Braga", "Braganca", "CasteloBranco", "Coimbra", "Evora",
            "Faro", "Guarda", "Leiria", "Lisboa", "Portalegre", "Porto", "Madeira", "Acores", "Santarem", "Setubal",
            "VianadoCastelo", "VilaReal", "Viseu", "Outro"};
    static final Pattern TIPO = Pattern.compile("\"tipoteste\"\\s*:\\s*\"([^\"]*)\"");

    final StubServer s;
    final List<Test> log = new ArrayList<>();
    final Random random = new Random();

    Results(StubServer s) {
        this.s = s;
    }

    static Results Register(StubServer s) {
        Results r = new Results(s);
        String v1 = "t78f54y/v1/";
        s.endpoints.put(v1 + "tdc_post.php", r::Post);
        s.endpoints.put(v1 + "tdc_delete.php", r::Delete);
        s.endpoints.put("tdc_erradas.php", r::Erradas);
        s.endpoints.put(v1 + "tdc_statistics.php", r::Statistics);
        s.endpoints.put(v1 + "tdc_rank.php", r::Rank);
        s.endpoints.put(v1 + "tdc_rankpremium.php", r::RankPremium);
        s.endpoints.put(v1 + "tdc_rankpremiumwinners.php", r::Winners);
        s.endpoints.put(v1 + "tdc_userinfocat.php", p -> r.UserInfo(p.getOrDefault("id", ""), p.getOrDefault("cat", "")));
        s.endpoints.put(v1 + "tdc_userinfo.php", p -> r.UserInfo(p.getOrDefault("id", ""), null));
        return r;
    }

    String Post(Map<String, String> p) {
        Map<String, String> u = s.Auth(p);
        String c = p.getOrDefault("cat", "");
        if (u == null || !BANK.containsKey(c)) return "error";
        for (String k : Accounts.TOTALS) {
            u.put(k + c, "" + (Accounts.Int(u.get(k + c)) + Math.max(0, Accounts.Int(p.get(k)))));
        }
        for (String k : Accounts.LISTS) if (p.containsKey(k)) u.put(k + c, Accounts.List(p.get(k)));
        if (p.containsKey("lastupdate")) u.put("lastupdate", "" + Accounts.Long(p.get("lastupdate")));
        Test t = new Test();
        t.uid = u.get("uid");
        t.cat = c;
        t.passed = Accounts.Int(p.get("aprovados")) == 1;
        // the newest exames entry is this test; only exam-type tests count in the rankings
        Matcher m = TIPO.matcher(p.getOrDefault("exames", ""));
        t.exam = m.find() && m.group(1).equals("Exame");
        t.date = StubServer.Now();
        for (int q : Challenges.Ints(p.get("rerradas"))) {
            if (q >= 1 && q <= BANK.get(c)) t.wrong.add(q);
        }
        // overtaking others in this month's ranking is pushed to them
        long month = ZonedDateTime.now(ZONE).toLocalDate().withDayOfMonth(1).atStartOfDay(ZONE).toEpochSecond();
        List<Object> before = Ranking(c, month, Long.MAX_VALUE, "").stream().map(r -> r.get("id")).toList();
        log.add(t);
        List<Object> after = Ranking(c, month, Long.MAX_VALUE, "").stream().map(r -> r.get("id")).toList();
        for (Object o : before.subList(0, before.contains(t.uid) ? before.indexOf(t.uid) : before.size())) {
            if (after.indexOf(o) > after.indexOf(t.uid)) s.Push((String) o, "type", "ranking", "tp", "2", "cat", c, "nome", u.get("nome"));
        }
        return "ok";
    }

    String Delete(Map<String, String> p) {
        Map<String, String> u = s.Auth(p);
        String c = p.getOrDefault("cat", "");
        if (u == null || !BANK.containsKey(c)) return "error";
        for (String k : Accounts.TOTALS) u.put(k + c, "0");
        for (String k : Accounts.LISTS) u.put(k + c, "[]");
        Forget(u.get("uid"), c);
        return "ok";
    }

    /** Drops the logged tests of a user, in one category or (cat null) all. */
    void Forget(String uid, String cat) {
        log.removeIf(t -> t.uid.equals(uid) && (cat == null || t.cat.equals(cat)));
    }

    // A+B gets 200 entries from the A pool, then 200 from the B pool numbered after the 593 A questions
    String Erradas(Map<String, String> p) {
        String c = p.getOrDefault("cat", "");
        List<Integer> ids = new ArrayList<>();
        if (c.equals("A+B")) {
            List<Integer> a = Pool("A"), b = Pool("B");
            for (int i = 0; i < 200; i++) ids.add(a.get(i % a.size()));
            for (int i = 0; i < 200; i++) ids.add(BANK.get("A") + b.get(i % b.size()));
        } else if (BANK.containsKey(c)) {
            ids = Pool(c);
        } else {
            return "error";
        }
        List<Object> rows = new ArrayList<>();
        for (int q : ids) rows.add(StubServer.Obj("uid", "" + q));
        return StubServer.Json(StubServer.Obj("result", rows));
    }

    /**
     * Three tests' worth of distinct question numbers of a category, most missed first; random numbers fill in
     * while too few questions have been missed, so a test can always be drawn from it.
     */
    List<Integer> Pool(String cat) {
        Map<Integer, Integer> count = new HashMap<>();
        for (Test t : log) {
            if (t.cat.equals(cat)) for (int q : t.wrong) count.merge(q, 1, Integer::sum);
        }
        List<Integer> missed = new ArrayList<>(count.keySet());
        missed.sort((x, y) -> !count.get(x).equals(count.get(y)) ? count.get(y) - count.get(x) : x - y);
        int size = Math.min(3 * LENGTH.get(cat), BANK.get(cat));
        Set<Integer> pool = new LinkedHashSet<>(missed.subList(0, Math.min(size, missed.size())));
        while (pool.size() < size) pool.add(1 + random.nextInt(BANK.get(cat)));
        return new ArrayList<>(pool);
    }

    // over activated accounts; districts as user counts, like the other keys
    String Statistics(Map<String, String> p) {
        Map<String, Integer> n = new HashMap<>();
        LocalDate today = LocalDate.now(ZONE);
        for (Map<String, String> u : s.users) {
            if (!u.get("active").equals("true")) continue;
            String g = u.get("genero").equals("Feminino") ? "feminino" : u.get("genero").equals("Masculino") ? "masculino" : "";
            String pr = u.get("premium").equals("true") ? "premium" : "nopremium";
            int passed = 0, failed = 0;
            for (String c : Accounts.CATS) {
                n.merge("certas", Accounts.Int(u.get("certas" + c)), Integer::sum);
                n.merge("erradas", Accounts.Int(u.get("erradas" + c)), Integer::sum);
                passed += Accounts.Int(u.get("aprovados" + c));
                failed += Accounts.Int(u.get("reprovados" + c));
            }
            n.merge("aprovados", passed, Integer::sum);
            n.merge("reprovados", failed, Integer::sum);
            n.merge("aprovados" + pr, passed, Integer::sum);
            n.merge("reprovados" + pr, failed, Integer::sum);
            if (!g.isEmpty()) {
                n.merge(g, 1, Integer::sum);
                n.merge("aprovados" + g, passed, Integer::sum);
                n.merge("reprovados" + g, failed, Integer::sum);
            }
            int age = Age(u, today);
            // the layout's labels: up to 17, 18-20, 21-25, 26-30, 31-40, 41 and over
            if (age >= 0) n.merge("idades" + (age <= 17 ? 1 : age <= 20 ? 2 : age <= 25 ? 3 : age <= 30 ? 4 : age <= 40 ? 5 : 6), 1, Integer::sum);
            for (int i = 0; i < DISTRITOS.length; i++) {
                if (DISTRITOS[i].equals(u.get("distrito"))) n.merge(DISTRITO_KEYS[i], 1, Integer::sum);
            }
        }
        Map<String, Object> o = new LinkedHashMap<>();
        for (String k : new String[]{"feminino", "masculino", "certas", "erradas", "aprovados", "reprovados", "idades1",
                "idades2", "idades3", "idades4", "idades5", "idades6", "aprovadospremium", "reprovadospremium",
                "aprovadosnopremium", "reprovadosnopremium", "aprovadosfeminino", "reprovadosfeminino",
                "aprovadosmasculino", "reprovadosmasculino"}) {
            o.put(k, "" + n.getOrDefault(k, 0));
        }
        for (String k : DISTRITO_KEYS) o.put(k, "" + n.getOrDefault(k, 0));
        return StubServer.Json(StubServer.Obj("result", List.of(o)));
    }

    // age today from the profile's birth year and month name, -1 when not given
    static int Age(Map<String, String> u, LocalDate today) {
        int year = Accounts.Int(u.get("ano"));
        if (year <= 0) return -1;
        int month = 1 + Arrays.asList(MESES).indexOf(u.get("mes"));
        return today.getYear() - year - (month > today.getMonthValue() ? 1 : 0);
    }

    // exams passed in cat, all time (tp "") or this month (tp "2"), in one district or all
    String Rank(Map<String, String> p) {
        String c = p.getOrDefault("cat", "");
        if (!BANK.containsKey(c)) return "error";
        boolean monthly = "2".equals(p.get("tp"));
        ZonedDateTime now = ZonedDateTime.now(ZONE);
        long from = monthly ? now.toLocalDate().withDayOfMonth(1).atStartOfDay(ZONE).toEpochSecond() : 0;
        String time = monthly ? MESES[now.getMonthValue() - 1] + " de " + now.getYear() : "";
        return Reply(Ranking(c, from, Long.MAX_VALUE, p.getOrDefault("distrito", "")), time);
    }

    // this week's contest, Monday to Sunday; the subtitle is the time left
    String RankPremium(Map<String, String> p) {
        String c = p.getOrDefault("cat", "");
        if (!BANK.containsKey(c)) return "error";
        long from = WeekStart(StubServer.Now());
        long left = from + 7 * 86400 - StubServer.Now();
        long d = left / 86400, h = left % 86400 / 3600, m = left % 3600 / 60;
        String time = "Termina em " + (d > 0 ? Plural(d, "dia") + " e " + Plural(h, "hora") : Plural(h, "hora") + " e " + Plural(m, "minuto"));
        return Reply(Ranking(c, from, Long.MAX_VALUE, ""), time);
    }

    // the top of every finished week, newest first; winning grants nothing here
    String Winners(Map<String, String> p) {
        String c = p.getOrDefault("cat", "");
        if (!BANK.containsKey(c)) return "error";
        long first = Long.MAX_VALUE;
        for (Test t : log) if (t.cat.equals(c) && t.exam && t.passed) first = Math.min(first, t.date);
        List<Object> rows = new ArrayList<>();
        if (first != Long.MAX_VALUE) {
            for (long week = WeekStart(StubServer.Now()) - 7 * 86400; week >= WeekStart(first) && rows.size() < 50; week -= 7 * 86400) {
                List<Map<String, Object>> rank = Ranking(c, week, week + 7 * 86400, "");
                if (rank.isEmpty()) continue;
                LocalDate sunday = Instant.ofEpochSecond(week + 6 * 86400 + 43200).atZone(ZONE).toLocalDate();
                rank.get(0).put("mes", MESES[sunday.getMonthValue() - 1]);
                rank.get(0).put("ano", "" + sunday.getYear());
                rows.add(rank.get(0));
            }
        }
        return StubServer.Json(StubServer.Obj("result", rows));
    }

    /**
     * Ranking rows (8 keys each) of the users with exam-type tests passed in cat between from and to, most
     * first, ties to whoever got there first; at most 100.
     */
    List<Map<String, Object>> Ranking(String cat, long from, long to, String distrito) {
        Map<String, List<Long>> passes = new HashMap<>();
        for (Test t : log) {
            if (t.cat.equals(cat) && t.exam && t.passed && t.date >= from && t.date < to) {
                passes.computeIfAbsent(t.uid, k -> new ArrayList<>()).add(t.date);
            }
        }
        List<String> order = new ArrayList<>();
        for (String uid : passes.keySet()) {
            Map<String, String> u = s.User(uid);
            if (u != null && (distrito.isEmpty() || distrito.equals(u.get("distrito")))) order.add(uid);
        }
        order.sort((a, b) -> passes.get(a).size() != passes.get(b).size() ? passes.get(b).size() - passes.get(a).size()
                : Long.compare(Collections.max(passes.get(a)), Collections.max(passes.get(b))));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String uid : order.subList(0, Math.min(100, order.size()))) {
            Map<String, String> u = s.User(uid);
            rows.add(StubServer.Obj("nome", u.get("nome"), "gender", u.get("genero"), "id", uid,
                    "aprovados", "" + passes.get(uid).size(), "lastactive", u.get("lastactive"),
                    "millis", "" + StubServer.Now(), "mod", u.get("mod"), "premium", u.get("premium")));
        }
        return rows;
    }

    static String Reply(List<Map<String, Object>> rows, String time) {
        return StubServer.Json(StubServer.Obj("result", rows, "result2", List.of(StubServer.Obj("time", time))));
    }

    // Monday 00:00 (Lisbon) of the week holding epoch second t
    static long WeekStart(long t) {
        LocalDate day = Instant.ofEpochSecond(t).atZone(ZONE).toLocalDate();
        return day.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).atStartOfDay(ZONE).toEpochSecond();
    }

    static String Plural(long n, String word) {
        return n + " " + word + (n == 1 ? "" : "s");
    }

    // the user card of one category, or with cat null of each category with results (B when none)
    String UserInfo(String id, String cat) {
        Map<String, String> u = s.User(id);
        if (u == null || cat != null && !BANK.containsKey(cat)) return "";
        List<Object> pages = new ArrayList<>();
        for (String c : Accounts.CATS) {
            if (cat != null ? c.equals(cat) : Vistas(u.get("vistas" + c)) + Accounts.Int(u.get("certas" + c))
                    + Accounts.Int(u.get("erradas" + c)) + Accounts.Int(u.get("time" + c)) > 0) {
                pages.add(Stats(u, c));
            }
        }
        if (pages.isEmpty()) pages.add(Stats(u, "B"));
        return StubServer.Json(StubServer.Obj("result", pages));
    }

    Map<String, Object> Stats(Map<String, String> u, String c) {
        return StubServer.Obj("categoria", c, "nome", u.get("nome"), "id", u.get("uid"), "lastactive", u.get("lastactive"),
                "millis", "" + StubServer.Now(), "mod", u.get("mod"), "premium", u.get("premium"), "gender", u.get("genero"),
                "nochat", u.get("nochat"), "distrito", u.get("distrito"), "certas", u.get("certas" + c),
                "erradas", u.get("erradas" + c), "aprovados", u.get("aprovados" + c), "reprovados", u.get("reprovados" + c),
                "vistas", "" + Vistas(u.get("vistas" + c)), "time", u.get("time" + c), "exames", u.get("exames" + c));
    }

    // number of entries in a stored vistas list
    static int Vistas(String json) {
        return Challenges.Ints(json).size();
    }
}
