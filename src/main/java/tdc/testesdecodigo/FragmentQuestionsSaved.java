/*
 * Shows a read-only pager over one category's quiz questions, with the correct answer highlighted
 * and the answer rows not clickable. `index` chooses which questions are listed: 1 lists favorites
 * stored as JSON in a per-category preferences file, 2 lists questions failed more than once,
 * most-failed first, and 3 lists ids returned by a server POST. GetQuestions loads parallel string
 * arrays once, and `questionNumbers` holds positions into those arrays. `numeroPergunta` is the
 * cursor into `questionNumbers`, and every display, star, help and delete action reads that pair.
 * onCreateView must find the views, load the arrays and open `prefsResultados` before one of the
 * Generate methods builds the list.
 */
package tdc.testesdecodigo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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
import androidx.fragment.app.Fragment;

import com.christophesmet.android.views.maskableframelayout.MaskableFrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import jp.wasabeef.blurry.Blurry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentQuestionsSaved extends Fragment {
    /**
     * Set in onCreateView only when the host is an ActivityHome; colors, preferences, question
     * data, subtitle and dialogs all go through it.
     */
    ActivityHome activityMain;
    /**
     * Category letter; it must be set before onCreateView because the switch there reads it. It
     * picks the tint, the question arrays, the preferences file, the image asset folder and the
     * server's "cat" field.
     */
    public String categoria;
    /**
     * Mode selector read by onCreateView, SetQuestionTexts, SetSubTitle and setUserVisibleHint: 1
     * favorites, 2 most failed, 3 server helps.
     */
    public int index = 0;
    /**
     * Set when the page becomes visible before its view exists; onCreateView then applies the
     * subtitle and clears the flag.
     */
    private boolean pendingSubTitle;

    private LinearLayout loadingContainer, noContentContainer, noContentContainer2, noContentContainer3;
    private Button favorite,ajuda;
    private ImageView pergSeg, pergAnt, imgView, imgViewBlur;
    private TextView questionNumberView, perguntaView, resposta1View, resposta2View,resposta3View;
    TextView resposta1number, resposta2number, resposta3number;

    /**
     * Parallel arrays with one entry per question position in the category; a value from
     * questionNumbers indexes all of them at once.
     */
    private String[] catArr, perguntaNumberArr, perguntasArr, resposta1Arr, resposta2Arr, resposta3Arr, certaArr,imagesArr;
    /**
     * Cursor into questionNumbers, not into the parallel arrays; 0 is the first listed question.
     */
    private int numeroPergunta = 0;
    /**
     * Question positions shown, in display order; emptied at the start of each Generate method.
     */
    private int[] questionNumbers = new int[0];
    /**
     * Used only in mode 2: failure counts kept index-aligned with questionNumbers so SetSubTitle
     * can read the count at the cursor.
     */
    private int[] mostFailedAnswersCount = new int[0];
    RelativeLayout layout;
    /**
     * In-memory copy of the "favoritas" JSON, holding question positions as decimal strings such
     * as "12".
     */
    private List<String> favoritasArray = new ArrayList<>();
    private SharedPreferences prefsResultados;
    MaskableFrameLayout mask;
    /**
     * Bitmap of the image now shown; it is recycled before the next one loads and is passed to the
     * full-screen viewer.
     */
    private Bitmap imageBitmap;
    private View root;
    /**
     * Set only when the host is an ActivityQuestionsSaved; its `item` menu entry is shown only for
     * a non-empty mode 3 list.
     */
    private ActivityQuestionsSaved parentActivity;

    public FragmentQuestionsSaved() {    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_questionssaved, container, false);
        root.findViewById(R.id.appbar).setVisibility(View.GONE);

        if (getActivity() instanceof ActivityHome) // @TODO: remover este instanceof
            activityMain = (ActivityHome) getActivity();

        if (getActivity() instanceof ActivityQuestionsSaved) // @TODO: remover este instanceof
            parentActivity = (ActivityQuestionsSaved) getActivity();

        // Views must be bound before the switch below tints them and before any Generate method
        // fills them.
        FindViews(root);

        //Mudar cores dos elementos de acordo com a categoria
        GetQuestions(categoria); // vai buscar as perguntas
        // Tints the question, number, arrows, star and help button with the category color; a
        // letter other than A to D keeps the layout colors.
        switch (categoria) {
            case "A":
                perguntaView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activityMain, R.color.catA)));
                questionNumberView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activityMain, R.color.catA)));
                pergAnt.setColorFilter(ContextCompat.getColor(activityMain, R.color.catA), android.graphics.PorterDuff.Mode.SRC_IN);
                pergSeg.setColorFilter(ContextCompat.getColor(activityMain, R.color.catA), android.graphics.PorterDuff.Mode.SRC_IN);
                favorite.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activityMain, R.color.catA)));
                ajuda.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activityMain, R.color.catA)));
                break;
            case "B":
                perguntaView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activityMain, R.color.catB)));
                questionNumberView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activityMain, R.color.catB)));
                pergAnt.setColorFilter(ContextCompat.getColor(activityMain, R.color.catB), android.graphics.PorterDuff.Mode.SRC_IN);
                pergSeg.setColorFilter(ContextCompat.getColor(activityMain, R.color.catB), android.graphics.PorterDuff.Mode.SRC_IN);
                favorite.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activityMain, R.color.catB)));
                ajuda.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activityMain, R.color.catB)));
                break;
            case "C":
                perguntaView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activityMain, R.color.catC)));
                questionNumberView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activityMain, R.color.catC)));
                pergAnt.setColorFilter(ContextCompat.getColor(activityMain, R.color.catC), android.graphics.PorterDuff.Mode.SRC_IN);
                pergSeg.setColorFilter(ContextCompat.getColor(activityMain, R.color.catC), android.graphics.PorterDuff.Mode.SRC_IN);
                favorite.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activityMain, R.color.catC)));
                ajuda.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activityMain, R.color.catC)));
                break;
            case "D":
                perguntaView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activityMain, R.color.catD)));
                questionNumberView.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activityMain, R.color.catD)));
                pergAnt.setColorFilter(ContextCompat.getColor(activityMain, R.color.catD), android.graphics.PorterDuff.Mode.SRC_IN);
                pergSeg.setColorFilter(ContextCompat.getColor(activityMain, R.color.catD), android.graphics.PorterDuff.Mode.SRC_IN);
                favorite.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activityMain, R.color.catD)));
                ajuda.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(activityMain, R.color.catD)));
                break;
        }

        // One preferences file per category, for example "resultadosA".
        prefsResultados = activityMain.getSharedPreferences("resultados" + categoria, Context.MODE_PRIVATE);
        // Each Generate method reads prefsResultados, so it must be opened first; any other index
        // leaves the list empty and fills nothing.
        if (index == 1) GenerateFavoriteQuestions();
        else if (index == 2) GenerateFailedQuestions();
        else if (index == 3) GenerateHelpsQuestions();

        favorite.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            favorite.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.popup));
            Favorite();
        });

        ajuda.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            // Help is free for even question positions and otherwise needs premium: position 4
            // opens help for everyone, position 5 shows the premium dialog unless isPremium is
            // set.
            if(ActivityHome.isPremium || questionNumbers[numeroPergunta] % 2 == 0) {
                Intent intent = new Intent(activityMain, ActivityAjuda.class);
                // Every extra is read from the same position in the parallel arrays, so the help
                // screen shows exactly the question on screen.
                intent.putExtra("uid", perguntaNumberArr[questionNumbers[numeroPergunta]]);
                intent.putExtra("cat", catArr[questionNumbers[numeroPergunta]]);
                intent.putExtra("image", imagesArr[questionNumbers[numeroPergunta]]);
                intent.putExtra("certa", certaArr[questionNumbers[numeroPergunta]]);
                intent.putExtra("pergunta", perguntasArr[questionNumbers[numeroPergunta]]);
                intent.putExtra("resposta1", resposta1Arr[questionNumbers[numeroPergunta]]);
                intent.putExtra("resposta2", resposta2Arr[questionNumbers[numeroPergunta]]);
                intent.putExtra("resposta3", resposta3Arr[questionNumbers[numeroPergunta]]);
                startActivity(intent);
            }else
                activityMain.PremiumDialog();
        });

        pergAnt.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            PreviousQuestion();
        });

        pergSeg.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            NextQuestion();
        });

        //Clicar na imagen para ver em fullscreen
        imgView.setOnClickListener(v -> {
            // imageBitmap is null when the current question had no loadable image, so the tap does
            // nothing then.
            if(imageBitmap != null){
                Intent intent = new Intent(activityMain, ActivityOpenPhoto.class);
                // The bitmap reaches the viewer through a static field instead of intent extras.
                ActivityOpenPhoto.bitmap = imageBitmap;
                intent.putExtra("AjustPhoto", true);
                // Shared-element transition that animates imgView into the viewer under its
                // transition name.
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activityMain, imgView, ViewCompat.getTransitionName(imgView));
                activityMain.startActivity(intent, options.toBundle());
            }
        });


        // Applies a subtitle that setUserVisibleHint deferred because the view did not exist yet.
        if (pendingSubTitle) {
            SetSubTitle();
            pendingSubTitle = false;
        }

        return root;
    }

    /**
     * After the next layout pass, checks whether the answer panel's content is taller than its
     * scroll view. If it is, the image panel takes the spare weight and the card's width is
     * recomputed from its height.
     */
    void ResizeImage() {

        final CardView cv = root.findViewById(R.id.imageViewCardBoard);

        final ScrollView scrollView = root.findViewById(R.id.buttonsPannel);

        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Removing the listener first makes each ResizeImage call act on a single
                        // layout pass.
                        scrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        int contentHeight = root.findViewById(R.id.coiso).getHeight();
                        // True when the scroll view's padding plus the inner content height
                        // exceeds its own height, meaning the answers would need scrolling.
                        boolean shouldResizePhoto = scrollView.getHeight() < scrollView.getPaddingTop() + contentHeight + scrollView.getPaddingBottom(); // Verifica se deve ajustar ou não.

                        if(shouldResizePhoto) {

                            RelativeLayout layoutImage = root.findViewById(R.id.imgPannel);
                            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            linearLayoutParams.gravity = Gravity.CENTER;
                            linearLayoutParams.weight = 1.0f;

                            layoutImage.setLayoutParams(linearLayoutParams);
                            LinearLayout.LayoutParams linearLayoutParams2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            linearLayoutParams2.weight = 0;

                            scrollView.setLayoutParams(linearLayoutParams2);

                            // The card height is read after the weights change; this is the height
                            // the width is derived from.
                            final int height = cv.getHeight();

                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) cv.getLayoutParams();
                            // Keeps the card at a fixed aspect: a height of 415 px gives a width
                            // of (int)(415 / 0.83) = 500 px.
                            layoutParams.width = (int) (height/0.83);
                            layoutParams.height = height;
                            cv.setLayoutParams(layoutParams);

                        }
                    }
                });
    }

    /**
     * Called when the pager shows or hides this page. On show, the parent's menu item is shown
     * only in mode 3 with a non-empty list, and the subtitle is set now or deferred until the view
     * exists.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // In mode 3 the list may still be empty while the request is pending; SetList updates
            // the menu item again when the answer arrives.
            if (questionNumbers.length > 0 && index == 3) {
                parentActivity.item.setVisible(true);
            } else if(parentActivity != null) {
                parentActivity.item.setVisible(false);
            }
            if (getView() == null) {
                pendingSubTitle = true;
            } else SetSubTitle();
        }
    }

    /**
     * Resets the cursor and lists. The favorites are loaded only so the star shows the right
     * state. Positions failed more than once are then collected with their counts, and both arrays
     * are sorted together by count, highest first.
     */
    void GenerateFailedQuestions() { //Gera array com os indexes das perguntas que errou mais do que 1 vez
        numeroPergunta = 0;
        questionNumbers = new int[0];
        mostFailedAnswersCount = new int[0];
        favoritasArray.clear();

        try {
            // A missing key parses as "[]", an empty list; malformed JSON keeps any entries
            // already added and only logs the error.
            JSONArray jsonArray = new JSONArray(prefsResultados.getString("favoritas", "[]"));
            for(int i = 0; jsonArray.length() > i; i++){
                favoritasArray.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < perguntasArr.length; i++) { //Adiciona a questionNumbers todas as perguntas que errou mais do que 1 vez
            // Failure counts are stored per position, for example "errada7" for position 7; a
            // count of 1 or less is left out.
            if (prefsResultados.getInt("errada" + i, 0) > 1) {
                // Both arrays grow by one slot per match, so their lengths and positions stay
                // paired.
                questionNumbers = Arrays.copyOf(questionNumbers, questionNumbers.length + 1);
                mostFailedAnswersCount = Arrays.copyOf(mostFailedAnswersCount, mostFailedAnswersCount.length + 1);
                questionNumbers[questionNumbers.length - 1] = i;
                mostFailedAnswersCount[mostFailedAnswersCount.length - 1] = prefsResultados.getInt("errada" + i, 0);
            }
        }


        //Bubble sort mostFailedAnswersCount
        for (int i = 1; i < mostFailedAnswersCount.length; i++) {
            for (int j = 0; j < mostFailedAnswersCount.length - i; j++) {
                // Swaps both arrays together so each position keeps its count. Counts [2,5,3] with
                // positions [10,11,12] end as [5,3,2] with [11,12,10].
                if (mostFailedAnswersCount[j] <= mostFailedAnswersCount[j + 1]) {
                    int aux = mostFailedAnswersCount[j];
                    mostFailedAnswersCount[j] = mostFailedAnswersCount[j + 1];
                    mostFailedAnswersCount[j + 1] = aux;

                    int aux2 = questionNumbers[j];
                    questionNumbers[j] = questionNumbers[j + 1];
                    questionNumbers[j + 1] = aux2;
                }
            }
        }

        // With nothing to show there is nothing to star, so the star is hidden.
        if (questionNumbers.length == 0) favorite.setVisibility(View.INVISIBLE);

        // SetQuestionTexts shows the first question or the empty message, then ResizeImage fits
        // the layout to that content.
        SetQuestionTexts();

        ResizeImage();
    }

    /**
     * Lists favorites in the order they are stored in "favoritas", turning each string back into a
     * position with activityMain.tryParse.
     */
    void GenerateFavoriteQuestions() { //Gera as perguntas favoritas
        numeroPergunta = 0;
        questionNumbers = new int[0];
        favoritasArray.clear();
        try {
            JSONArray jsonArray = new JSONArray(prefsResultados.getString("favoritas", "[]"));
            for(int i = 0; jsonArray.length() > i; i++){
                favoritasArray.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < favoritasArray.size(); i++) {
            questionNumbers = Arrays.copyOf(questionNumbers, questionNumbers.length + 1);
            // Writing at i is valid because questionNumbers was emptied above and grows by one per
            // entry.
            questionNumbers[i] = activityMain.tryParse(favoritasArray.get(i));
        }
        if (questionNumbers.length == 0) favorite.setVisibility(View.INVISIBLE);


        SetQuestionTexts();

        ResizeImage();
    }

    /**
     * Loads favorites for the star state, shows the loading view and starts the server request;
     * the list itself is filled later by SetList.
     */
    void GenerateHelpsQuestions() { //Pede ao servidor as perguntas com ajudas
        numeroPergunta = 0;
        questionNumbers = new int[0];
        favoritasArray.clear();
        try {
            JSONArray jsonArray = new JSONArray(prefsResultados.getString("favoritas", "[]"));
            for(int i = 0; jsonArray.length() > i; i++){
                favoritasArray.add(jsonArray.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        layout.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.VISIBLE);
        // onPostExecute runs later on the main thread, so the list is still empty when the check
        // below runs.
        new GetHelpsQuestions().execute();

        // Always hides the star here; SetList shows it again once the server returns at least one
        // question.
        if (questionNumbers.length == 0) favorite.setVisibility(View.INVISIBLE);
    }

    /**
     * Fills the page from the question at the cursor: number, text, answers, star, arrows, image
     * and answer styles. With an empty list it hides the main layout and shows the empty message
     * for the current mode.
     */
    void SetQuestionTexts() { //Mete o texto da pergunta atual
        if (questionNumbers.length > 0) {
            // The shown number is one-based: cursor 0 shows "1".
            String numPerg = "" + (numeroPergunta + 1);
            questionNumberView.setText(numPerg);
            perguntaView.setText(perguntasArr[questionNumbers[numeroPergunta]]);
            resposta1View.setText(resposta1Arr[questionNumbers[numeroPergunta]]);
            resposta2View.setText(resposta2Arr[questionNumbers[numeroPergunta]]);
            // An empty third answer means a two-answer question, so its row and letter are hidden;
            // both are shown again for the next three-answer question.
            if (resposta3Arr[questionNumbers[numeroPergunta]].equals("")) {
                resposta3View.setVisibility(View.INVISIBLE);
                resposta3number.setVisibility(View.INVISIBLE);
            }else{
                resposta3View.setText(resposta3Arr[questionNumbers[numeroPergunta]]);
                resposta3View.setVisibility(View.VISIBLE);
                resposta3number.setVisibility(View.VISIBLE);
            }

            if (numeroPergunta == 0) {
                pergAnt.setVisibility(View.INVISIBLE);
            }

            // Favorites are stored as strings, so the position is converted with String.valueOf
            // before the lookup.
            if (!favoritasArray.contains(String.valueOf(questionNumbers[numeroPergunta])))
                favorite.setBackgroundResource(R.drawable.ic_star_border);
            else favorite.setBackgroundResource(R.drawable.ic_star_fill);

            // The next arrow shows only when a later question exists: hidden for a single question
            // and at the last one.
            if (questionNumbers.length > 1 && numeroPergunta != questionNumbers.length - 1) {
                pergSeg.setVisibility(View.VISIBLE);
            } else pergSeg.setVisibility(View.INVISIBLE);

            if (numeroPergunta == 0) {
                pergAnt.setVisibility(View.INVISIBLE);
            } else pergAnt.setVisibility(View.VISIBLE);

            // The previous bitmap is recycled before being replaced, since imageBitmap points at
            // the drawable currently shown.
            if(imageBitmap != null){
                imageBitmap.recycle();
                imageBitmap = null;
            }

            mask.setPorterDuffXferMode(PorterDuff.Mode.DST);
            // The asset path is the category folder plus the image name, for example "imgsB/" +
            // name + ".jpg".
            imgView.setImageDrawable(activityMain.getDrawableFromAsset("imgs"+ categoria + "/" + imagesArr[questionNumbers[numeroPergunta]] + ".jpg"));
            if(imgView.getDrawable() != null) {
                // The blurred copy is built from the same bitmap with radius 2 and sampling 8 and
                // drawn into the second image view.
                imageBitmap = ((BitmapDrawable)imgView.getDrawable()).getBitmap();
                Blurry.with(activityMain).radius(2).sampling(8).from(imageBitmap).into(imgViewBlur);
            }
            SetAnswerButtonStyle();
        } else {
            // Empty list: each mode has its own no-content view, and mode 3 also hides the loading
            // view it showed.
            layout.setVisibility(View.GONE);
            if (index == 1) noContentContainer2.setVisibility(View.VISIBLE);
            else if (index == 2) noContentContainer.setVisibility(View.VISIBLE);
            else if (index == 3) {
                noContentContainer3.setVisibility(View.VISIBLE);
                loadingContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * certaArr holds "1", "2" or "3" for the correct answer. The matching row gets the "certo"
     * style with white text, and the others are reset to neutral, because the same views are
     * reused for each question.
     */
    void SetAnswerButtonStyle(){
        //Resposta 1
        if (!certaArr[questionNumbers[numeroPergunta]].equals("1")) {
            resposta1View.setBackgroundResource(R.drawable.button_radius_transparent);
            resposta1number.setBackgroundResource(R.drawable.button_radius_transparent2);
            resposta1View.setTextColor(ContextCompat.getColor(activityMain, R.color.black));
            resposta1number.setTextColor(ContextCompat.getColor(activityMain, R.color.answerLetter));
        } else {
            resposta1View.setBackgroundResource(R.drawable.button_certo_transparent);
            resposta1number.setBackgroundResource(R.drawable.button_certo_transparent2);
            resposta1View.setTextColor(Color.WHITE);
            resposta1number.setTextColor(ContextCompat.getColor(activityMain, R.color.white));
        }

        //Resposta 2
        if (!certaArr[questionNumbers[numeroPergunta]].equals("2")) {
            resposta2View.setBackgroundResource(R.drawable.button_radius_transparent);
            resposta2number.setBackgroundResource(R.drawable.button_radius_transparent2);
            resposta2View.setTextColor(ContextCompat.getColor(activityMain, R.color.black));
            resposta2number.setTextColor(ContextCompat.getColor(activityMain, R.color.answerLetter));
        } else {
            resposta2View.setBackgroundResource(R.drawable.button_certo_transparent);
            resposta2number.setBackgroundResource(R.drawable.button_certo_transparent2);
            resposta2View.setTextColor(Color.WHITE);
            resposta2number.setTextColor(ContextCompat.getColor(activityMain, R.color.white));
        }

        //Resposta 3
        if (!certaArr[questionNumbers[numeroPergunta]].equals("3")) {
            resposta3View.setBackgroundResource(R.drawable.button_radius_transparent);
            resposta3number.setBackgroundResource(R.drawable.button_radius_transparent2);
            resposta3View.setTextColor(ContextCompat.getColor(activityMain, R.color.black));
            resposta3number.setTextColor(ContextCompat.getColor(activityMain, R.color.answerLetter));
        } else {
            resposta3View.setBackgroundResource(R.drawable.button_certo_transparent);
            resposta3number.setBackgroundResource(R.drawable.button_certo_transparent2);
            resposta3View.setTextColor(Color.WHITE);
            resposta3number.setTextColor(ContextCompat.getColor(activityMain, R.color.white));
        }
    }

    /**
     * Moves back one question, refreshes the page and animates the arrow only when the move
     * happens.
     */
    void PreviousQuestion() {
        if (numeroPergunta > 0) {
            numeroPergunta--;
            SetSubTitle();
            SetQuestionTexts();
            pergAnt.startAnimation(AnimationUtils.loadAnimation(activityMain, R.anim.popup));
        }
    }

    /**
     * Plays the arrow animation on every tap, even at the last question, but moves and refreshes
     * only when a later question exists.
     */
    void NextQuestion() {
        pergSeg.startAnimation(AnimationUtils.loadAnimation(activityMain, R.anim.popup));
        if (numeroPergunta < questionNumbers.length - 1) {
            numeroPergunta++;
            SetSubTitle();
            SetQuestionTexts();
        }
    }

    /**
     * In mode 2 the subtitle shows how often the current question was failed, read from the count
     * array aligned with the cursor. In other modes it is cleared only at the first question.
     */
    void SetSubTitle() { //Mete o subtitle do número de vezes que errou a pergunta, se o index for 2, caso contrario esta off
        if (index == 2 && questionNumbers.length > 0) {
            activityMain.SetSubtitle(String.format(getString(R.string.wrongtimes), "" + mostFailedAnswersCount[numeroPergunta]));
        } else if (numeroPergunta == 0) {
            activityMain.SetSubtitle("");
        }
    }

    /**
     * Binds every view used by this class. It also hides the timer view and makes the answers not
     * clickable, since this screen only reviews answers.
     */
    void FindViews(View root) {
        questionNumberView = root.findViewById(R.id.numeropergunta);
        imgView = root.findViewById(R.id.imageView);
        imgViewBlur = root.findViewById(R.id.imageViewBlur);
        mask = root.findViewById(R.id.mask);
        perguntaView = root.findViewById(R.id.pergunta);
        resposta1View = root.findViewById(R.id.resposta1);
        resposta2View = root.findViewById(R.id.resposta2);
        resposta3View = root.findViewById(R.id.resposta3);
        resposta1number = root.findViewById(R.id.resposta1number);
        resposta2number = root.findViewById(R.id.resposta2number);
        resposta3number = root.findViewById(R.id.resposta3number);
        pergSeg = root.findViewById(R.id.pergseguinte);
        pergAnt = root.findViewById(R.id.perganterior);
        layout = root.findViewById(R.id.mainContainer);
        loadingContainer = root.findViewById(R.id.loadingContainer);
        noContentContainer = root.findViewById(R.id.noContentContainer);
        noContentContainer2 = root.findViewById(R.id.noContentContainer2);
        noContentContainer3 = root.findViewById(R.id.noContentContainer3);
        favorite = root.findViewById(R.id.favorite);
        ajuda = root.findViewById(R.id.ajuda);
        root.findViewById(R.id.timer).setVisibility(View.GONE);
        //Disable touch
        resposta1View.setClickable(false);
        resposta2View.setClickable(false);
        resposta3View.setClickable(false);
    }

    /**
     * Toggles the current position in the favorites list, updates the star icon and writes the
     * whole list back as a JSON array such as ["3","17"]; the toast shows only when a question is
     * added.
     */
    void Favorite() { //Button da estrelinha
        if (!favoritasArray.contains(String.valueOf(questionNumbers[numeroPergunta]))) {
            favoritasArray.add(String.valueOf(questionNumbers[numeroPergunta]));
            favorite.setBackgroundResource(R.drawable.ic_star_fill);
            Toast.makeText(activityMain, getString(R.string.questionsaved), Toast.LENGTH_SHORT).show();
        } else {
            // On a List<String>, remove with a String argument removes by equality, not by index,
            // so the matching entry is the one dropped.
            favoritasArray.remove(String.valueOf(questionNumbers[numeroPergunta]));
            favorite.setBackgroundResource(R.drawable.ic_star_border);
        }

        SharedPreferences.Editor editor = prefsResultados.edit();
        editor.putString("favoritas", new JSONArray(favoritasArray).toString());
        editor.apply();


        // Seconds since the epoch: 12345678 ms is stored as "12345" under "lastupdate" in the
        // profile preferences.
        Long tsLong = System.currentTimeMillis()/1000;
        SharedPreferences.Editor editor2 = activityMain.prefsPerfil.edit();
        editor2.putString("lastupdate", tsLong.toString());
        editor2.apply();

    }

    /**
     * Loads the eight parallel arrays for one category from ActivityHome; text columns use a
     * language suffix, while ids, images and the correct answer do not.
     */
    void GetQuestions(String pCat) { //Vai buscar as perguntas todos os arrays com info da pergunta
        catArr = activityMain.GetQuestion("cat", pCat);
        perguntaNumberArr = activityMain.GetQuestion("numbers", pCat);
        perguntasArr = activityMain.GetQuestion("perguntas_"+activityMain.getLanguage(), pCat);
        resposta1Arr = activityMain.GetQuestion("resposta1_"+activityMain.getLanguage(), pCat);
        resposta2Arr = activityMain.GetQuestion("resposta2_"+activityMain.getLanguage(), pCat);
        resposta3Arr = activityMain.GetQuestion("resposta3_"+activityMain.getLanguage(), pCat);
        certaArr = activityMain.GetQuestion("certa", pCat);
        imagesArr = activityMain.GetQuestion("imgs", pCat);
    }

    /**
     * Expects a JSON object whose "result" array holds objects with an "id" string; each id
     * becomes one position in the list. On a JSON error, the entries parsed so far are kept and
     * the page is still drawn.
     */
    void SetList(String serverAnswer){
        try {
            JSONObject jsonObject = new JSONObject(serverAnswer);
            JSONArray jsonArray = jsonObject.getJSONArray("result");
            for( int i = 0; i < jsonArray.length(); i++){
                JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                questionNumbers = Arrays.copyOf(questionNumbers, questionNumbers.length + 1);
                // Writing at i is valid because GenerateHelpsQuestions emptied questionNumbers
                // before the request started.
                questionNumbers[i] = activityMain.tryParse(jsonObject1.getString("id"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SetQuestionTexts();
        ResizeImage();
        if (questionNumbers.length > 0) {
            // The menu item is changed only while this page is the visible one, so a hidden page
            // does not change the shared menu.
            if (getUserVisibleHint()) parentActivity.item.setVisible(true);
            // GenerateHelpsQuestions hid the star while the list was still empty
            favorite.setVisibility(View.VISIBLE);
            layout.setVisibility(View.VISIBLE);
            loadingContainer.setVisibility(View.GONE);
            noContentContainer3.setVisibility(View.GONE);
        } else if (getUserVisibleHint()) parentActivity.item.setVisible(false);
    }

    /**
     * Sends a request for the current question only when the list has one; the list changes only
     * after the server replies.
     */
    void EliminarPergunta(){
        if (questionNumbers.length > 0) {
            new EliminarPergunta().execute();
        }
    }

    /**
     * Posts the profile's uid, pass and the category, and returns the raw reply text, which
     * SetList parses on the main thread.
     */
    private class GetHelpsQuestions extends AsyncTask<String, Void, String> {
        RequestHandler rh = new RequestHandler();

        @Override
        protected String doInBackground(String... voids) {
            // Send Request to server
            HashMap data = new HashMap<>();
            data.put("uid", activityMain.prefsPerfil.getString("uid", ""));  //Envia o uid do utilizador
            data.put("pass", activityMain.prefsPerfil.getString("pass", ""));  //Envia a pass para autenticar o utilizador
            data.put("cat", categoria);
            return rh.sendPostRequest(getContext(), ActivityHome.URL+"t78f54y/v1/tdc_getajudas.php", data);
        }

        //when result is obtained this method will be invoked.
        @Override
        protected void onPostExecute(String serverAnswer) {
            // getContext() is null once the fragment is detached, and then the reply is ignored.
            if(getContext() != null) SetList(serverAnswer);
        }
    }

    /**
     * Asks the server to hide the current help question; the profile uid is sent under the key
     * "id", along with the question position under "perguntaid".
     */
    private class EliminarPergunta extends AsyncTask<String, Void, String> {
        RequestHandler rh = new RequestHandler();

        @Override
        protected String doInBackground(String... voids) {
            // Send Request to server
            HashMap data = new HashMap<>();
            data.put("id", activityMain.prefsPerfil.getString("uid", ""));  //Envia o uid do utilizador
            data.put("pass", activityMain.prefsPerfil.getString("pass", ""));  //Envia a pass para autenticar o utilizador
            data.put("cat", categoria);
            // Reads the cursor on the background thread, at the time the request is built.
            data.put("perguntaid", ""+ questionNumbers[numeroPergunta]);
            return rh.sendPostRequest(getContext(), ActivityHome.URL+"t78f54y/v1/tdc_ocultarajuda.php", data);
        }

        //when result is obtained this method will be invoked.
        @Override
        protected void onPostExecute(String serverAnswer) {
            // Only an exact "ok" reply changes the list; any other reply leaves it as it is.
            if(getContext() != null && serverAnswer.equals("ok")) {
                // The list is replaced by removeElements' result for the current question's
                // position.
                questionNumbers = activityMain.removeElements(questionNumbers, questionNumbers[numeroPergunta]);
                // Moves the cursor back when it passed the end: removing the third of three
                // questions at cursor 2 leaves cursor 1. An emptied list makes it -1, and
                // SetQuestionTexts then shows the empty message because it checks the length
                // first.
                if(numeroPergunta >= questionNumbers.length) numeroPergunta = questionNumbers.length - 1;
                SetQuestionTexts();
                if (questionNumbers.length > 0) {
                    if (getUserVisibleHint()) parentActivity.item.setVisible(true);
                    layout.setVisibility(View.VISIBLE);
                    loadingContainer.setVisibility(View.GONE);
                    noContentContainer3.setVisibility(View.GONE);
                } else if (getUserVisibleHint()) parentActivity.item.setVisible(false);
            }
        }
    }
}
