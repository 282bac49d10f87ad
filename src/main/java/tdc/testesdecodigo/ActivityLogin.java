/*
 * Entry screen that takes one of two paths, chosen by whether a stored profile name exists. With
 * no name it shows the login form, which reacts to the soft keyboard, and it can activate an
 * account from a link whose query holds "e" and "t". With a name it shows a splash animation whose
 * first end starts a profile sync through SyncCallBack. A successful sync plays an exit animation,
 * and that animation's end opens the test start screen. A sync that returns "error" falls back to
 * the login form.
 */
package tdc.testesdecodigo;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;

import java.util.HashMap;

public class ActivityLogin extends ActivityHome {

    EditText email, password;
    Button login;
    SyncCallback SyncCallBack;
    LottieAnimationView animation;
    TextView text;
    ProgressBar progress;
    ScrollView scrollView;
    LinearLayout loginFooter, registerPannel, footer;

    /**
     * keyboardShown keeps the layout swap from running on every layout pass while the keyboard
     * stays open. firstStage tells the first animation end apart from the end of the exit
     * animation.
     */
    private boolean keyboardShown = false, firstStage = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(prefsPerfil.getString("nome", null) == null) {
            // The tutorial opens on top when its flag has never been stored, and the login form is
            // still built underneath it.
            if(prefsPerfil.getString("tutorial", null) == null) GoToActivity(new Intent(getApplicationContext(), ActivityTutorial.class), false);
            SetView();

            Uri data = getIntent().getData();

            // Present only when the screen is opened from a link. Its "e" and "t" parameters are
            // sent to activate the account, and the stored "pass", or "" when none is stored, is
            // kept for an automatic login afterwards.
            if(data != null) {
                LoadingWindow();
                new ActivateAccountTask(data.getQueryParameter("e"), data.getQueryParameter("t"), prefsPerfil.getString("pass", "")).execute();
            }
        }
        else {
            InflateLayout(R.layout.splashscreen, null, false);

            animation = findViewById(R.id.animation);
            progress = findViewById(R.id.progress);
            text = findViewById(R.id.text);

            animation.addAnimatorListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // On the first end the sync starts, and the text and spinner fade in after a
                    // one second delay. On the later end, after the exit animation, the bars are
                    // reset to white and the test start screen opens with a fade.
                    if(firstStage) {

                        new Handler().postDelayed(() -> {
                            text.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in));
                            text.setVisibility(View.VISIBLE);
                            progress.setVisibility(View.VISIBLE);
                        }, 1000);

