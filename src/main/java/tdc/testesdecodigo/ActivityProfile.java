/*
 * Drives the profile screen: logging in, registering a new account, editing a saved profile, and
 * showing the referral code and its progress. onCreate copies the saved profile from prefsPerfil
 * into fields and widgets, then picks which panels to show depending on whether an email is saved.
 * Save reads the widgets back into the same fields, validates them, and starts CreateAccount
 * (after ConfirmarPolitica) or UpdateAccount. Picking an image goes ShowFileChooser → permission
 * request → gallery → ActivityCropPhoto → onActivityResult, which fills the bitmaps that the tasks
 * encode and upload. Each task's onPostExecute writes the accepted values back to prefsPerfil.
 */
package tdc.testesdecodigo;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses members it does not declare, such as prefsPerfil, URL, progressDialog, isPremium,
 * mDrawerLayout, ShowMessage and LoadingWindow, which come from ActivityHome. Every task here is
 * an inner class, so it reads and writes this activity's fields directly.
 */
public class ActivityProfile extends ActivityHome {
    /**
     * Newly picked images: bitmap is the cropped profile photo after CompressBitmap and
     * bitmapCover is the cropped cover. Both stay null until a pick succeeds. They reach the tasks
     * as params[0] and params[1], and the tasks read them only when the matching changed flag is
     * set.
     */
    private Bitmap bitmap, bitmapCover;

    CircleImageView perfil;
    EditText nomeTxt, emailTxt, passTxt, pass2Txt, emaillogin, passwordlogin, promotionalCode;
    TextView buttonRegister, buttonForgotPassword, promoCount, termsandconditions, violatedRules, myPromotionalCode, yourCode, promoTitle, registerTitle, loginTitle, share, explanationTxt;
    Spinner spinner, spinner2, spinner3, spinner4;
    ArrayAdapter<String> dataAdapter, dataAdapter2, dataAdapter3, dataAdapter4;
    ProgressBar promoBar;
    Button loginButton, buttonHowWinPremium, coverButton, logoff, deleteAccount;
    CardView registerPannel, loginPannel, promoPannel;
    LinearLayout codePannel, progressPannel;
    ImageView cover, profileImagePick, profileImagePick2, profileImagePick3;

    /**
     * Profile values shared by onCreate, Save and the tasks. They start from prefsPerfil, Save
     * overwrites them from the widgets, and the tasks read them on their background thread and
     * write them back to prefsPerfil on success.
     */
    String uid = "";
    String nome = "";
    String email = "";
    String distrito = "";
    String ano = "";
    String mes = "";
    String genero = "";
    String pass = "";
    String pass2 = "";
    String token = "";
    /**
     * Base64 text of the stored profile and cover images. Null means no image is stored, which
     * Save relies on when it requires a photo. The tasks replace them with freshly encoded text
     * when an image changed.
     */
    String perfilString,perfilCoverString;
    String promoCode = "";


    /**
     * Set only after a cropped image file is decoded. They tell the tasks whether to encode and
     * send an image, and a successful update clears them.
     */
    boolean imageChanged = false, imageCoverChanged = false;
    /**
     * Marks a picked but unsaved image. onBackPressed cannot detect an image change by comparing
     * widgets with prefsPerfil, so this flag makes it prompt anyway.
     */
    private boolean dadosNaoGuardados = false;
    /**
     * The save action from the options menu, assigned in onCreateOptionsMenu. The register button
     * listener shows it.
     */
    MenuItem item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base class inflates this layout inside its own frame with the profile title. That
        // must happen before any findViewById below.
        InflateLayout(R.layout.activity_profile, getString(R.string.perfil),true);

        perfil = findViewById(R.id.perfil);
        spinner = findViewById(R.id.spinner);
        spinner2 = findViewById(R.id.spinner2);
        spinner3 = findViewById(R.id.spinner3);
        spinner4 = findViewById(R.id.spinner4);
        nomeTxt = findViewById(R.id.nome);
        emailTxt = findViewById(R.id.email);
        passTxt = findViewById(R.id.password);
        pass2Txt = findViewById(R.id.repassword);
        buttonRegister = findViewById(R.id.buttonRegister);
        buttonForgotPassword = findViewById(R.id.buttonForgotPassword);
        profileImagePick = findViewById(R.id.profileImagePick);
        profileImagePick2 = findViewById(R.id.profileImagePick2);
        profileImagePick3 = findViewById(R.id.profileImagePick3);
        promotionalCode = findViewById(R.id.promotionalcode);
        myPromotionalCode = findViewById(R.id.mypromotionalcode);
        emaillogin = findViewById(R.id.emaillogin);
        passwordlogin = findViewById(R.id.passwordlogin);
        loginButton = findViewById(R.id.loginButton);
        promoBar = findViewById(R.id.promoBar);
        promoCount = findViewById(R.id.promoCount);
        registerPannel = findViewById(R.id.registerPannel);
        loginPannel = findViewById(R.id.loginPannel);
        registerTitle = findViewById(R.id.registerTitle);
        loginTitle = findViewById(R.id.loginTitle);
        promoPannel = findViewById(R.id.promoPannel);
        promoTitle = findViewById(R.id.promoTitle);
        violatedRules = findViewById(R.id.violatedRules);
        yourCode = findViewById(R.id.yourCode);
        codePannel = findViewById(R.id.codePannel);
        progressPannel = findViewById(R.id.progressPannel);
        termsandconditions = findViewById(R.id.termsandconditions);
        explanationTxt = findViewById(R.id.explanationTxt);
        buttonHowWinPremium = findViewById(R.id.buttonHowWinPremium);
        share = findViewById(R.id.share);
        cover = findViewById(R.id.coverpicture);
        coverButton = findViewById(R.id.capa);
        logoff = findViewById(R.id.logoff);
        deleteAccount = findViewById(R.id.deleteaccount);

