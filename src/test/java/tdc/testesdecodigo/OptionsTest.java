/*
 * Covers the options screen (ActivityAbout), the FAQ web page, the exam-date countdown with
 * AlarmManager and AlarmReceiver, the photo viewer and the crop screen. Each test starts as a
 * guest with cleared preferences and no premium. Each ends by resetting AppCompatDelegate's
 * process-wide night mode, so dark mode set by one test never reaches the next. Tests seed
 * preferences or the server's user map, act on views or call activity callbacks directly, then
 * check the started intents, the latest dialog, stored preferences and the server records. The
 * countdown and touch tests advance the Robolectric clock with Idle, so timing-dependent code runs
 * deterministically.
 */
package tdc.testesdecodigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tdc.testesdecodigo.PremiumTest.Account;
import static tdc.testesdecodigo.PremiumTest.Premium;
import static tdc.testesdecodigo.StudyTest.Drawer;
import static tdc.testesdecodigo.StudyTest.Idle;
import static tdc.testesdecodigo.StudyTest.Message;
import static tdc.testesdecodigo.StudyTest.Open;
import static tdc.testesdecodigo.StudyTest.Prefs;
import static tdc.testesdecodigo.StudyTest.Tap;
import static tdc.testesdecodigo.StudyTest.Title;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.Map;

import tdc.server.StubServer;

