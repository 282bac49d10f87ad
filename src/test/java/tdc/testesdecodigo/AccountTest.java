/*
 * Robolectric tests that run the account flows through the app's screens: tutorial, privacy
 * policy, registration with photo and cover, activation and reset links, login, profile editing,
 * presence, logoff and deletion. System.out is captured for each test, so Link() can pull the
 * newest URL the server printed and feed it back as an incoming intent. Each screen change is
 * awaited with Next, which returns the started intent for Open to build the following screen. Each
 * dialog message is checked with AssertMessage, only after any progress dialog has closed.
 * Outcomes are then read from the "profile" preferences and from the server's users and files.
 */
package tdc.testesdecodigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tdc.server.StubServer;

/** The start and account jobs, run from the launcher through the app's screens against the stand-in server. */
public class AccountTest extends ServerTest {
    /**
     * Holds everything written to System.out during one test; Link() searches it, so it must be
     * installed before any request that makes the server print a link.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * The real standard output, kept so the capture can be undone after each test.
     */
    private PrintStream console;

    @Before
    public void CatchPrintedLinks() {
        console = System.out;
        // Autoflush set to true, so each println reaches the buffer at once and Link() never
        // misses a line still held in the stream.
        System.setOut(new PrintStream(printed, true));
    }

    @After
    public void RestoreConsole() {
        System.setOut(console);
        // Replays the captured text to the real console after restoring it, so the test log still
        // shows what the code printed.
        console.print(printed);
    }

    @Test
    public void tutorialShowsEveryPageAlsoWhenSwipingBack() {
        // The launcher screen hands over to the tutorial, and its intent builds the tutorial
        // screen through the whole lifecycle.
        ActivityLogin login = Launcher();
        ActivityController<ActivityTutorial> screen = Robolectric.buildActivity(ActivityTutorial.class, Next(login, ActivityTutorial.class)).setup();
        ActivityTutorial tutorial = screen.get();
        // Opening the tutorial must record the "tutorial" preference as the string "true".
        assertEquals("true", Prefs().getString("tutorial", null));
        ViewPager pager = tutorial.findViewById(R.id.view_pager);
        // Goes forward through pages 0 to 5, then back to 4 and 3, so pages the pager returns to
        // are checked as well as pages reached for the first time.
        for (int page : new int[]{0, 1, 2, 3, 4, 5, 4, 3}) {
            pager.setCurrentItem(page, false);
            // One second on the main looper lets the page change settle and the reveal animations
            // start before alpha is read.
            Idle(1000);
            AssertPageShown(pager, page);
            // The close button shows only on the last page, 5; every other page keeps it GONE.
            assertEquals(page == 5 ? View.VISIBLE : View.GONE, tutorial.findViewById(R.id.close).getVisibility());
        }
        // turning the phone rebuilds the screen on the page it was on
        tutorial = screen.recreate().get();
        Idle(1000);
        // After recreation the pager must still be on page 3 and that page must be revealed again,
        // because its views are new.
        AssertPageShown(tutorial.findViewById(R.id.view_pager), 3);
        // Tapping saltar must finish the tutorial.
        tutorial.findViewById(R.id.saltar).performClick();
        assertTrue(tutorial.isFinishing());
    }

