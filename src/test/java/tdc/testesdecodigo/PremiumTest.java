/*
 * Drives the app's premium paths under Robolectric against the test server inherited from
 * ServerTest: the buy page and its pass rate, promo-code entry, the payment web page, and each
 * screen where a guest gets the premium dialog while a premium user goes on. Guest runs before
 * every test, so each test starts with empty preferences, no premium and the unlock flags off.
 * Tests then switch premium with Premium, which writes both the stored flag and
 * ActivityHome.isPremium. Account creates a server account through the app's own RequestHandler
 * and stores its login, so screens that call the server act as that user. Gate holds the
 * guest-then-premium check that several tests share.
 */
package tdc.testesdecodigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tdc.testesdecodigo.StudyTest.Drawer;
import static tdc.testesdecodigo.StudyTest.Message;
import static tdc.testesdecodigo.StudyTest.Open;
import static tdc.testesdecodigo.StudyTest.Prefs;
import static tdc.testesdecodigo.StudyTest.Tap;
import static tdc.testesdecodigo.StudyTest.Title;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/** The premium page, promo codes, the payment page, every premium gate on both sides, and ads. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PremiumTest extends ServerTest {

    @Before
    public void Guest() {
        // commit, not apply, so the cleared preferences are written before any activity of the
        // test reads them.
        Prefs().edit().clear().commit();
        Premium(false);
        // These static flags outlive a test, so they are reset here; an unlock left by an earlier
        // test could otherwise open a gate early.
        ActivityHome.fastprep_unlock = ActivityHome.dificulty_unlock = ActivityHome.desafio_unlock = false;
    }

    @Test
    public void premiumPageShowsThePremiumPassRateAndTheWaysToPay() {
        // The shown rate counts only premium accounts: the two paid rows give 3 passes against 1
        // fail, so 3/(3+1) = 75, while counting the free account's 5 fails would give 3/9. Account
        // stores each login in turn, so paga2 ends up as the stored user.
        Account("paga@x.pt", true).put("aprovadosB", "3");
        Account("gratis@x.pt", false).put("reprovadosB", "5");
        Account("paga2@x.pt", true).put("reprovadosB", "1");
        ActivityController<ActivityPremiumBuy> buy = Robolectric.buildActivity(ActivityPremiumBuy.class, Drawer(ActivityAbout.class, R.id.drawer_gopremium)).setup();
        ActivityPremiumBuy page = buy.get();
        TextView rate = page.findViewById(R.id.aprovacaoPremiumText);
        // The rate arrives from the server after setup, so the test polls for it instead of
        // reading it once.
        Await(() -> rate.getText().toString().startsWith("75"));
        assertEquals(View.GONE, page.findViewById(R.id.progressBar).getVisibility());

        page.findViewById(R.id.buyPremium).performClick();
        assertEquals(page.getString(R.string.premium), Title(ShadowDialog.getLatestDialog()));
        page.findViewById(R.id.debitCard).performClick();
        // Each way to pay starts an intent with a web address; getNextStartedActivity pops one
        // intent per call, so the three checks read them in click order.
        assertEquals("https://support.google.com/googleplay/answer/4646404", shadowOf(page).getNextStartedActivity().getDataString());
        page.findViewById(R.id.giftCard).performClick();
        assertEquals("https://play.google.com/intl/pt-PT_pt/about/giftcards/", shadowOf(page).getNextStartedActivity().getDataString());
        page.findViewById(R.id.promoCode).performClick();
        assertEquals(ActivityPremiumPromo.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // back from elsewhere as a premium user, the page has nothing left to sell
        assertFalse(page.isFinishing());
        Premium(true);
        // Pausing and resuming reruns the page's resume step, which now sees isPremium true and
        // finishes the activity.
        buy.pause().resume();
        assertTrue(page.isFinishing());
    }

    @Test
    public void promoCodeNeedsAProfileAndTheServerRefusesIt() {
        // Guest cleared the preferences, so there is no stored uid and the promo page asks for a
        // profile before sending anything.
        ActivityPremiumPromo guest = Open(ActivityPremiumPromo.class, new Intent());
        guest.findViewById(R.id.buyPremium).performClick();
        Dialog needs = ShadowDialog.getLatestDialog();
        assertEquals(guest.getString(R.string.tousepromocodecreateprofile), Message(needs));
        Tap(needs, guest.getString(R.string.createprofile));
        // The create-profile answer starts the next screen in register mode, seen in the boolean
        // extra.
        assertTrue(shadowOf(guest).getNextStartedActivity().getBooleanExtra("register", false));

        Map<String, String> user = Account("promo@x.pt", false);
        ActivityPremiumPromo promo = Open(ActivityPremiumPromo.class, new Intent());
        int[] boxes = {R.id.code1, R.id.code2, R.id.code3, R.id.code4, R.id.code5};
        // Typing one character in a box moves focus to the next box; the last box, i = 4, has no
        // next one, so it is not checked.
        for (int i = 0; i < 5; i++) {
            EditText box = promo.findViewById(boxes[i]);
            box.requestFocus();
            box.setText("AB3K9".substring(i, i + 1));
            if (i < 4) assertTrue(promo.findViewById(boxes[i + 1]).isFocused());
        }
        // emptying a box goes back to the one before
        ((EditText) promo.findViewById(R.id.code3)).setText("");
        assertTrue(promo.findViewById(R.id.code2).isFocused());
        ((EditText) promo.findViewById(R.id.code3)).setText("K");

        promo.findViewById(R.id.buyPremium).performClick();
        // The server refuses the code asynchronously, so the test waits until the latest dialog
        // carries the premium error text.
        Await(() -> ShadowDialog.getLatestDialog() != null && promo.getString(R.string.premiumerror).equals(Message(ShadowDialog.getLatestDialog())));
        assertFalse(ActivityHome.isPremium);
        assertFalse(Prefs().getBoolean("premium", false));
        // The refusal must leave the premium field, the stored flag and the server row all without
        // premium.
        assertEquals("", server.User(user.get("uid")).get("premium"));
    }

    @Test
    public void paymentPageLoadsTheBillingPageWhichNeverCompletes() throws Exception {
        ActivityAbout about = Open(ActivityAbout.class, new Intent());
        // As a guest with no uid, this choice stops at a message and starts no activity.
        about.PremiumDialog();
        Tap(ShadowDialog.getLatestDialog(), about.getString(R.string.home_paypal));
        assertEquals(about.getString(R.string.home_premiumneedsprofile), Message(ShadowDialog.getLatestDialog()));
        assertNull(shadowOf(about).getNextStartedActivity());

        String uid = Account("paypal@x.pt", false).get("uid");
        about.PremiumDialog();
        Tap(ShadowDialog.getLatestDialog(), about.getString(R.string.home_paypal));
        ActivityPremiumPaypal pay = Open(ActivityPremiumPaypal.class, shadowOf(about).getNextStartedActivity());
        WebView web = pay.findViewById(R.id.webView);
        // The whole URL is compared, server base plus page plus the stored uid as query parameter,
        // so a change of path or parameter name fails here.
        assertEquals(server.Url() + "paypal_v3.php?uid=" + uid, shadowOf(web).getLastLoadedUrl());
        String page = new String(server.files.get("paypal_v3.php"), "UTF-8");
        // The served page holds no completion text, so nothing in it can finish a payment during
        // the test.
        assertFalse(page.contains("Transaction completed"));

        // an alert of the page is answered, so its script goes on, and grants nothing
        boolean[] answered = {false};
        // The JsResult wraps a receiver that sets answered when the client resolves the alert;
        // onJsAlert returning true says the client handled the dialog itself.
        JsResult result = new JsResult(r -> answered[0] = true);
        assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, web.getUrl(), "Pagamento recusado", result));
        assertTrue(answered[0]);
        assertFalse(ActivityHome.isPremium);
    }

    @Test
    public void testModesAreGatedOfflineTestsNeedPremiumAndAdsShowNone() {
        Intent b = new Intent().putExtra("cat", "B");
        // Each Gate call opens a fresh start screen for the guest pass and another for the premium
        // pass.
        Gate(() -> Open(ActivityTestStartType.class, b), R.id.btn_treino, ActivityTestProgress.class);
        Gate(() -> Open(ActivityTestStartType.class, b), R.id.btn_dificuldade, ActivityTestStartDificult.class);

        // a guest's exam starts with no ad: the ad service has none to show
        Premium(false);
        ActivityTestStartType start = Open(ActivityTestStartType.class, b);
        start.findViewById(R.id.btn_exame).performClick();
        assertEquals(ActivityTestProgress.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        // Exactly one activity is started: a second pending intent, such as one for an ad, would
        // make this non-null.
        assertNull(shadowOf(start).getNextStartedActivity());
        assertNull(ActivityHome.mInterstitialAdmob);

        // offline, only premium users may start a test
        shadowOf((ConnectivityManager) start.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start.findViewById(R.id.btn_exame).performClick();
        assertEquals(start.getString(R.string.home_offlinetest), Message(ShadowDialog.getLatestDialog()));
        assertNull(shadowOf(start).getNextStartedActivity());
        Premium(true);
        start.findViewById(R.id.btn_exame).performClick();
        assertEquals(ActivityTestProgress.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void helpOnOddQuestionsIsPremium() {
        // Two saved questions, ids 1 and 2, are written to the category-B results file that the
        // saved-questions screen reads.
        RuntimeEnvironment.getApplication().getSharedPreferences("resultadosB", Context.MODE_PRIVATE).edit().putString("favoritas", "[\"1\",\"2\"]").commit();
        Supplier<Activity> saved = () -> Open(ActivityQuestionsSaved.class, new Intent().putExtra("index", 1));
        // the first saved question is an odd one
        Gate(() -> saved.get(), 0, ActivityAjuda.class);
        Premium(false);
        ActivityQuestionsSaved even = (ActivityQuestionsSaved) saved.get();
        // Moving to the next saved question reaches the second one, whose help opens for guests
        // too.
        even.res2.getView().findViewById(R.id.pergseguinte).performClick();
        even.res2.getView().findViewById(R.id.ajuda).performClick();
        assertEquals(ActivityAjuda.class.getName(), shadowOf(even).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void challengesAreGated() {
        // Two accounts are made so the challenge list has a row; eu is created last, so it is the
        // stored user.
        Account("rival@x.pt", false);
        Account("eu@x.pt", false);
        for (boolean premium : new boolean[]{false, true}) {
            Premium(premium);
            ActivityDesafios desafios = Open(ActivityDesafios.class, new Intent());
            RecyclerView list = desafios.res2.getView().findViewById(R.id.listview);
            // The list fills from the server, so the test waits for an adapter, a row and a bound
            // view holder at position 0 before clicking.
            Await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && list.findViewHolderForAdapterPosition(0) != null);
            list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_desafiar).performClick();
            // A premium user gets the start-challenge dialog, recognised by its iniciar view; a
            // guest gets the premium dialog.
            if (premium) assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.iniciar) != null);
            else assertEquals(desafios.getString(R.string.premium), Title(ShadowDialog.getLatestDialog()));
        }
    }

    @Test
    public void resultSectionsAreBlurredForGuests() {
        for (boolean premium : new boolean[]{false, true}) {
            Premium(premium);
            ActivityResults results = Open(ActivityResults.class, new Intent());
            View sections = results.res2.getView();
            // Guests see the blur overlay, and the wrong-topic section is INVISIBLE, so it still
            // takes its space; premium users see the reverse.
            assertEquals(premium ? View.GONE : View.VISIBLE, sections.findViewById(R.id.blurView).getVisibility());
            assertEquals(premium ? View.VISIBLE : View.INVISIBLE, sections.findViewById(R.id.temasErrados).getVisibility());
            if (!premium) {
                sections.findViewById(R.id.buyPremium).performClick();
                assertEquals(results.getString(R.string.premium), Title(ShadowDialog.getLatestDialog()));
            }
        }
    }

    @Test
    public void everyFifthQuestionInTheHelpPromptsGuestsToGoPremium() {
        Account("duvida@x.pt", false);
        for (boolean premium : new boolean[]{false, true}) {
            Premium(premium);
            // The counter is reset to 4 on each pass, so the one message sent here is the fifth
            // for both the guest and the premium user.
            Prefs().edit().putInt("ajudacount", 4).commit();
            ActivityAjuda ajuda = Open(ActivityAjuda.class, new Intent().putExtra("uid", "3").putExtra("cat", "B"));
            // The send button shows once the screen has loaded and again after the send completes,
            // so the same wait brackets the request.
            Await(() -> ajuda.enviar.getVisibility() == View.VISIBLE);
            ajuda.mensagem.setText("Porque é esta a certa?");
            ajuda.enviar.performClick();
            Await(() -> ajuda.enviar.getVisibility() == View.VISIBLE);
            Dialog prompt = ShadowDialog.getLatestDialog();
            // A dialog from the first pass could still be the latest one, so the prompt counts
            // only when it is showing and carries the premium-only text.
            boolean prompted = prompt != null && prompt.isShowing() && ajuda.getString(R.string.onlypremiumusers).equals(Message(prompt));
            assertEquals(!premium, prompted);
            if (prompted) {
                Tap(prompt, ajuda.getString(R.string.obtainpremium));
                assertEquals(ajuda.getString(R.string.premium), Title(ShadowDialog.getLatestDialog()));
            }
        }
    }

    @Test
    public void premiumComesBackFromWhatWasStoredAndOnlyTheServerGrantsIt() {
        Prefs().edit().putBoolean("premium", true).commit();
        // Opening ActivityAbout restores isPremium from the stored flag with no server call.
        Open(ActivityAbout.class, new Intent());
        assertTrue(ActivityHome.isPremium);

        // at start the server has the last word: an unpaid account loses the stored flag, a paid one (made by
        // this test) gets it
        Map<String, String> user = Account("sync@x.pt", false);
        // The empty value comes first, so the flag stored true above is taken away before the paid
        // value grants it back; each login waits until the stored flag matches.
        for (String paid : new String[]{"", "true"}) {
            user.put("premium", paid);
            Open(ActivityLogin.class, new Intent());
            Await(() -> Prefs().getBoolean("premium", false) == paid.equals("true"));
            assertEquals(paid.equals("true"), ActivityHome.isPremium);
        }
    }

    // ---------------------------------------------------------------- helpers

    /**
     * A tap on the view (0: the saved-questions help) shows PremiumDialog to a guest and opens target for a
     * premium user.
     */
    private static void Gate(Supplier<Activity> screen, int view, Class<?> target) {
        // Each gate is checked for a guest first and then for a premium user, with a fresh screen
        // from the supplier each time.
        for (boolean premium : new boolean[]{false, true}) {
            Premium(premium);
            Activity activity = screen.get();
            // view 0 marks the saved-questions screen, whose help button sits in the res2
            // fragment's view, so the activity must then be an ActivityQuestionsSaved.
            View button = view != 0 ? activity.findViewById(view) : ((ActivityQuestionsSaved) activity).res2.getView().findViewById(R.id.ajuda);
            button.performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (premium) assertEquals(target.getName(), next.getComponent().getClassName());
            else {
                // A guest starts nothing; the gate shows the premium dialog instead.
                assertNull(next);
                assertEquals(activity.getString(R.string.premium), Title(ShadowDialog.getLatestDialog()));
            }
        }
    }

    /** Makes the user premium or not the way the app keeps it, in the stored flag and the field; test code only. */
    static void Premium(boolean premium) {
        // Both places are set, so screens that reread the preferences and code that reads the
        // field see the same state.
        Prefs().edit().putBoolean("premium", premium).commit();
        ActivityHome.isPremium = premium;
    }

    /**
     * A new activated account on the server (premium only when a test says so) whose uid, pass, name and email
     * the app has stored, as after a login; the server's row.
     */
    static Map<String, String> Account(String email, boolean premium) {
        HashMap<String, String> data = new HashMap<>();
        data.put("nome", "Ana " + email);
        data.put("email", email);
        data.put("pass", "segredo");
        data.put("image", "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
        String uid;
        try {
            // RequestHandler posts the form to the server's profile-creation page, and the picId
            // of the JSON answer is taken as the uid; any failure becomes an AssertionError, so
            // the calling test fails at once.
            uid = new JSONObject(new RequestHandler().sendPostRequest(null, server.Url() + "t78f54y/v1/tdc_createprofile.php", data)).getString("picId");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // The test sets the active field on the server row itself instead of going through any
        // confirmation step.
        server.User(uid).put("active", "true");
        if (premium) server.User(uid).put("premium", "true");
        // The stored uid, pass, email and name make the app act as this user, as after a login; a
        // later Account call overwrites them.
        Prefs().edit().putString("uid", uid).putString("pass", "segredo").putString("email", email).putString("nome", data.get("nome")).commit();
        // Tests put values into this returned row to set what the server holds for the account.
        return server.User(uid);
    }
}