        // The terms text acts as a button that opens the terms dialog.
        termsandconditions.setOnClickListener(v -> ClickTermsAndConditions());

        // Switches from the login form to the blank registration form, shows the image pickers,
        // and makes the save action visible.
        buttonRegister.setOnClickListener(v -> {
            loginPannel.setVisibility(View.GONE);
            loginTitle.setVisibility(View.GONE);
            registerPannel.setVisibility(View.VISIBLE);
            registerTitle.setVisibility(View.VISIBLE);
            profileImagePick.setVisibility(View.VISIBLE);
            profileImagePick2.setVisibility(View.VISIBLE);
            profileImagePick3.setVisibility(View.VISIBLE);
            coverButton.setVisibility(View.VISIBLE);
            item.setVisible(true);
        });

        buttonForgotPassword.setOnClickListener(v -> startActivity(new Intent(getApplicationContext(), ActivityRecoverPassword.class)));

        // Request code 2 means cover and 1 means profile photo. The same code passes through the
        // permission request and the gallery result, so onActivityResult knows which image was
        // picked.
        coverButton.setOnClickListener(v -> ShowFileChooser(2));

        profileImagePick3.setOnClickListener(v -> ShowFileChooser(1));

        perfil.setOnClickListener(v -> ShowFileChooser(1));

        // The loading window comes up before the task starts, with the credentials as typed
        // (untrimmed).
        loginButton.setOnClickListener(v -> {
            LoadingWindow();
            new LoginTask(emaillogin.getText().toString(), passwordlogin.getText().toString()).execute();
        });

        // Save treats the entry "-" as "not chosen" for month, year, district and gender, so each
        // list's placeholder must be exactly "-".
        List<String> meses = Arrays.asList(getResources().getStringArray(R.array.meses));

        List<String> anos = new ArrayList<>();
        anos.add("-");
        // Years run from 2018 down to 1951, because the loop stops before 1950. With the "-"
        // placeholder that makes 69 entries.
        for (int i = 2018; i > 1950; i--) {
            anos.add("" + i);
        }

        // Districts and genders come from string arrays. Their text is what gets stored and sent,
        // not an index.
        List<String> distritos = Arrays.asList(getResources().getStringArray(R.array.distritos_perfil));
        List<String> generos = Arrays.asList(getResources().getStringArray(R.array.genero));