    /**
     * Finds the page on screen as the child whose left edge equals the pager's scroll offset,
     * because the order of the children need not follow item positions. If no child matches, shown
     * stays null and the next call throws, failing the test.
     */
    static void AssertPageShown(ViewPager pager, int page) {
        assertEquals(page, pager.getCurrentItem());
        View shown = null;
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) shown = pager.getChildAt(i);
        // A delta of 0 demands an alpha of exactly 1, which a revealed page has; a page still
        // hidden stays at 0.
        assertEquals("page " + page, 1f, shown.findViewById(R.id.cardView).getAlpha(), 0);
        assertEquals("page " + page, 1f, shown.findViewById(R.id.textView2).getAlpha(), 0);
    }

    @Test
    public void policyIsAskedOnTheFirstHomeScreenUntilAccepted() throws Exception {
        // With runOnce set to true, opening the home screen starts ActivityPolicy. The second half
        // sets the flag again, so that only the accepted policy differs.
        ActivityHome.runOnce = true;
        ActivityTestStart home = Open(ActivityTestStart.class, null);
        ActivityPolicy policy = Open(ActivityPolicy.class, Next(home, ActivityPolicy.class));
        TextView text = policy.findViewById(R.id.text);
        Spanned spanned = (Spanned) text.getText();
        // Takes the first clickable span in the policy text and checks the words it covers, before
        // clicking it as a user would.
        ClickableSpan link = spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0];
        assertEquals("Política de Privacidade", spanned.subSequence(spanned.getSpanStart(link), spanned.getSpanEnd(link)).toString());
        link.onClick(text);
        ActivityController<ActivityPolicyView> view = Robolectric.buildActivity(ActivityPolicyView.class, Next(policy, ActivityPolicyView.class)).setup();
        ActivityPolicyView page = view.get();
        // The click must open the policy view on the server's privacidade path, and the served
        // file must contain the policy title.
        assertEquals(server.Url() + "privacidade", shadowOf(page.webView).getLastLoadedUrl());
        assertTrue(new String(server.files.get("privacidade"), "UTF-8").contains("Política de Privacidade"));
        // offline, the user leaves the page: no retry reloads the closed screen
        shadowOf(page.webView).getWebViewClient().onReceivedError(page.webView, -2, "offline", server.Url() + "privacidade");
        page.onBackPressed();
        // The view is destroyed right after back. Idling 5 s gives any delayed retry time to run,
        // and a last URL of about:blank shows that nothing loaded the policy page again.
        view.pause().stop().destroy();
        Idle(5000);
        assertEquals("about:blank", shadowOf(page.webView).getLastLoadedUrl());

        // Accepting with continuar closes the policy screen.
        policy.findViewById(R.id.continuar).performClick();
        assertTrue(policy.isFinishing());
        ActivityHome.runOnce = true;
        ActivityTestStart again = Open(ActivityTestStart.class, null);
        // Drains every activity the second home screen started; the loop ends when
        // getNextStartedActivity returns null, and any ActivityPolicy among them fails the test.
        for (Intent i; (i = shadowOf(again).getNextStartedActivity()) != null; )
            assertFalse(i.getComponent() != null && i.getComponent().getClassName().equals(ActivityPolicy.class.getName()));
    }

    @Test
    public void registerWithPhotoAndCoverThenTheMailedLinkActivatesAndLogsIn() throws Exception {
        // The referrer account comes first, so its uid can be encoded as the promotional code and
        // its promo_count checked at the end.
        String referrer = Account("convida@ex.pt", "abc123");
        ActivityLogin login = Launcher();
        Tap(login, R.string.createprofile);
        ActivityProfile profile = Open(ActivityProfile.class, Next(login, ActivityProfile.class));
        Fill(profile, "Joana Lima", "joana@ex.pt", "pw1234", "pw1234");
        // encodeId turns the referrer's uid into the code a user would type.
        profile.promotionalCode.setText(profile.encodeId(referrer));
        shadowOf(profile).clickMenuItem(R.id.action_save);
        // Saving without a photo is refused on the screen, before any request.
        AssertMessage(profile, R.string.pleasefillphoto);

        // The profile photo and then the cover go through the same pick-and-crop path.
        PickPhoto(profile, profile.perfil);
        PickPhoto(profile, profile.coverButton);
        shadowOf(profile).clickMenuItem(R.id.action_save);
        // With both pictures set, saving opens the policy dialog, whose save is refused until its
        // check box is ticked.
        Dialog policy = ShadowDialog.getLatestDialog();
        policy.findViewById(R.id.save).performClick();
        AssertMessage(profile, R.string.youmustreadpolicy);
        ((CheckBox) policy.findViewById(R.id.check)).setChecked(true);
        policy.findViewById(R.id.save).performClick();
        AssertMessage(profile, R.string.verifyemailaccount);
        // The account just registered is the last entry of server.users, and its photo is stored
        // under profiles/<uid>.jpg.
        String uid = server.users.get(server.users.size() - 1).get("uid");
        assertNotNull(server.files.get("profiles/" + uid + ".jpg"));
        assertFalse(server.User(uid).get("imageCover").isEmpty());
        // Registration alone stores no name locally: the account is not logged in until
        // activation.
        assertNull(Prefs().getString("nome", null));

        // The activation link the server printed must route to ActivityLogin, and opening it must
        // report the account activated.
        Uri link = Uri.parse(Link());
        AssertRoute(link, ActivityLogin.class);
        ActivityLogin opened = Open(ActivityLogin.class, new Intent(Intent.ACTION_VIEW, link));
        AssertMessage(opened, R.string.accountactivatedsuccessfully);
        // Only after the OK does login go on to the home screen and fill the preferences with the
        // new account's name and uid.
        TapDialog(android.R.string.ok);
        Next(opened, ActivityTestStart.class);
        assertEquals("Joana Lima", Prefs().getString("nome", null));
        assertEquals(uid, Prefs().getString("uid", null));
        // The activation credits the referrer: its promo_count goes from none to "1".
        assertEquals("1", server.User(referrer).get("promo_count"));
    }

    @Test
    public void registrationChecks() throws Exception {
        Account("ocupado@ex.pt", "abc123");
        ActivityLogin login = Launcher();
        Tap(login, R.string.createprofile);
        ActivityProfile profile = Open(ActivityProfile.class, Next(login, ActivityProfile.class));
        PickPhoto(profile, profile.perfil);
        // Each case holds a name, an email, the retyped password and the expected message. The
        // first password is always "a1", so only the case retyped as "a2" mismatches; the others
        // fail on a short name, a refused name, an invalid email and a taken email.
        Object[][] cases = {{"Jo", "jo@ex.pt", "a1", R.string.namemusthave3characters}, {"Moderador", "jo@ex.pt", "a1", R.string.nameinvalid},
                {"Joana", "jo@ex", "a1", R.string.entervalidemail}, {"Joana", "jo@ex.pt", "a2", R.string.passwordsdontmatch},
                {"Joana", "ocupado@ex.pt", "a1", R.string.emailexists}};
        for (Object[] c : cases) {
            Fill(profile, (String) c[0], (String) c[1], "a1", (String) c[2]);
            shadowOf(profile).clickMenuItem(R.id.action_save);
            // Only the taken-email case passes the screen's own checks, so only it reaches the
            // policy dialog, which must be accepted before the server's reply appears.
            if (c[3].equals(R.string.emailexists)) {
                Dialog policy = ShadowDialog.getLatestDialog();
                ((CheckBox) policy.findViewById(R.id.check)).setChecked(true);
                policy.findViewById(R.id.save).performClick();
            }
            AssertMessage(profile, (int) c[3]);
        }
    }

    @Test
    public void activationRepliesAndLoginFailures() throws Exception {
        // Registers straight through the endpoint without activating, so the login attempts below
        // meet an account that is not active yet.
        Post("t78f54y/v1/tdc_createprofile.php", "nome", "Pedro Reis", "email", "pedro@ex.pt", "pass", "pw1", "image", Jpeg());
        String link = Link();
        ActivityLogin login = Launcher();
        // Pairs with the messages below: an empty password and an invalid email give
        // inputallfields, a wrong password gives home_wronglogin, and the right password on an
        // account not yet active gives verifyemailaccount.
        String[][] typed = {{"pedro@ex.pt", ""}, {"pedro@ex", "pw1"}, {"pedro@ex.pt", "errada"}, {"pedro@ex.pt", "pw1"}};
        int[] shown = {R.string.inputallfields, R.string.inputallfields, R.string.home_wronglogin, R.string.verifyemailaccount};
        for (int i = 0; i < typed.length; i++) {
            login.email.setText(typed[i][0]);
            login.password.setText(typed[i][1]);
            login.login.performClick();
            AssertMessage(login, shown[i]);
        }
        // The first link has its t token replaced with 0000 and is refused; the real link then
        // activates the account, and opening it again reports it already active.
        String[] links = {link.replaceAll("t=\\w+", "t=0000"), link, link};
        int[] replies = {R.string.cannotactivateaccount, R.string.accountactivatedsuccessfully, R.string.accountalreadyactive};
        for (int i = 0; i < links.length; i++) {
            ActivityLogin opened = Open(ActivityLogin.class, new Intent(Intent.ACTION_VIEW, Uri.parse(links[i])));
            AssertMessage(opened, replies[i]);
        }
    }

    @Test
    public void loginFormStoresTheProfileAndResults() {
        String uid = Account("rita@ex.pt", "segredo");
        // The server's certasB is copied at login into the resultadosB preferences as the integer
        // certas.
        server.User(uid).put("certasB", "17");
        // The leading spaces in the email must not stop the login.
        ActivityTestStart home = LogIn("  rita@ex.pt", "segredo");
        assertEquals(uid, Prefs().getString("uid", null));
        // Lisboa is the district that Account registers with, stored locally at login.
        assertEquals("Lisboa", Prefs().getString("distrito", null));
        assertEquals(17, home.getSharedPreferences("resultadosB", 0).getInt("certas", 0));
    }

    @Test
    public void loginFromTheProfilePanel() {
        Account("panel@ex.pt", "abc123");
        ActivityHome.runOnce = false;
        ActivityTestStart guest = Open(ActivityTestStart.class, null);
        // With nobody logged in, the drawer header opens the profile screen with its login panel
        // showing.
        guest.drawerHeader.performClick();
        ActivityProfile profile = Open(ActivityProfile.class, Next(guest, ActivityProfile.class));
        assertEquals(View.VISIBLE, profile.loginPannel.getVisibility());
        profile.emaillogin.setText("panel@ex.pt");
        profile.passwordlogin.setText("abc");
        profile.loginButton.performClick();
        AssertMessage(profile, R.string.home_wronglogin);
        profile.passwordlogin.setText("abc123");
        profile.loginButton.performClick();
        // The right password moves on to the home screen and stores the account's email.
        Next(profile, ActivityTestStart.class);
        assertEquals("panel@ex.pt", Prefs().getString("email", null));
    }

    @Test
    public void continueWithoutAccount() {
        ActivityLogin login = Launcher();
        Tap(login, R.string.skip);
        Next(login, ActivityTestStart.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void splashSyncsTheStoredProfileOrFallsBackToTheLoginForm() {
        String uid = Account("sync@ex.pt", "abc123");
        // A first login stores the profile; the server's name is then changed, so the next launch
        // can show that it syncs.
        LogIn("sync@ex.pt", "abc123");
        server.User(uid).put("nome", "Nome Novo");
        ActivityLogin splash = Launcher();
        // With a stored profile, the launcher shows no login form and goes straight on to the home
        // screen.
        assertNull(splash.findViewById(R.id.login));
        Next(splash, ActivityTestStart.class);
        assertTrue(splash.isFinishing());
        // The stored name must be refreshed to the value changed on the server.
        assertEquals("Nome Novo", Prefs().getString("nome", null));

        // Password changed elsewhere: the server refuses the stored one
        server.User(uid).put("pass", "outra");
        ActivityLogin refused = Launcher();
        // The launcher falls back to the login form once the server refuses the stored password,
        // and stays open.
        Await(() -> refused.findViewById(R.id.login) != null);
        assertFalse(refused.isFinishing());
    }

    @Test
    public void editProfileSavesAndUnsavedChangesPrompt() {
        String uid = Account("edita@ex.pt", "abc123");
        ActivityProfile profile = MyProfile("edita@ex.pt", "abc123");
        // A two-letter name is refused before anything is saved.
        profile.nomeTxt.setText("Ri");
        shadowOf(profile).clickMenuItem(R.id.action_save);
        AssertMessage(profile, R.string.namemusthave3characters);
        profile.nomeTxt.setText("Rita Editada");
        shadowOf(profile).clickMenuItem(R.id.action_save);
        AssertMessage(profile, R.string.profilesaved);
        // The save reaches both the server's record and the local name.
        assertEquals("Rita Editada", server.User(uid).get("nome"));
        assertEquals("Rita Editada", Prefs().getString("nome", null));

        // Back with a changed name offers to save it
        profile.nomeTxt.setText("Rita Outra");
        profile.onBackPressed();
        AssertMessage(profile, R.string.youwanttosavesettings);
        TapDialog(R.string.yes);
        AssertMessage(profile, R.string.profilesaved);
        assertEquals("Rita Outra", server.User(uid).get("nome"));

        // A changed email asks for the password first, and the email stays the account's
        for (String typed : new String[]{"errada", "abc123"}) {
            profile.emailTxt.setText("outro@ex.pt");
            profile.onBackPressed();
            TapDialog(R.string.yes);
            Dialog password = ShadowDialog.getLatestDialog();
            ((EditText) password.findViewById(R.id.password)).setText(typed);
            password.findViewById(R.id.save).performClick();
            AssertMessage(profile, typed.equals("errada") ? R.string.wrongpassword : R.string.tochangeemail);
        }
        assertEquals("edita@ex.pt", profile.emailTxt.getText().toString());
        // With nothing left unsaved, back finishes without any prompt.
        profile.onBackPressed();
        assertTrue(profile.isFinishing());
    }

    @Test
    public void invitePanelShowsTheCodeAndTheCount() {
        String uid = Account("convite@ex.pt", "abc123");
        // The server's count of 3 invites must show in the invite panel once it has loaded.
        server.User(uid).put("promo_count", "3");
        ActivityProfile profile = MyProfile("convite@ex.pt", "abc123");
        // Gives the panel 1.5 s on the main looper to load its count.
        Idle(1500);
        assertEquals("3", profile.promoCount.getText().toString());
        String code = profile.myPromotionalCode.getText().toString();
        assertEquals(uid, profile.decodeId(code));
        // One extra character makes decodeId return an empty string instead of a uid.
        assertEquals("", profile.decodeId(code + "1"));
        profile.share.performClick();
        // Share starts a chooser; the wrapped intent's text must carry the user's code.
        Intent chooser = shadowOf(profile).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains("Código promocional: " + code));
    }

    @Test
    public void onlineWhileTheAppIsInFrontAndOfflineOnceItLeaves() {
        String uid = Account("presenca@exemplo.pt", "segredo1");
        // A stored uid and password make the home screen start as that account.
        Prefs().edit().putString("uid", uid).putString("pass", "segredo1").apply();
        // lastactive starts at 0, so only a fresh update can bring it within 120 s of the server's
        // clock.
        server.User(uid).put("lastactive", "0");
        // the manifest's lifecycle initializer, which Robolectric does not start by itself
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveContentProvider("tdc.testesdecodigo.lifecycle-process", 0));
        // Starts the lifecycle initializer by hand, so that process lifecycle events reach the
        // app.
        Robolectric.setupContentProvider(androidx.lifecycle.ProcessLifecycleOwnerInitializer.class);
        ActivityController<ActivityTestStart> home = Robolectric.buildActivity(ActivityTestStart.class).setup();
        // Online here means lastactive is at most 120 s behind StubServer.Now().
        Await(() -> Long.parseLong(server.User(uid).get("lastactive")) + 120 >= StubServer.Now());

        // Pausing and stopping the only screen sends the app to the background, after which
        // lastactive must fall more than 120 s behind.
        home.pause().stop();
        Await(() -> Long.parseLong(server.User(uid).get("lastactive")) + 120 < StubServer.Now());
    }

    @Test
    public void logOffAndDeleteAccount() {
        String uid = Account("sai@ex.pt", "abc123");
        ActivityProfile profile = MyProfile("sai@ex.pt", "abc123");
        // Logging off returns to the login screen, clears the local name and blanks the server's
        // token.
        profile.logoff.performClick();
        Next(profile, ActivityLogin.class);
        assertNull(Prefs().getString("nome", null));
        assertEquals("", server.User(uid).get("token"));

        profile = MyProfile("sai@ex.pt", "abc123");
        // Deleting asks for confirmation, then removes the server record, the profile photo and
        // the local uid.
        profile.deleteAccount.performClick();
        TapDialog(R.string.delete);
        Next(profile, ActivityLogin.class);
        assertNull(server.User(uid));
        assertNull(server.files.get("profiles/" + uid + ".jpg"));
        assertNull(Prefs().getString("uid", null));
    }

    @Test
    public void recoverPasswordAndResetItThroughThePrintedLink() throws Exception {
        Account("esqueci@ex.pt", "antiga");
        ActivityLogin login = Launcher();
        Tap(login, R.string.forgot);
        ActivityRecoverPassword recover = Open(ActivityRecoverPassword.class, Next(login, ActivityRecoverPassword.class));
        // An email without a domain is refused; the same address with a trailing space is
        // accepted.
        recover.emailText.setText("esqueci@");
        Tap(recover, R.string.recover);
        AssertMessage(recover, R.string.entervalidemail);
        recover.emailText.setText("esqueci@ex.pt ");
        Tap(recover, R.string.recover);
        AssertMessage(recover, R.string.verifyemail);

        // The reset link the server printed must route to ActivityResetPassword and open it with
        // the account's email filled in.
        Uri link = Uri.parse(Link());
        AssertRoute(link, ActivityResetPassword.class);
        ActivityResetPassword reset = Open(ActivityResetPassword.class, new Intent(Intent.ACTION_VIEW, link));
        assertEquals("esqueci@ex.pt", reset.emailText.getText().toString());
        reset.passwordText.setText("nova1");
        reset.repasswordText.setText("nova2");
        Tap(reset, R.string.changepassword);
        AssertMessage(reset, R.string.passwordsdontmatch);
        reset.repasswordText.setText("nova1");
        Tap(reset, R.string.changepassword);
        AssertMessage(reset, R.string.passwordchangedsuccessfully);
        // The link works once
        Tap(reset, R.string.changepassword);
        AssertMessage(reset, R.string.cannotchangepassword);
        // The new password must work against the login endpoint, whose reply begins with status
        // ok.
        assertTrue(Post("t78f54y/v1/tdc_login.php", "email", "esqueci@ex.pt", "pass", "nova1").startsWith("{\"status\":\"ok\""));
    }

    // ---------------------------------------------------------------- helpers

    static SharedPreferences Prefs() {
        // The "profile" preferences that the app's screens read and write, opened in private mode
        // 0.
        return RuntimeEnvironment.getApplication().getSharedPreferences("profile", 0);
    }

    static void Idle(long ms) {
        // Advances the main looper's clock by ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static ActivityLogin Launcher() {
        // Builds ActivityLogin with no intent, as the launcher does, and runs it through create,
        // start and resume.
        return Robolectric.buildActivity(ActivityLogin.class).setup().get();
    }

    static <T extends Activity> T Open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    // Waits for the activity to start cls, passing over other screens it starts first
    static Intent Next(Activity from, Class<?> cls) {
        // A one-slot array because the lambda can only capture an effectively final holder. Each
        // poll drains the started activities until a match, so screens started before cls are
        // consumed and are gone for any later call.
        Intent[] found = new Intent[1];
        Await(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    // The message the screen shows once its request (if any) has come back
    static void AssertMessage(ActivityHome screen, int text) {
        // Waits until no progress dialog is showing, so the latest dialog is the reply and not the
        // wait.
        Await(() -> screen.progressDialog == null || !screen.progressDialog.isShowing());
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
        assertEquals(screen.getString(text), message.getText().toString());
    }

    // Taps the view showing the text, as a user does
    static void Tap(View root, int text) {
        // Collects the views whose text matches the string and taps the first one shown with a
        // click listener; it fails with the string when none qualifies.
        ArrayList<View> views = new ArrayList<>();
        root.findViewsWithText(views, root.getContext().getString(text), View.FIND_VIEWS_WITH_TEXT);
        for (View v : views) if (v.isShown() && v.hasOnClickListeners()) { v.performClick(); return; }
        throw new AssertionError("nothing to tap: " + root.getContext().getString(text));
    }

    static void Tap(Activity screen, int text) {
        Tap(screen.getWindow().getDecorView(), text);
    }

    static void TapDialog(int text) {
        Tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    // The manifest sends the link, as the README's server on port 8080 prints it, to the screen
    static void AssertRoute(Uri link, Class<?> screen) {
        Intent view = new Intent(Intent.ACTION_VIEW, link.buildUpon().encodedAuthority("127.0.0.1:8080").build());
        assertEquals(screen.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
    }

    static void Fill(ActivityProfile p, String nome, String email, String pass, String pass2) {
        p.nomeTxt.setText(nome);
        p.emailTxt.setText(email);
        p.passTxt.setText(pass);
        p.pass2Txt.setText(pass2);
        // Fixed choices for the month, year, district and gender spinners; Select picks them by
        // their position in each adapter.
        Select(p.spinner, "Março");
        Select(p.spinner2, "1999");
        Select(p.spinner3, "Porto");
        Select(p.spinner4, "Feminino");
    }

    @SuppressWarnings("unchecked")
    static void Select(Spinner spinner, String item) {
        // The unchecked cast assumes an ArrayAdapter of strings; getPosition returns -1 for an
        // item that is not there.
        spinner.setSelection(((android.widget.ArrayAdapter<String>) spinner.getAdapter()).getPosition(item));
    }

    // Picks a picture from the gallery with the button and crops it in ActivityCropPhoto
    static void PickPhoto(ActivityProfile p, View button) throws Exception {
        // Grants READ_MEDIA_IMAGES first, so the click goes straight to the gallery pick.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // Writes a 900x600 PNG into the cache as the gallery picture whose file URI is returned.
        File file = new File(p.getCacheDir(), "galeria.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Picture(900, 600).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        button.performClick();
        // The click must start an ACTION_PICK for a result; answering it with the file makes the
        // profile start the crop screen for a result in turn.
        ShadowActivity.IntentForResult pick = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(p).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowActivity.IntentForResult crop = shadowOf(p).getNextStartedActivityForResult();
        ActivityCropPhoto cropper = Open(ActivityCropPhoto.class, crop.intent);
        // Waits until the crop view has a cropped image, then saves it and hands the crop result
        // back to the profile.
        Await(() -> cropper.cropView.getCroppedImage() != null);
        shadowOf(cropper).clickMenuItem(R.id.action_savewhite);
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        shadowOf(p).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
    }

    static Bitmap Picture(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid colour is enough for a picture that only has to decode and compress.
        bitmap.eraseColor(Color.rgb(30, 120, 200));
        return bitmap;
    }

    static String Jpeg() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Picture(64, 64).compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        // Base64 DEFAULT adds line breaks, so the result is the multi-line text sent as the image
        // field.
        return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
    }

    static String Post(String path, String... keysAndValues) {
        HashMap<String, String> data = new HashMap<>();
        // Reads the arguments as key, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        return new RequestHandler().sendPostRequest(null, server.Url() + path, data);
    }

    // An account registered and activated through the server's own endpoints; returns its uid
    String Account(String email, String pass) {
        // Registers with fixed profile fields and only the email and password varying.
        Post("t78f54y/v1/tdc_createprofile.php", "nome", "Rita Sousa", "email", email, "pass", pass,
                "distrito", "Lisboa", "mes", "Março", "ano", "1990", "genero", "Feminino", "image", Jpeg());
        // Activates through the verify endpoint with the t token taken from the printed link, and
        // requires the reply "ok".
        assertEquals("ok", Post("tdc_verifyaccount_app.php", "e", email, "t", Uri.parse(Link()).getQueryParameter("t")));
        return server.users.get(server.users.size() - 1).get("uid");
    }

    // The last link the server printed instead of mailing it
    String Link() {
        // Matches each URL printed after "): " up to the next whitespace; the loop keeps the last
        // match, so the newest link wins.
        Matcher m = Pattern.compile("\\): (http\\S+)").matcher(printed.toString());
        String link = null;
        while (m.find()) link = m.group(1);
        assertNotNull("no link printed", link);
        return link;
    }

    // Logs in through the login form and returns the home screen it opens
    static ActivityTestStart LogIn(String email, String pass) {
        ActivityLogin login = Launcher();
        login.email.setText(email);
        login.password.setText(pass);
        login.login.performClick();
        // runOnce is cleared before the home screen is built from the intent the login started.
        ActivityHome.runOnce = false;
        return Open(ActivityTestStart.class, Next(login, ActivityTestStart.class));
    }

    // Logs in and opens the profile from the drawer header, as a logged-in user does
    static ActivityProfile MyProfile(String email, String pass) {
        ActivityTestStart home = LogIn(email, pass);
        // Logged in, the drawer header leads to the user's own profile.
        home.drawerHeader.performClick();
        return Open(ActivityProfile.class, Next(home, ActivityProfile.class));
    }
}
