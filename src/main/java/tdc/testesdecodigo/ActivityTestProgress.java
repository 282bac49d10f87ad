/*
 * Runs one timed multiple-choice test, or replays a finished one for review, using a question bank
 * that the parent activity loads into parallel arrays. onCreate reads the launch extras and sets
 * the test's size, time and colours from the category. It then draws a new question set, resumes a
 * saved one from the profile preferences, or enters review mode with the timer hidden. Each
 * styling call through SetAnswerButtonStyle saves the position and answers, and each countdown
 * tick saves the remaining seconds, so an interrupted test can be resumed. TerminarTeste scores
 * the answers, updates per-category statistics, posts results in the background and hands
 * everything to a result screen.
 */
package tdc.testesdecodigo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.christophesmet.android.views.maskableframelayout.MaskableFrameLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

import jp.wasabeef.blurry.Blurry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.dimorinny.showcasecard.ShowCaseView;
import ru.dimorinny.showcasecard.position.ViewPosition;
import ru.dimorinny.showcasecard.radius.Radius;

public class ActivityTestProgress extends ActivityHome {

    /**
     * Profile pictures for the two challenge players. FindViews reads them, so they must be
     * assigned before this activity is created; outside challenges they stay null.
     */
    static Bitmap receiver_profile;
    static Bitmap sender_profile;

    TextView questionNumberView;
    TextView timer, perguntaView;
    TextView resposta1View, resposta2View, resposta3View;
    TextView resposta1number, resposta2number, resposta3number;
    ImageView pergAnt, pergSeg;
    ImageView imgView;
    ImageView imgViewBlur;
    MaskableFrameLayout mask;
    CardView cv;

    Button ajuda;

    /**
     * Holds 1-based positions into the question arrays, which is why every lookup subtracts one.
     * While a set is being drawn, zero marks a slot not yet filled.
     */
    int[] questionNumbers = new int[30];
    /**
     * One entry per question slot: 0 means unanswered, and 1 to 3 is the chosen answer row.
     */
    int[] chosenAnswer = new int[30];
    int testType = 0;
    String testName = "";
    String currentCategory = "A";
    /**
     * Theme selection flags that pair with temas by index. ThemeNotMatch treats a true first flag
     * as "all themes", so this default accepts every question.
     */
    boolean[] bools = new boolean[]{true};
    /**
     * Number of slots that must be filled with hard questions in difficulty tests. The value 4 is
     * replaced by a random count from 4 to 9 when questions are drawn.
     */
    int dificulty = 0;
    /**
     * Set to zero in GenerateRandomQuestions and incremented by TerminarTeste for every slot whose
     * chosen answer differs from the correct one, unanswered slots included.
     */
    int respostasErradas;
    int[] perguntasDificeis = new int[0];
    String[] temas = new String[0];
    int[] temasErr = new int[0];
    int[] temasCer = new int[0];

    /**
     * True when showing a finished test. Answers are then locked, the correct ones are coloured,
     * the timer is hidden and the help button opens explanations instead of pausing.
     */
    boolean reverTeste = false;

    /**
     * Question numbers already shown in this category, kept as strings. They are loaded from and
     * written back to the results preferences so the unseen-questions test type can avoid them.
     */
    ArrayList<String> vistasArray = new ArrayList<>();
    /**
     * Saved questions as strings of 0-based indexes, unlike questionNumbers, which is 1-based.
     */
    ArrayList<String> favoritasArray = new ArrayList<>();

    /**
     * Per-category store named "resultados" plus the category. It holds seen and saved questions,
     * running totals and exam history.
     */
    SharedPreferences prefsResultados;

    Button favorite;

    /**
     * The live timer. Pausing cancels it, and StartCountDown always builds a fresh one.
     */
    CountDownTimer countDown;
    /**
     * Test length in minutes. onCreate sets it per category, or from the question count in
     * challenges.
     */
    int testTime = 0;
    int numeroDePerguntas = 30;
    int numeroPergunta = 0;
    /**
     * Seconds left, refreshed on each tick and saved to the profile preferences so the test can be
     * resumed.
     */
    int restSeconds = 0;
    float displaySeconds = 0;
    float displayMinutes = 0;
    /**
     * Seconds used, counted from the full test time. After a resume it therefore also includes the
     * time spent before the interruption.
     */
    int elapsedSeconds = 0;
    /**
     * Remaining test time in milliseconds. Each tick lowers it by 1000, so a new CountDownTimer
     * started after a pause continues roughly where the old one stopped.
     */
    int countDownTimer = 1800000;

    Context context;

    String subTitle = "";
    /**
     * Challenge fields read from the launch intent. They stay null when the intent lacks them, and
     * PostData2 only sends the ones that are present.
     */
    String desafio_uid = "", receiver_uid = "", sender_uid = "", sender_corrects = "", receiver_name = "";
    String receiver_chosen = "", sender_chosen = "";
    /**
     * Each player's answers by position, parsed from JSON in onCreate. Challenge review uses them
     * to place the profile markers.
     */
    ArrayList<String> sender_chosenArray = new ArrayList<>();
    ArrayList<String> receiver_chosenArray = new ArrayList<>();

    /**
     * Lets the "no unseen questions left" message appear only once per draw, even though the check
     * runs for each slot.
     */
    boolean notEnoughUnseenQuestionsWindow = true;

    /**
     * Set just before the photo viewer opens, so the onPause that follows does not pause the test.
     * onPause clears it again.
     */
    private boolean openImage = false;

    CircleImageView resposta1profile1, resposta2profile1, resposta3profile1, resposta1profile2, resposta2profile2, resposta3profile2;
    /**
     * Bitmap of the current question's image. It is passed to the photo viewer and recycled when
     * the next question loads.
     */
    Bitmap imageBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InflateLayout(R.layout.activity_testprogress, getString(R.string.testeprogresso), false);

        // The extras are read first because the category decides the preference file, the question
        // bank and the test size below. Arrays left out of the intent come back as null.
        testType = getIntent().getIntExtra("type", 0);
        reverTeste = getIntent().getBooleanExtra("rever", false);
        currentCategory = getIntent().getStringExtra("cat");
        bools = getIntent().getBooleanArrayExtra("bools");
        dificulty = getIntent().getIntExtra("dificulty", 0);
        temas = getIntent().getStringArrayExtra("temas");
        subTitle = getIntent().getStringExtra("subTitle");
        testName = getIntent().getStringExtra("nome");
        questionNumbers = getIntent().getIntArrayExtra("questionNumbers");
        chosenAnswer = getIntent().getIntArrayExtra("chosenAnswer");
        favoritasArray = getIntent().getStringArrayListExtra("favoritasArray");
        perguntasDificeis = getIntent().getIntArrayExtra("perguntasDificeis");

        receiver_uid = getIntent().getStringExtra("receiver_uid");
        receiver_name = getIntent().getStringExtra("receiver_name");

        sender_uid = getIntent().getStringExtra("sender_uid");
        sender_corrects = getIntent().getStringExtra("sender_corrects");
        desafio_uid = getIntent().getStringExtra("desafio_uid");
        sender_chosen = getIntent().getStringExtra("sender_chosen");
        receiver_chosen = getIntent().getStringExtra("receiver_chosen");

