/*
 * Drives the study screens as a user would: it opens activities from the drawer or from hand-built
 * Intents, clicks buttons and menu items, and reads back started Intents, dialogs and the views
 * still visible. Each test starts as a guest. Quiz tests write the level into the "profile"
 * preferences before opening the quiz. Delays are covered by advancing the main looper's clock.
 * Expected sign titles, texts and pictures come straight from the assets, and Answer tells right
 * from wrong by comparing option bitmaps with the asset picture.
 */
package tdc.testesdecodigo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Study material, the sign catalogue, the exam tips and the signs quiz, run from the drawer as a user does. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StudyTest extends ServerTest {

    @Before
    public void Guest() {
        PremiumTest.Premium(false);
    }

    @Test
    public void studyMenuOpensEachTopicWithItsLayoutAndTitle() {
        // Opens the About screen, picks the study entry in its drawer and builds the menu from the
        // Intent that entry produced.
        ActivityMaterialEstudo menu = Open(ActivityMaterialEstudo.class, Drawer(ActivityAbout.class, R.id.drawer_material));
        Set<Integer> layouts = new HashSet<>();
        Intent pontos = null, codigo = null;
        // Clicks every button of the menu in tree order; each click should queue one Intent, which
        // getNextStartedActivity reads and removes.
        for (Button b : Views(menu.contentView, Button.class)) {
            b.performClick();
            Intent next = shadowOf(menu).getNextStartedActivity();
            // the exam tips are premium: a guest gets the premium offer
            if (b.getText().toString().equals(menu.getString(R.string.dicasexame))) {
                // No screen starts for the tips; the latest dialog's title must be the premium
                // offer instead.
                assertNull(next);
                assertEquals(menu.getString(R.string.premium), Title(ShadowDialog.getLatestDialog()));
                continue;
            }
            // Each topic carries its button label in the "title" extra and its page layout in the
            // "activity" extra, read as 0 when absent.
            assertEquals(b.getText().toString(), next.getStringExtra("title"));
            layouts.add(next.getIntExtra("activity", 0));
            // The points and traffic-code pages are kept so that their toolbar items can be tested
            // after the loop.
            if (next.getIntExtra("activity", 0) == R.layout.activity_materialestudo_29) pontos = next;
            if (next.getIntExtra("activity", 0) == R.layout.activity_materialestudo_32) codigo = next;
            // Building each page proves that its layout inflates and that its toolbar repeats the
            // button label.
            ActivityMaterialEstudoItems page = Open(ActivityMaterialEstudoItems.class, next);
            assertEquals(b.getText().toString(), ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString());
        }
        // A set, so the order of clicks and any repeats don't matter: exactly these twenty
        // distinct layouts must have been reached.
        assertEquals(new HashSet<>(Arrays.asList(R.layout.activity_materialestudo2, R.layout.activity_materialestudo_35,
                R.layout.activity_materialestudo_36, R.layout.activity_materialestudo_37, R.layout.activity_materialestudo_38,
                R.layout.activity_materialestudo_39, R.layout.activity_materialestudo_17, R.layout.activity_materialestudo_18,
                R.layout.activity_materialestudo_19, R.layout.activity_materialestudo_20, R.layout.activity_materialestudo_21,
                R.layout.activity_materialestudo_22, R.layout.activity_materialestudo_23, R.layout.activity_materialestudo_24,
                R.layout.activity_materialestudo_25, R.layout.activity_materialestudo_26, R.layout.activity_materialestudo_27,
                R.layout.activity_materialestudo_28, R.layout.activity_materialestudo_29, R.layout.activity_materialestudo_32)), layouts);

        // Pontos: the info item tells the points rules
        ActivityMaterialEstudoItems page = Open(ActivityMaterialEstudoItems.class, pontos);
        // The toolbar menu is reached through the activity's actionBar field; on the points page
        // info is shown and search is hidden.
        Menu items = page.actionBar.getMenu();
        assertTrue(items.findItem(R.id.action_info).isVisible());
        assertFalse(items.findItem(R.id.action_search).isVisible());
        // Selecting the item through onOptionsItemSelected stands in for a tap and shows a message
        // dialog with the points rules text.
        page.onOptionsItemSelected(items.findItem(R.id.action_info));
        assertEquals(page.getString(R.string.cartapontos), Message(ShadowDialog.getLatestDialog()));

        // Código da Estrada: the search item opens every article, with the search box
        page = Open(ActivityMaterialEstudoItems.class, codigo);
        assertTrue(page.actionBar.getMenu().findItem(R.id.action_search).isVisible());
        page.onOptionsItemSelected(page.actionBar.getMenu().findItem(R.id.action_search));
        // The search item starts the all-articles layout with no "id" extra, so the page lists
        // every article rather than one.
        Intent all = shadowOf(page).getNextStartedActivity();
        assertEquals(R.layout.activity_materialestudo_33, all.getIntExtra("activity", 0));
        assertNull(all.getStringExtra("id"));
    }

    @Test
    public void articleSearchWaitsASecondHidesTheRestAndHighlights() {
        // Opened directly with content 0 and no id, the page starts with all 189 articles visible.
        ActivityMaterialEstudoItems articles = Open(ActivityMaterialEstudoItems.class, Page(R.layout.activity_materialestudo_33, 0));
        assertTrue(articles.actionBar.getMenu().findItem(R.id.action_searchbox).isVisible());
        // The search box is the SearchView action view of its menu item; setQuery with submit
        // false acts like typing.
        SearchView search = (SearchView) articles.actionBar.getMenu().findItem(R.id.action_searchbox).getActionView();
        assertEquals(189, Shown(articles).size());

        // The two queries are 500 ms apart, so the first is replaced before its delay runs out.
        search.setQuery("artigo 5", false);
        Idle(500);
        search.setQuery("ARTIGO 12", false);
        // 900 ms after "ARTIGO 12" nothing is filtered yet; the next 100 ms completes the second
        // and the filter applies.
        Idle(900);
        // only the last query runs, a second after the last key
        assertEquals(189, Shown(articles).size());
        Idle(100);
        // The upper-case query still matches, so matching ignores case: a12 and a120 to a129,
        // eleven articles, listed in id order by Shown.
        assertEquals(Arrays.asList("a12", "a120", "a121", "a122", "a123", "a124", "a125", "a126", "a127", "a128", "a129"), Shown(articles));
        // The first child of the a12 group is its text view; its one background span covers 0 to
        // 9, the nine characters of "ARTIGO 12".
        TextView text = (TextView) ((ViewGroup) articles.findViewById(R.id.a12)).getChildAt(0);
        Spanned marked = (Spanned) text.getText();
        BackgroundColorSpan[] spans = marked.getSpans(0, marked.length(), BackgroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(0, marked.getSpanStart(spans[0]));
        assertEquals(9, marked.getSpanEnd(spans[0]));

        // A phrase that no article contains hides all 189.
        search.setQuery("ultrapassagem pela direita", false);
        Idle(1000);
        assertTrue(Shown(articles).isEmpty());
        // clearing the box brings every article back, without the old marks
        search.setQuery("", false);
        Idle(1000);
        assertEquals(189, Shown(articles).size());
        // The same text view is checked again: it must now be plain text, or carry no background
        // span at its first character.
        assertFalse(text.getText() instanceof Spanned && ((Spanned) text.getText()).getSpans(0, 1, BackgroundColorSpan.class).length > 0);
    }

    @Test
    public void indexEntryOpensItsArticleAlone() {
        // Opens the index layout with -1 as content; clicking entry a17 must start the article
        // screen with "a17" as the id extra.
        ActivityMaterialEstudoItems index = Open(ActivityMaterialEstudoItems.class, Page(R.layout.activity_materialestudo_32, -1));
        index.findViewById(R.id.a17).performClick();
        Intent next = shadowOf(index).getNextStartedActivity();
        assertEquals("a17", next.getStringExtra("id"));
        // With an id extra, only that one of the 189 articles stays visible.
        ActivityMaterialEstudoItems article = Open(ActivityMaterialEstudoItems.class, next);
        assertEquals(Arrays.asList("a17"), Shown(article));
        // one article has no search box
        assertFalse(article.actionBar.getMenu().findItem(R.id.action_searchbox).isVisible());
    }

    @Test
    public void externalLookupsOpenTheBrowserAndTheSpeedTable() {
        // Each Tap opens a topic page, clicks its only button and returns the started Intent;
        // these two carry a web address as data.
        assertEquals("http://www.imt-ip.pt/MatriculasCanceladas/matriculas.asp", Tap(R.layout.activity_materialestudo_28).getDataString());
        assertEquals("https://portalcontraordenacoes.ansr.pt", Tap(R.layout.activity_materialestudo_29).getDataString());
        // The speed topic's button opens another study page instead; its title comes from the new
        // Intent, not from the "Tópico" that Page set.
        Intent table = Tap(R.layout.activity_materialestudo_22);
        assertEquals(R.layout.activity_materialestudo_18, table.getIntExtra("activity", 0));
        ActivityMaterialEstudoItems page = Open(ActivityMaterialEstudoItems.class, table);
        assertEquals("Tabela de Velocidades", ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void signCatalogueListsEachCategoryFromTheAssets() throws IOException {
        // The sign catalogue has nineteen category buttons, each starting the sign list with its
        // folder name in the "type" extra.
        ActivityMaterialEstudoItems signs = Open(ActivityMaterialEstudoItems.class, Page(R.layout.activity_materialestudo2, 0));
        List<Button> buttons = Views(signs.contentView, Button.class);
        assertEquals(19, buttons.size());
        for (Button b : buttons) {
            b.performClick();
            Intent next = shadowOf(signs).getNextStartedActivity();
            String type = next.getStringExtra("type");
            // The expected titles come from the category's titulo.txt, one per line, so the list's
            // item count must equal the line count.
            List<String> titles = Lines("sinais/" + type + "/titulo.txt");
            ActivityMaterialEstudoSinais list = Open(ActivityMaterialEstudoSinais.class, next);
            assertEquals(b.getText().toString(), ((TextView) list.findViewById(R.id.toolbar_title)).getText().toString());
            RecyclerView rows = list.findViewById(R.id.listview);
            assertEquals(type, titles.size(), rows.getAdapter().getItemCount());
            // setup has laid out the RecyclerView, so row 0 has a holder; it must show the first
            // title, the first line of texto.txt and a visible picture.
            View first = rows.findViewHolderForAdapterPosition(0).itemView;
            assertEquals(titles.get(0), ((TextView) first.findViewById(R.id.sinal_titulo)).getText().toString());
            assertEquals(Lines("sinais/" + type + "/texto.txt").get(0), ((TextView) first.findViewById(R.id.sinal_descricao)).getText().toString());
            assertEquals(type, View.VISIBLE, first.findViewById(R.id.sinal_imagem).getVisibility());

            // every category but Condutores explains itself in the info item
            boolean info = next.getIntExtra("content", 0) > 0;
            assertEquals(type, !type.equals("Condutores"), info);
            // The info item shows exactly when the content extra is a positive string resource,
            // and its dialog shows that string.
            assertEquals(info, list.actionBar.getMenu().findItem(R.id.action_info).isVisible());
            if (info) {
                list.onOptionsItemSelected(list.actionBar.getMenu().findItem(R.id.action_info));
                assertEquals(list.getString(next.getIntExtra("content", 0)), Message(ShadowDialog.getLatestDialog()));
            }
        }
    }

    @Test
    public void examTipsShowSixteenPagesWithTheCounter() {
        // Turning premium on here overrides the guest state set in Guest.
        PremiumTest.Premium(true);
        // The study menu opens from an empty Intent; the tips button now starts ActivityDicasExame
        // instead of the offer.
        ActivityMaterialEstudo menu = Open(ActivityMaterialEstudo.class, new Intent());
        for (Button b : Views(menu.contentView, Button.class))
            if (b.getText().toString().equals(menu.getString(R.string.dicasexame))) b.performClick();
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(ActivityDicasExame.class.getName(), started.getComponent().getClassName());
        ActivityDicasExame tips = Open(ActivityDicasExame.class, started);
        TextView counter = tips.findViewById(R.id.pageCounter);
        View next = tips.findViewById(R.id.next);
        assertEquals("1/16", counter.getText().toString());
        // Fifteen clicks take the counter from 2/16 to 16/16; 500 ms of looper time lets each page
        // change settle before it is read.
        for (int page = 2; page <= 16; page++) {
            assertEquals(View.VISIBLE, next.getVisibility());
            next.performClick();
            Idle(500);
            assertEquals(page + "/16", counter.getText().toString());
        }
        // On the last page the next button is gone, and reaching it stores "true" under "tutorial"
        // in the screen's profile preferences.
        assertEquals(View.GONE, next.getVisibility());
        assertEquals("true", tips.prefsPerfil.getString("tutorial", ""));
    }

    @Test
    public void quizWrongAnswerOffersARetryAndLeavingAsks() throws IOException {
        // commit writes the level synchronously, so ActivityQuiz reads 6 when setup creates it.
        Prefs().edit().putInt("quizlevel", 6).commit();
        ActivityQuiz quiz = Open(ActivityQuiz.class, Drawer(ActivityAbout.class, R.id.drawer_quiz));
        TextView level = quiz.findViewById(R.id.level);
        // Level 6 with nothing answered reads 0% and offers two pictures.
        assertEquals("Nível 6 (0%)", level.getText().toString());
        assertEquals(2, Options(quiz).size());

        // A wrong tap plus a second of looper time brings the error dialog; retrying keeps 0% and
        // enables the options again.
        Answer(quiz, false);
        Idle(1000);
        Dialog wrong = ShadowDialog.getLatestDialog();
        assertEquals(quiz.getString(R.string.quizerror), Message(wrong));
        Tap(wrong, quiz.getString(R.string.tryagain));
        assertEquals("Nível 6 (0%)", level.getText().toString());
        assertTrue(Options(quiz).get(0).isEnabled());

        Answer(quiz, true);
        Idle(1000);
        // One right answer out of a level's fifteen is 6.67%, shown as 7%.
        assertEquals("Nível 6 (7%)", level.getText().toString());
        // Back doesn't leave at once: it shows the exit dialog, and only that dialog's exit button
        // finishes the activity.
        quiz.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals(quiz.getString(R.string.quizexit), Message(exit));
        assertFalse(quiz.isFinishing());
        Tap(exit, quiz.getString(R.string.exit));
        assertTrue(quiz.isFinishing());
    }

    @Test
    public void quizLevelsHaveTwoFourOrSixOptionsAndStopAtThirty() throws IOException {
        // With no stored level, a new player starts at a level with two options.
        Prefs().edit().remove("quizlevel").commit();
        assertEquals(2, Options(Open(ActivityQuiz.class, new Intent())).size());

        // finishing level 10 opens level 11 with four options
        Prefs().edit().putInt("quizlevel", 10).commit();
        ActivityQuiz quiz = Open(ActivityQuiz.class, new Intent());
        // PlayLevel answers all fifteen questions right and confirms the success dialog, which
        // moves the stored level from 10 to 11 on the same screen.
        PlayLevel(quiz);
        assertEquals(11, Prefs().getInt("quizlevel", 0));
        assertEquals("Nível 11 (0%)", ((TextView) quiz.findViewById(R.id.level)).getText().toString());
        assertEquals(4, Options(quiz).size());

        // the last level keeps being the last
        Prefs().edit().putInt("quizlevel", 30).commit();
        quiz = Open(ActivityQuiz.class, new Intent());
        // Level 30 has six options; finishing it keeps 30 stored, and a fresh quiz still offers
        // six.
        assertEquals(6, Options(quiz).size());
        PlayLevel(quiz);
        assertEquals(30, Prefs().getInt("quizlevel", 0));
        assertEquals(6, Options(Open(ActivityQuiz.class, new Intent())).size());
    }

    // Every sign is its own picture, so a mixed level (wrong options from any category) offers the right one once
    @Test
    public void signPicturesDifferSoMixedQuizLevelsCanBeAnswered() throws IOException {
        // Every picture is compared with all earlier ones; sameAs is false when size, config or
        // any pixel differs, so each must be unique.
        List<Bitmap> pictures = new ArrayList<>();
        for (String type : new java.io.File("src/main/assets/sinais").list())
            for (int i = 1; i <= Lines("sinais/" + type + "/titulo.txt").size(); i++) {
                // File names are the lower-cased folder name plus a two-digit index counted from
                // 1, so Perigo's third line gives sinais/Perigo/perigo_03.png.
                String file = String.format("sinais/%s/%s_%02d.png", type, type.toLowerCase(), i);
                Bitmap picture = BitmapFactory.decodeStream(Asset(file));
                for (Bitmap other : pictures) assertFalse(file, picture.sameAs(other));
                pictures.add(picture);
            }
        // 99 pictures under src/main/assets/sinais; that path is relative to the working
        // directory, so the test must run from the module root.
        assertEquals(99, pictures.size());

        // levels 21 to 23 draw their wrong options from random categories; Answer checks the right one shows once
        Prefs().edit().putInt("quizlevel", 21).commit();
        ActivityQuiz quiz = Open(ActivityQuiz.class, new Intent());
        // Starting from 21, three levels are finished in turn on one screen, storing 22, 23 and
        // 24.
        for (int level = 22; level <= 24; level++) {
            PlayLevel(quiz);
            assertEquals(level, Prefs().getInt("quizlevel", 0));
        }
    }

    // ---------------------------------------------------------------- helpers

    static <T extends Activity> T Open(Class<T> screen, Intent intent) {
        // setup runs the activity through create, start and resume and makes it visible, so views
        // are laid out before the test reads them.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Picks a drawer entry on a host screen; the Intent the drawer starts. */
    static Intent Drawer(Class<? extends ActivityHome> host, int item) {
        // The host may be any ActivityHome subclass; the drawer item is triggered through the menu
        // without opening the drawer.
        ActivityHome screen = Open(host, new Intent());
        ((NavigationView) screen.findViewById(R.id.drawer_nav)).getMenu().performIdentifierAction(item, 0);
        return shadowOf(screen).getNextStartedActivity();
    }

    static void Idle(long millis) {
        // Advances the main looper's clock and runs whatever falls due, with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The text of a ShowMessage dialog; "" for other dialogs (e.g. the loading one). */
    static String Message(Dialog dialog) {
        // Tolerates a null dialog and a missing message view, so callers can compare text even
        // when no message dialog is showing.
        TextView message = dialog == null ? null : dialog.findViewById(R.id.dialog_message);
        return message == null ? "" : message.getText().toString();
    }

    static String Title(Dialog dialog) {
        // Unlike Message, this throws if the dialog is null or has no title view.
        return ((TextView) dialog.findViewById(R.id.dialog_title)).getText().toString();
    }

    /** Presses the dialog button with this label. */
    static void Tap(Dialog dialog, String label) {
        // Searches the dialog's button container recursively and presses the first button whose
        // label matches exactly; fails if none does.
        for (Button b : Views(dialog.findViewById(R.id.dialog_buttons), Button.class))
            if (b.getText().toString().equals(label)) {
                b.performClick();
                return;
            }
        throw new AssertionError("no button " + label);
    }

    /**
     * Walks depth-first and lists a view before its children, so results follow the layout's
     * order.
     */
    static <V extends View> List<V> Views(View root, Class<V> type) {
        List<V> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(Views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    static android.content.SharedPreferences Prefs() {
        // The same "profile" preferences file the screens read, inside Robolectric's application.
        return RuntimeEnvironment.getApplication().getSharedPreferences("profile", Context.MODE_PRIVATE);
    }

    /**
     * Builds the Intent a study page expects: the layout in "activity", a content number and a
     * fixed title.
     */
    private static Intent Page(int layout, int content) {
        Intent intent = new Intent();
        intent.putExtra("activity", layout);
        intent.putExtra("content", content);
        intent.putExtra("title", "Tópico");
        return intent;
    }

    // Taps the one button of a topic page
    private static Intent Tap(int layout) {
        ActivityMaterialEstudoItems page = Open(ActivityMaterialEstudoItems.class, Page(layout, 0));
        // Only the first button found in tree order is clicked.
        Views(page.contentView, Button.class).get(0).performClick();
        return shadowOf(page).getNextStartedActivity();
    }

    private static List<String> Shown(Activity articles) {
        List<String> shown = new ArrayList<>();
        // Article views have ids a1 to a189, looked up by name; if one is missing, getIdentifier
        // gives 0, findViewById returns null and the next line throws.
        for (int i = 1; i <= 189; i++) {
            View article = articles.findViewById(articles.getResources().getIdentifier("a" + i, "id", articles.getPackageName()));
            if (article.getVisibility() == View.VISIBLE) shown.add("a" + i);
        }
        return shown;
    }

    private static List<String> Lines(String asset) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Asset(asset), StandardCharsets.UTF_8))) {
            // Strips the byte order mark so that the first title compares equal to the text the
            // app shows.
            for (String line; (line = reader.readLine()) != null; ) lines.add(line.replace("\uFEFF", ""));
        }
        return lines;
    }

    private static InputStream Asset(String path) throws IOException {
        // Opens a file from the app's assets, the same ones the screens load.
        return RuntimeEnvironment.getApplication().getAssets().open(path);
    }

    private static List<ImageButton> Options(ActivityQuiz quiz) {
        List<ImageButton> shown = new ArrayList<>();
        // There are six option slots; only the visible ones, as many as the level shows, are
        // returned.
        for (int id : new int[]{R.id.option1, R.id.option2, R.id.option3, R.id.option4, R.id.option5, R.id.option6}) {
            ImageButton option = quiz.findViewById(id);
            if (option.getVisibility() == View.VISIBLE) shown.add(option);
        }
        return shown;
    }

    /** Taps an option whose picture is (or is not) the sign the question names, as a user tells them apart. */
    private static void Answer(ActivityQuiz quiz, boolean right) throws IOException {
        // The question text is a sign title; each category's titulo.txt is searched, and the
        // matching picture is decoded from its line number.
        String title = ((TextView) quiz.findViewById(R.id.question)).getText().toString();
        Bitmap sign = null;
        for (String type : new String[]{"Agente", "Cedencia", "Complementares", "Condutores", "Direccao", "Informacao", "Marcas", "Obrigacao", "Perigo", "Prescricao", "PreSinalizacao", "Proibicao", "Temporaria", "Turistico"}) {
            int line = Lines("sinais/" + type + "/titulo.txt").indexOf(title);
            // If a title appears in more than one category, the last match wins.
            if (line >= 0) sign = BitmapFactory.decodeStream(Asset(String.format("sinais/%s/%s_%02d.png", type, type.toLowerCase(), line + 1)));
        }
        assertNotNull(title, sign);
        int shown = 0;
        for (ImageButton option : Options(quiz))
            if (((BitmapDrawable) option.getDrawable()).getBitmap().sameAs(sign)) shown++;
        assertEquals(title, 1, shown);
        for (ImageButton option : Options(quiz))
            if (((BitmapDrawable) option.getDrawable()).getBitmap().sameAs(sign) == right) {
                option.performClick();
                return;
            }
        throw new AssertionError("no option to answer " + right);
    }

    // Answers the 15 questions of a level
    private static void PlayLevel(ActivityQuiz quiz) throws IOException {
        // Fifteen right answers, with a second of looper time after each so that the next question
        // appears.
        for (int question = 1; question <= 15; question++) {
            Answer(quiz, true);
            Idle(1000);
        }
        // The success dialog must follow the last answer; OK dismisses it, and another second lets
        // the next level load.
        Dialog done = ShadowDialog.getLatestDialog();
        assertEquals(quiz.getString(R.string.quizesuccess), Message(done));
        Tap(done, quiz.getString(android.R.string.ok));
        Idle(1000);
    }
}