/** Options, the FAQ, the exam countdown, the photo viewer and the crop screen. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OptionsTest extends ServerTest {

    @Before
    public void Guest() {
        // commit() writes synchronously, so activities built by the test never see preferences
        // left by an earlier test.
        Prefs().edit().clear().commit();
        Premium(false);
    }

    @After
    public void DayMode() {
        // getDefaultNightMode is static state shared by the whole process, so it must be put back
        // after each test.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void optionsShowTheVersionAndOpenTheirPages() {
        ActivityAbout about = Open(ActivityAbout.class, Drawer(ActivityMaterialEstudo.class, R.id.drawer_options));
        assertEquals("Versão 15.2", ((TextView) about.findViewById(R.id.versao)).getText().toString());
        // the account panels need an account
        assertEquals(View.GONE, about.findViewById(R.id.desafioPannel).getVisibility());
        assertEquals(View.GONE, about.findViewById(R.id.nomessagePannel).getVisibility());

        assertEquals("com.facebook.katana", Started(about, R.id.facebook).getPackage());
        assertEquals("com.instagram.android", Started(about, R.id.instagram).getPackage());
        Intent mail = Started(about, R.id.email);
        assertEquals("Contactar", mail.getStringExtra(Intent.EXTRA_TITLE));
        // The e-mail tap starts a chooser: its title sits in EXTRA_TITLE and the real mailto
        // intent is wrapped in EXTRA_INTENT.
        assertEquals("mailto:app@127.0.0.1", ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
        assertEquals(ActivityPolicyView.class.getName(), Started(about, R.id.privacy).getComponent().getClassName());
        assertEquals(ActivityFaqs.class.getName(), Started(about, R.id.help).getComponent().getClassName());
        // Sharing also goes through a chooser; the shared text ends with the server address.
        Intent share = Started(about, R.id.share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(server.Url()));

        about.findViewById(R.id.rate).performClick();
        Tap(ShadowDialog.getLatestDialog(), about.getString(R.string.home_rate_now));
        // Rating opens the store page for the app id, and the dontrate preference is then set to
        // true.
        assertTrue(shadowOf(about).getNextStartedActivity().getDataString().endsWith("id=tdc.testesdecodigo"));
        assertTrue(Prefs().getBoolean("dontrate", false));

        // offline, the FAQ is not opened
        shadowOf((ConnectivityManager) about.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network, the FAQ click starts nothing and shows the connecttointernet2
        // dialog instead.
        about.findViewById(R.id.help).performClick();
        assertNull(shadowOf(about).getNextStartedActivity());
        assertEquals(about.getString(R.string.connecttointernet2), Message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void faqShowsTheServerHelpPageAndRetriesAfterAnError() {
        // The FAQ page is served from the server file "ajuda", so it must exist before the screen
        // loads it.
        assertNotNull(server.files.get("ajuda"));
        ActivityController<ActivityFaqs> screen = Robolectric.buildActivity(ActivityFaqs.class, new Intent()).setup();
        ActivityFaqs faqs = screen.get();
        WebView web = faqs.findViewById(R.id.webView);
        assertEquals(server.Url() + "ajuda", shadowOf(web).getLastLoadedUrl());
        // The progress dialog stays up from the first load until a page finishes without error.
        assertTrue(faqs.progressDialog.isShowing());

        // Error -2 is WebViewClient.ERROR_HOST_LOOKUP; the client answers it by loading
        // about:blank.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", server.Url() + "ajuda");
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
        // Finishing the blank error page does not close the progress dialog, because the screen is
        // still waiting to retry.
        assertTrue(faqs.progressDialog.isShowing());
        // Advancing the clock 5 seconds runs the pending retry, which reloads the help address.
        Idle(5000);
        assertEquals(server.Url() + "ajuda", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, server.Url() + "ajuda");
        assertFalse(faqs.progressDialog.isShowing());

        // offline again, the user leaves: no retry reloads the closed screen
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", server.Url() + "ajuda");
        faqs.onBackPressed();
        screen.pause().stop().destroy();
        Idle(5000);
        // After the screen is destroyed, the same 5 seconds pass without a reload, so leaving the
        // screen cancels the pending retry.
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void deleteAllResultsClearsTheServerCategoryByCategoryAndStopsOnAFailure() throws Exception {
        // logged out: only this device's results go
        Results("B");
        // Without an account, only the local per-category preference file is cleared.
        DeleteAll();
        assertFalse(Local("B").contains("aprovado"));

        Map<String, String> user = Account("apaga@x.pt", false);
        for (String cat : new String[]{"A", "B", "C", "D"}) user.put("aprovados" + cat, "2");
        Results("A");
        DeleteAll();
        // With an account, every category's server counter is reset to "0" as well as the local
        // results.
        for (String cat : new String[]{"A", "B", "C", "D"}) assertEquals("0", user.get("aprovados" + cat));
        assertFalse(Local("A").contains("aprovado"));

        // the server fails on C: the chain stops there and says so
        for (String cat : new String[]{"A", "B", "C", "D"}) user.put("aprovados" + cat, "2");
        StubServer.Endpoint delete = server.endpoints.get("t78f54y/v1/tdc_delete.php");
        // The wrapped endpoint fails only for category C and hands every other category to the
        // real handler.
        server.endpoints.put("t78f54y/v1/tdc_delete.php", p -> p.get("cat").equals("C") ? "error" : delete.Handle(p));
        try {
            ActivityAbout about = DeleteAll();
            assertEquals(about.getString(R.string.cannotremoveresults), Message(ShadowDialog.getLatestDialog()));
        } finally {
            // Restoring in finally keeps the real endpoint even if the dialog assertion fails.
            server.endpoints.put("t78f54y/v1/tdc_delete.php", delete);
        }
        // B reset while C and D keep "2" shows the categories are deleted one request at a time,
        // in order, and the first failure ends the chain.
        assertEquals("0", user.get("aprovadosB"));
        assertEquals("2", user.get("aprovadosC"));
        assertEquals("2", user.get("aprovadosD"));
    }

    @Test
    public void englishQuestionsArePremiumAndTheTestsFollowTheChoice() {
        ActivityAbout about = Open(ActivityAbout.class, new Intent());
        about.findViewById(R.id.ingles).performClick();
        assertEquals(about.getString(R.string.premium), Title(ShadowDialog.getLatestDialog()));
        // Without premium the English choice only opens the premium dialog, and the static
        // question language flag stays Portuguese.
        assertTrue(ActivityHome.questionsPortuguese);

        Premium(true);
        about = Open(ActivityAbout.class, new Intent());
        about.findViewById(R.id.ingles).performClick();
        // With premium, choosing English stores questionsPortuguese false, and new exams then
        // start with English question text.
        assertFalse(Prefs().getBoolean("questionsPortuguese", true));
        assertTrue(Question().startsWith("Question "));
        Open(ActivityAbout.class, new Intent()).findViewById(R.id.portugues).performClick();
        assertTrue(Question().startsWith("Pergunta "));
    }

    @Test
    public void switchesAreKeptAndDarkModeTakesTheNightResources() {
        ActivityAbout about = Open(ActivityAbout.class, new Intent());
        SwitchCompat auto = about.findViewById(R.id.autoadvance), notes = about.findViewById(R.id.notifications);
        // With cleared preferences both switches start on.
        assertTrue(auto.isChecked() && notes.isChecked());
        auto.performClick();
        notes.performClick();
        assertEquals("", Prefs().getString("autoadvance", "true"));
        assertEquals("", Prefs().getString("notifications", "true"));

        ((SwitchCompat) about.findViewById(R.id.darkmode)).performClick();
        // Turning dark mode on stores "true" and switches the night mode at once, before any
        // restart.
        assertEquals("true", Prefs().getString("nightmode", ""));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // a restart applies it before any screen shows
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        about = Open(ActivityAbout.class, new Intent());
        // Opening the screen again after night mode was reset shows it is re-applied from the
        // stored "nightmode" preference before the layout is inflated.
        assertTrue(about.isUsingNightModeResources());
        assertTrue(((SwitchCompat) about.findViewById(R.id.darkmode)).isChecked());
        ((SwitchCompat) about.findViewById(R.id.darkmode)).performClick();
        assertEquals("", Prefs().getString("nightmode", "true"));
        // Turning it off removes the stored flag and returns to following the system.
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void noChallengesAndNoChatAreSavedOnTheServerOrReverted() {
        Map<String, String> user = Account("sossego@x.pt", false);
        ActivityAbout about = Open(ActivityAbout.class, new Intent());
        // With an account logged in, the challenge panel is shown.
        assertEquals(View.VISIBLE, about.findViewById(R.id.desafioPannel).getVisibility());
        Toggle(about, R.id.desactivardesafios);
        Toggle(about, R.id.nochat);
        // Each switch waits for the server, which records the choice on the user as "true"; the
        // local preference is written as well.
        assertEquals("true", user.get("nodesafio"));
        assertEquals("true", user.get("nochat"));
        assertEquals("true", Prefs().getString("desactivardesafios", ""));
        assertEquals("true", Prefs().getString("nochat", ""));

        // refused (the password changed elsewhere): both switch back and say so
        user.put("pass", "outra");
        // The stored password no longer matches, so the server refuses both changes.
        Toggle(about, R.id.desactivardesafios);
        assertEquals(about.getString(R.string.cannotdeactivatedesafios), Message(ShadowDialog.getLatestDialog()));
        Toggle(about, R.id.nochat);
        assertEquals(about.getString(R.string.cannotdeactivatenewmessages), Message(ShadowDialog.getLatestDialog()));
        // Both switches are set back to their previous checked state, and the stored nochat value
        // stays "true".
        assertTrue(((SwitchCompat) about.findViewById(R.id.desactivardesafios)).isChecked());
        assertTrue(((SwitchCompat) about.findViewById(R.id.nochat)).isChecked());
        assertEquals("true", Prefs().getString("nochat", ""));
    }

    @Test
    public void examDateFromTheDrawerSchedulesTheCountdownNotification() {
        // The name is used in the notification text below.
        Prefs().edit().putString("nome", "Rita").putBoolean("politica", true).putBoolean("infodialog", true).commit();
        Context app = RuntimeEnvironment.getApplication();
        Drawer(ActivityAbout.class, R.id.drawer_examdate);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // The picker is set to tomorrow and confirmed with its positive button; Idle(0) then runs
        // whatever the confirm posted to the main looper.
        picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle(0);
        assertEquals(tomorrow.get(Calendar.MONTH), Prefs().getInt("month", -1));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // getNextScheduledAlarm removes the alarm it returns, so the null peek below proves only
        // one alarm was scheduled.
        Intent check = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), check.getComponent().getClassName());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        // the start of the app schedules it again from the stored date
        ActivityHome.runOnce = true;
        Open(ActivityTestStart.class, new Intent());
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        Idle(100);
        // The countdown notification always uses id 120, on channel "default"; tapping it opens
        // ActivityLogin.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(120);
        assertEquals(app.getString(R.string.examalert), shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Rita, o teu exame de código é amanhã. Boa sorte!", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("default", shown.getChannelId());
        assertEquals(ActivityLogin.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void countdownSpeaksOnlyInItsWindows() {
        Prefs().edit().putString("nome", "Rita").commit();
        // the year window runs from 365.25 to 366.25 days before the end of the exam day
        int year = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 18 ? 365 : 366;
        Object[][] cases = {{0, "Rita, hoje é o dia do teu exame de código. Boa sorte!"}, {1, "Rita, o teu exame de código é amanhã. Boa sorte!"},
                {2, "Faltam 2 dias para o teu exame de código."}, {3, "Faltam 3 dias para o teu exame de código."}, {4, null},
                {7, "Falta 1 semana para o teu exame de código."}, {10, null}, {30, "Falta 1 mês para o teu exame de código."},
                {90, null}, {year, "Falta 1 ano para o teu exame de código."}, {-1, null}};
        NotificationManager notes = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Object[] c : cases) {
            // Clearing first means a notification left by the previous case cannot pass for this
            // one.
            notes.cancelAll();
            Calendar exam = Calendar.getInstance();
            exam.add(Calendar.DAY_OF_MONTH, (Integer) c[0]);
            Prefs().edit().putInt("year", exam.get(Calendar.YEAR)).putInt("month", exam.get(Calendar.MONTH)).putInt("day", exam.get(Calendar.DAY_OF_MONTH)).commit();
            // The receiver is called directly with an empty intent; it reads the exam date only
            // from the preferences written above.
            new AlarmReceiver().onReceive(RuntimeEnvironment.getApplication(), new Intent());
            Notification shown = shadowOf(notes).getNotification(120);
            // The day offset is the assertion message, so a failure names the case; null expects
            // no notification, as for 4, 10, 90 and past dates.
            assertEquals("" + c[0], c[1], shown == null ? null : shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
    }

    @Test
    public void photoViewerZoomsPansAndBackUnzoomsFirst() {
        // Marking question 1 of category B as a favourite gives the saved-questions screen one
        // question with a picture to tap.
        RuntimeEnvironment.getApplication().getSharedPreferences("resultadosB", Context.MODE_PRIVATE).edit().putString("favoritas", "[\"1\"]").commit();
        ActivityQuestionsSaved saved = Open(ActivityQuestionsSaved.class, new Intent().putExtra("index", 1));
        saved.res2.getView().findViewById(R.id.imageView).performClick();
        Intent open = shadowOf(saved).getNextStartedActivity();
        assertTrue(open.getBooleanExtra("AjustPhoto", false));
        ActivityOpenPhoto viewer = Open(ActivityOpenPhoto.class, open.putExtra("name", "Pergunta 2"));
        assertEquals("Pergunta 2", ((TextView) viewer.findViewById(R.id.toolbar_title)).getText().toString());
        TouchImageView photo = viewer.findViewById(R.id.photo);
        assertFalse(photo.isZoomed());

        // Each Touch call takes its times relative to touchBase, which is set just before the
        // gestures.
        touchBase = SystemClock.uptimeMillis();
        Touch(photo, MotionEvent.ACTION_DOWN, 100, 100, 0, 0);
        Touch(photo, MotionEvent.ACTION_UP, 100, 100, 0, 50);
        // A second tap 150 ms after the first, at the same spot, makes a double tap that zooms in.
        Touch(photo, MotionEvent.ACTION_DOWN, 100, 100, 150, 150);
        Touch(photo, MotionEvent.ACTION_UP, 100, 100, 150, 200);
        assertTrue(photo.isZoomed());
        float[] before = new float[9], after = new float[9];
        photo.getImageMatrix().getValues(before);
        Touch(photo, MotionEvent.ACTION_DOWN, 150, 150, 1000, 1000);
        Touch(photo, MotionEvent.ACTION_MOVE, 120, 130, 1000, 1050);
        Touch(photo, MotionEvent.ACTION_MOVE, 90, 110, 1000, 1100);
        Touch(photo, MotionEvent.ACTION_UP, 90, 110, 1000, 1150);
        photo.getImageMatrix().getValues(after);
        // Index 2 of the matrix values is Matrix.MTRANS_X, so a changed x translation shows that
        // the drag moved the zoomed picture.
        assertTrue(after[2] != before[2]);

        // The first back press only resets the zoom and keeps the viewer open; the second one
        // finishes it.
        viewer.onBackPressed();
        assertFalse(photo.isZoomed());
        assertFalse(viewer.isFinishing());
        viewer.onBackPressed();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void cropReturnsTheCroppedPictureForEachUseOrCancels() throws Exception {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "foto.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // At 1600 by 1200 the picture is larger than the 1024 limit checked below, so every
            // saved result must be scaled down.
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        for (int code = 1; code <= 4; code++) {
            Intent intent = new Intent().putExtra("uri", Uri.fromFile(picture).toString()).putExtra("code", code);
            ActivityCropPhoto crop = Robolectric.buildActivity(ActivityCropPhoto.class, intent).setup().get();
            // The crop view loads the picture asynchronously, so the menu is used only once a
            // cropped image exists.
            Await(() -> crop.cropView.getCroppedImage() != null);
            // Code 3 labels the menu item "send" and every other code labels it "save".
            assertEquals(crop.getString(code == 3 ? R.string.send : R.string.save), crop.item.getTitle().toString());
            assertTrue(crop.item.isVisible());
            crop.onOptionsItemSelected(crop.item);
            assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
            // The result carries only a file name; the picture itself goes to the app's private
            // files as bitmap.png.
            assertEquals("bitmap.png", shadowOf(crop).getResultIntent().getStringExtra("image"));
            Bitmap saved = BitmapFactory.decodeStream(crop.openFileInput("bitmap.png"));
            assertTrue(Math.max(saved.getWidth(), saved.getHeight()) <= 1024);
            // Code 4 fixes the crop to a 2:1 width-to-height ratio; the other codes only check the
            // size limit.
            if (code == 4) assertEquals(2.0, (double) saved.getWidth() / saved.getHeight(), 0.02);
        }
        // With no code, pressing home cancels the crop and finishes without a result picture.
        ActivityCropPhoto crop = Robolectric.buildActivity(ActivityCropPhoto.class, new Intent().putExtra("uri", Uri.fromFile(picture).toString())).setup().get();
        crop.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
        assertTrue(crop.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    // The Intent a tap on the view starts
    private static Intent Started(Activity screen, int view) {
        // getNextStartedActivity pops the oldest unread intent, so an earlier click that started
        // something and was never read would be returned instead.
        screen.findViewById(view).performClick();
        return shadowOf(screen).getNextStartedActivity();
    }

    private static SharedPreferences Local(String cat) {
        // Local results live in one preference file per category, named "resultados" followed by
        // the letter.
        return RuntimeEnvironment.getApplication().getSharedPreferences("resultados" + cat, Context.MODE_PRIVATE);
    }

    private static void Results(String cat) {
        // The deletion tests check only that "aprovado" is gone; "certas" just makes the file
        // non-trivial.
        Local(cat).edit().putInt("aprovado", 3).putInt("certas", 90).commit();
    }

    // Confirms "delete all results" and waits for the work to end
    private static ActivityAbout DeleteAll() {
        ActivityAbout about = Open(ActivityAbout.class, new Intent());
        about.findViewById(R.id.deleteresults).performClick();
        Tap(ShadowDialog.getLatestDialog(), about.getString(R.string.yes));
        // The wait also ends if no progress dialog was ever created, as well as when a shown one
        // has closed.
        Await(() -> about.progressDialog == null || !about.progressDialog.isShowing());
        return about;
    }

    // Flips a server-backed switch and waits for the reply
    private static void Toggle(ActivityAbout about, int id) {
        about.findViewById(id).performClick();
        // Unlike DeleteAll's wait, this one expects the click to have created progressDialog
        // already.
        Await(() -> !about.progressDialog.isShowing());
    }

    // The first question of a new exam of category B
    private static String Question() {
        ActivityTestStartType start = Open(ActivityTestStartType.class, new Intent().putExtra("cat", "B"));
        start.findViewById(R.id.btn_exame).performClick();
        // The exam starts from the intent the start screen queued, so the question shown follows
        // the stored language choice.
        ActivityTestProgress test = Open(ActivityTestProgress.class, shadowOf(start).getNextStartedActivity());
        return ((TextView) test.findViewById(R.id.pergunta)).getText().toString();
    }

    /**
     * The shared time origin for Touch; a test sets it before a sequence of gestures so their
     * offsets line up.
     */
    private static long touchBase;

    // A one-finger event at touchBase + at ms of a gesture that went down at touchBase + down
    private static void Touch(View view, int action, float x, float y, long down, long at) {
        // The clock is advanced up to the event's own time and never backwards. This keeps gaps
        // such as the 150 ms between two taps real to the gesture detectors.
        Idle(Math.max(0, touchBase + at - SystemClock.uptimeMillis()));
        MotionEvent event = MotionEvent.obtain(touchBase + down, touchBase + at, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
