/*
 * Tests for the ranking screens, run under Robolectric against StubServer. Each test registers
 * users and has them take exams through the real test screens, using the helpers from ResultsTest,
 * so the server holds real results. It then opens the ranking screens and checks podiums, lists,
 * district and month filters, weekly winners and the user card. StubServer.clockShift is shared
 * static state that moves the server clock. Results are stamped earlier or later with it, which
 * decides ties and the week or month a result falls in. ResetClock puts the clock back after each
 * test.
 */
package tdc.testesdecodigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tdc.testesdecodigo.ResultsTest.ClickDialog;
import static tdc.testesdecodigo.ResultsTest.DialogText;
import static tdc.testesdecodigo.ResultsTest.Drawer;
import static tdc.testesdecodigo.ResultsTest.Login;
import static tdc.testesdecodigo.ResultsTest.Open;
import static tdc.testesdecodigo.ResultsTest.Register;
import static tdc.testesdecodigo.ResultsTest.Subtitle;
import static tdc.testesdecodigo.ResultsTest.TakeExam;
import static tdc.testesdecodigo.ResultsTest.Text;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;

import tdc.server.StubServer;

/** Ranking by category, the weekly premium ranking, last winners and the user card, from tests taken in the app. */
public class RankingTest extends ServerTest {
    /**
     * One day in seconds, the unit clockShift is given in. For example, -7 * DAY moves a result
     * exactly one week back.
     */
    static final long DAY = 86400;
    /**
     * Expected months and Sundays are computed in this fixed zone, not in the JVM default zone.
     */
    static final java.time.ZoneId LISBON = java.time.ZoneId.of("Europe/Lisbon");
    /**
     * Indexed by getMonthValue() - 1, so March (3) gives index 2, "Março".
     */
    static final String[] MESES = {"Janeiro", "Fevereiro", "Março", "Abril", "Maio", "Junho", "Julho", "Agosto",
            "Setembro", "Outubro", "Novembro", "Dezembro"};

    /**
     * clockShift is static, so without this reset a shifted clock would leak into the next test
     * and its results would land in the wrong week or month.
     */
    @After
    public void ResetClock() {
        StubServer.clockShift = 0;
    }