        // Each adapter is kept as a field so getPosition can later map a saved string back to a
        // spinner index.
        dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, meses);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);

        dataAdapter2 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, anos);
        dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner2.setAdapter(dataAdapter2);

        dataAdapter3 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, distritos);
        dataAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner3.setAdapter(dataAdapter3);

        dataAdapter4 = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, generos);
        dataAdapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner4.setAdapter(dataAdapter4);

        // All four spinners recolor the text of the shown selection black. getChildAt(0) is the
        // view currently displayed, and it can be null before layout, hence the check.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                TextView selectedText = (TextView) parent.getChildAt(0);
                if (selectedText != null) {
                    selectedText.setTextColor(ContextCompat.getColor(ActivityProfile.this, R.color.black));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                TextView selectedText = (TextView) parent.getChildAt(0);
                if (selectedText != null) {
                    selectedText.setTextColor(ContextCompat.getColor(ActivityProfile.this, R.color.black));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinner3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                TextView selectedText = (TextView) parent.getChildAt(0);
                if (selectedText != null) {
                    selectedText.setTextColor(ContextCompat.getColor(ActivityProfile.this, R.color.black));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinner4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                TextView selectedText = (TextView) parent.getChildAt(0);
                if (selectedText != null) {
                    selectedText.setTextColor(ContextCompat.getColor(ActivityProfile.this, R.color.black));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Empty defaults mean nothing is saved. An empty email in particular is read throughout as
        // "not logged in".
        uid = prefsPerfil.getString("uid", "");
        nome = prefsPerfil.getString("nome", "");
        token = prefsPerfil.getString("token", "");
        mes = prefsPerfil.getString("mes", "");
        ano = prefsPerfil.getString("ano", "");
        distrito = prefsPerfil.getString("distrito", "");
        genero = prefsPerfil.getString("genero", "");
        pass = prefsPerfil.getString("pass", "");
        email = prefsPerfil.getString("email", "");
        // The images default to null, not empty, so later checks can tell "no image" apart.
        perfilString = prefsPerfil.getString("image", null);
        perfilCoverString = prefsPerfil.getString("imageCover", null);

        // getPosition returns -1 for a value missing from the list, such as the empty default on a
        // first run.
        spinner.setSelection(dataAdapter.getPosition(mes));
        spinner2.setSelection(dataAdapter2.getPosition(ano));
        spinner3.setSelection(dataAdapter3.getPosition(distrito));
        spinner4.setSelection(dataAdapter4.getPosition(genero));

        emailTxt.setText(email);
        nomeTxt.setText(nome);
        // Both password boxes get the saved password. For a logged-in user these boxes are hidden
        // below, yet Save still requires them non-empty and equal, and this prefill satisfies
        // that.
        passTxt.setText(pass);
        pass2Txt.setText(pass);

        // The code shown is what another user types into promotionalCode, which CreateAccount
        // passes through decodeId before sending.
        myPromotionalCode.setText(encodeId(uid));

        // The bar animates in tenths: promo_count 7 targets 70. The listener divides the animated
        // value by 10, so the counter climbs to 7.
        ProgressBarAnimation anim = new ProgressBarAnimation(promoBar, 0, tryParse(prefsPerfil.getString("promo_count", "")) * 10);
        anim.setDuration(1000);
        anim.setInterpolator(new DecelerateInterpolator());
        promoBar.startAnimation(anim);

        anim.setOnProgressListener(time -> promoCount.setText("" + (time / 10)));

        // At 10 or more referrals, the explanation of how to earn premium is replaced by the
        // success text.
        if (tryParse(prefsPerfil.getString("promo_count", "")) >= 10) {
            buttonHowWinPremium.setVisibility(View.GONE);
            explanationTxt.setVisibility(View.VISIBLE);
            explanationTxt.setText(getString(R.string.premiumforfreesuccess));
        }

        // The saved Base64 text is decoded back into a bitmap for display.
        if (perfilString != null) {
            byte[] decodedString = Base64.decode(perfilString, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            perfil.setImageBitmap(decodedByte);
        }

        if (perfilCoverString != null) {
            byte[] decodedString = Base64.decode(perfilCoverString, Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            cover.setImageBitmap(decodedByte);

            // The cover view gets its full height only once a cover exists. onActivityResult
            // applies the same resize for a new cover.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cover.getLayoutParams();
            params.height = getResources().getDimensionPixelSize(R.dimen.coversize);
            cover.setLayoutParams(params);
        }

        // No saved email: only the login panel shows. Otherwise the logged-in layout hides the
        // password and promo code inputs and shows the editable profile with logout and delete.
        if (prefsPerfil.getString("email", "").equals("")) {
            loginPannel.setVisibility(View.VISIBLE);
            loginTitle.setVisibility(View.VISIBLE);
            promoPannel.setVisibility(View.GONE);
            promoTitle.setVisibility(View.GONE);
            logoff.setVisibility(View.GONE);
            deleteAccount.setVisibility(View.GONE);
            profileImagePick.setVisibility(View.GONE);
            profileImagePick2.setVisibility(View.GONE);
            profileImagePick3.setVisibility(View.GONE);
            coverButton.setVisibility(View.GONE);
            registerPannel.setVisibility(View.GONE);
            registerTitle.setVisibility(View.GONE);
        } else {
            passTxt.setVisibility(View.GONE);
            pass2Txt.setVisibility(View.GONE);
            promotionalCode.setVisibility(View.GONE);
            logoff.setVisibility(View.VISIBLE);
            deleteAccount.setVisibility(View.VISIBLE);
            loginPannel.setVisibility(View.GONE);
            loginTitle.setVisibility(View.GONE);
            profileImagePick.setVisibility(View.VISIBLE);
            profileImagePick2.setVisibility(View.VISIBLE);
            profileImagePick3.setVisibility(View.VISIBLE);
            coverButton.setVisibility(View.VISIBLE);
            registerPannel.setVisibility(View.VISIBLE);
            registerTitle.setVisibility(View.VISIBLE);
        }

        // Runs after the branch above, so the "register" extra overrides it and opens the
        // registration form directly.
        if (getIntent().getBooleanExtra("register", false)) {
            loginPannel.setVisibility(View.GONE);
            loginTitle.setVisibility(View.GONE);
            registerPannel.setVisibility(View.VISIBLE);
            registerTitle.setVisibility(View.VISIBLE);
            promoPannel.setVisibility(View.GONE);
            promoTitle.setVisibility(View.GONE);
            profileImagePick.setVisibility(View.VISIBLE);
            profileImagePick2.setVisibility(View.VISIBLE);
            profileImagePick3.setVisibility(View.VISIBLE);
            coverButton.setVisibility(View.VISIBLE);
        }

        // Premium users see no referral panel, whatever the earlier branches chose.
        if (isPremium) {
            promoPannel.setVisibility(View.GONE);
            promoTitle.setVisibility(View.GONE);
        }

        // A negative promo_count hides the code, progress and help button and shows the
        // rule-violation notice instead.
        if (tryParse(prefsPerfil.getString("promo_count", "")) < 0) {
            violatedRules.setVisibility(View.VISIBLE);
            yourCode.setVisibility(View.GONE);
            codePannel.setVisibility(View.GONE);
            progressPannel.setVisibility(View.GONE);
            buttonHowWinPremium.setVisibility(View.GONE);
        }

        // Shares a plain-text invite built from the install message, this user's encoded code and
        // URL. Any failure is only logged.
        share.setOnClickListener(v -> {
            try {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                String shareMessage = getString(R.string.installappwithpromocode) + "\n\n";
                shareMessage = shareMessage + "Código promocional: " + encodeId(uid) + "\n\n";
                shareMessage = shareMessage + URL;
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("fodase", "Erro: " + e.toString());
            }
        });
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first and consumes the back press.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawers();
            return;
        }
        // Only the visible editing form can hold unsaved changes. Any other state closes right
        // away.
        if (registerPannel.getVisibility() == View.VISIBLE) {
            // Compares each field with its saved value. The email and name are trimmed the same
            // way Save trims them, so trailing spaces alone do not trigger the prompt.
            if (dadosNaoGuardados ||
                    !prefsPerfil.getString("nome", "").equals(nomeTxt.getText().toString().trim()) ||
                    !prefsPerfil.getString("email", "").equals(emailTxt.getText().toString().trim()) ||
                    !prefsPerfil.getString("distrito", "").equals(spinner3.getSelectedItem().toString()) ||
                    !prefsPerfil.getString("mes", "").equals(spinner.getSelectedItem().toString()) ||
                    !prefsPerfil.getString("ano", "").equals(spinner2.getSelectedItem().toString()) ||
                    !prefsPerfil.getString("genero", "").equals(spinner4.getSelectedItem().toString())) {
                // Offers Yes, No and Cancel. No closes without saving, and Cancel runs no action.
                ShowMessage(getString(R.string.youwanttosavesettings), R.drawable.ic_warning, new DialogButtons(getString(R.string.yes), view -> {
                    // Saves directly when the email is unchanged or no account exists yet.
                    // Otherwise the saved password is asked first, and Save then still runs all
                    // its own checks.
                    if (prefsPerfil.getString("email", "").equals(emailTxt.getText().toString().trim()) || prefsPerfil.getString("email", "").equals("")) {
                        Save(getWindow().getDecorView());
                    } else {
                        ReintroduzirPassword();
                    }
                }), new DialogButtons(getString(R.string.no), view -> CloseActivity()),
                        new DialogButtons(getString(R.string.cancel), view -> {
                        }));
            } else {
                CloseActivity();
            }
        } else {
            CloseActivity();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Activate the navigation drawer toggle
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        // Handle your other action bar items...
        switch (item.getItemId()) {
            // The save action validates and submits. Any other item closes the activity.
            case R.id.action_save:
                Save(getWindow().getDecorView());
                break;
            default:
                CloseActivity();
                break;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate your menu here.
        getMenuInflater().inflate(R.menu.menu, menu);
        // The save action shows only for a logged-in user or a registration opened through the
        // extra. Otherwise it appears later, when the register button is pressed.
        item = menu.findItem(R.id.action_save);
        item.setVisible(!prefsPerfil.getString("email", "").equals("") || getIntent().getBooleanExtra("register", false));
        return true;
    }

    /**
     * Public with a View parameter, so it can also be the onClick target of a layout button. The
     * checks run in order and the first failure shows its message and stops. If all pass, the
     * result is the policy dialog for a new account, a refusal for a changed email, or an
     * UpdateAccount run.
     */
    public void Save(View v) {
        // Values are trimmed, except the spinner selections, so stored and compared text never
        // carries edge spaces.
        nome = nomeTxt.getText().toString().trim();
        email = emailTxt.getText().toString().trim();
        distrito = spinner3.getSelectedItem().toString();
        ano = spinner2.getSelectedItem().toString();
        mes = spinner.getSelectedItem().toString();
        genero = spinner4.getSelectedItem().toString();
        pass = passTxt.getText().toString().trim();
        pass2 = pass2Txt.getText().toString().trim();
        promoCode = promotionalCode.getText().toString().trim();

        if (nome.equals("")) {
            ShowMessage(getString(R.string.pleasefillname), R.drawable.ic_error);
        } else if (nome.length() < 3) {
            ShowMessage(getString(R.string.namemusthave3characters), R.drawable.ic_error);
        } else if (nome.trim().equalsIgnoreCase("administrador") || nome.trim().equalsIgnoreCase("admin") || nome.trim().equalsIgnoreCase("moderador")) {
            ShowMessage(getString(R.string.nameinvalid), R.drawable.ic_error);
        } else if (email.equals("")) {
            ShowMessage(getString(R.string.pleasefillemail), R.drawable.ic_error);
        } else if (!isValidEmail(email)) {
            ShowMessage(getString(R.string.entervalidemail), R.drawable.ic_error);
        } else if (pass.equals("")) {
            ShowMessage(getString(R.string.pleasefillpassword), R.drawable.ic_error);
        } else if (!pass.equals(pass2)) {
            ShowMessage(getString(R.string.passwordsdontmatch), R.drawable.ic_error);
        } else if (distrito.equals("-")) {
            ShowMessage(getString(R.string.pleasefilldistrict), R.drawable.ic_error);
        } else if (genero.equals("-")) {
            ShowMessage(getString(R.string.pleasefillgender), R.drawable.ic_error);
        } else if (ano.equals("-") || mes.equals("-")) {
            ShowMessage(getString(R.string.pleasefillbirthday), R.drawable.ic_error);
        } else if (perfilString == null && !imageChanged) {
            ShowMessage(getString(R.string.pleasefillphoto), R.drawable.ic_error);
        } else if (prefsPerfil.getString("email", "").equals("")) {
            ConfirmarPolitica();
        } else if (!prefsPerfil.getString("email", "").equals(email)) {
            ShowMessage(getString(R.string.tochangeemail), R.drawable.ic_warning);
            emailTxt.setText(prefsPerfil.getString("email", ""));
        } else {
            LoadingWindow();
            // Either bitmap may still be null. The task reads each only when its changed flag is
            // set.
            new UpdateAccount().execute(bitmap, bitmapCover);
        }
    }

    /**
     * Does nothing unless the editing form is shown. From API 33 the gallery needs
     * READ_MEDIA_IMAGES, older versions READ_EXTERNAL_STORAGE. Without the permission it asks for
     * it under the same request code, and onRequestPermissionsResult calls back here.
     */
    void ShowFileChooser(int requestCode) {
        if (registerPannel.getVisibility() == View.VISIBLE) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, requestCode);
                } else {
                    // ACTION_PICK on the external images collection opens a gallery chooser, whose
                    // result returns under this request code.
                    startActivityForResult(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), requestCode);
                }
            } else {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
                } else {
                    startActivityForResult(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), requestCode);
                }
            }
        }
    }

    /**
     * Codes 1 and 2 come from the gallery and are forwarded to ActivityCropPhoto. Codes 3 and 4
     * come back from the crop screen. For example, a cover pick runs 2 → crop with code extra 4 →
     * result 4, and a profile photo runs 1 → extra 1 → result 3.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or crop is silent. Any other failure or a missing Intent shows an error
        // and stops.
        if (resultCode != RESULT_OK || data == null) {
            if (resultCode != RESULT_CANCELED)
                ShowMessage(getString(R.string.cannotopenphoto), R.drawable.ic_error);
            return;
        }
        if (requestCode == 1 || requestCode == 2) {
            Uri selectedImageUri = data.getData();
            // A gallery result without a URI is ignored without a message.
            if (selectedImageUri != null) {
                Intent i = new Intent(getBaseContext(), ActivityCropPhoto.class);
                i.putExtra("uri", selectedImageUri.toString());
                i.putExtra("code", requestCode == 1 ? 1 : 4);
                startActivityForResult(i, requestCode == 1 ? 3 : 4);
            }
        } else if (requestCode == 3) {
            // The crop screen returns the name of a file in this app's private storage, and
            // openFileInput reads it.
            String filename = data.getStringExtra("image");
            try (FileInputStream input = this.openFileInput(filename)) {
                bitmap = BitmapFactory.decodeStream(input);
                // Only the profile photo goes through CompressBitmap. The cover is used as
                // decoded.
                bitmap = CompressBitmap(bitmap, 512);
            } catch (Exception e) {
                // On failure the picture is left as it was, and no flag is set.
                e.printStackTrace();
                // the picture is left as it was
                ShowMessage(getString(R.string.cannotopenphoto), R.drawable.ic_error);
                return;
            }
            // The view and both flags change only after decoding succeeds, so a failed read does
            // not mark unsaved data.
            perfil.setImageBitmap(bitmap);
            imageChanged = true;
            dadosNaoGuardados = true;
        } else if (requestCode == 4) {
            String filename = data.getStringExtra("image");
            try (FileInputStream input = this.openFileInput(filename)) {
                bitmapCover = BitmapFactory.decodeStream(input);
            } catch (Exception e) {
                e.printStackTrace();
                // the cover is left as it was
                ShowMessage(getString(R.string.cannotopenphoto), R.drawable.ic_error);
                return;
            }

            // The cover view gets its full height before the image is set, matching what onCreate
            // does for a stored cover.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cover.getLayoutParams();
            params.height = getResources().getDimensionPixelSize(R.dimen.coversize);
            cover.setLayoutParams(params);
            cover.setImageBitmap(bitmapCover);
            imageCoverChanged = true;
            dadosNaoGuardados = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the chooser's own codes are handled, and only when permission was granted. Calling
        // ShowFileChooser again now opens the gallery. A denial does nothing.
        if ((requestCode == 1 || requestCode == 2) && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ShowFileChooser(requestCode);
        }
    }

    /**
     * Asks for the saved password before a save that would change the email. The typed text is
     * compared untrimmed, and on a match Save runs with its usual checks.
     */
    void ReintroduzirPassword() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_password, null);
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        Button save = dialogView.findViewById(R.id.save);
        Button cancel = dialogView.findViewById(R.id.cancel);
        EditText password = dialogView.findViewById(R.id.password);

        builder.setCancelable(true);
        builder.setView(dialogView);
        android.app.AlertDialog alertDialog = builder.create();

        // The transparent background lets the layout's own shape show, and the window animation
        // style applies on show and dismiss.
        alertDialog.getWindow().getAttributes().windowAnimations = R.style.WindowAnimation;
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        save.setOnClickListener(view -> {
            // The dialog closes before the comparison, so a wrong password ends this attempt and
            // the user must start again.
            alertDialog.cancel();
            if (prefsPerfil.getString("pass", "").equals(password.getText().toString()))
                Save(getWindow().getDecorView());
            else
                ShowMessage(getString(R.string.wrongpassword), R.drawable.ic_error);
        });

        // Focuses the password box and asks for the keyboard to be shown when the dialog opens.
        password.requestFocus();
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        cancel.setOnClickListener(view -> alertDialog.cancel());

        alertDialog.show();
    }

    /**
     * Shows the privacy policy dialog that must be accepted before an account is created. The text
     * carries a link to ActivityPolicyView, and Save is reached only through the checked box.
     */
    void ConfirmarPolitica() {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_policy, null);
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        Button save = dialogView.findViewById(R.id.save);
        Button cancel = dialogView.findViewById(R.id.cancel);
        TextView text = dialogView.findViewById(R.id.text);
        CheckBox checkBox = dialogView.findViewById(R.id.check);

        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                GoToActivity(new Intent(getApplicationContext(), ActivityPolicyView.class), false);
            }

            // Calls only the default drawing, so the default link styling stays. The separate
            // colour span sets the colour.
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
            }
        };

        SpannableString ss = new SpannableString(getString(R.string.readandacceptpolicy));
        // The clickable and coloured span covers characters 14 up to 37 of readandacceptpolicy, so
        // that string must be at least 37 characters long or setSpan throws.
        ss.setSpan(clickableSpan, 14, 37, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#a40b0b")), 14, 37, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setText(ss);
        // LinkMovementMethod is what lets taps on the ClickableSpan reach onClick.
        text.setMovementMethod(LinkMovementMethod.getInstance());

        builder.setCancelable(true);
        builder.setView(dialogView);
        android.app.AlertDialog alertDialog = builder.create();

        alertDialog.getWindow().getAttributes().windowAnimations = R.style.WindowAnimation;
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // With the box checked, the dialog closes, the loading window appears, and CreateAccount
        // starts. Otherwise a warning shows and the dialog stays open.
        save.setOnClickListener(view -> {
            if (checkBox.isChecked()) {
                alertDialog.cancel();
                LoadingWindow();
                new CreateAccount().execute(bitmap, bitmapCover);
            } else {
                ShowMessage(getString(R.string.youmustreadpolicy), R.drawable.ic_warning);
            }
        });
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        cancel.setOnClickListener(view -> alertDialog.cancel());

        alertDialog.show();
    }

    /**
     * Sends the saved uid and password to the logoff endpoint. Only the exact reply "ok" clears
     * local data through DeletePrefs. It is declared with Bitmap parameters but started with none
     * and uses none.
     */
    private class LogOff extends AsyncTask<Bitmap, Void, String> {
        RequestHandler rh = new RequestHandler();

        @Override
        protected String doInBackground(Bitmap... params) {
            HashMap<String, String> data = new HashMap<>();
            data.put("uid", prefsPerfil.getString("uid", ""));
            data.put("pass", prefsPerfil.getString("pass", ""));
            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_logoff.php", data);
        }

        @Override
        protected void onPostExecute(String result) {
            // Closes the loading window opened by LogOff(View) before reporting the outcome.
            progressDialog.cancel();
            if (result.equals("ok"))
                DeletePrefs();
            else
                ShowMessage(getString(R.string.cannotloggoff), R.drawable.ic_error);
        }
    }

    /**
     * Saves changes to an existing account. The request carries the saved email as "email" and the
     * edited one as "newemail", plus images only when changed. The exact reply "ok" commits the
     * fields to prefsPerfil, "error1" means the email is taken, and anything else is a generic
     * failure.
     */
    private class UpdateAccount extends AsyncTask<Bitmap, Void, String> {
        RequestHandler rh = new RequestHandler();

        @Override
        protected String doInBackground(Bitmap... params) {
            HashMap<String, String> data = new HashMap<>();

            // Encoding happens on the background thread and also replaces perfilString.
            // onPostExecute then stores that new text.
            if (imageChanged) {
                perfilString = getStringImage(params[0]);
                data.put("image", perfilString);
            }

            if (imageCoverChanged) {
                perfilCoverString = getStringImage(params[1]);
                data.put("imageCover", perfilCoverString);
            }

            data.put("uid", prefsPerfil.getString("uid", ""));
            data.put("nome", nome);
            data.put("email", prefsPerfil.getString("email", ""));
            data.put("newemail", email);
            data.put("distrito", distrito);
            data.put("mes", mes);
            data.put("ano", ano);
            data.put("genero", genero);
            data.put("pass", pass);
            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_saveprofile.php", data);
        }

        @Override
        protected void onPostExecute(String result) {
            // The loading window closes first in every outcome.
            progressDialog.cancel();

            // On success the flags are cleared before writing, so onBackPressed no longer prompts.
            // The image keys get the current strings, encoded or unchanged.
            if (result.equals("ok")) {
                imageChanged = false;
                imageCoverChanged = false;
                dadosNaoGuardados = false;
                SharedPreferences.Editor editor = prefsPerfil.edit();

                editor.putString("nome", nome);
                editor.putString("email", email);
                editor.putString("distrito", distrito);
                editor.putString("mes", mes);
                editor.putString("ano", ano);
                editor.putString("image", perfilString);
                editor.putString("imageCover", perfilCoverString);
                editor.putString("genero", genero);
                editor.putString("pass", pass);
                editor.apply();

                // Leaving the screen happens only from the dialog's button: it opens
                // ActivityTestStart and closes this one.
                ShowMessage(getString(R.string.profilesaved), R.drawable.ic_verified, new DialogButtons(view -> {
                    startActivity(new Intent(getApplicationContext(), ActivityTestStart.class));
                    CloseActivity();
                }));
            } else if (result.equals("error1"))
                ShowMessage(getString(R.string.emailexists), R.drawable.ic_error);
            else
                ShowMessage(getString(R.string.cannotsaveprofile), R.drawable.ic_error);
        }
    }

    /**
     * Creates an account and uploads local test results from the four prefsResultados stores (A to
     * D). Counts are sent as text, and the other entries are sent as their stored strings. The
     * reply is read as JSON with "status", "email" and "picId". A reply that is not JSON is
     * checked as plain text for "error1".
     */
    private class CreateAccount extends AsyncTask<Bitmap, Void, String> {
        RequestHandler rh = new RequestHandler();

        @Override
        protected String doInBackground(Bitmap... params) {
            HashMap<String, String> data = new HashMap<>();

            if (imageChanged) {
                perfilString = getStringImage(params[0]);
                data.put("image", perfilString);
            }

            if (imageCoverChanged) {
                perfilCoverString = getStringImage(params[1]);
                data.put("imageCover", perfilCoverString);
            }

            data.put("nome", nome);
            data.put("email", email);
            data.put("distrito", distrito);
            data.put("mes", mes);
            data.put("ano", ano);
            data.put("genero", genero);
            data.put("pass", pass);
            data.put("token", token);
            // The typed referral code is decoded back into the id encodeId produced on the
            // referrer's screen.
            data.put("promocode", decodeId(promoCode));

            // A missing count defaults to 0 and a missing string to empty, so a user with no tests
            // still sends every key.
            data.put("certasA", "" + prefsResultadosA.getInt("certas", 0));
            data.put("certasB", "" + prefsResultadosB.getInt("certas", 0));
            data.put("certasC", "" + prefsResultadosC.getInt("certas", 0));
            data.put("certasD", "" + prefsResultadosD.getInt("certas", 0));

            data.put("erradasA", "" + prefsResultadosA.getInt("erradas", 0));
            data.put("erradasB", "" + prefsResultadosB.getInt("erradas", 0));
            data.put("erradasC", "" + prefsResultadosC.getInt("erradas", 0));
            data.put("erradasD", "" + prefsResultadosD.getInt("erradas", 0));

            data.put("aprovadosA", "" + prefsResultadosA.getInt("aprovado", 0));
            data.put("aprovadosB", "" + prefsResultadosB.getInt("aprovado", 0));
            data.put("aprovadosC", "" + prefsResultadosC.getInt("aprovado", 0));
            data.put("aprovadosD", "" + prefsResultadosD.getInt("aprovado", 0));

            data.put("reprovadosA", "" + prefsResultadosA.getInt("reprovado", 0));
            data.put("reprovadosB", "" + prefsResultadosB.getInt("reprovado", 0));
            data.put("reprovadosC", "" + prefsResultadosC.getInt("reprovado", 0));
            data.put("reprovadosD", "" + prefsResultadosD.getInt("reprovado", 0));

            data.put("examesA", prefsResultadosA.getString("exames", ""));
            data.put("examesB", prefsResultadosB.getString("exames", ""));
            data.put("examesC", prefsResultadosC.getString("exames", ""));
            data.put("examesD", prefsResultadosD.getString("exames", ""));

            data.put("exames2A", prefsResultadosA.getString("exames2", ""));
            data.put("exames2B", prefsResultadosB.getString("exames2", ""));
            data.put("exames2C", prefsResultadosC.getString("exames2", ""));
            data.put("exames2D", prefsResultadosD.getString("exames2", ""));

            data.put("vistasA", prefsResultadosA.getString("vistas", ""));
            data.put("vistasB", prefsResultadosB.getString("vistas", ""));
            data.put("vistasC", prefsResultadosC.getString("vistas", ""));
            data.put("vistasD", prefsResultadosD.getString("vistas", ""));

            data.put("timeA", "" + prefsResultadosA.getInt("time", 0));
            data.put("timeB", "" + prefsResultadosB.getInt("time", 0));
            data.put("timeC", "" + prefsResultadosC.getInt("time", 0));
            data.put("timeD", "" + prefsResultadosD.getInt("time", 0));

            data.put("favoritasA", prefsResultadosA.getString("favoritas", ""));
            data.put("favoritasB", prefsResultadosB.getString("favoritas", ""));
            data.put("favoritasC", prefsResultadosC.getString("favoritas", ""));
            data.put("favoritasD", prefsResultadosD.getString("favoritas", ""));
            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_createprofile.php", data);
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.cancel();

            try {
                JSONObject jobj = new JSONObject(result);

                String r1 = jobj.getString("status");

                // A status other than "ok" in valid JSON always ends as a generic failure.
                if (r1.equals("ok")) {
                    // When the reply's "email" field is "ok", only the password is saved locally.
                    // No uid or email is stored, so onCreate still shows the logged-out layout
                    // next time.
                    if (jobj.getString("email").equals("ok")) {
                        ShowMessage(getString(R.string.verifyemailaccount), R.drawable.ic_warning, new DialogButtons(view -> {
                            startActivity(new Intent(getApplicationContext(), ActivityTestStart.class));
                            CloseActivity();
                        }));

                        SharedPreferences.Editor editor = prefsPerfil.edit();
                        editor.putString("pass", pass);
                        editor.apply();
                    } else {
                        // Otherwise the account is usable at once. The uid comes from the reply's
                        // "picId" and the whole profile, images included, is saved.
                        ShowMessage(getString(R.string.accountcreatesuccess), R.drawable.ic_verified, new DialogButtons(view -> {
                            startActivity(new Intent(getApplicationContext(), ActivityTestStart.class));
                            CloseActivity();
                        }));

                        SharedPreferences.Editor editor = prefsPerfil.edit();
                        editor.putString("uid", jobj.getString("picId"));
                        editor.putString("nome", nome);
                        editor.putString("email", email);
                        editor.putString("distrito", distrito);
                        editor.putString("mes", mes);
                        editor.putString("ano", ano);
                        editor.putString("genero", genero);
                        editor.putString("pass", pass);
                        editor.putString("image", perfilString);
                        editor.putString("imageCover", perfilCoverString);
                        editor.apply();
                    }
                } else
                    ShowMessage(getString(R.string.cannotsaveprofile), R.drawable.ic_error);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.d("fodase", "Erro: " + e.toString());

                // Non-JSON replies end here, with "error1" meaning the email is already
                // registered.
                if (result.equals("error1"))
                    ShowMessage(getString(R.string.emailexists), R.drawable.ic_error);
                else
                    ShowMessage(getString(R.string.cannotsaveprofile), R.drawable.ic_error);
            }
        }
    }

    /**
     * Layout click handler for the logout button. It shows the loading window, which the task
     * closes when the reply arrives.
     */
    public void LogOff(View v) {
        LoadingWindow();
        new LogOff().execute();
    }

    /**
     * Asks for confirmation with a red Delete button. Only that button starts the base class's
     * DeleteAccount task, and Cancel runs no action.
     */
    public void DeleteAccount(View v) {
        ShowMessage(getString(R.string.attention), getString(R.string.deleteprofile), R.drawable.ic_warning,
                new DialogButtons(getString(R.string.delete), Color.RED, view -> {
                    LoadingWindow();
                    new ActivityHome.DeleteAccount().execute();
                }), new DialogButtons(getString(R.string.cancel), view -> {
                }));
    }

    /**
     * Shows the static explanation of how premium can be earned.
     */
    public void ClickHowWinPremium(View v) {
        ShowMessage(getString(R.string.howtowinpremium), getString(R.string.howtowinpremium2));
    }

    /**
     * Shows the terms text and is also reached from the listener set in onCreate.
     */
    public void ClickTermsAndConditions() {
        ShowMessage(getString(R.string.termsandconditions), getString(R.string.termsandconditionstext));
    }
}