        // Challenge answer lists arrive as JSON array strings; for example "[2,1,3]" becomes "2",
        // "1", "3". A malformed string fails in the JSONArray constructor, is logged, and leaves
        // the list empty.
        if (sender_chosen != null) {
            try {
                JSONArray jsonArray = new JSONArray(sender_chosen);
                for (int i = 0; i < jsonArray.length(); i++) {
                    sender_chosenArray.add(jsonArray.get(i).toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (receiver_chosen != null) {
            try {
                JSONArray jsonArray = new JSONArray(receiver_chosen);
                for (int i = 0; i < jsonArray.length(); i++) {
                    receiver_chosenArray.add(jsonArray.get(i).toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }


        // Each category keeps its own results file, so currentCategory must already be set here.
        prefsResultados = getSharedPreferences("resultados" + currentCategory, MODE_PRIVATE);


        if (mInterstitialAdmob == null) {
            LoadInterstitialAdMob();
        }

        // Views must be looked up before the category switch tints them. The question bank must be
        // loaded before any question is drawn or shown.
        FindViews();
        GetQuestions(currentCategory);

        context = getApplicationContext();

        // Sets the question count and minutes per category; for example "C" gives 20 questions in
        // 25 minutes. A switch on a null String throws, so the "cat" extra is required.
        switch (currentCategory) {
            case "A":
                numeroDePerguntas = 10;
                testTime = 10;
                perguntaView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.catA)));
                questionNumberView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.catA)));
                pergAnt.setColorFilter(ContextCompat.getColor(context, R.color.catA), android.graphics.PorterDuff.Mode.SRC_IN);
                pergSeg.setColorFilter(ContextCompat.getColor(context, R.color.catA), android.graphics.PorterDuff.Mode.SRC_IN);
                favorite.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.catA)));
                ajuda.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.catA)));

                SetStatusBarColor(R.color.catASecondary);
                SetActionBarColor(R.color.catA);
                break;
            case "B":
                numeroDePerguntas = 30;
                testTime = 30;
                perguntaView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.catB)));
                questionNumberView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.catB)));
                pergAnt.setColorFilter(ContextCompat.getColor(context, R.color.catB), android.graphics.PorterDuff.Mode.SRC_IN);
                pergSeg.setColorFilter(ContextCompat.getColor(context, R.color.catB), android.graphics.PorterDuff.Mode.SRC_IN);
                favorite.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.catB)));
                ajuda.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.catB)));

                SetStatusBarColor(R.color.catBSecondary);
                SetActionBarColor(R.color.catB);
                break;
            case "C":
                numeroDePerguntas = 20;
                testTime = 25;
                perguntaView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.catC)));
                questionNumberView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.catC)));
                pergAnt.setColorFilter(ContextCompat.getColor(context, R.color.catC), android.graphics.PorterDuff.Mode.SRC_IN);
                pergSeg.setColorFilter(ContextCompat.getColor(context, R.color.catC), android.graphics.PorterDuff.Mode.SRC_IN);
                favorite.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.catC)));
                ajuda.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.catC)));

                SetStatusBarColor(R.color.catCSecondary);
                SetActionBarColor(R.color.catC);
                break;
            case "D":
                numeroDePerguntas = 20;
                testTime = 25;
                perguntaView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.catD)));
                questionNumberView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.catD)));
                pergAnt.setColorFilter(ContextCompat.getColor(context, R.color.catD), android.graphics.PorterDuff.Mode.SRC_IN);
                pergSeg.setColorFilter(ContextCompat.getColor(context, R.color.catD), android.graphics.PorterDuff.Mode.SRC_IN);
                favorite.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.catD)));
                ajuda.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.catD)));

                SetStatusBarColor(R.color.catDSecondary);
                SetActionBarColor(R.color.catD);
                break;
            case "A+B":
                numeroDePerguntas = 40;
                testTime = 40;
                perguntaView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.catAB)));
                questionNumberView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.catAB)));
                pergAnt.setColorFilter(ContextCompat.getColor(context, R.color.catAB), android.graphics.PorterDuff.Mode.SRC_IN);
                pergSeg.setColorFilter(ContextCompat.getColor(context, R.color.catAB), android.graphics.PorterDuff.Mode.SRC_IN);
                favorite.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.catAB)));
                ajuda.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.catAB)));

                SetStatusBarColor(R.color.catABSecondary);
                SetActionBarColor(R.color.catAB);
                break;
        }

        // Challenges replace the category size with the count sent in the intent (default 10) and
        // allow one minute per question.
        if (testType == 9) {
            numeroDePerguntas = getIntent().getIntExtra("numeroDePerguntas", 10);
            testTime = numeroDePerguntas;
        }

        // Review mode only changes how things are shown. The question set and answers come from
        // the intent untouched.
        if (reverTeste) {

            SetTitle(getString(testType == 9 ? R.string.reverdesafio : R.string.reverteste));
            ShowActionBar(true);

            // A challenge review names the opponent in the subtitle. Otherwise the subtitle passed
            // in is shown when it matches the approved or failed label.
            if (testType == 9 && receiver_name != null) {
                SetSubtitle(String.format(getString(R.string.desafiowith), receiver_name));
            } else if (testType != 9 && subTitle.equals(getString(R.string.reproved)) || subTitle.equals(getString(R.string.aproved))) {
                SetSubtitle(subTitle);
            }

            timer.setVisibility(View.GONE);

            ajuda.setBackgroundResource(R.drawable.ic_ajuda);

            // The star tip waits until the help tip has been shown once, and SetQuestionTexts
            // below is what sets that flag. The two tips therefore appear in separate reviews.
            if (prefsPerfil.getString("popuphelp", "").equals("false") && !currentCategory.equals("A+B")) {
                StarTip();
            }


        } else {
            SetTitle("CATEGORIA " + currentCategory);
            // A question set in the intent means an interrupted test is being resumed. Challenges
            // always go through GenerateRandomQuestions, which keeps the sent set when there is a
            // challenge id.
            if (questionNumbers != null && testType != 9) {
                GenerateRecoveredQuestions();
            } else {
                GenerateRandomQuestions(false);
            }
            // Outside review the same button pauses the test. Challenges hide it, so they cannot
            // be paused this way.
            ajuda.setBackgroundResource(R.drawable.ic_pause);
            ShowActionBar(false);
            if (testType == 9) {
                ajuda.setVisibility(View.INVISIBLE);
            }
        }

        if (currentCategory.equals("A+B")) {
            favorite.setVisibility(View.INVISIBLE);
        }

        // The star plays a pop animation and toggles whether the current question is saved.
        favorite.setOnClickListener(view -> {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            favorite.startAnimation(AnimationUtils.loadAnimation(ActivityTestProgress.this, R.anim.popup));
            Favorite();
        });

        ajuda.setOnClickListener(view -> {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            ajuda.startAnimation(AnimationUtils.loadAnimation(ActivityTestProgress.this, R.anim.popup));
            if (reverTeste) {
                // Non-premium users see explanations only for questions whose 0-based index is
                // even. For example, question number 5 (index 4) opens help, while number 6 (index
                // 5) shows the premium dialog.
                if (isPremium || !((((questionNumbers[numeroPergunta] - 1) % 2) != 0))) {
                    if (isNetworkAvailable()) {
                        // The help screen receives the question's id, category, image, correct
                        // answer and texts, all taken at the same 0-based index.
                        Intent intent = new Intent(getApplicationContext(), ActivityAjuda.class);
                        intent.putExtra("uid", perguntaNumberArr[questionNumbers[numeroPergunta] - 1]);
                        intent.putExtra("cat", catArr[questionNumbers[numeroPergunta] - 1]);
                        intent.putExtra("image", imagesArr[questionNumbers[numeroPergunta] - 1]);
                        intent.putExtra("certa", certaArr[questionNumbers[numeroPergunta] - 1]);
                        intent.putExtra("pergunta", perguntasArr[questionNumbers[numeroPergunta] - 1]);
                        intent.putExtra("resposta1", resposta1Arr[questionNumbers[numeroPergunta] - 1]);
                        intent.putExtra("resposta2", resposta2Arr[questionNumbers[numeroPergunta] - 1]);
                        intent.putExtra("resposta3", resposta3Arr[questionNumbers[numeroPergunta] - 1]);
                        startActivity(intent);
                    } else {
                        ShowMessage(getString(R.string.connecttointernet2), R.drawable.ic_warning);
                    }
                } else {
                    PremiumDialog();
                }
            } else {
                // Pausing cancels the timer. The dialog's continue button starts a new one from
                // the remaining countDownTimer milliseconds.
                countDown.cancel();
                testRunning = false;
                ShowMessage(getString(R.string.pausedtesttext), R.drawable.ic_pausesign, new DialogButtons(getString(R.string.continuetest), view1 -> StartCountDown()));
            }
        });

        pergAnt.setOnClickListener(view -> {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            PreviousQuestion();
        });

        pergSeg.setOnClickListener(view -> {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            NextQuestion();
        });


        // Tapping the image opens it full screen with a shared-element transition. openImage keeps
        // onPause from treating this as leaving the test.
        imgView.setOnClickListener(view -> {
            if (imageBitmap != null) {
                openImage = true;
                Intent intent = new Intent(ActivityTestProgress.this, ActivityOpenPhoto.class);
                ActivityOpenPhoto.bitmap = imageBitmap;
                intent.putExtra("AjustPhoto", true);
                startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(ActivityTestProgress.this, imgView, Objects.requireNonNull(ViewCompat.getTransitionName(imgView))).toBundle());
            }
        });


        // Each answer row records its number for the current slot and restyles the rows, which
        // also saves progress. Unless the "autoadvance" preference is turned off, it then moves on
        // after a short delay.
        resposta1View.setOnClickListener(view -> {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            chosenAnswer[numeroPergunta] = 1;
            SetAnswerButtonStyle(1);

            if ((prefsPerfil.getString("autoadvance", "true")).equals("true")) {
                GoToNextQuestion();
            }
        });
        resposta2View.setOnClickListener(view -> {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            chosenAnswer[numeroPergunta] = 2;
            SetAnswerButtonStyle(2);

            if ((prefsPerfil.getString("autoadvance", "true")).equals("true")) {
                GoToNextQuestion();
            }
        });
        resposta3View.setOnClickListener(view -> {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            chosenAnswer[numeroPergunta] = 3;
            SetAnswerButtonStyle(3);

            if ((prefsPerfil.getString("autoadvance", "true")).equals("true")) {
                GoToNextQuestion();
            }
        });


        // The card, the question and the answer rows pop in one after another, each 100 ms after
        // the one before. A row shares one Animation object with its number and profile markers so
        // they move together.
        Animation a = AnimationUtils.loadAnimation(ActivityTestProgress.this, R.anim.popup_buttons);
        a.setStartOffset(100);
        cv.startAnimation(a);

        a = AnimationUtils.loadAnimation(ActivityTestProgress.this, R.anim.popup_buttons);
        a.setStartOffset(200);
        perguntaView.startAnimation(a);

        Animation answer1Animation = AnimationUtils.loadAnimation(ActivityTestProgress.this, R.anim.popup_buttons);
        answer1Animation.setStartOffset(300);
        resposta1View.startAnimation(answer1Animation);
        resposta1number.startAnimation(answer1Animation);
        resposta1profile1.startAnimation(answer1Animation);
        resposta1profile2.startAnimation(answer1Animation);

        a = AnimationUtils.loadAnimation(ActivityTestProgress.this, R.anim.popup_buttons);
        a.setStartOffset(400);
        resposta2View.startAnimation(a);
        resposta2number.startAnimation(a);
        resposta2profile1.startAnimation(a);
        resposta2profile2.startAnimation(a);

        // The third row is animated only when the current question has a third answer. If the set
        // is empty the index fails, and the exception is caught and logged.
        try {
            if (!resposta3Arr[questionNumbers[numeroPergunta] - 1].equals("")) {
                a = AnimationUtils.loadAnimation(ActivityTestProgress.this, R.anim.popup_buttons);
                a.setStartOffset(500);
                resposta3View.startAnimation(a);
                resposta3number.startAnimation(a);
                resposta3profile1.startAnimation(a);
                resposta3profile2.startAnimation(a);
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        a = AnimationUtils.loadAnimation(ActivityTestProgress.this, R.anim.popup_buttons);
        a.setStartOffset(600);
        findViewById(R.id.gridlayout).startAnimation(a);

        // Uses the position saved in the profile preferences, which matches numeroPergunta after a
        // resume. An index outside chosenAnswer is caught and logged.
        try {
            SetAnswerButtonStyle(chosenAnswer[prefsPerfil.getInt("numeroPergunta", 0)]);
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        // Shows the first question only after the set has been drawn or restored above.
        SetQuestionTexts();


        // Looks the card up again by the same id FindViews used.
        cv = findViewById(R.id.imageViewCardBoard);

        // Sizes can only be read after layout has run, so the check waits for the first global
        // layout pass.
        final ScrollView scrollView = findViewById(R.id.buttonsPannel);
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Ensure you call it only once :
                scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Here you can get the size :)
                int contentHeight = findViewById(R.id.coiso).getHeight();
                // When the answers don't fit, let the image panel take the spare space and resize the card
                boolean shouldResizePhoto = ((scrollView.getHeight()) < (contentHeight + scrollView.getPaddingTop() + scrollView.getPaddingBottom()));
                if (shouldResizePhoto) {
                    RelativeLayout layoutImage = findViewById(R.id.imgPannel);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    params.gravity = Gravity.CENTER;
                    layoutImage.setLayoutParams(params);

                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f);
                    scrollView.setLayoutParams(params2);

                    // Keeps the card's aspect ratio by deriving its width from its height: a card
                    // 298 px high becomes 400 px wide (298 / 0.745).
                    int imageHeight = cv.getHeight();
                    int imageWidth = (int) (imageHeight / 0.745);

                    RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) cv.getLayoutParams();
                    params3.width = imageWidth;
                    params3.height = imageHeight;
                    cv.setLayoutParams(params3);
                }
            }
        });
    }

    /**
     * The 250 ms delay lets the chosen answer's highlight show before the next question replaces
     * it. Each call creates a new Handler on the calling thread's looper.
     */
    void GoToNextQuestion() {
        Handler handler = new Handler();
        handler.postDelayed(this::NextQuestion, 250);
    }

    /**
     * Leaving the screen cancels the timer and queues the pause dialog, so time does not run while
     * the activity is hidden. Opening the photo viewer is the one exception.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (!openImage) {
            if (countDown != null) {
                countDown.cancel();
            }
            if (testRunning) {
                testRunning = false;
                ShowMessage(getString(R.string.pausedtesttext), R.drawable.ic_pausesign, new DialogButtons(getString(R.string.continuetest), view -> StartCountDown()));
            }
        }
        openImage = false;
    }

    /**
     * Toggles the current question in the saved list by its 0-based index and updates the star. It
     * then saves the list and records the change time in seconds under "lastupdate".
     */
    void Favorite() {

        if (favoritasArray.contains(String.valueOf((questionNumbers[numeroPergunta] - 1)))) {
            favoritasArray.remove(String.valueOf((questionNumbers[numeroPergunta] - 1)));
            favorite.setBackgroundResource(R.drawable.ic_star_border);
        } else {
            favoritasArray.add(String.valueOf((questionNumbers[numeroPergunta] - 1)));
            favorite.setBackgroundResource(R.drawable.ic_star_fill);
            Toast.makeText(context, getString(R.string.questionsaved), Toast.LENGTH_SHORT).show();
        }

        SharedPreferences.Editor editor1 = prefsResultados.edit();
        editor1.putString("favoritas", new JSONArray(favoritasArray).toString());
        editor1.apply();

        long tsLong = System.currentTimeMillis() / 1000;
        SharedPreferences.Editor editor = prefsPerfil.edit();
        editor.putString("lastupdate", Long.toString(tsLong));
        editor.apply();
    }

    /**
     * Does nothing on the first question. Otherwise it shows the previous question with its
     * recorded answer styled.
     */
    void PreviousQuestion() {
        if (numeroPergunta > 0) {
            numeroPergunta--;
            SetQuestionTexts();
            pergSeg.setVisibility(View.VISIBLE);
            SetAnswerButtonStyle(chosenAnswer[numeroPergunta]);
            pergAnt.startAnimation(AnimationUtils.loadAnimation(this, R.anim.popup));
        }
    }

    /**
     * Moves forward through the set. On the last question a live test asks whether to finish;
     * review stays put and hides the next arrow.
     */
    void NextQuestion() {

        pergSeg.startAnimation(AnimationUtils.loadAnimation(this, R.anim.popup));
        if (numeroPergunta < (questionNumbers.length - 1)) {
            numeroPergunta++;
            pergAnt.setVisibility(View.VISIBLE);
            SetQuestionTexts();
            SetAnswerButtonStyle(chosenAnswer[numeroPergunta]);
        } else {
            if (!reverTeste) {
                ShowEndWindow();
            }
        }

        // In review the next arrow disappears once the last question is reached. PreviousQuestion
        // makes it visible again.
        if (numeroPergunta == (questionNumbers.length - 1) && reverTeste) {
            pergSeg.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows the question at numeroPergunta: texts, arrows, star, image and, in challenge review,
     * the player markers. Every array is read at questionNumbers[numeroPergunta] - 1.
     */
    void SetQuestionTexts() {
        String questionNumber = "" + (numeroPergunta + 1);
        questionNumberView.setText(questionNumber);
        perguntaView.setText(perguntasArr[questionNumbers[numeroPergunta] - 1]);
        resposta1View.setText(resposta1Arr[questionNumbers[numeroPergunta] - 1]);
        resposta2View.setText(resposta2Arr[questionNumbers[numeroPergunta] - 1]);
        if (reverTeste) {
            resposta1View.setClickable(false);
            resposta2View.setClickable(false);
            resposta3View.setClickable(false);
        }

        // Questions with only two answers store an empty third answer, which hides the third row
        // and its number.
        if (resposta3Arr[questionNumbers[numeroPergunta] - 1].equals("")) {
            resposta3View.setVisibility(View.INVISIBLE);
            resposta3number.setVisibility(View.INVISIBLE);
        } else {
            resposta3View.setText(resposta3Arr[questionNumbers[numeroPergunta] - 1]);
            resposta3View.setVisibility(View.VISIBLE);
            resposta3number.setVisibility(View.VISIBLE);
        }

        if (numeroPergunta == 0) {
            pergAnt.setVisibility(View.INVISIBLE);
        } else {
            pergAnt.setVisibility(View.VISIBLE);
        }

        if (reverTeste) {
            if (!currentCategory.equals("A+B")) {
                PopupHelpTip();
            }
        }

        if (!favoritasArray.contains(String.valueOf((questionNumbers[numeroPergunta] - 1)))) {
            favorite.setBackgroundResource(R.drawable.ic_star_border);
        } else {
            favorite.setBackgroundResource(R.drawable.ic_star_fill);
        }

        // Releases the previous question's bitmap before loading the next image. imageBitmap stays
        // null while no image is loaded, which also disables the tap-to-open handler.
        if (imageBitmap != null) {
            imageBitmap.recycle();
            imageBitmap = null;
        }

        // Review uses DST, which ignores the mask and shows the image as is. A live test uses
        // DST_IN, which keeps the image only where the mask is opaque.
        if (reverTeste) {
            mask.setPorterDuffXferMode(android.graphics.PorterDuff.Mode.DST);
        } else {
            mask.setPorterDuffXferMode(android.graphics.PorterDuff.Mode.DST_IN);
        }

        // Images are read from assets at "imgs<category>/<image>.jpg". When no drawable results,
        // the blurred backdrop is cleared instead.
        imgView.setImageDrawable(getDrawableFromAsset("imgs" + catArr[questionNumbers[numeroPergunta] - 1] + "/" + imagesArr[questionNumbers[numeroPergunta] - 1] + ".jpg"));
        if (imgView.getDrawable() != null) {
            imageBitmap = ((BitmapDrawable) imgView.getDrawable()).getBitmap();
            // The backdrop is a blurred copy made with radius 2 after downsampling by 8.
            Blurry.with(context).radius(2).sampling(8).from(imageBitmap).into(imgViewBlur);
        } else {
            imgViewBlur.setImageDrawable(null);
        }

        // In challenge review every marker is hidden first, then each player's marker is shown on
        // the row they chose at this position. A position beyond a player's list shows no marker
        // for that player.
        if (reverTeste && testType == 9) {
            resposta1profile1.setVisibility(View.GONE);
            resposta1profile2.setVisibility(View.GONE);
            resposta2profile1.setVisibility(View.GONE);
            resposta2profile2.setVisibility(View.GONE);
            resposta3profile1.setVisibility(View.GONE);
            resposta3profile2.setVisibility(View.GONE);

            if (sender_chosenArray.size() > numeroPergunta) {
                if (sender_chosenArray.get(numeroPergunta).equals("1")) {
                    resposta1profile1.setVisibility(View.VISIBLE);
                } else if (sender_chosenArray.get(numeroPergunta).equals("2")) {
                    resposta2profile1.setVisibility(View.VISIBLE);
                } else if (sender_chosenArray.get(numeroPergunta).equals("3")) {
                    resposta3profile1.setVisibility(View.VISIBLE);
                }
            }

            if (receiver_chosenArray.size() > numeroPergunta) {

                if (receiver_chosenArray.get(numeroPergunta).equals("1")) {
                    resposta1profile2.setVisibility(View.VISIBLE);
                } else if (receiver_chosenArray.get(numeroPergunta).equals("2")) {
                    resposta2profile2.setVisibility(View.VISIBLE);
                } else if (receiver_chosenArray.get(numeroPergunta).equals("3")) {
                    resposta3profile2.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Reveal mode applies in review, or in test types 5 and 7 once the slot has an answer; it
     * locks the rows and colours right and wrong answers. Otherwise mode 0 clears the selection
     * and modes 1 to 3 highlight that row. Either way, non-challenge tests then save the position
     * and answers for resuming.
     */
    public void SetAnswerButtonStyle(int mode) {


        if ((reverTeste || testType == 5 || testType == 7) && (chosenAnswer[numeroPergunta] != 0 || reverTeste)) {
            resposta1View.setClickable(false);
            resposta2View.setClickable(false);
            resposta3View.setClickable(false);
            // Example: with correct answer "2" and chosen 3, row 2 is green, row 3 red and row 1
            // neutral. With nothing chosen, rows 1 and 3 are both red.
            if (certaArr[questionNumbers[numeroPergunta] - 1].equals("1")) {
                resposta1View.setBackgroundResource(R.drawable.button_certo_transparent);
                resposta1number.setBackgroundResource(R.drawable.button_certo_transparent2);
                resposta1View.setTextColor(Color.WHITE);
                resposta1number.setTextColor(ContextCompat.getColor(this, R.color.white));
            } else {
                if (chosenAnswer[numeroPergunta] == 0) {
                    resposta1View.setBackgroundResource(R.drawable.button_errado_transparent);
                    resposta1number.setBackgroundResource(R.drawable.button_errado_transparent2);
                    resposta1View.setTextColor(Color.WHITE);
                    resposta1number.setTextColor(ContextCompat.getColor(this, R.color.white));
                } else if (chosenAnswer[numeroPergunta] == 1) {
                    resposta1View.setBackgroundResource(R.drawable.button_errado_transparent);
                    resposta1number.setBackgroundResource(R.drawable.button_errado_transparent2);
                    resposta1View.setTextColor(Color.WHITE);
                    resposta1number.setTextColor(ContextCompat.getColor(this, R.color.white));
                } else {
                    resposta1View.setBackgroundResource(R.drawable.button_radius_transparent);
                    resposta1number.setBackgroundResource(R.drawable.button_radius_transparent2);
                    resposta1View.setTextColor(ContextCompat.getColor(this, R.color.black));
                    resposta1number.setTextColor(ContextCompat.getColor(this, R.color.answerLetter));
                }
            }
            if (certaArr[questionNumbers[numeroPergunta] - 1].equals("2")) {
                resposta2View.setBackgroundResource(R.drawable.button_certo_transparent);
                resposta2number.setBackgroundResource(R.drawable.button_certo_transparent2);
                resposta2View.setTextColor(Color.WHITE);
                resposta2number.setTextColor(ContextCompat.getColor(this, R.color.white));
            } else {
                if (chosenAnswer[numeroPergunta] == 0) {
                    resposta2View.setBackgroundResource(R.drawable.button_errado_transparent);
                    resposta2number.setBackgroundResource(R.drawable.button_errado_transparent2);
                    resposta2View.setTextColor(Color.WHITE);
                    resposta2number.setTextColor(ContextCompat.getColor(this, R.color.white));
                } else if (chosenAnswer[numeroPergunta] == 2) {
                    resposta2View.setBackgroundResource(R.drawable.button_errado_transparent);
                    resposta2number.setBackgroundResource(R.drawable.button_errado_transparent2);
                    resposta2View.setTextColor(Color.WHITE);
                    resposta2number.setTextColor(ContextCompat.getColor(this, R.color.white));
                } else {
                    resposta2View.setBackgroundResource(R.drawable.button_radius_transparent);
                    resposta2number.setBackgroundResource(R.drawable.button_radius_transparent2);
                    resposta2View.setTextColor(ContextCompat.getColor(this, R.color.black));
                    resposta2number.setTextColor(ContextCompat.getColor(this, R.color.answerLetter));
                }
            }
            if (certaArr[questionNumbers[numeroPergunta] - 1].equals("3")) {
                resposta3View.setBackgroundResource(R.drawable.button_certo_transparent);
                resposta3number.setBackgroundResource(R.drawable.button_certo_transparent2);
                resposta3View.setTextColor(Color.WHITE);
                resposta3number.setTextColor(ContextCompat.getColor(this, R.color.white));
            } else {
                if (chosenAnswer[numeroPergunta] == 0) {
                    resposta3View.setBackgroundResource(R.drawable.button_errado_transparent);
                    resposta3number.setBackgroundResource(R.drawable.button_errado_transparent2);
                    resposta3View.setTextColor(Color.WHITE);
                    resposta3number.setTextColor(ContextCompat.getColor(this, R.color.white));
                } else if (chosenAnswer[numeroPergunta] == 3) {
                    resposta3View.setBackgroundResource(R.drawable.button_errado_transparent);
                    resposta3number.setBackgroundResource(R.drawable.button_errado_transparent2);
                    resposta3View.setTextColor(Color.WHITE);
                    resposta3number.setTextColor(ContextCompat.getColor(this, R.color.white));
                } else {
                    resposta3View.setBackgroundResource(R.drawable.button_radius_transparent);
                    resposta3number.setBackgroundResource(R.drawable.button_radius_transparent2);
                    resposta3View.setTextColor(ContextCompat.getColor(this, R.color.black));
                    resposta3number.setTextColor(ContextCompat.getColor(this, R.color.answerLetter));
                }
            }


            // An unanswered question in reveal mode shows a warning. Its button stores a flag that
            // stops the warning from showing again.
            if (chosenAnswer[numeroPergunta] == 0) {
                if (!(prefsPerfil.getString("unansweredquestion", "")).equals("true")) {
                    ShowMessage(getString(R.string.unwansweredquestiontitle), getString(R.string.unwansweredquestion), R.drawable.ic_warning, new DialogButtons(getString(R.string.readandunderstood), view -> {
                        SharedPreferences.Editor editor = prefsPerfil.edit();
                        editor.putString("unansweredquestion", "true");
                        editor.apply();
                    }));
                }
            }

        } else {
            // Only mode 0 turns clicks back on. This undoes the lock that a previous reveal-mode
            // question left on the shared views.
            if (mode == 0) {
                resposta1View.setClickable(true);
                resposta2View.setClickable(true);
                resposta3View.setClickable(true);
                resposta1View.setBackgroundResource(R.drawable.button_radius_transparent);
                resposta1number.setBackgroundResource(R.drawable.button_radius_transparent2);
                resposta2View.setBackgroundResource(R.drawable.button_radius_transparent);
                resposta2number.setBackgroundResource(R.drawable.button_radius_transparent2);
                resposta3View.setBackgroundResource(R.drawable.button_radius_transparent);
                resposta3number.setBackgroundResource(R.drawable.button_radius_transparent2);
                resposta1View.setTextColor(ContextCompat.getColor(this, R.color.black));
                resposta2View.setTextColor(ContextCompat.getColor(this, R.color.black));
                resposta3View.setTextColor(ContextCompat.getColor(this, R.color.black));
                resposta1number.setTextColor(ContextCompat.getColor(this, R.color.answerLetter));
                resposta2number.setTextColor(ContextCompat.getColor(this, R.color.answerLetter));
                resposta3number.setTextColor(ContextCompat.getColor(this, R.color.answerLetter));
            } else if (mode == 1) {
                resposta1View.setBackgroundResource(R.drawable.button_lowradius_selected);
                resposta1number.setBackgroundResource(R.drawable.button_lowradius_selected2);
                resposta2View.setBackgroundResource(R.drawable.button_radius_transparent);
                resposta2number.setBackgroundResource(R.drawable.button_radius_transparent2);
                resposta3View.setBackgroundResource(R.drawable.button_radius_transparent);
                resposta3number.setBackgroundResource(R.drawable.button_radius_transparent2);
                resposta1number.setTextColor(ContextCompat.getColor(this, R.color.white));
                resposta2number.setTextColor(ContextCompat.getColor(this, R.color.answerLetter));
                resposta3number.setTextColor(ContextCompat.getColor(this, R.color.answerLetter));
            } else if (mode == 2) {
                resposta2View.setBackgroundResource(R.drawable.button_lowradius_selected);
                resposta2number.setBackgroundResource(R.drawable.button_lowradius_selected2);
                resposta1View.setBackgroundResource(R.drawable.button_radius_transparent);
                resposta1number.setBackgroundResource(R.drawable.button_radius_transparent2);
                resposta3View.setBackgroundResource(R.drawable.button_radius_transparent);
                resposta3number.setBackgroundResource(R.drawable.button_radius_transparent2);
                resposta1number.setTextColor(ContextCompat.getColor(this, R.color.answerLetter));
                resposta2number.setTextColor(ContextCompat.getColor(this, R.color.white));
                resposta3number.setTextColor(ContextCompat.getColor(this, R.color.answerLetter));
            } else if (mode == 3) {
                resposta3View.setBackgroundResource(R.drawable.button_lowradius_selected);
                resposta3number.setBackgroundResource(R.drawable.button_lowradius_selected2);
                resposta1View.setBackgroundResource(R.drawable.button_radius_transparent);
                resposta1number.setBackgroundResource(R.drawable.button_radius_transparent2);
                resposta2View.setBackgroundResource(R.drawable.button_radius_transparent);
                resposta2number.setBackgroundResource(R.drawable.button_radius_transparent2);
                resposta1number.setTextColor(ContextCompat.getColor(this, R.color.answerLetter));
                resposta2number.setTextColor(ContextCompat.getColor(this, R.color.answerLetter));
                resposta3number.setTextColor(ContextCompat.getColor(this, R.color.white));
            }
        }

        // Runs on every styling call, including navigation, so the stored answers always match the
        // screen. GenerateRecoveredQuestions reads these keys back.
        if (testType != 9) {
            SharedPreferences.Editor editor = prefsPerfil.edit();
            JSONArray jsArray = new JSONArray();
            for (int s : chosenAnswer) {
                jsArray.put(s);
            }
            editor.putInt("numeroPergunta", numeroPergunta);
            editor.putString("chosenAnswer", jsArray.toString());
            editor.apply();
        }

    }

    /**
     * Counts unanswered slots among the first numeroDePerguntas and asks for confirmation, putting
     * the count in the message when some remain. Cancelling keeps the test running.
     */
    void ShowEndWindow() {

        int respostasNaoFeitas = 0;
        for (int n = 0; n < numeroDePerguntas; n++) {
            if (chosenAnswer[n] == 0) {
                respostasNaoFeitas++;
            }
        }
        if (respostasNaoFeitas == 0) {
            ShowMessage(getString(R.string.answeredallquestions),
                    R.drawable.ic_verified, new DialogButtons(getString(R.string.endtest), view -> TerminarTeste()), new DialogButtons(getString(R.string.cancel), view -> {
                    }));
        } else if (respostasNaoFeitas > 0) {
            ShowMessage(getString(R.string.attention), String.format(getString(R.string.attentionyoustillhave), ("" + respostasNaoFeitas)),
                    R.drawable.ic_warning, new DialogButtons(getString(R.string.endtest), view -> TerminarTeste()), new DialogButtons(getString(R.string.cancel), view -> {
                    }));
        }
    }

    /**
     * Scores and records the finished test, then opens the result screen. It runs from the end
     * dialog or when the timer runs out.
     */
    void TerminarTeste() {

        // Per-theme tallies sized to temas. Only questions whose theme appears in that list are
        // counted.
        temasErr = new int[temas.length];
        temasCer = new int[temas.length];

        List<Integer> erradasArr = new ArrayList<>();
        int dificuldade = 0;
        for (int i = 0; i < numeroDePerguntas; i++) {
            // A slot counts as wrong whenever the chosen number differs from the correct one, so
            // unanswered slots (0) are wrong too. Only answered wrong questions are listed and
            // have their per-question "errada" counter raised.
            if (chosenAnswer[i] != Integer.parseInt(certaArr[questionNumbers[i] - 1])) {
                respostasErradas++;
                if (chosenAnswer[i] != 0) {
                    erradasArr.add(questionNumbers[i]);
                    int qntVistas = prefsResultados.getInt("errada" + (questionNumbers[i] - 1), 0);
                    SharedPreferences.Editor editor = prefsResultados.edit();
                    editor.putInt("errada" + (questionNumbers[i] - 1), (qntVistas + 1));
                    editor.apply();
                }

                for (int j = 0; j < temas.length; j++) {
                    if (temas[j].equals(temasArr[questionNumbers[i] - 1])) {
                        temasErr[j]++;
                        // Only test type 0 also raises a running wrong count per theme name in the
                        // results file.
                        if (testType == 0) {
                            int qntVistas = prefsResultados.getInt(temasArr[questionNumbers[i] - 1], 0);
                            SharedPreferences.Editor editor = prefsResultados.edit();
                            editor.putInt(temasArr[questionNumbers[i] - 1], (qntVistas + 1));
                            editor.apply();
                        }
                    }
                }
            } else {

                for (int j = 0; j < temas.length; j++) {
                    if (temas[j].equals(temasArr[questionNumbers[i] - 1])) {
                        temasCer[j]++;
                    }
                }

            }
            // Sums the difficulty values of the drawn questions. The total goes to the result
            // screen and into the exam entry.
            dificuldade = dificuldade + tryParse(difArr[questionNumbers[i] - 1]);
        }

        // The timer is stopped before leaving so its onFinish cannot run this method again.
        countDown.cancel();
        testRunning = false;

        // A+B tests and challenges leave the per-category statistics untouched. A challenge result
        // is posted only when the profile has a uid.
        if (currentCategory.equals("A+B") || testType == 9) {
            if (testType == 9 && !prefsPerfil.getString("uid", "").equals("")) {
                new PostData2(questionNumbers, chosenAnswer, (numeroDePerguntas - respostasErradas)).execute();
            }

        } else {


            // These totals are committed by the apply in the pass/fail branch further down, which
            // uses the same editor.
            SharedPreferences.Editor editor = prefsResultados.edit();
            editor.putInt("erradas", (respostasErradas + prefsResultados.getInt("erradas", 0)));
            editor.putInt("certas", (numeroDePerguntas - respostasErradas + prefsResultados.getInt("certas", 0)));
            editor.putInt("time", elapsedSeconds + prefsResultados.getInt("time", 0));

            // Pass rule: at most a tenth of the questions wrong, using integer division. For
            // example, 30 questions allow 3 wrong, and 10 questions allow 1.
            JSONObject resultados = new JSONObject();
            try {
                Date dateNow = new Date();
                @SuppressLint("SimpleDateFormat") DateFormat dateFormat = new SimpleDateFormat("d MMM kk:mm", Locale.getDefault());

                resultados.put("data", dateFormat.format(dateNow));
                resultados.put("tipoteste", testName);
                resultados.put("erradas", respostasErradas);
                resultados.put("aprovacao", respostasErradas <= (numeroDePerguntas / 10));
                resultados.put("dificuldade", dificuldade);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("fodase", "Erro: " + e.toString());
            }

            // "exames" keeps the newest result first and holds at most 10 entries: the new one
            // plus the first 9 older ones.
            try {
                JSONArray resultadosAntigos = null;
                JSONArray resultados2Array = new JSONArray();
                String exames = prefsResultados.getString("exames", "[]");
                resultadosAntigos = new JSONArray(exames);
                resultados2Array.put(resultados);
                for (int k = 0; k < resultadosAntigos.length(); k++) {
                    if (k < 9) {
                        resultados2Array.put((resultadosAntigos.get(k)));
                    }
                }

                SharedPreferences.Editor editor2 = prefsResultados.edit();
                editor2.putString("exames", resultados2Array.toString());
                editor2.apply();

            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("fodase", "Erro: " + e);
            }

            if (vistasArray.size() > 0) {
                SharedPreferences.Editor editor1 = prefsResultados.edit();
                editor1.putString("vistas", new JSONArray(vistasArray).toString());
                editor1.apply();
            }

            int aprovado = 0;

            if (respostasErradas > (numeroDePerguntas / 10)) {
                aprovado = 0;
            } else {
                aprovado = 1;
            }


            // The daily entry: "d" is the finish time in seconds, plus pass and wrong counts to be
            // added into that day's total.
            JSONObject obj1 = new JSONObject();
            try {
                obj1.put("d", System.currentTimeMillis() / 1000);
                obj1.put("aprovados", aprovado);
                obj1.put("erradas", respostasErradas);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("fodase", "Erro: " + e);
            }

            // Start of today in local time, in seconds, used to compare entries by day.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            long timestamp = cal.getTimeInMillis() / 1000;


            // "exames2" holds one entry per day, newest first. If the first entry falls on today,
            // its pass and wrong counts are added to; otherwise the new entry is inserted at
            // position 0. Only the first entry is ever examined.
            try {
                JSONArray resultadosAntigos = null;
                String exames2 = prefsResultados.getString("exames2", "[]");
                resultadosAntigos = new JSONArray(exames2);

                if (resultadosAntigos.length() == 0) {
                    resultadosAntigos.put(obj1);
                } else {
                    for (int k = 0; k < resultadosAntigos.length(); k++) {
                        if (k == 0) {
                            long carimbo = (Long.parseLong(resultadosAntigos.getJSONObject(k).getString("d"))) * 1000;
                            Calendar cal1 = Calendar.getInstance();
                            cal1.setTimeInMillis(carimbo);
                            cal1.set(Calendar.HOUR_OF_DAY, 0);
                            cal1.set(Calendar.MINUTE, 0);
                            cal1.set(Calendar.SECOND, 0);
                            long examTimeStamp = cal1.getTimeInMillis() / 1000;
                            if (timestamp == examTimeStamp) {
                                int aprovadoAntigo = tryParse(resultadosAntigos.getJSONObject(k).get("aprovados"));
                                int aprovadoNovo = aprovadoAntigo + aprovado;
                                resultadosAntigos.getJSONObject(k).put("aprovados", aprovadoNovo);
                                int erradasAntigo = tryParse(resultadosAntigos.getJSONObject(k).get("erradas"));
                                int erradasNovo = erradasAntigo + respostasErradas;
                                resultadosAntigos.getJSONObject(k).put("erradas", erradasNovo);
                            } else {
                                addToPos(0, obj1, resultadosAntigos);
                            }
                        }
                    }
                }

                // Drops days that started at least 7 × 86400 seconds before today. With today
                // starting at T, an entry from T − 604800 is removed, so today and the six days
                // before remain. Walking backwards keeps the indexes valid while removing.
                for (int k = resultadosAntigos.length() - 1; k >= 0; k--) {
                    long carimbo = (Long.parseLong(resultadosAntigos.getJSONObject(k).getString("d"))) * 1000;
                    Calendar cal1 = Calendar.getInstance();
                    cal1.setTimeInMillis(carimbo);
                    cal1.set(Calendar.HOUR_OF_DAY, 0);
                    cal1.set(Calendar.MINUTE, 0);
                    cal1.set(Calendar.SECOND, 0);
                    long examTimeStamp = cal1.getTimeInMillis() / 1000;
                    long weekSeconds = 86400 * 7;

                    if (!(timestamp - weekSeconds >= examTimeStamp)) {
                    } else {
                        resultadosAntigos.remove(k);
                    }
                }

                SharedPreferences.Editor editor2 = prefsResultados.edit();
                editor2.putString("exames2", resultadosAntigos.toString());
                editor2.apply();

            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("fodase", "Erro: " + e.toString());
            }


            // The upload runs after the history above was saved. Because apply updates the
            // in-memory preferences at once, PostData reads the new values.
            if (respostasErradas > (numeroDePerguntas / 10)) {
                if (!prefsPerfil.getString("uid", "").equals("")) {
                    new PostData(0, 1, (numeroDePerguntas - respostasErradas), respostasErradas, erradasArr).execute();
                }
                editor.putInt("reprovado", (prefsResultados.getInt("reprovado", 0) + 1));
                editor.apply();
            } else {
                if (!prefsPerfil.getString("uid", "").equals("")) {
                    new PostData(1, 0, (numeroDePerguntas - respostasErradas), respostasErradas, erradasArr).execute();
                }
                editor.putInt("aprovado", (prefsResultados.getInt("aprovado", 0) + 1));
                editor.apply();
            }
        }

        // Clears the resume keys so the next launch does not offer to continue this test.
        // Challenges never wrote them.
        if (testType != 9) {
            SharedPreferences.Editor editor = prefsPerfil.edit();
            editor.remove("questionNumbers");
            editor.remove("type");
            editor.remove("numeroPergunta");
            editor.remove("chosenAnswer");
            editor.remove("cat");
            editor.remove("bools");
            editor.remove("temas");
            editor.remove("testName");
            editor.remove("perguntasDificeis");
            editor.remove("dificulty");
            editor.remove("restSeconds");
            editor.apply();
        }

        // The player's own answers become the receiver list passed to the result screen, as a JSON
        // array string such as "[1,0,3]".
        try {
            receiver_chosen = new JSONArray(chosenAnswer).toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Challenges go to the challenge result screen and every other type to the test result
        // screen. Both receive the same extras.
        Intent intent = new Intent(context, testType == 9 ? ActivityDesafioResult.class : ActivityTestResult.class);
        intent.putExtra("cat", currentCategory);
        intent.putExtra("type", testType);

        intent.putExtra("sender_corrects", sender_corrects);

        intent.putExtra("numeroDePerguntas", numeroDePerguntas);
        intent.putExtra("erradas", respostasErradas);
        intent.putExtra("timeUsed", elapsedSeconds);
        intent.putExtra("testTime", testTime);
        intent.putExtra("receiver_name", receiver_name);

        intent.putExtra("bools", bools);
        intent.putExtra("temas", temas);
        intent.putExtra("temasCer", temasCer);
        intent.putExtra("temasErr", temasErr);
        intent.putExtra("nome", testName);
        // "very hard" (4) was drawn as 4..9 hard questions; a new test draws again
        intent.putExtra("dificulty", Math.min(dificulty, 4));
        intent.putExtra("dificuldade", dificuldade);
        intent.putExtra("questionNumbers", questionNumbers);
        intent.putExtra("chosenAnswer", chosenAnswer);

        intent.putExtra("sender_chosen", sender_chosen);
        intent.putExtra("receiver_chosen", receiver_chosen);

        intent.putExtra("receiver_uid", receiver_uid);
        intent.putExtra("sender_uid", sender_uid);

        intent.putStringArrayListExtra("favoritasArray", favoritasArray);
        intent.putExtra("perguntasDificeis", perguntasDificeis);

        GoToActivity(intent, true);

        ShowInterstitialAd();
    }


    /**
     * Binds every view. The profile markers get the challenge pictures here only when those static
     * bitmaps are set.
     */
    public void FindViews() {
        questionNumberView = findViewById(R.id.numeropergunta);
        timer = findViewById(R.id.timer);
        imgView = findViewById(R.id.imageView);
        imgViewBlur = findViewById(R.id.imageViewBlur);
        mask = findViewById(R.id.mask);
        cv = findViewById(R.id.imageViewCardBoard);
        perguntaView = findViewById(R.id.pergunta);
        resposta1View = findViewById(R.id.resposta1);
        resposta2View = findViewById(R.id.resposta2);
        resposta3View = findViewById(R.id.resposta3);
        resposta1number = findViewById(R.id.resposta1number);
        resposta2number = findViewById(R.id.resposta2number);
        resposta3number = findViewById(R.id.resposta3number);
        pergSeg = findViewById(R.id.pergseguinte);
        pergAnt = findViewById(R.id.perganterior);
        favorite = findViewById(R.id.favorite);
        ajuda = findViewById(R.id.ajuda);
        resposta1profile1 = findViewById(R.id.resposta1profile1);
        resposta1profile2 = findViewById(R.id.resposta1profile2);
        resposta2profile1 = findViewById(R.id.resposta2profile1);
        resposta2profile2 = findViewById(R.id.resposta2profile2);
        resposta3profile1 = findViewById(R.id.resposta3profile1);
        resposta3profile2 = findViewById(R.id.resposta3profile2);

        if (sender_profile != null) {
            resposta1profile1.setImageBitmap(sender_profile);
            resposta2profile1.setImageBitmap(sender_profile);
            resposta3profile1.setImageBitmap(sender_profile);
        }
        if (receiver_profile != null) {
            resposta1profile2.setImageBitmap(receiver_profile);
            resposta2profile2.setImageBitmap(receiver_profile);
            resposta3profile2.setImageBitmap(receiver_profile);
        }

    }

    /**
     * Fills questionNumbers one slot at a time, rejecting candidates by the rules of testType
     * until one fits. With linear true the first candidate for slot i is i + 1; otherwise
     * candidates come from nextInt(length + 1), that is 0 to length. In a freshly allocated array,
     * 0 is always rejected because the slot being filled still holds 0. Non-challenge sets are
     * then shuffled and saved, and the timer starts at the full test time.
     */
    public void GenerateRandomQuestions(boolean linear) {
        numeroPergunta = 0;
        respostasErradas = 0;
        chosenAnswer = new int[numeroDePerguntas];
        // A challenge with an id keeps the question set it was launched with. Any other test gets
        // a fresh array.
        if (testType != 9 || desafio_uid == null) {
            questionNumbers = new int[numeroDePerguntas];
        }
        favoritasArray = new ArrayList<>();
        notEnoughUnseenQuestionsWindow = true;

        Random gerador = new Random();
        // Resolves the "very hard" level once per draw: 4 becomes a random count from 4 to 9, and
        // the resolved value is the one saved.
        dificulty = dificulty == 4 ? gerador.nextInt(6) + 4 : dificulty;

        try {
            // Seen and saved lists are merged in from the results file. A malformed stored string
            // is logged and skipped.
            JSONArray vistas = new JSONArray(prefsResultados.getString("vistas", "[]"));

            for (int f = 0; f < vistas.length(); f++) {
                vistasArray.add(vistas.getString(f));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            JSONArray favoritas = new JSONArray(prefsResultados.getString("favoritas", "[]"));

            for (int f = 0; f < favoritas.length(); f++) {
                favoritasArray.add(favoritas.getString(f));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < questionNumbers.length; i++) {
            int pergNumber = linear ? i + 1 : gerador.nextInt(perguntasArr.length + 1);
            switch (testType) {
                case 0:
                case 5:
                case 9:

                    // Types 0, 5 and 9 only require that the number is not already used in this
                    // set.
                    while (FoundDuplicate(pergNumber, i)) {
                        pergNumber = gerador.nextInt(perguntasArr.length + 1);
                    }
                    break;
                case 1:
                    // Type 1 also requires the question's theme to pass ThemeNotMatch for this
                    // slot.
                    while (FoundDuplicate(pergNumber, i) || ThemeNotMatch(pergNumber, i)) {
                        pergNumber = gerador.nextInt(perguntasArr.length + 1);
                    }
                    break;
                case 2:
                    // Type 2 prefers questions not yet seen. Once every question has been seen, it
                    // shows a notice once and falls back to any unused question.
                    if ((perguntasArr.length - vistasArray.size()) <= 0) {
                        if (notEnoughUnseenQuestionsWindow) {
                            notEnoughUnseenQuestionsWindow = false;
                            ShowMessage(getString(R.string.youstartedaexam));
                        }
                        while (FoundDuplicate(pergNumber, i)) {
                            pergNumber = gerador.nextInt(perguntasArr.length + 1);
                        }
                    } else {
                        while (FoundDuplicate(pergNumber, i) || (vistasArray.contains(String.valueOf(pergNumber)))) {
                            pergNumber = gerador.nextInt(perguntasArr.length + 1);
                        }
                    }
                    break;
                case 4:
                case 7:
                    // Types 4 and 7 build a combined set: slots 0 to 9 take category "A" questions
                    // and the rest take category "B". The shuffle mixes them later.
                    if (i < 10) {
                        while (FoundDuplicate(pergNumber, i) || !(catArr[pergNumber - 1].equals("A"))) {
                            pergNumber = gerador.nextInt(perguntasArr.length + 1);
                        }
                    } else {
                        while (FoundDuplicate(pergNumber, i) || !(catArr[pergNumber - 1].equals("B"))) {
                            pergNumber = gerador.nextInt(perguntasArr.length + 1);
                        }
                    }
                    break;
                case 3:
                    // Type 3 picks numbers straight from the hard-question list passed in, which
                    // must not be empty.
                    pergNumber = perguntasDificeis[gerador.nextInt(perguntasDificeis.length)];
                    while (FoundDuplicate(pergNumber, i)) {
                        pergNumber = perguntasDificeis[gerador.nextInt(perguntasDificeis.length)];
                    }
                    break;
                case 6:
                    // Type 6 mixes hard and other questions according to dificulty, through
                    // NotHardQuestion.
                    while (FoundDuplicate(pergNumber, i) || NotHardQuestion(pergNumber, i)) {
                        pergNumber = gerador.nextInt(perguntasArr.length + 1);
                    }
                    break;
                case 8:
                    if (i < 10) {
                        // Type 8 reads the hard list in two halves: entries 0 to 199 for the ten
                        // "A" slots and entries 200 to 399 for the rest. It retries until the
                        // category matches, so the list needs at least 400 entries.
                        pergNumber = perguntasDificeis[gerador.nextInt(200)];
                        while (FoundDuplicate(pergNumber, i) || !(catArr[pergNumber - 1].equals("A"))) {
                            pergNumber = perguntasDificeis[gerador.nextInt(200)];
                        }
                    } else {
                        pergNumber = perguntasDificeis[gerador.nextInt(200) + 200];
                        while (FoundDuplicate(pergNumber, i) || !(catArr[pergNumber - 1].equals("B"))) {
                            pergNumber = perguntasDificeis[gerador.nextInt(200) + 200];
                        }
                    }
                    break;
            }

            // The challenge receiver keeps the sender's number for this slot and only marks it
            // seen. Everyone else stores the number just drawn.
            if (testType == 9 && receiver_uid.equals(prefsPerfil.getString("uid", ""))) {
                if (!vistasArray.contains(String.valueOf(questionNumbers[i]))) {
                    vistasArray.add(String.valueOf(questionNumbers[i]));
                }
            } else {
                if (!vistasArray.contains(String.valueOf(pergNumber))) {
                    vistasArray.add(String.valueOf(pergNumber));
                }
                questionNumbers[i] = pergNumber;
            }
        }
        // Challenges skip the shuffle, so each position still lines up with the per-position
        // answer lists shown in challenge review. Other tests shuffle and store their setup under
        // the keys TerminarTeste later removes.
        if (testType != 9) {
            ShuffleArray(questionNumbers);
            SharedPreferences.Editor editor = prefsPerfil.edit();
            JSONArray jsArray = new JSONArray();
            for (int n : questionNumbers) {
                jsArray.put(n);
            }
            if (bools != null) {
                JSONArray jsonArr = new JSONArray();
                for (boolean b : bools) {
                    jsonArr.put(b);
                }
                editor.putString("bools", jsonArr.toString());
            }
            if (perguntasDificeis != null) {
                JSONArray jsonArr = new JSONArray();
                for (int a : perguntasDificeis) {
                    jsonArr.put(a);
                }
                editor.putString("perguntasDificeis", jsonArr.toString());
            }
            if (temas != null) {
                JSONArray jsonArr = new JSONArray();
                for (String t : temas) {
                    jsonArr.put(t);
                }
                editor.putString("temas", jsonArr.toString());
            }
            editor.putString("questionNumbers", jsArray.toString());
            editor.putInt("type", testType);
            editor.putString("cat", currentCategory);
            editor.putString("testName", testName);
            editor.putInt("dificulty", dificulty);
            editor.apply();
        }
        // Full test time in milliseconds; for example 25 minutes gives 1,500,000.
        countDownTimer = testTime * 60000;
        StartCountDown();
    }

    /**
     * Rebuilds an interrupted test from the intent's question set plus the saved position, answers
     * and remaining seconds in the profile preferences. The timer starts only when the user taps
     * continue in the dialog shown at the end.
     */
    public void GenerateRecoveredQuestions() {
        JSONArray chosenAnswersArray;

        numeroPergunta = prefsPerfil.getInt("numeroPergunta", 0);
        chosenAnswer = new int[numeroDePerguntas];
        favoritasArray = new ArrayList<>();

        try {
            JSONArray vistas = new JSONArray(prefsResultados.getString("vistas", "[]"));

            for (int f = 0; f < vistas.length(); f++) {
                vistasArray.add(vistas.getString(f));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            JSONArray favoritas = new JSONArray(prefsResultados.getString("favoritas", "[]"));

            for (int f = 0; f < favoritas.length(); f++) {
                favoritasArray.add(favoritas.getString(f));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        try {
            // Saved answers are copied by index into an array sized for the category. A malformed
            // value, or a list longer than the array, is caught and the remaining slots stay 0.
            chosenAnswersArray = new JSONArray(prefsPerfil.getString("chosenAnswer", "[]"));
            for (int j = 0; j < chosenAnswersArray.length(); j++) {
                chosenAnswer[j] = tryParse(chosenAnswersArray.get(j));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Every question of the resumed set is marked seen.
        for (int arr : questionNumbers) {
            if (!vistasArray.contains(String.valueOf(arr))) {
                vistasArray.add(String.valueOf(arr));
            }
        }
        // Remaining time comes from the last saved tick. When none was saved, it defaults to the
        // full test time.
        countDownTimer = (prefsPerfil.getInt("restSeconds", testTime * 60) * 1000);

        ShowMessage(getString(R.string.returnedtesttext), R.drawable.ic_pausesign, new DialogButtons(getString(R.string.continuetest), view -> StartCountDown()));
    }


    /**
     * Starts a fresh one-second countdown from countDownTimer. Every pause cancels the old timer
     * and calls this again.
     */
    void StartCountDown() {

        countDown = new CountDownTimer(countDownTimer, 1000) {
            public void onTick(long millisUntilFinished) {
                // The flag is set on each tick, so onPause shows its dialog only once the timer
                // has actually ticked.
                testRunning = true;
                // Example for a 30-minute test: at 1,499,400 ms left, restSeconds is 1499. The
                // display reads 24:59 with the seconds in smaller type, and elapsedSeconds is 1800
                // − 1499 = 301.
                restSeconds = (int) millisUntilFinished / 1000;
                elapsedSeconds = (testTime * 60) - restSeconds;
                countDownTimer = countDownTimer - 1000;
                displaySeconds = restSeconds % 60;
                displayMinutes = (restSeconds / 60) % 60;

                @SuppressLint("DefaultLocale") String minutes = String.format(Locale.getDefault(), "%02d", (int) displayMinutes);
                @SuppressLint("DefaultLocale") String seconds = String.format(Locale.getDefault(), "%02d", (int) displaySeconds);

                timer.setText(Html.fromHtml(minutes + ":<small>" + seconds + "</small>"));

                // The warnings fire on the ticks that land on exactly 300 and 60 seconds left.
                if (restSeconds == 300) {
                    Toast.makeText(context, getString(R.string.remains5minutes), Toast.LENGTH_SHORT).show();
                }
                if (restSeconds == 60) {
                    Toast.makeText(context, getString(R.string.remains1minutes), Toast.LENGTH_SHORT).show();
                }

                // Non-challenge tests save the remaining seconds on every tick for
                // GenerateRecoveredQuestions.
                if (testType != 9) {
                    SharedPreferences.Editor editor = prefsPerfil.edit();
                    editor.putInt("restSeconds", restSeconds);
                    editor.apply();
                }

            }

            // Running out of time finishes the test directly, without the end dialog.
            public void onFinish() {
                testRunning = false;
                TerminarTeste();
            }
        };
        countDown.start();
    }

    /**
     * Returns true when the question does not suit the slot: slots below dificulty reject
     * difficulty "0", and later slots reject "1". With dificulty 3, slots 0 to 2 get questions not
     * marked "0" and slots 3 onward get questions not marked "1"; the shuffle then mixes them.
     */
    boolean NotHardQuestion(int pergunta, int questao) {
        boolean notHard = false;
        if (questao >= dificulty) {
            if (difArr[pergunta - 1].equals("1")) {
                notHard = true;
            }
        } else {
            if (difArr[pergunta - 1].equals("0")) {
                notHard = true;
            }
        }
        return notHard;
    }

    /**
     * Returns true when the question's theme is outside the selected ones, unless the first flag
     * is set, which accepts every theme. In categories C and D some later slots accept any
     * question: from slot 6 with only theme 2 selected, from slot 11 with only theme 3, and from
     * slot 17 with exactly themes 2 and 3.
     */
    boolean ThemeNotMatch(int pergunta, int questao) {
        boolean notMatch = false;
        List<String> temasSelecionadas = new ArrayList<>();

        // bools and temas must line up by index, since each true flag picks the theme at the same
        // position.
        for (int a = 0; a < bools.length; a++) {
            if (bools[a]) {
                temasSelecionadas.add(temas[a]);
            }
        }
        // Only themes 2 and 3 of C and D hold fewer questions than a test
        boolean small = currentCategory.equals("C") || currentCategory.equals("D");
        if (small && ((questao >= 6 && temasSelecionadas.size() == 1 && bools[2]) || (questao >= 11 && temasSelecionadas.size() == 1 && bools[3]))) {

        } else if (small && questao >= 17 && temasSelecionadas.size() == 2 && bools[2] && bools[3]) {

        } else if (!bools[0] && !temasSelecionadas.contains(temasArr[pergunta - 1])) {
            notMatch = true;
        }

        return notMatch;
    }

    /**
     * Checks slots 0 to max inclusive, so the slot being filled counts too. In a fresh array that
     * slot holds 0, which rejects the candidate 0.
     */
    boolean FoundDuplicate(int pergNumber, int max) {
        boolean foundDuplicate = false;
        for (int j = 0; j <= max; j++) {
            if (questionNumbers[j] == pergNumber) {
                foundDuplicate = true;
            }
        }
        return foundDuplicate;
    }

    /**
     * Fisher–Yates shuffle in place: each position, from the end down, swaps with a random
     * position at or before it.
     */
    void ShuffleArray(int[] array) {
        Random rgen = new Random();
        for (int i = array.length - 1; i > 0; i--) {
            int index = rgen.nextInt(i + 1);
            int a = array[index];
            array[index] = array[i];
            array[i] = a;
        }
    }

    /**
     * Any menu item, including the action bar's up button, closes the activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        CloseActivity();
        return true;
    }

    /**
     * In a live test, back opens the end dialog instead of leaving. In review it closes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (!reverTeste) {
            ShowEndWindow();
        } else {
            CloseActivity();
        }
    }

    /**
     * Points at the help button the first time a review shows a question, and not again once
     * "popuphelp" is "false"; that flag also gates StarTip in onCreate. The text differs for
     * premium users.
     */
    public void PopupHelpTip() {
        String subtext = isPremium ? "Pedir ajuda!" : "Ver solução!";
        if (!(prefsPerfil.getString("popuphelp", "")).equals("false")) {
            new ShowCaseView.Builder(this)
                    .withTypedPosition(new ViewPosition(ajuda))
                    .withTypedRadius(new Radius(100))
                    .withContent(subtext)
                    .build()
                    .show(this);
            SharedPreferences.Editor editor = prefsPerfil.edit();
            editor.putString("popuphelp", "false");
            editor.apply();
        }
    }

    /**
     * Points at the save button while "popupstar" is not "false", and sets it to "false" right
     * after showing.
     */
    public void StarTip() {
        if (!(prefsPerfil.getString("popupstar", "")).equals("false")) {
            new ShowCaseView.Builder(this)
                    .withTypedPosition(new ViewPosition(favorite))
                    .withTypedRadius(new Radius(100))
                    .withContent("Guardar Pergunta.")
                    .build()
                    .show(this);
            SharedPreferences.Editor editor = prefsPerfil.edit();
            editor.putString("popupstar", "false");
            editor.apply();
        }
    }

    /**
     * Uploads a finished category test in the background. It sends account fields from the
     * profile, this test's counts and wrong question numbers, and the stored history, seen and
     * saved lists as they are at that moment.
     */
    private class PostData extends AsyncTask<String, Void, String> {
        RequestHandler rh = new RequestHandler();
        int aprovado, reprovado, certas, erradas;
        Long tsLong;
        List<Integer> erradasArr;

        PostData(int aprovado, int reprovado, int certas, int erradas, List<Integer> erradasArr) {
            super();

            this.aprovado = aprovado;
            this.reprovado = reprovado;
            this.certas = certas;
            this.erradas = erradas;
            this.erradasArr = erradasArr;
            // The timestamp is taken at construction and saved as "lastupdate" once the request
            // returns, whatever the response.
            tsLong = System.currentTimeMillis() / 1000;
        }

        @Override
        protected String doInBackground(String... strings) {

            HashMap<String, String> params = new HashMap<>();
            params.put("uid", prefsPerfil.getString("uid", ""));
            params.put("email", prefsPerfil.getString("email", ""));
            params.put("pass", prefsPerfil.getString("pass", ""));

            params.put("cat", currentCategory);
            params.put("certas", "" + certas);
            params.put("erradas", "" + erradas);
            params.put("aprovados", "" + aprovado);
            params.put("reprovados", "" + reprovado);
            // Wrong answered questions are sent as a JSON array of 1-based question numbers, such
            // as "[12,40]".
            params.put("rerradas", new JSONArray(erradasArr).toString());
            params.put("exames", prefsResultados.getString("exames", "[]"));
            params.put("exames2", prefsResultados.getString("exames2", "[]"));
            params.put("vistas", prefsResultados.getString("vistas", "[]"));
            params.put("favoritas", prefsResultados.getString("favoritas", "[]"));
            params.put("time", "" + elapsedSeconds);
            params.put("lastupdate", tsLong.toString());

            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_post.php", params);
        }

        @Override
        protected void onPostExecute(String JSON) {
            SharedPreferences.Editor editor = prefsPerfil.edit();
            editor.putString("lastupdate", tsLong.toString());
            editor.apply();
        }
    }

    /**
     * Uploads a challenge result: the question set and answers as JSON arrays in play order, the
     * number correct, and whichever challenge fields are not null. The response is ignored.
     */
    private class PostData2 extends AsyncTask<String, Void, String> {
        RequestHandler rh = new RequestHandler();
        int certas;
        JSONArray questionNumbersJsonArray = new JSONArray();
        JSONArray chosenJsonArray = new JSONArray();

        PostData2(int[] questionNumbers, int[] chosenAnswers, int correct) {
            super();

            for (int n : questionNumbers) {
                questionNumbersJsonArray.put(n);
            }
            for (int n : chosenAnswers) {
                chosenJsonArray.put(n);
            }
            certas = correct;
        }

        @Override
        protected String doInBackground(String... strings) {

            HashMap<String, String> params = new HashMap<>();
            if (desafio_uid != null) {
                params.put("desafio_uid", desafio_uid);
            }
            if (sender_corrects != null) {
                params.put("sender_corrects", sender_corrects);
            }
            if (sender_uid != null) {
                params.put("sender_uid", sender_uid);
            }

            params.put("certas", "" + certas);

            params.put("uid", prefsPerfil.getString("uid", ""));
            params.put("receiver_uid", receiver_uid);
            params.put("cat", currentCategory);
            params.put("questions", questionNumbersJsonArray.toString());
            params.put("chosen", chosenJsonArray.toString());

            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_post_desafio.php", params);
        }

        @Override
        protected void onPostExecute(String JSON) {

        }
    }

}
