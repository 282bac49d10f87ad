package tdc.testesdecodigo;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Outcome of a challenge test. Answering a pending challenge shows win, loss or draw against the
 * challenger's score; a new challenge shows that it was sent. Both can be reviewed.
 */
public class ActivityDesafioResult extends ActivityHome {
    String currentCategory = "B";
    int numeroDePerguntas;
    int respostasErradas;
    int timeUsed;
    int[] questionNumbers;
    int[] chosenAnswer;
    ArrayList<String> favoritasArray = new ArrayList<>();
    /**
     * The challenger's correct count; null when this test launched a new challenge.
     */
    String sender_corrects;
    String sender_chosen, receiver_chosen;
    String receiver_uid, receiver_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InflateLayout(R.layout.activity_desafioresult, getString(R.string.resultadoteste), false);

        currentCategory = getIntent().getStringExtra("cat");
        numeroDePerguntas = getIntent().getIntExtra("numeroDePerguntas", 0);
        respostasErradas = getIntent().getIntExtra("erradas", 0);
        timeUsed = getIntent().getIntExtra("timeUsed", 0);
        questionNumbers = getIntent().getIntArrayExtra("questionNumbers");
        chosenAnswer = getIntent().getIntArrayExtra("chosenAnswer");
        favoritasArray = getIntent().getStringArrayListExtra("favoritasArray");
        sender_corrects = getIntent().getStringExtra("sender_corrects");
        sender_chosen = getIntent().getStringExtra("sender_chosen");
        receiver_chosen = getIntent().getStringExtra("receiver_chosen");
        receiver_uid = getIntent().getStringExtra("receiver_uid");
        // The opponent in both cases; the review's subtitle needs it
        receiver_name = getIntent().getStringExtra("receiver_name");
        if (receiver_name == null) {
            receiver_name = "";
        }

        int testColor, testColorSecondary;
        switch (currentCategory) {
            case "A":
                testColor = R.color.catA;
                testColorSecondary = R.color.catASecondary;
                break;
            case "C":
                testColor = R.color.catC;
                testColorSecondary = R.color.catCSecondary;
                break;
            case "D":
                testColor = R.color.catD;
                testColorSecondary = R.color.catDSecondary;
                break;
            default:
                testColor = R.color.catB;
                testColorSecondary = R.color.catBSecondary;
                break;
        }
        SetStatusBarColor(testColorSecondary);
        SetActionBarColor(testColor);
        SetSubtitle(String.format(getString(R.string.desafioresult_categoria), currentCategory));

        View resultadoPannel = findViewById(R.id.resultadoPannel);
        TextView resultadoView = findViewById(R.id.resultadoView);
        TextView resultadoView2 = findViewById(R.id.resultadoView2);
        TextView respostasCertas = findViewById(R.id.certasTxt);
        TextView oponenteLabel = findViewById(R.id.oponenteLabel);
        TextView oponenteCertas = findViewById(R.id.oponenteTxt);
        TextView tempoUtilizado = findViewById(R.id.tempoTxt);
        Button btnRever = findViewById(R.id.reverteste);
        Button btnVoltar = findViewById(R.id.voltar);

        btnRever.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, testColor)));
        btnVoltar.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(this, testColor)));

        int certas = numeroDePerguntas - respostasErradas;
        respostasCertas.setText("" + certas);
        // Whole minutes, truncated, as on the test result
        tempoUtilizado.setText("" + (timeUsed / 60));

        if (sender_corrects != null) {
            // I answered a pending challenge: compare with the challenger's score
            int certasOponente = tryParse(sender_corrects);
            oponenteLabel.setText(String.format(getString(R.string.desafioresult_oponentecertas), receiver_name));
            oponenteCertas.setText("" + certasOponente);

            int color;
            if (certas > certasOponente) {
                resultadoView.setText(getString(R.string.vitoria));
                color = ContextCompat.getColor(this, R.color.colorCorrect);
            } else if (certas < certasOponente) {
                resultadoView.setText(getString(R.string.derrota));
                color = ContextCompat.getColor(this, R.color.colorWrong);
            } else {
                resultadoView.setText(getString(R.string.empate));
                color = ContextCompat.getColor(this, R.color.darkGrey);
            }
            resultadoView.setTextColor(color);
            resultadoView2.setTextColor(color);
            resultadoView2.setText(String.format(getString(R.string.desafioresult_contra), receiver_name));
        } else {
            // A new challenge: the opponent has not played yet
            findViewById(R.id.oponentePannel).setVisibility(View.GONE);
            resultadoView.setText(getString(R.string.desafioresult_enviado));
            resultadoView.setTextColor(ContextCompat.getColor(this, testColor));
            resultadoView2.setText(String.format(getString(R.string.desafioresult_enviadotexto), receiver_name));
        }

        // The panels pop in from the bottom up, as on the test result
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.popup_buttons);
        anim.setStartOffset(300);
        resultadoPannel.startAnimation(anim);

        anim = AnimationUtils.loadAnimation(this, R.anim.popup_buttons);
        anim.setStartOffset(200);
        findViewById(R.id.testResultPannel).startAnimation(anim);

        anim = AnimationUtils.loadAnimation(this, R.anim.popup_buttons);
        anim.setStartOffset(100);
        btnRever.startAnimation(anim);
        btnVoltar.startAnimation(anim);
    }

    @Override
    public void onBackPressed() {
        // The challenges screen is still underneath
        CloseActivity();
    }

    /**
     * Replays the challenge in review mode (layout onClick), as the challenge lists do.
     */
    public void ReverTeste(View v) {
        Intent intent = new Intent(getApplicationContext(), ActivityTestProgress.class);
        intent.putExtra("type", 9);
        intent.putExtra("rever", true);
        intent.putExtra("cat", currentCategory);
        intent.putExtra("questionNumbers", questionNumbers);
        intent.putExtra("chosenAnswer", chosenAnswer);
        intent.putStringArrayListExtra("favoritasArray", favoritasArray);
        intent.putExtra("receiver_uid", receiver_uid);
        // The review's subtitle reads it (ActivityTestProgress would fail without it)
        intent.putExtra("receiver_name", receiver_name);
        if (sender_corrects != null) {
            // Both players' answers are marked with the photos the pending list stored
            intent.putExtra("sender_chosen", sender_chosen);
            intent.putExtra("receiver_chosen", receiver_chosen);
        }
        GoToActivity(intent, true);
    }

    /**
     * Back to the challenges (layout onClick).
     */
    public void Voltar(View v) {
        CloseActivity();
    }
}
