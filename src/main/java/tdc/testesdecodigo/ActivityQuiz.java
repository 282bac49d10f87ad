/*
 * Runs a traffic-sign picture quiz: each question shows a sign title, and the player must tap the
 * image that matches it among 2, 4 or 6 image buttons. The saved level is read from the
 * preferences in prefsPerfil, and GenerateQuastion then builds a question from text and image
 * assets under "sinais/". Each button's click listener hands the outcome to GoToNext, which
 * disables the buttons, advances the progress bar and either schedules the next question or opens
 * a dialog. Fifteen correct answers in a row raise and store the level, while one wrong answer
 * offers a retry of the same level from question 1. The flag testFinish decides whether leaving
 * the screen first asks for confirmation.
 */
package tdc.testesdecodigo;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ActivityQuiz extends ActivityHome {
    /**
     * One-based level, read as index currentLevel - 1 into respostas and categoriasIguais, so it
     * must stay in 1..30; a saved value outside that range would make those lookups throw.
     */
    private int currentLevel = 1;
    /**
     * Number of the question being asked within the level, from 1 up to 16 right after the
     * fifteenth correct answer, and reset to 1 on a retry or a level change.
     */
    private int currentQuestion = 1;
    /**
     * False while a question is open; set to true on a wrong answer or after the fifteenth correct
     * one, and reset to false by GenerateQuastion.
     */
    private boolean testFinish = false;
    /**
     * Paths of every image in the correct category, relative to "sinais/" and without ".png";
     * index correctIndex is the correct answer.
     */
    private ArrayList<String> sinaisImgs = new ArrayList<>();
    /**
     * Wrong-answer image paths in the same form as sinaisImgs; GenerateQuastion always adds five
     * of them, even when only two or four buttons are visible.
     */
    private ArrayList<String> sinaisErradosImgs = new ArrayList<>();
    /**
     * Each name is both an asset folder under "sinais/" and, lowercased, the prefix of its image
     * file names.
     */
    private String[] sinais = new String[]{"Agente", "Cedencia", "Complementares", "Condutores", "Direccao", "Informacao", "Marcas", "Obrigacao", "Perigo", "Prescricao", "PreSinalizacao", "Proibicao", "Temporaria", "Turistico"};
    /**
     * Number of answer buttons shown per level: levels 1–10 show 2, 11–20 show 4 and 21–30 show 6.
     */
    private int[] respostas = new int[]{2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6};
    /**
     * Per level, true means wrong answers come from the question's own category and false means
     * they come from random categories; each block of ten levels has five false levels and then
     * five true ones.
     */
    private boolean[] categoriasIguais = new boolean[]{false, false, false, false, false, true, true, true, true, true, false, false, false, false, false, true, true, true, true, true, false, false, false, false, false, true, true, true, true, true};

    //DECLARE QUIZ VIEWS
    private TextView level;
    private TextView question;
    private ImageButton option1;
    private ImageButton option2;
    private ImageButton option3;
    private ImageButton option4;
    private ImageButton option5;
    private ImageButton option6;

    /**
     * Level progress from 0 to 100, where each correct answer adds about 6.66 points.
     */
    private ProgressBar levels;

    //SIGN TITLES AND DESCRIPTIONS
    private String[] titles;
    /**
     * Lines of the category's "texto.txt", loaded at the same time as titles, one per line.
     */
    private String[] descriptions;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        InflateLayout(R.layout.activity_quiz, getString(R.string.quiz), false);

        //LOAD THE SAVED QUIZ LEVEL
        currentLevel = prefsPerfil.getInt("quizlevel", 1);

        //SET ACTION BAR EXIT ON CLICK ACTION
        actionBar.setNavigationOnClickListener(v -> {
            // While a question is open, leaving needs confirmation through a dialog; once the
            // round has ended, the screen closes at once.
            if (!testFinish) {
                ShowMessage(getString(R.string.quizexit), R.drawable.ic_warning, new DialogButtons(getString(R.string.exit), view -> CloseActivity()), new DialogButtons(getString(R.string.cancel), view -> {

                }));
            } else {
                CloseActivity();
            }
        });

        //INITIALIZE VIEW COMPONENTS
        level = findViewById(R.id.level);
        question = findViewById(R.id.question);
        option1 = findViewById(R.id.option1);
        option2 = findViewById(R.id.option2);
        option3 = findViewById(R.id.option3);
        option4 = findViewById(R.id.option4);
        option5 = findViewById(R.id.option5);
        option6 = findViewById(R.id.option6);
        levels = findViewById(R.id.levels);
        // The bar starts empty for a new session, because only the level is saved and question
        // progress is not.
        levels.setProgress(0);

        level.setText("Nível " + currentLevel + " (" + levels.getProgress() + "%)");

        // Called last, because GenerateQuastion uses every view found above.
        GenerateQuastion();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        // The shared menu resource is inflated and only its info item is made visible here.
        menu.findItem(R.id.action_info).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_info) {
            ShowMessage(getString(R.string.quizinfo));
        }

        // Returns true for any item, so every selection counts as handled by this activity.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Same rule as the toolbar's navigation button: confirm while playing, close directly
        // after the test has finished.
        if (!testFinish) {
            ShowMessage(getString(R.string.quizexit), R.drawable.ic_warning, new DialogButtons(getString(R.string.exit), view -> CloseActivity()), new DialogButtons(getString(R.string.cancel), view -> {

            }));
        } else {
            CloseActivity();
        }
    }

    /**
     * Builds one question: sets up the buttons, picks a category and a correct sign, collects five
     * distinct wrong images, places the correct image in a random visible slot, and attaches new
     * click listeners that capture that slot.
     */
    void GenerateQuastion() {
        //SHOW ONLY THE BUTTONS NEEDED FOR THE CURRENT LEVEL
        for (int i = 0; i < respostas.length; i++) {
            // The button count comes from respostas[currentLevel - 1]; for example, level 11 reads
            // respostas[10] = 4 and shows option1 to option4.
            if (respostas[currentLevel - 1] == 2) {
                option1.setVisibility(View.VISIBLE);
                option2.setVisibility(View.VISIBLE);
                option3.setVisibility(View.GONE);
                option4.setVisibility(View.GONE);
                option5.setVisibility(View.GONE);
                option6.setVisibility(View.GONE);
            } else if (respostas[currentLevel - 1] == 4) {
                option1.setVisibility(View.VISIBLE);
                option2.setVisibility(View.VISIBLE);
                option3.setVisibility(View.VISIBLE);
                option4.setVisibility(View.VISIBLE);
                option5.setVisibility(View.GONE);
                option6.setVisibility(View.GONE);
            } else if (respostas[currentLevel - 1] == 6) {
                option1.setVisibility(View.VISIBLE);
                option2.setVisibility(View.VISIBLE);
                option3.setVisibility(View.VISIBLE);
                option4.setVisibility(View.VISIBLE);
                option5.setVisibility(View.VISIBLE);
                option6.setVisibility(View.VISIBLE);
            }
        }

        //ENABLE ALL THE BUTTONS
        option1.setEnabled(true);
        // Buttons were disabled by GoToNext after the last answer, so they have to be enabled
        // again here before the player can answer.
        option2.setEnabled(true);
        option3.setEnabled(true);
        option4.setEnabled(true);
        option5.setEnabled(true);
        option6.setEnabled(true);

        //SET TEST FINISHED TO FALSE
        testFinish = false;

        //RESET BACKGROUND RESOURCE
        option1.setBackgroundResource(R.drawable.button_radius);
        // This clears the green or red marks that the click listeners set on the previous
        // question.
        option2.setBackgroundResource(R.drawable.button_radius);
        option3.setBackgroundResource(R.drawable.button_radius);
        option4.setBackgroundResource(R.drawable.button_radius);
        option5.setBackgroundResource(R.drawable.button_radius);
        option6.setBackgroundResource(R.drawable.button_radius);

        //CLEAR ARRAY CAUSE THIS VIEW IS CALLED MANY TIME
        sinaisImgs.clear();
        // Both lists would otherwise keep growing across questions, so indexes such as
        // correctIndex and positions 0–4 would point at stale entries.
        sinaisErradosImgs.clear();

        //PICK A RANDOM CATEGORY AND A RANDOM SIGN AS THE CORRECT OPTION
        Random r = new Random();
        // Picks one of the 14 categories, which gives the folder for the titles, descriptions and
        // correct image.
        int n = r.nextInt(sinais.length);

        titles = GetTexts("titulo", sinais[n]);
        descriptions = GetTexts("texto", sinais[n]);
        // The correct sign is a random line of titulo.txt; if GetTexts returned an empty array,
        // nextInt(0) would throw IllegalArgumentException.
        int correctIndex = r.nextInt(titles.length);

        for (int i = 0; i < titles.length; i++) {
            // Builds one path per title line with a two-digit, one-based number, for example
            // "Perigo/perigo_01" for i = 0 in category Perigo.
            sinaisImgs.add(sinais[n] + "/" + sinais[n].toLowerCase() + "_" + String.format("%02d", i + 1));
        }

        // Exactly five wrong answers are built so that every switch case below can read indexes
        // 0–4.
        for (int i = 0; i < 5; i++) {
            // Same-category levels pick another number from the correct category; the other levels
            // pick a random category and a number within its title count.
            if (categoriasIguais[currentLevel - 1]) {
                Random r3 = new Random();
                int q = r3.nextInt(titles.length) + 1;
                // Because && binds tighter than ||, this retries when the candidate is the correct
                // image, or when it is already a wrong answer and the category is neither
                // Condutores nor Direccao.
                while (sinaisImgs.get(correctIndex).equals(sinais[n] + "/" + sinais[n].toLowerCase() + "_" + String.format("%02d", q)) || CheckDuplicate(sinais[n] + "/" + sinais[n].toLowerCase() + "_" + String.format("%02d", q)) && !sinais[n].equals("Condutores") && !sinais[n].equals("Direccao")) {
                    q = r3.nextInt(titles.length) + 1;
                }
                sinaisErradosImgs.add(sinais[n] + "/" + sinais[n].toLowerCase() + "_" + String.format("%02d", q));
            } else {
                // The wrong category can be any of the 14, and its size comes from the line count
                // of its own titulo.txt.
                int l = new Random().nextInt(sinais.length);
                String wrongCategory = sinais[l];
                int j = GetTexts("titulo", wrongCategory).length;

                Random r3 = new Random();
                int q = r3.nextInt(j) + 1;
                // Same retry rule as the branch above; the Condutores and Direccao exception here
                // tests the name of the question's category, sinais[n].
                while (sinaisImgs.get(correctIndex).equals(wrongCategory + "/" + wrongCategory.toLowerCase() + "_" + String.format("%02d", q)) || CheckDuplicate(wrongCategory + "/" + wrongCategory.toLowerCase() + "_" + String.format("%02d", q)) && !sinais[n].equals("Condutores") && !sinais[n].equals("Direccao")) {
                    q = r3.nextInt(j) + 1;
                }
                sinaisErradosImgs.add(wrongCategory + "/" + wrongCategory.toLowerCase() + "_" + String.format("%02d", q));
            }
        }

        // Slot from 1 to the visible button count, for example 1..4 when respostas gives 4, so the
        // correct image always lands on a visible button.
        final int responseOption = r.nextInt(respostas[currentLevel - 1]) + 1;
        // The correct image goes to the chosen slot, and the wrong images fill the other buttons
        // in list order 0–4, including hidden buttons.
        switch (responseOption) {
            case 1:
                option1.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisImgs.get(correctIndex) + ".png"));
                option2.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisErradosImgs.get(0) + ".png"));
                option3.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisErradosImgs.get(1) + ".png"));
                option4.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisErradosImgs.get(2) + ".png"));
                option5.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisErradosImgs.get(3) + ".png"));
                option6.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisErradosImgs.get(4) + ".png"));
                break;
            case 2:
                option1.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisErradosImgs.get(0) + ".png"));
                option2.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisImgs.get(correctIndex) + ".png"));
                option3.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisErradosImgs.get(1) + ".png"));
                option4.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisErradosImgs.get(2) + ".png"));
                option5.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisErradosImgs.get(3) + ".png"));
                option6.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisErradosImgs.get(4) + ".png"));
                break;
            case 3:
                option1.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisErradosImgs.get(0) + ".png"));
                option2.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisErradosImgs.get(1) + ".png"));
                option3.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisImgs.get(correctIndex) + ".png"));
                option4.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisErradosImgs.get(2) + ".png"));
                option5.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisErradosImgs.get(3) + ".png"));
                option6.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisErradosImgs.get(4) + ".png"));
                break;
            case 4:
                option1.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisErradosImgs.get(0) + ".png"));
                option2.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisErradosImgs.get(1) + ".png"));
                option3.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisErradosImgs.get(2) + ".png"));
                option4.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisImgs.get(correctIndex) + ".png"));
                option5.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisErradosImgs.get(3) + ".png"));
                option6.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisErradosImgs.get(4) + ".png"));
                break;
            case 5:
                option1.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisErradosImgs.get(0) + ".png"));
                option2.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisErradosImgs.get(1) + ".png"));
                option3.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisErradosImgs.get(2) + ".png"));
                option4.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisErradosImgs.get(3) + ".png"));
                option5.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisImgs.get(correctIndex) + ".png"));
                option6.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisErradosImgs.get(4) + ".png"));
                break;
            case 6:
                option1.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisErradosImgs.get(0) + ".png"));
                option2.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisErradosImgs.get(1) + ".png"));
                option3.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisErradosImgs.get(2) + ".png"));
                option4.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisErradosImgs.get(3) + ".png"));
                option5.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisErradosImgs.get(4) + ".png"));
                option6.setImageDrawable(getDrawableFromAsset("sinais/" + sinaisImgs.get(correctIndex) + ".png"));
                break;
        }

        //BOTTON ACTION ONE
        option1.setOnClickListener(v -> {
            // Each listener compares against the responseOption captured for this question;
            // GenerateQuastion replaces the listeners every time, so the comparison always uses
            // the current slot.
            if (responseOption == 1) {
                GoToNext(true);
                option1.setBackgroundResource(R.drawable.button_quiz_certo);
            } else {
                GoToNext(false);
                option1.setBackgroundResource(R.drawable.button_quiz_errado);

                // On a wrong tap, the correct button is also marked green so the player sees the
                // right answer.
                if (responseOption == 2) {
                    option2.setBackgroundResource(R.drawable.button_quiz_certo);
                } else if (responseOption == 3) {
                    option3.setBackgroundResource(R.drawable.button_quiz_certo);
                } else if (responseOption == 4) {
                    option4.setBackgroundResource(R.drawable.button_quiz_certo);
                } else if (responseOption == 5) {
                    option5.setBackgroundResource(R.drawable.button_quiz_certo);
                } else if (responseOption == 6) {
                    option6.setBackgroundResource(R.drawable.button_quiz_certo);
                }
            }
        });

        //BOTTON ACTION TWO
        option2.setOnClickListener(v -> {
            // This and the next four listeners repeat the same pattern, each for its own slot
            // number.
            if (responseOption == 2) {
                GoToNext(true);
                option2.setBackgroundResource(R.drawable.button_quiz_certo);
            } else {
                GoToNext(false);
                option2.setBackgroundResource(R.drawable.button_quiz_errado);

                if (responseOption == 1) {
                    option1.setBackgroundResource(R.drawable.button_quiz_certo);
                } else if (responseOption == 3) {
                    option3.setBackgroundResource(R.drawable.button_quiz_certo);
                } else if (responseOption == 4) {
                    option4.setBackgroundResource(R.drawable.button_quiz_certo);
                } else if (responseOption == 5) {
                    option5.setBackgroundResource(R.drawable.button_quiz_certo);
                } else if (responseOption == 6) {
                    option6.setBackgroundResource(R.drawable.button_quiz_certo);
                }
            }
        });

        //BOTTON ACTION THREE
        option3.setOnClickListener(v -> {
            if (responseOption == 3) {
                GoToNext(true);
                option3.setBackgroundResource(R.drawable.button_quiz_certo);
            } else {
                GoToNext(false);
                option3.setBackgroundResource(R.drawable.button_quiz_errado);

                if (responseOption == 1) {
                    option1.setBackgroundResource(R.drawable.button_quiz_certo);
                } else if (responseOption == 2) {
                    option2.setBackgroundResource(R.drawable.button_quiz_certo);
                } else if (responseOption == 4) {
                    option4.setBackgroundResource(R.drawable.button_quiz_certo);
                } else if (responseOption == 5) {
                    option5.setBackgroundResource(R.drawable.button_quiz_certo);
                } else if (responseOption == 6) {
                    option6.setBackgroundResource(R.drawable.button_quiz_certo);
                }
            }
        });

        //BOTTON ACTION FOUR
        option4.setOnClickListener(v -> {
            if (responseOption == 4) {
                GoToNext(true);
                option4.setBackgroundResource(R.drawable.button_quiz_certo);
            } else {
                GoToNext(false);
                option4.setBackgroundResource(R.drawable.button_quiz_errado);

                if (responseOption == 1) {
                    option1.setBackgroundResource(R.drawable.button_quiz_certo);
                } else if (responseOption == 2) {
                    option2.setBackgroundResource(R.drawable.button_quiz_certo);
                } else if (responseOption == 3) {
                    option3.setBackgroundResource(R.drawable.button_quiz_certo);
                } else if (responseOption == 5) {
                    option5.setBackgroundResource(R.drawable.button_quiz_certo);
                } else if (responseOption == 6) {
                    option6.setBackgroundResource(R.drawable.button_quiz_certo);
                }
            }
        });

        //BOTTON ACTION FIVE
        option5.setOnClickListener(v -> {
            if (responseOption == 5) {
                GoToNext(true);
                option5.setBackgroundResource(R.drawable.button_quiz_certo);
            } else {
                GoToNext(false);
                option5.setBackgroundResource(R.drawable.button_quiz_errado);

                if (responseOption == 1) {
                    option1.setBackgroundResource(R.drawable.button_quiz_certo);
                } else if (responseOption == 2) {
                    option2.setBackgroundResource(R.drawable.button_quiz_certo);
                } else if (responseOption == 3) {
                    option3.setBackgroundResource(R.drawable.button_quiz_certo);
                } else if (responseOption == 4) {
                    option4.setBackgroundResource(R.drawable.button_quiz_certo);
                } else if (responseOption == 6) {
                    option6.setBackgroundResource(R.drawable.button_quiz_certo);
                }
            }
        });

        //BOTTON ACTION SIX
        option6.setOnClickListener(v -> {
            if (responseOption == 6) {
                GoToNext(true);
                option6.setBackgroundResource(R.drawable.button_quiz_certo);
            } else {
                GoToNext(false);
                option6.setBackgroundResource(R.drawable.button_quiz_errado);

                if (responseOption == 1) {
                    option1.setBackgroundResource(R.drawable.button_quiz_certo);
                } else if (responseOption == 2) {
                    option2.setBackgroundResource(R.drawable.button_quiz_certo);
                } else if (responseOption == 3) {
                    option3.setBackgroundResource(R.drawable.button_quiz_certo);
                } else if (responseOption == 4) {
                    option4.setBackgroundResource(R.drawable.button_quiz_certo);
                } else if (responseOption == 5) {
                    option5.setBackgroundResource(R.drawable.button_quiz_certo);
                }
            }
        });

        //SET QUIZ QUESTION VALUE
        question.setText(titles[correctIndex]);
    }

    /**
     * Handles one answer: it blocks further taps, then either advances within the level, finishes
     * the level, or ends the run with a retry dialog.
     */
    void GoToNext(boolean correct) {
        //DISABLE ALL THE BUTTONS SO THE USER CAN'T CLICK AGAIN THE BUTTON
        option1.setEnabled(false);
        option2.setEnabled(false);
        option3.setEnabled(false);
        option4.setEnabled(false);
        option5.setEnabled(false);
        option6.setEnabled(false);

        // Only a correct answer moves progress forward; a wrong one leaves currentQuestion
        // unchanged until the player picks "try again".
        if (correct) {
            //CHECK IF USER IS ON THE LAST QUESTION OF HIS LEVEL
            if (currentQuestion >= 15) {
                // The fifteenth correct answer ends the level, so exit no longer needs
                // confirmation while the success dialog is shown.
                testFinish = true;

                //UPDATE QUESTION TO NEXT
                currentQuestion++;

                //ANIMATE THE PROGRESS BAR
                int progress = (int) Math.ceil((currentQuestion - 1) * 6.66);
                // After the fifteenth answer, currentQuestion is 16, so the progress is ceil(15 ×
                // 6.66) = ceil(99.9) = 100.
                ProgressBarAnimation anim = new ProgressBarAnimation(levels, levels.getProgress(), progress);
                anim.setDuration(1000);
                levels.startAnimation(anim);
                level.setText("Nível " + currentLevel + " (" + progress + "%)");

                //SHOW MESSAGE TO USER SAYING THAT HE HAS SUCCESS TO THE NEXT LEVEL
                ShowMessage(getString(R.string.quizesuccess), R.drawable.ic_verified, new DialogButtons(view -> {
                    //RESET THE CURRENT QUESTION TO 1
                    currentQuestion = 1;

                    //UPDATE LEVEL TO NEXT AND SAVE THE RESULT ON PREFERENCES
                    // Level 30 is the last one; finishing it plays it again
                    currentLevel = Math.min(currentLevel + 1, respostas.length);

                    //PUT LAST UPDATE DATE ON SHARED PREFERENCIES
                    Long tsLong = System.currentTimeMillis() / 1000;
                    // Stores the time of this level-up as seconds since the Unix epoch, written as
                    // a decimal string.
                    SharedPreferences.Editor t = prefsPerfil.edit();
                    t.putString("lastupdate", tsLong.toString());

                    //PUT LEVEL ON SHARED PREFERENCES
                    t.putInt("quizlevel", currentLevel);
                    // Level and timestamp are written in one editor and applied together, so a
                    // later onCreate resumes at the new level.
                    t.apply();

                    //MAKE FRESH QUIZ LEVEL 0%
                    int progress1 = (int) Math.ceil((currentQuestion - 1) * 6.66);
                    // With currentQuestion already reset to 1, this gives ceil(0 × 6.66) = 0,
                    // which animates the bar back to empty for the new level.
                    ProgressBarAnimation anim1 = new ProgressBarAnimation(levels, levels.getProgress(), progress1);
                    anim1.setDuration(1000);
                    levels.startAnimation(anim1);
                    level.setText("Nível " + currentLevel + " (" + progress1 + "%)");

                    //REGENERATE QUESTION
                    GenerateQuastion();
                }));
            } else {
                //UPDATE QUESTION TO NEXT
                currentQuestion++;

                //ANIMATE THE PROGRESS BAR
                int progress = (int) Math.ceil((currentQuestion - 1) * 6.66);
                // For example, after the first correct answer, currentQuestion is 2 and the
                // progress is ceil(1 × 6.66) = 7.
                ProgressBarAnimation anim = new ProgressBarAnimation(levels, levels.getProgress(), progress);
                anim.setDuration(1000);
                levels.startAnimation(anim);
                level.setText("Nível " + currentLevel + " (" + progress + "%)");

                // The one-second delay leaves the green mark visible before GenerateQuastion
                // resets the backgrounds and images.
                new Handler().postDelayed(
                        this::GenerateQuastion, 1000);
            }
        } else {
            //MARK THE TEST AS FINISHED
            testFinish = true;

            // The dialog waits one second so that the red and green marks stay visible first; its
            // first button has an empty action and its second button restarts the level.
            new Handler().postDelayed(
                    () -> ShowMessage(getString(R.string.quizerror), R.drawable.ic_error, new DialogButtons(getString(R.string.quizveiw), view -> {

                    }), new DialogButtons(getString(R.string.tryagain), view -> {
                        //RESET THE CURRENT QUESTION TO 1
                        currentQuestion = 1;

                        //MAKE FRESH QUIZ LEVEL
                        int progress = (int) Math.ceil((currentQuestion - 1) * 6.66);
                        // A retry keeps currentLevel and restarts at question 1, so the bar
                        // animates back to 0%.
                        ProgressBarAnimation anim = new ProgressBarAnimation(levels, levels.getProgress(), progress);
                        anim.setDuration(1000);
                        levels.startAnimation(anim);
                        level.setText("Nível " + currentLevel + " (" + progress + "%)");

                        //REGENERATE QUESTION
                        GenerateQuastion();
                    })), 1000);
        }
    }

    String[] GetTexts(String type, String file) {
        List<String> lines = new ArrayList<>();
        // The reader, and the asset stream under it, close when the block ends
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open("sinais/" + file + "/" + type + ".txt"), Charset.forName("UTF-8")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Removes U+FEFF characters, such as a byte-order mark at the start of a file, so
                // titles are shown without them.
                lines.add(line.replace("\ufeff", ""));
            }
            return lines.toArray(new String[lines.size()]);
        } catch (final Exception e) {
            e.printStackTrace();
            Log.d("fodase", "Erro: " + e.toString());
            // An empty result makes callers that draw from it with nextInt fail, so each category
            // needs a readable, non-empty file.
            return new String[]{};
        }
    }

    /**
     * Reports whether the path is already among the wrong answers collected so far; the correct
     * image is not in that list and is checked separately by the caller.
     */
    boolean CheckDuplicate(String name) {
        boolean found = false;
        for (int i = 0; i < sinaisErradosImgs.size(); i++) {
            if (sinaisErradosImgs.get(i).equals(name)) {
                found = true;
            }
        }
        // The loop always scans the whole list, and a match at any position sets the result to
        // true.
        return found;
    }
}