    @Test
    public void rankingShowsPodiumListDistrictsAndRefreshes() throws Exception {
        // Leo is registered first but takes his exam last, so he loses the ties decided by time.
        String leo = Register("Leo Dias", "leo@x.pt", "Lisboa", "Masculino", 1995);
        // earlier results, so the ties below go to whoever reached the score first
        StubServer.clockShift = -100;
        // Exams gives each user that many perfect passes in category A, so the scores are Ana 3,
        // Rui 2 and Eva 1.
        Exams("Ana Silva", "Lisboa", 3);
        Exams("Rui Costa", "Porto", 2);
        Exams("Eva Lopes", "Lisboa", 1);
        StubServer.clockShift = -50;
        // Leo passes at -50, after the others at -100, so his 1 pass ties with Eva's 1 and Eva
        // keeps third place.
        ActivityTestStart home = Login(leo);
        TakeExam(home, "A", 0, null, false);
        StubServer.clockShift = 0;

        ActivityRanking ranking = Open(ActivityRanking.class, Drawer(home, R.id.drawer_ranking));
        View a = TabA(ranking.viewPager, ranking.res1);
        assertEquals(ranking.getString(R.string.rankingtotal), Text(ranking.getWindow().getDecorView(), R.id.toolbar_title));
        // The ranking loads from the server after the screen opens, so the check waits for the
        // podium to fill. The podium shows only the first name ("Ana" from "Ana Silva"), while the
        // list rows show the full name.
        Await(() -> "Ana".equals(Text(a, R.id.name1txt)));
        // name1txt1 holds the first place's count of passes: Ana's 3.
        assertEquals("3", Text(a, R.id.name1txt1));
        assertEquals("Rui", Text(a, R.id.name2txt));
        assertEquals("Eva", Text(a, R.id.name3txt));
        assertEquals("1", Text(a, R.id.name3txt3));
        ListView list = a.findViewById(R.id.listview);
        // Two rows are asserted here, with Leo at index 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Leo Dias", Text(list.getAdapter().getView(1, null, list), R.id.nome));
        // Tapping Leo's row opens his user card in a dialog; the card is ready once the dialog has
        // its userinfo_pager.
        list.performItemClick(null, 1, 1);
        Await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.userinfo_pager) != null);
        assertEquals("Leo Dias", Card(R.id.nome));

        Spinner district = a.findViewById(R.id.spinner);
        // The district is chosen by its position in the distritos array. Rui is the only Porto
        // user, so he heads the podium and the list has a single row.
        district.setSelection(Arrays.asList(ranking.getResources().getStringArray(R.array.distritos)).indexOf("Porto"));
        Await(() -> "Rui".equals(Text(a, R.id.name1txt)));
        assertEquals(1, list.getAdapter().getCount());
        district.setSelection(Arrays.asList(ranking.getResources().getStringArray(R.array.distritos)).indexOf("Beja"));
        // No user is from Beja: the podium stays empty, and the loading panel must also be gone so
        // an empty podium is not mistaken for one still loading.
        Await(() -> "".equals(Text(a, R.id.name1txt)) && a.findViewById(R.id.loadingPanel).getVisibility() == View.GONE);

        // Position 0 brings Ana back to first place.
        district.setSelection(0);
        Await(() -> "Ana".equals(Text(a, R.id.name1txt)));
        // a second pass ties Leo with Rui, who got there first
        TakeExam(home, "A", 1, null, false);
        // The new pass is on the server, but the page shows it only after a pull to refresh.
        Refresh(a);
        // Leo now has 2 passes, tied with Rui, but Rui reached 2 earlier, so Rui stays second and
        // Leo is third. Eva drops to row 1 of the list.
        Await(() -> "Leo".equals(Text(a, R.id.name3txt)));
        assertEquals("2", Text(a, R.id.name3txt3));
        assertEquals("Rui", Text(a, R.id.name2txt));
        assertEquals("Eva Lopes", Text(list.getAdapter().getView(1, null, list), R.id.nome));
    }

    @Test
    public void monthlyRankingCountsOnlyThisMonth() throws Exception {
        // Forty days back always falls in an earlier calendar month, since no month is longer than
        // 31 days, so Ana's 2 passes leave the monthly count.
        StubServer.clockShift = -40 * DAY;
        Exams("Ana Silva", "Lisboa", 2);
        StubServer.clockShift = 0;
        String rui = Exams("Rui Costa", "Porto", 1);

        // The "tp" extra "2" opens the monthly ranking, as the rankingmensal title checked below
        // shows.
        Intent monthly = new Intent(Login(rui), ActivityRanking.class).putExtra("tp", "2");
        ActivityRanking ranking = Open(ActivityRanking.class, monthly);
        View a = TabA(ranking.viewPager, ranking.res1);
        Await(() -> "Rui".equals(Text(a, R.id.name1txt)));
        // Only Rui passed this month, so the second podium place is empty.
        assertEquals("", Text(a, R.id.name2txt));
        assertEquals(ranking.getString(R.string.rankingmensal), Text(ranking.getWindow().getDecorView(), R.id.toolbar_title));
        LocalDate today = LocalDate.now(LISBON);
        // The subtitle names the current month in Portuguese, e.g. "Março de " and the year.
        assertEquals(MESES[today.getMonthValue() - 1] + " de " + today.getYear(), Subtitle(ranking));

        ((Spinner) a.findViewById(R.id.spinner2)).setSelection(0);
        // Spinner2 position 0 switches to the total ranking: Ana's older 2 passes now count and
        // put her first, and the title turns to rankingtotal.
        Await(() -> "Ana".equals(Text(a, R.id.name1txt)));
        assertEquals("2", Text(a, R.id.name1txt1));
        assertEquals(ranking.getString(R.string.rankingtotal), Text(ranking.getWindow().getDecorView(), R.id.toolbar_title));
    }

    @Test
    public void rankingAsksForAProfileAndExplainsItself() throws Exception {
        // The screen is opened without logging in first, so it shows the create-profile gate
        // dialog.
        ActivityController<ActivityRanking> gate = Robolectric.buildActivity(ActivityRanking.class).setup();
        ActivityRanking ranking = gate.get();
        assertEquals(ranking.getString(R.string.toseerankingcreateprofile), DialogText());
        ClickDialog(ranking.getString(R.string.createprofile));
        Intent profile = shadowOf(ranking).getNextStartedActivity();
        assertEquals(ActivityProfile.class.getName(), profile.getComponent().getClassName());
        // The profile screen is started in register mode ("register" true).
        assertTrue(profile.getBooleanExtra("register", false));
        // back from the profile screen without one, the gate asks again
        gate.pause().resume();
        // Choosing exit from the repeated gate finishes the ranking screen.
        ClickDialog(ranking.getString(R.string.exit));
        assertTrue(ranking.isFinishing());

        // A logged-in user gets past the gate, so the info menu item can show the rankinginfo
        // dialog.
        ActivityRanking known = Open(ActivityRanking.class, new Intent(Login(Register("Ana Silva", "ana@x.pt", "Lisboa", "Feminino", 1990)), ActivityRanking.class));
        known.onOptionsItemSelected(new RoboMenuItem(R.id.action_info));
        assertEquals(known.getString(R.string.rankinginfo), DialogText());
    }

    @Test
    public void onlyPassedExamsTakenLoggedInCount() throws Exception {
        String ana = Register("Ana Silva", "ana@x.pt", "Lisboa", "Feminino", 1990);
        ActivityTestStart home = Login(ana);
        // Five wrong answers make this a failed exam, which must not enter the ranking.
        TakeExam(home, "A", 5, null, false);
        // Type 1 with all themes on is a themed test, not an exam.
        Intent themed = new Intent(home, ActivityTestProgress.class).putExtra("type", 1).putExtra("cat", "A")
                .putExtra("temas", ActivityHome.temasA).putExtra("bools", new boolean[]{true, true, true, true, true}).putExtra("nome", "Temático");
        // Finish is called directly because TakeExam would wait on the server totals for an exam.
        ResultsTest.Finish(Open(ActivityTestProgress.class, themed), 0);
        // The themed pass does reach the server's aprovadosA counter.
        Await(() -> server.User(ana).get("aprovadosA").equals("1"));
        HashMap<String, String> rank = new HashMap<>();
        rank.put("cat", "A");
        rank.put("tp", "");
        rank.put("distrito", "");
        // The rank endpoint, queried raw for category A with no period or district, returns an
        // empty result list. So neither the failed exam nor the themed pass counts.
        assertEquals("{\"result\":[],\"result2\":[{\"time\":\"\"}]}", new RequestHandler().sendPostRequest(home, server.Url() + "t78f54y/v1/tdc_rank.php", rank));
    }

    @Test
    public void weeklyPremiumRankingAndLastWinnersWithConfetti() throws Exception {
        // Ana passes two weeks back, Rui (twice) one week back and Eva now, so each lands in a
        // different week.
        StubServer.clockShift = -14 * DAY;
        Exams("Ana Silva", "Lisboa", 1);
        StubServer.clockShift = -7 * DAY;
        Exams("Rui Costa", "Porto", 2);
        StubServer.clockShift = 0;
        String eva = Exams("Eva Lopes", "Lisboa", 1);

        ActivityRankingPremium premium = Open(ActivityRankingPremium.class, Drawer(Login(eva), R.id.drawer_weeklygifts));
        // a tab two pages away is created only when tapped
        premium.viewPager.setCurrentItem(3);
        View d = premium.res4.getView();
        // Waiting for tab four to finish loading lets its request end before the A tab is read.
        Await(() -> d.findViewById(R.id.loadingPanel).getVisibility() == View.GONE);
        View a = TabA(premium.viewPager, premium.res1);
        // Only this week's pass counts in the weekly ranking, so Eva leads alone and the second
        // place is empty.
        Await(() -> "Eva".equals(Text(a, R.id.name1txt)));
        assertEquals("", Text(a, R.id.name2txt));
        assertTrue(Subtitle(premium).startsWith("Termina em "));

        // The last-winners button starts the winners screen for the current category, A.
        a.findViewById(R.id.buttonLastWin).performClick();
        Intent last = shadowOf(premium).getNextStartedActivity();
        assertEquals("A", last.getStringExtra("cat"));
        ActivityRankingPremiumWinners winners = Open(ActivityRankingPremiumWinners.class, last);
        View root = winners.getWindow().getDecorView();
        // Rui's 2 passes a week ago make him the last week's winner.
        Await(() -> "Rui".equals(Text(root, R.id.name1txt)));
        assertEquals("2", Text(root, R.id.name1txt1));
        // The month label is taken from the Sunday of the week seven days back.
        assertEquals(MonthOfSunday(-7), Text(root, R.id.mes));
        // The winners screen starts its confetti view on opening.
        assertTrue(((nl.dionsegijn.konfetti.KonfettiView) winners.findViewById(R.id.viewKonfetti)).isActive());
        ListView list = winners.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        // Ana, from two weeks back, is asserted at index 1 of this list.
        assertEquals("Ana Silva", Text(list.getAdapter().getView(1, null, list), R.id.nome));
        Refresh(root);
        // The refresh ends when the indicator stops spinning.
        Await(() -> !((SwipeRefreshLayout) root.findViewById(R.id.swipe_refresh_layout)).isRefreshing());

        // Tapping the winner's photo opens his card, with the category shown.
        root.findViewById(R.id.pos1).performClick();
        Await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.userinfo_pager) != null);
        assertEquals("Rui Costa", Card(R.id.nome));
        assertEquals("Categoria A", Card(R.id.categoria));
    }

    @Test
    public void userCardFromTheResultScreensRankingMessagesAndReports() throws Exception {
        // Ana's single pass is stamped 100 seconds earlier, so she wins the tie with Rui's single
        // pass made below.
        StubServer.clockShift = -100;
        String ana = Exams("Ana Silva", "Lisboa", 1);
        StubServer.clockShift = 0;
        ActivityTestStart home = Login(Register("Rui Costa", "rui@x.pt", "Porto", "Masculino", 1985));
        ActivityTestProgress test = TakeExam(home, "A", 0, null, false);
        // The finished test starts the result screen, and that screen's dialog offers the way to
        // the ranking.
        ActivityTestResult result = Open(ActivityTestResult.class, shadowOf(test).getNextStartedActivity());
        ClickDialog(result.getString(R.string.seeranking));
        ActivityRanking ranking = Open(ActivityRanking.class, shadowOf(result).getNextStartedActivity());
        View a = TabA(ranking.viewPager, ranking.res1);
        // Rui is second because Ana reached 1 pass first.
        Await(() -> "Rui".equals(Text(a, R.id.name2txt)));
        // the podium photo is the 64x48 picture the user registered with
        ImageView photo = a.findViewById(R.id.pos1);
        // Register uploads imgsB/1.jpg as the profile photo, so the podium shows a bitmap of that
        // height once it has loaded.
        Await(() -> photo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) photo.getDrawable()).getBitmap().getHeight() == 48);

        photo.performClick();
        Await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.userinfo_pager) != null);
        assertEquals("Ana Silva", Card(R.id.nome));
        assertEquals("Categoria A", Card(R.id.categoria));
        assertEquals("Lisboa, Portugal", Card(R.id.distrito));
        // Ana's one passed A exam counts as 1 pass and its 10 right answers.
        assertEquals("1", Card(R.id.aprovados));
        assertEquals("10", Card(R.id.certas));
        View card = ShadowDialog.getLatestDialog().findViewById(R.id.userinfo_pager);
        // The online indicator is shown on this card.
        assertEquals(View.VISIBLE, card.findViewById(R.id.online).getVisibility());
        // Message starts ActivityChat, carrying Ana's name and uid.
        card.findViewById(R.id.message).performClick();
        Intent chat = shadowOf(ranking).getNextStartedActivity();
        assertEquals(ActivityChat.class.getName(), chat.getComponent().getClassName());
        assertEquals("Ana Silva", chat.getStringExtra("name"));
        assertEquals(ana, chat.getStringExtra("uid"));

        // Report asks for confirmation, and after the post the reportsent message replaces the
        // dialog text.
        card.findViewById(R.id.report).performClick();
        ClickDialog(ranking.getString(R.string.home_report));
        Await(() -> ranking.getString(R.string.home_reportsent).equals(DialogText()));
    }

    @Test
    public void userCardFromLikesHasAPageEachCategoryWithTheRoleAndNoMessageWhenChatIsOff() throws Exception {
        String ana = Exams("Ana Silva", "Lisboa", 1);
        // Ana also fails a C exam with 5 wrong, which gives her card a second page.
        TakeExam(Login(ana), "C", 5, null, false);
        // These server flags are read back through the card: nochat hides the message button and
        // mod shows a role.
        server.User(ana).put("nochat", "true");
        server.User(ana).put("mod", "true");
        ActivityTestStart home = Login(Register("Rui Costa", "rui@x.pt", "Porto", "Masculino", 1985));

        // the second liker's account is gone: the server replies "" and no card opens
        Intent intent = new Intent(home, ActivityLikes.class).putExtra("jsonData",
                "[{\"uid\":\"" + ana + "\",\"nome\":\"Ana Silva\"},{\"uid\":\"99\",\"nome\":\"Apagado\"}]");
        RecyclerView list = Open(ActivityLikes.class, intent).findViewById(R.id.listview);
        // Uid 99 matches no account, so tapping that row leaves no dialog showing.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Await(() -> !ShadowDialog.getLatestDialog().isShowing());
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.userinfo_pager) != null);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The page counter reads "1 / 2" because Ana has results in two categories.
        assertEquals("1 / 2", Text(dialog, R.id.userinfo_page));
        ViewPager pager = dialog.findViewById(R.id.userinfo_pager);
        assertEquals("Categoria A", Text(pager.getChildAt(0), R.id.categoria));
        assertEquals("Categoria C", Text(pager.getChildAt(1), R.id.categoria));
        // The C exam had 20 questions with 5 missed, leaving 15 right.
        assertEquals("15", Text(pager.getChildAt(1), R.id.certas));
        assertEquals(View.GONE, pager.getChildAt(0).findViewById(R.id.message).getVisibility());
        // The role uses the feminine form because Exams registers every user as "Feminino".
        assertEquals(" · " + home.getString(R.string.moderador_f), Text(pager.getChildAt(0), R.id.cargo));
    }

    // ---------------------------------------------------------------- helpers

    /** Registers a user who then takes `passes` perfect A exams in the app; returns the uid. */
    static String Exams(String nome, String distrito, int passes) throws Exception {
        String uid = Register(nome, nome.toLowerCase().replace(' ', '.') + "@x.pt", distrito, "Feminino", 1990);
        ActivityTestStart home = Login(uid);
        // Each exam has 0 wrong answers, so it is a pass. TakeExam waits until the server has
        // counted it, so the passes are stored one by one.
        for (int i = 0; i < passes; i++) TakeExam(home, "A", 0, null, false);
        return uid;
    }

    /** Taps the tab of category A and returns its page. */
    static View TabA(ViewPager pager, Fragment tab) {
        // Item 0 is the category A page.
        pager.setCurrentItem(0);
        // Idling the main looper lets the pager attach the page before its view is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return tab.getView();
    }

    /** A pull on the list: SwipeRefreshLayout hands it to its listener when the spinner settles. */
    static void Refresh(View page) throws Exception {
        SwipeRefreshLayout swipe = page.findViewById(R.id.swipe_refresh_layout);
        // SwipeRefreshLayout keeps its listener in the private field mListener. It is read by
        // reflection, so a rename of that field in the library makes getDeclaredField throw
        // NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is set first, as a real pull would; the listener is then called directly,
        // without waiting for a gesture.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    static String Card(int id) {
        // The text of a view on the user card in the latest dialog, or null if the card has no
        // such view.
        return Text(ShadowDialog.getLatestDialog().findViewById(R.id.userinfo_pager), id);
    }

    // "Mês, ano" of the Sunday of the week daysAgo days back
    static String MonthOfSunday(int daysAgo) {
        // nextOrSame keeps a Sunday as it is and otherwise moves forward. If the day seven back is
        // a Friday late in a month, the Sunday two days on can fall in the next month, and that
        // month is named.
        LocalDate sunday = LocalDate.now(LISBON).plusDays(daysAgo).with(java.time.temporal.TemporalAdjusters.nextOrSame(java.time.DayOfWeek.SUNDAY));
        return MESES[sunday.getMonthValue() - 1] + ", " + sunday.getYear();
    }
}
