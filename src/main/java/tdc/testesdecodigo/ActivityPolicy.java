/*
 * Shows the policy notice and records acceptance. The continue button stores politica = true in
 * prefsPerfil and closes the screen, while a bold, colored, clickable stretch of the notice text
 * opens ActivityPolicyView.
 */
package tdc.testesdecodigo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class ActivityPolicy extends ActivityHome {

    Button continuar;
    TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        InflateLayout(R.layout.activity_policy, "", false);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.lightGrey));

        text = findViewById(R.id.text);
        continuar = findViewById(R.id.continuar);

        continuar.setOnClickListener(view -> {

            SharedPreferences.Editor editor = prefsPerfil.edit();
            editor.putBoolean("politica", true);
            // apply writes to disk in the background, but later reads of prefsPerfil see the flag
            // at once.
            editor.apply();

            finish();
            // Replaces the default closing animation. It comes right after finish so that it
            // applies to this exit.
            overridePendingTransition(R.anim.activity_still, R.anim.activity_out);
        });


        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                GoToActivity(new Intent(getApplicationContext(), ActivityPolicyView.class), false);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
            }
        };

        SpannableString spannableString = new SpannableString(getString(R.string.policytext));
        // Characters 145 to 167 of the policytext string get the link, the color and the bold
        // style, since the end index is exclusive. These offsets are fixed, so they must change
        // along with the string, and a text shorter than 168 characters makes setSpan throw.
        spannableString.setSpan(clickableSpan, 145, 168, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#a40b0b")), 145, 168, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 145, 168, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        text.setText(spannableString);
        // Without LinkMovementMethod, taps on the ClickableSpan would not reach onClick.
        text.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
