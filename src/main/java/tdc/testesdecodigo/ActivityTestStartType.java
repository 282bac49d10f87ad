/*
 * Shows a set of test-start buttons styled for the category in the "cat" extra, and turns each tap
 * into an Intent for ActivityTestProgress or ActivityTestStartDificult. onCreate reads the
 * category, picks the matching temas list and a bools selection array, tints the buttons and
 * animates them in. IniciarTeste then dispatches on the tapped view. The themed path first edits
 * bools in the PickTheme dialog. The btn_dificeis path first fetches question ids in GetData and
 * launches from its onPostExecute. currentCategory, temas and bools are shared by all these paths,
 * so onCreate must have run, and every launch passes the same cat, temas, bools and nome extras
 * plus a numeric type.
 */
package tdc.testesdecodigo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTestStartType extends ActivityHome
{
    Button btnExame;
    Button btnTematico;
    Button btnErradas;
    Button btnDificeis;
    Button btnTreino;
    Button btnDificuldade;
    RelativeLayout lytTreino;
    RelativeLayout lytDificuldade;
    RelativeLayout lytTemas;

    /**
     * The default is overwritten in onCreate by the "cat" extra, which is null if the Intent lacks
     * it. Both switches compare it against "A", "B", "C", "D" and "A+B".
     */
    String currentCategory = "A";

    /**
     * Points at one of the inherited temas arrays, assigned by reference and not copied. It
     * supplies the PickTheme dialog items and is sent with every launch.
     */
    String[] temas;
    /**
     * Selection flags paired index by index with temas, with only entry 0 starting true. PickTheme
     * changes this array in place and every launch Intent reads this same field, so a theme choice
     * also travels with later launches from this screen.
     */
    boolean[] bools;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        InflateLayout(R.layout.activity_teststarttype, getString(R.string.iniciar_teste), false);
        currentCategory = getIntent().getStringExtra("cat");
        btnExame = findViewById(R.id.btn_exame);
        btnTematico = findViewById(R.id.btn_tematico);
        btnErradas = findViewById(R.id.btn_erradas);
        btnDificeis = findViewById(R.id.btn_dificeis);
        btnTreino = findViewById(R.id.btn_treino);
        btnDificuldade = findViewById(R.id.btn_dificuldade);
        lytTreino = findViewById(R.id.lyt_treino);
        lytDificuldade = findViewById(R.id.lyt_dificuldade);
        lytTemas = findViewById(R.id.lyt_temas);

        // Each view gets its own Animation instance because the start offset is stored on the
        // Animation object. Offsets grow in 100 ms steps, so the views pop in one after another,
        // from btnExame at 100 ms to btnDificeis at 600 ms.
        Animation animation1 = AnimationUtils.loadAnimation(this, R.anim.popup_buttons);
        animation1.setStartOffset(100);
        btnExame.startAnimation(animation1);

        Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.popup_buttons);
        animation2.setStartOffset(200);
        lytTreino.startAnimation(animation2);

        Animation animation3 = AnimationUtils.loadAnimation(this, R.anim.popup_buttons);
        animation3.setStartOffset(300);
        lytDificuldade.startAnimation(animation3);

        Animation animation4 = AnimationUtils.loadAnimation(this, R.anim.popup_buttons);
        animation4.setStartOffset(400);
        lytTemas.startAnimation(animation4);

        Animation animation5 = AnimationUtils.loadAnimation(this, R.anim.popup_buttons);
        animation5.setStartOffset(500);
        btnErradas.startAnimation(animation5);

        Animation animation6 = AnimationUtils.loadAnimation(this, R.anim.popup_buttons);
        animation6.setStartOffset(600);
        btnDificeis.startAnimation(animation6);

        // Raises the three badge images above their sibling views so the buttons they overlap do
        // not hide them.
        findViewById(R.id.badge).bringToFront();
        findViewById(R.id.badge2).bringToFront();
        findViewById(R.id.badge3).bringToFront();

        // Switching on a null String throws NullPointerException, so the launching Intent must
        // carry "cat". Each case sets temas, a bools array with only entry 0 true, one tint for
        // all six buttons, the bar colours and the subtitle. Any other value leaves temas and
        // bools null.
        switch (currentCategory)
        {
            case "A":
                temas = temasA;
                // Five flags for category A; the C and D cases use nine.
                bools = new boolean[]{true, false, false, false, false};
                btnExame.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catANormal)));
                btnTematico.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catANormal)));
                btnErradas.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catANormal)));
                btnDificeis.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catANormal)));
                btnTreino.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catANormal)));
                btnDificuldade.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catANormal)));
                SetStatusBarColor(R.color.catASecondary);
                SetActionBarColor(R.color.catA);
                SetSubtitle("Categoria A");
                break;
            case "B":
                temas = temasB;
                bools = new boolean[]{true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,};
                btnExame.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catBNormal)));
                btnTematico.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catBNormal)));
                btnErradas.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catBNormal)));
                btnDificeis.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catBNormal)));
                btnTreino.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catBNormal)));
                btnDificuldade.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catBNormal)));
                SetStatusBarColor(R.color.catBSecondary);
                SetActionBarColor(R.color.catB);
                SetSubtitle("Categoria B");
                break;
            case "C":
                temas = temasC;
                bools = new boolean[]{true, false, false, false, false, false, false, false, false};
                btnExame.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catCNormal)));
                btnTematico.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catCNormal)));
                btnErradas.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catCNormal)));
                btnDificeis.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catCNormal)));
                btnTreino.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catCNormal)));
                btnDificuldade.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catCNormal)));
                SetStatusBarColor(R.color.catCSecondary);
                SetActionBarColor(R.color.catC);
                SetSubtitle("Categoria C");
                break;
            case "D":
                temas = temasD;
                bools = new boolean[]{true, false, false, false, false, false, false, false, false};
                btnExame.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catDNormal)));
                btnTematico.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catDNormal)));
                btnErradas.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catDNormal)));
                btnDificeis.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catDNormal)));
                btnTreino.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catDNormal)));
                btnDificuldade.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catDNormal)));
                SetStatusBarColor(R.color.catDSecondary);
                SetActionBarColor(R.color.catD);
                SetSubtitle("Categoria D");
                break;
            case "A+B":
                temas = temasAB;
                bools = new boolean[]{true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,};
                btnExame.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catABNormal)));
                btnTematico.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catABNormal)));
                btnErradas.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catABNormal)));
                btnDificeis.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catABNormal)));
                btnTreino.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catABNormal)));
                btnDificuldade.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catABNormal)));
                SetStatusBarColor(R.color.catABSecondary);
                SetActionBarColor(R.color.catAB);
                SetSubtitle("Categoria A+B");
                break;
        }

        // With this unlock the timer icon replaces the first badge, and IniciarTeste lets
        // btn_treino launch without premium.
        if(fastprep_unlock)
        {
            ImageView imageBadge1 = findViewById(R.id.timer_fastprep);
            ImageView imageBadge2 = findViewById(R.id.badge);
            imageBadge1.setVisibility(View.VISIBLE);
            imageBadge2.setVisibility(View.GONE);
        }

        // Same swap for the second badge; IniciarTeste lets btn_dificuldade through without
        // premium when this flag is set.
        if(dificulty_unlock)
        {
            ImageView imageBadge1 = findViewById(R.id.timer_dificulty);
            ImageView imageBadge2 = findViewById(R.id.badge2);
            imageBadge1.setVisibility(View.VISIBLE);
            imageBadge2.setVisibility(View.GONE);
        }
    }

    /**
     * Back takes the same CloseActivity path as every menu item other than info.
     */
    @Override
    public void onBackPressed()
    {
        CloseActivity();
    }

    /**
     * Only action_info is handled by showing a message. Any other item id closes the screen and
     * reports the event as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_info)
        {
            ShowMessage(getString(R.string.otestedeexame));
            return true;
        }
        else
        {
            CloseActivity();
            return  true;
        }
    }

    /**
     * Inflates the shared menu resource and makes its info item visible, so onOptionsItemSelected
     * can answer it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu, menu);
        menu.findItem(R.id.action_info).setVisible(true);
        return true;
    }

    /**
     * Opens a multi-choice dialog over temas whose check states are the bools field itself. The
     * listener edits the field directly, and the positive button launches with whatever selection
     * is left.
     */
    void PickTheme()
    {
        // The checkbox style follows the category, with blue kept as the fallback for an unmatched
        // value.
        int currentColor = R.style.blueCheckBoxStyle;
        switch (currentCategory)
        {
            case "A":
                currentColor = R.style.blueCheckBoxStyle;
                break;
            case "B":
                currentColor = R.style.redCheckBoxStyle;
                break;
              case "C":
                  currentColor = R.style.brownCheckBoxStyle;
                  break;
            case "D":
                currentColor = R.style.greenCheckBoxStyle;
                break;
            case "A+B":
                currentColor = R.style.yellowCheckBoxStyle;
                break;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this, currentColor);
        builder.setTitle(getString(R.string.choosethemes));
        // Item 0 is kept exclusive against the rest. Checking it clears items 1 and up, and
        // changing any other item clears it. When items 1 and up end all unchecked, item 0 is
        // checked again, so at least one entry stays selected. Each change to bools is mirrored
        // with setItemChecked so the visible checkboxes match the array.
        builder.setMultiChoiceItems(temas, bools, (dialog, which, isChecked) ->
        {
            bools[which] = isChecked;
            // Unchecking item 0 falls into the else branch, which leaves it false; the all-false
            // check below then checks it again.
            if(which == 0 && isChecked)
            {
                int count = 1;
                while (count < (bools.length))
                {
                    bools[count] = false;
                    ((AlertDialog) dialog).getListView().setItemChecked(count, false) ;
                    count++;
                }
            }
            else
            {
                bools[0] = false;
                ((AlertDialog) dialog).getListView().setItemChecked(0, false);
            }

            // areAllFalse skips index 0, so this fires whenever no item from 1 up is checked, for
            // example right after unchecking the last one.
            if(areAllFalse(bools))
            {
                bools[0] = true;
                ((AlertDialog) dialog).getListView().setItemChecked(0, true);
            }

            // When every item from 1 up is checked, the selection collapses to item 0 alone.
            // Example for category A with five items: with 1, 2 and 3 checked, checking 4 makes 1
            // to 4 all true, so they are cleared and 0 is checked.
            if(areAllTrue(bools))
            {
                int count = 1;
                while (count < (bools.length))
                {
                    bools[count] = false;
                    ((AlertDialog) dialog).getListView().setItemChecked(count, false) ;
                    count++;
                }
                bools[0] = true;
                ((AlertDialog) dialog).getListView().setItemChecked(0, true);
            }
        });

        builder.setCancelable(true);
        // Launches with type 1 and the current bools. The listener guarantees at least one flag is
        // true at this point.
        builder.setPositiveButton(getString(R.string.startexam), (dialog, which) ->
        {
            dialog.cancel();
            Intent intent = new Intent(getApplicationContext(),ActivityTestProgress.class);
            intent.putExtra("type", 1);
            intent.putExtra("cat", currentCategory);
            intent.putExtra("temas", temas);
            intent.putExtra("bools", bools);
            intent.putExtra("nome", "Temático");
            GoToActivity(intent, false);
            ShowInterstitialAd();
        });
        builder.setNegativeButton(getString(R.string.cancel),(dialog, which) -> dialog.cancel());
        AlertDialog alertDialog = builder.create();
        // The window animation style is set on the created dialog before show(), so it applies to
        // the opening transition.
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.WindowAnimation;
        alertDialog.show();
        // The buttons are looked up after show(), when the dialog has created them. Both get black
        // text whatever the checkbox style.
        Button negbutton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        negbutton.setTextColor(Color.BLACK);
        Button posButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        posButton.setTextColor(Color.BLACK);
    }

    /**
     * Returns true when no entry from index 1 on is set. Index 0 is ignored, so an array of length
     * 1 or less counts as all false.
     */
    boolean areAllFalse(boolean[] array)
    {
        for(int i = 1; i < array.length; i++)
            if(array[i])
                return false;

        return true;
    }

    /**
     * Counterpart of areAllFalse: true when every entry from index 1 on is set, and also true for
     * arrays of length 1 or less.
     */
    boolean areAllTrue(boolean[] array)
    {
        for(int i = 1; i < array.length; i++)
            if(!array[i])
                return false;

        return true;
    }

    /**
     * Dispatches on the id of the tapped view. Without a network connection, a non-premium user
     * gets BuyPremiumToStartTest for every button before any id is checked. Ids matching no case
     * do nothing.
     */
    public void IniciarTeste(View v)
    {
        if(!isNetworkAvailable() && !isPremium)
        {
            BuyPremiumToStartTest();
        }
        else
        {
            Intent intent;
            switch (v.getId())
            {
                // Exam launch; the type code is 0 for single categories and 4 for A+B.
                case R.id.btn_exame:
                    intent = new Intent(getApplicationContext(),ActivityTestProgress.class);
                    if(!currentCategory.equals("A+B"))
                        intent.putExtra("type", 0);
                    else
                        intent.putExtra("type", 4);
                    intent.putExtra("cat", currentCategory);
                    intent.putExtra("temas", temas);
                    intent.putExtra("bools", bools);
                    intent.putExtra("nome", "Exame");
                    GoToActivity(intent, false);
                    ShowInterstitialAd();
                    break;
                // Nothing launches here; the launch happens later from the dialog's positive
                // button.
                case R.id.btn_tematico:
                    PickTheme();
                    break;
                // Type 2 for every category, with no separate A+B code.
                case R.id.btn_erradas:
                    intent = new Intent(getApplicationContext(),ActivityTestProgress.class);
                    intent.putExtra("type", 2);
                    intent.putExtra("cat", currentCategory);
                    intent.putExtra("temas", temas);
                    intent.putExtra("bools", bools);
                    intent.putExtra("nome", "Novas");
                    GoToActivity(intent, false);
                    ShowInterstitialAd();
                    break;
                // Allowed for premium users or once fastprep_unlock is set; otherwise
                // PremiumDialog is shown. The type is 5, or 7 for A+B.
                case R.id.btn_treino:
                {
                    if(isPremium || fastprep_unlock)
                    {
                        intent = new Intent(getApplicationContext(), ActivityTestProgress.class);
                        if (!currentCategory.equals("A+B"))
                            intent.putExtra("type", 5);
                        else
                            intent.putExtra("type", 7);
                        intent.putExtra("cat", currentCategory);
                        intent.putExtra("temas", temas);
                        intent.putExtra("bools", bools);
                        intent.putExtra("nome", "Instantâneo");
                        GoToActivity(intent, false);
                        ShowInterstitialAd();
                    }
                    else
                    {
                        PremiumDialog();
                    }
                    break;
                }
                // Shows the loading window, then starts GetData. Its onPostExecute cancels
                // progressDialog and performs the launch, so nothing starts until the server
                // answers.
                case R.id.btn_dificeis:
                {
                    LoadingWindow();
                    new GetData().execute();
                    break;
                }
                // Opens ActivityTestStartDificult rather than ActivityTestProgress, with type 6
                // and no interstitial ad. It is gated like btn_treino, but on dificulty_unlock.
                case R.id.btn_dificuldade:
                {
                    if(isPremium || dificulty_unlock)
                    {
                        intent = new Intent(getApplicationContext(), ActivityTestStartDificult.class);
                        intent.putExtra("type", 6);
                        intent.putExtra("cat", currentCategory);
                        intent.putExtra("temas", temas);
                        intent.putExtra("bools", bools);
                        intent.putExtra("nome", "Personalizado");
                        GoToActivity(intent, false);
                    }
                    else
                        PremiumDialog();
                    break;
                }
            }
        }
    }

    /**
     * Posts the current category to tdc_erradas.php and turns the reply into an int array of
     * question ids for a launch. AsyncTask runs doInBackground off the main thread and
     * onPostExecute on it, so all Intent and dialog work sits in onPostExecute.
     */
    private class GetData extends AsyncTask<String, Void, String>
    {
        /**
         * A fresh GetData and RequestHandler are created on each btn_dificeis tap, since an
         * AsyncTask instance can run only once.
         */
        RequestHandler requestHandler = new RequestHandler();
        @Override
        protected String doInBackground(String... strings)
        {
            // The POST body carries only the cat parameter.
            HashMap<String, String> params = new HashMap<>();
            params.put("cat",currentCategory);

            return requestHandler.sendPostRequest(getApplicationContext(),URL+"tdc_erradas.php", params);
        }

        @Override
        protected void onPostExecute(String s)
        {
            // The loading dialog is dismissed before parsing, so it closes on both the success
            // path and the JSONException path.
            progressDialog.cancel();
            try
            {
                // Expects an object with a "result" array whose elements each hold a "uid" string.
                // A missing key or malformed text throws JSONException and ends in the
                // check-internet message. Example: {"result":[{"uid":"12"},{"uid":"40"}]} gives an
                // array of length 2 holding tryParse's results for "12" and "40".
                JSONObject jsonObject = new JSONObject(s);
                JSONArray result = jsonObject.getJSONArray("result");
                // The array is sized from the reply, so an empty result still launches with an
                // empty id array.
                int[] perguntasDificeis = new int[result.length()];
                for (int i = 0; i < result.length(); i++)
                {
                    JSONObject json = result.getJSONObject(i);
                    perguntasDificeis[i] = tryParse(json.getString("uid"));
                }

                Intent intent = new Intent(getApplicationContext(),ActivityTestProgress.class);
                // The type is 3, or 8 for A+B.
                if(!currentCategory.equals("A+B"))
                    intent.putExtra("type", 3);
                else
                    intent.putExtra("type", 8);

                intent.putExtra("cat", currentCategory);
                intent.putExtra("temas", temas);
                intent.putExtra("bools", bools);
                intent.putExtra("nome", "Mais erradas");
                intent.putExtra("perguntasDificeis", perguntasDificeis);
                GoToActivity(intent, false);
                ShowInterstitialAd();
            }
            catch (JSONException e)
            {
                ShowMessage(getString(R.string.checkinternet), R.drawable.ic_error);
                e.printStackTrace();
                Log.d("fodase", "Erro: " + e.toString());
            }
        }
    }
}