                        // The listener reads SyncCallBack only when the animation ends, so the
                        // lambda assigned further down in onCreate is already in place by then.
                        new SyncProfileTask(SyncCallBack).execute();
                    }
                    else {
                        getWindow().setStatusBarColor(ContextCompat.getColor(ActivityLogin.this, R.color.white));
                        getWindow().getDecorView().setSystemUiVisibility(0);
                        getWindow().setNavigationBarColor(ContextCompat.getColor(ActivityLogin.this, R.color.white));

                        GoToActivity(new Intent(getApplicationContext(), ActivityTestStart.class), true);
                        overridePendingTransition(R.anim.fade_in, R.anim.activity_still);
                    }
                    firstStage = false;
                }

                @Override
                public void onAnimationCancel(Animator animation) {}

                @Override
                public void onAnimationRepeat(Animator animation) {}

                @Override
                public void onAnimationStart(Animator animation) {}
            });

            SyncCallBack = result -> {
                // Any result other than "error" counts as success. The light exit animation is
                // used unless the "nightmode" preference is "true" or night resources are active.
                if(result.equals("error")) SetView();
                else {
                    text.setVisibility(View.GONE);
                    progress.setVisibility(View.GONE);
                    animation.setAnimation((!prefsPerfil.getString("nightmode", "").equals("true") && !isUsingNightModeResources()) ? R.raw.animation_exit : R.raw.animation_dark_exit);
                    animation.playAnimation();
                }
            };
        }
    }

    /**
     * Builds the login form and its keyboard watcher. It is called from onCreate and again from
     * the sync callback on error, so it must run on the UI thread.
     */
    void SetView() {
        getWindow().setStatusBarColor(ContextCompat.getColor(ActivityLogin.this, R.color.colorSecondary));
        getWindow().getDecorView().setSystemUiVisibility(0);
        getWindow().setNavigationBarColor(ContextCompat.getColor(ActivityLogin.this, R.color.colorSecondary));

        InflateLayout(R.layout.activity_login, null, false);

        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        login = findViewById(R.id.login);
        loginFooter = findViewById(R.id.loginFooter);
        footer = findViewById(R.id.footer);
        registerPannel = findViewById(R.id.registerPannel);
        scrollView = findViewById(R.id.scrollView);
        RelativeLayout activityLayout = findViewById(R.id.activityRoot);

        // Infers whether the keyboard is open from how much of the root view lies below the
        // visible frame, because this code has no direct keyboard event to use.
        activityLayout.getViewTreeObserver().addOnGlobalLayoutListener(() -> {

            Rect r = new Rect();

            activityLayout.getWindowVisibleDisplayFrame(r);
            int screenHeight = activityLayout.getRootView().getHeight();

            int keypadHeight = screenHeight - r.bottom;

            // The threshold is 15% of the root height. With a height of 2000 px and a visible
            // bottom of 1200, the gap of 800 exceeds 300, so the keyboard counts as open. A gap of
            // 100 for the navigation bar does not.
            if (keypadHeight > screenHeight * 0.15) {
                if(!keyboardShown) {
                    keyboardShown = true;
                    footer.setVisibility(View.GONE);
                    loginFooter.setVisibility(View.VISIBLE);
                    login.setVisibility(View.GONE);
                    registerPannel.setVisibility(View.INVISIBLE);
                }

                // This runs on every layout pass while the keyboard is open, so the form stays
                // scrolled.
                scrollView.smoothScrollTo(200,200);
            }
            else {
                // Restores the default footer and button on every pass while the keyboard is
                // closed.
                keyboardShown = false;
                footer.setVisibility(View.VISIBLE);
                loginFooter.setVisibility(View.GONE);
                login.setVisibility(View.VISIBLE);
                registerPannel.setVisibility(View.VISIBLE);
            }
        });
    }

    public void Skip(View view) {
        GoToActivity(new Intent(getApplicationContext(), ActivityTestStart.class), true);
    }

    public void CreateProfile(View view) {
        Intent intent = new Intent(getApplicationContext(), ActivityProfile.class);
        intent.putExtra("register", true);
        startActivity(intent);
    }

    public void ForgetPassword(View view) {
        GoToActivity(new Intent(getApplicationContext(), ActivityRecoverPassword.class), false);
    }

    public void LogIn(View view) {
        // An empty field and a malformed address both show the same message.
        if(email.getText().toString().equals("") || password.getText().toString().equals("")) ShowMessage(getString(R.string.inputallfields), R.drawable.ic_error);
        else {
            // Validation uses the trimmed address, but LoginTask receives the text exactly as
            // typed.
            if(isValidEmail(email.getText().toString().trim())) {
                HideKeyboard(email);
                LoadingWindow();
                new LoginTask(email.getText().toString(), password.getText().toString()).execute();
            }
            else ShowMessage(getString(R.string.inputallfields), R.drawable.ic_error);
        }
    }

    /**
     * Asks the server to activate an account from the link values and reports the server's answer.
     * "ok" means activated, and "active" means it was already active.
     */
    class ActivateAccountTask extends AsyncTask<String, Void, String> {

        RequestHandler rh = new RequestHandler();
        String token, email, password;

        ActivateAccountTask(String email, String token, String password) {
            this.email = email;
            this.token = token;
            this.password = password;
        }

        @Override
        protected String doInBackground(String... uri) {

            HashMap<String, String> params = new HashMap<>();
            params.put("e", email);
            params.put("t", token);

            // Posts "e" and "t" to the verify endpoint on the background thread. The returned
            // string is handed to onPostExecute on the UI thread.
            return rh.sendPostRequest(getApplicationContext(), URL+"tdc_verifyaccount_app.php", params);
        }

        @Override
        protected void onPostExecute(String result) {

            // The loading dialog opened before execute is dismissed before any message is shown.
            progressDialog.cancel();

            if(result.equals("ok")) ShowMessage(getString(R.string.accountactivatedsuccessfully), R.drawable.ic_verified, new DialogButtons(v -> {
                // The automatic login happens only if a password was stored. Otherwise the user
                // must sign in by hand.
                if(!password.equals("")) {
                    LoadingWindow();
                    new LoginTask(email, password).execute();
                }
            }));
            else if(result.equals("active")) ShowMessage(getString(R.string.accountalreadyactive), R.drawable.ic_warning);
            else ShowMessage(getString(R.string.cannotactivateaccount), R.drawable.ic_error);

        }
    }
}
