package tdc.testesdecodigo;

import android.Manifest;
import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Html;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.graphics.drawable.DrawerArrowDrawable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.navigation.NavigationView;
import com.joooonho.SelectableRoundedImageView;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Base of every screen: the toolbar-and-drawer frame, the shared dialogs and helpers, the question
 * bank, the account and community server tasks, and the state shared by the whole process.
 */
public class ActivityHome extends AppCompatActivity {

    // Server address from R.string.server_url, read by the first screen created; a test may set it first
    static String URL;
    static String Domain;

    // Current user's state, restored from the "profile" prefs and refreshed by login and sync
    static boolean isPremium, isAdmin, isMod;
    static boolean fastprep_unlock, dificulty_unlock, desafio_unlock;
    static boolean questionsPortuguese = true;
    static int usersOnline, desafio_count, notification_count;

    static boolean runOnce = true;
    static boolean testRunning;
    // Set by MyApplication while the app is in the background, so the online heartbeat pauses
    static boolean dontSetOnline;
    static ActivityHome instance;
    static InterstitialAd mInterstitialAdmob;

    // Theme names of the question bank (index 0 = all themes); fixed here because fragments read them
    // in field initialisers
    static String[] temasA = {"Todos os temas", "O motociclo e o condutor", "Equipamento de proteção", "Posição na via", "Manobras com motociclo"};
    static String[] temasB = {"Todos os temas", "Sinais de trânsito", "Cedência de passagem", "Velocidade", "Ultrapassagem", "Mudança de direção", "Paragem e estacionamento", "Rotundas e cruzamentos", "Autoestradas", "Iluminação e visibilidade", "Condução defensiva", "Álcool, drogas e fadiga", "Veículo e manutenção", "Documentos e seguro", "Acidentes e primeiros socorros", "Ambiente e consumo", "Passageiros e carga"};
    static String[] temasC = {"Todos os temas", "Pesados de mercadorias", "Tempos de condução", "Tacógrafo", "Carga e acondicionamento", "Travões e abrandadores", "Dimensões e pesos", "Mecânica do pesado", "Segurança e prevenção"};
    static String[] temasD = {"Todos os temas", "Pesados de passageiros", "Tempos de condução e repouso", "Tacógrafo e registos", "Transporte de passageiros", "Travagem e abrandadores", "Dimensões e lotação", "Mecânica do autocarro", "Segurança dos passageiros"};
    static String[] temasAB = {"Todos os temas", "O motociclo e o condutor", "Equipamento de proteção", "Posição na via", "Manobras com motociclo", "Sinais de trânsito", "Cedência de passagem", "Velocidade", "Ultrapassagem", "Mudança de direção", "Paragem e estacionamento", "Rotundas e cruzamentos", "Autoestradas", "Iluminação e visibilidade", "Condução defensiva", "Álcool, drogas e fadiga", "Veículo e manutenção", "Documentos e seguro", "Acidentes e primeiros socorros", "Ambiente e consumo", "Passageiros e carga"};

    // Question bank columns per category, loaded once per process
    private static final HashMap<String, String[][]> banks = new HashMap<>();
    private static final String[] categories = {"A", "B", "C", "D"};
    // Promo codes are the uid scrambled with these, in base 36
    private static final long CODE_FACTOR = 37, CODE_OFFSET = 46656;

    // Corner tokens of the chat bubbles (generateBubble)
    final int topLeft = 0, topRight = 1, bottomLeft = 2, bottomRight = 3;

    SharedPreferences prefsPerfil, prefsResultadosA, prefsResultadosB, prefsResultadosC, prefsResultadosD;

    String[] perguntasArr, resposta1Arr, resposta2Arr, resposta3Arr, certaArr, imagesArr, catArr, difArr, temasArr, perguntaNumberArr;

    DrawerLayout mDrawerLayout;
    ActionBarDrawerToggle mDrawerToggle;
    Toolbar actionBar;
    View drawerHeader, drawerPremium, contentView;
    boolean removeElevation;
    Dialog progressDialog;

    private NavigationView navigationView;
    private TextView toolbarTitle, toolbarSubtitle;
    private ImageView toolbarLogo;
    private int drawerTextColor;
    // Kept in a field so Picasso does not lose the user-card photo request
    private Target userInfoTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefsPerfil = getSharedPreferences("profile", MODE_PRIVATE);
        // Set before the theme is applied, so the first screen is not recreated
        if (prefsPerfil.getString("nightmode", "").equals("true"))
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        super.onCreate(savedInstanceState);

        prefsResultadosA = getSharedPreferences("resultadosA", MODE_PRIVATE);
        prefsResultadosB = getSharedPreferences("resultadosB", MODE_PRIVATE);
        prefsResultadosC = getSharedPreferences("resultadosC", MODE_PRIVATE);
        prefsResultadosD = getSharedPreferences("resultadosD", MODE_PRIVATE);

        if (URL == null) URL = getString(R.string.server_url);
        if (Domain == null) Domain = Uri.parse(URL).getHost();

        // Any screen may be the first after a process restart, so the user's state is restored here
        isPremium = prefsPerfil.getBoolean("premium", false);
        isAdmin = prefsPerfil.getBoolean("admin", false);
        isMod = prefsPerfil.getBoolean("mod", false);
        questionsPortuguese = prefsPerfil.getBoolean("questionsPortuguese", true);

        // Fragments keep their state in fields, which a rotation would lose
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } catch (IllegalStateException e) {
            // Android 8.0 refuses this for translucent windows
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null) mDrawerToggle.syncState();
        ApplyElevation();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDrawerToggle != null) mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        RefreshDrawer();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) return true;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(GravityCompat.START)) mDrawerLayout.closeDrawers();
        else CloseActivity();
    }

    // ---------------------------------------------------------------- frame

    /**
     * Puts layoutRes into the toolbar-and-drawer frame. A null title shows the logo, "" shows
     * nothing. Without the drawer the toolbar shows a back arrow that runs onBackPressed.
     */
    void InflateLayout(int layoutRes, String title, boolean drawer) {
        // A second call (login after the splash) replaces the whole frame
        setContentView(R.layout.home_frame);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        actionBar = findViewById(R.id.appbar);
        toolbarLogo = findViewById(R.id.toolbar_logo);
        toolbarTitle = findViewById(R.id.toolbar_title);
        toolbarSubtitle = findViewById(R.id.toolbar_subtitle);
        navigationView = findViewById(R.id.drawer_nav);
        drawerHeader = navigationView.getHeaderView(0);
        drawerPremium = drawerHeader.findViewById(R.id.drawer_premium);
        drawerTextColor = navigationView.getItemTextColor().getDefaultColor();

        FrameLayout content = findViewById(R.id.home_content);
        contentView = getLayoutInflater().inflate(layoutRes, content, false);
        content.addView(contentView);

        setSupportActionBar(actionBar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbarLogo.setVisibility(title == null ? View.VISIBLE : View.GONE);
        toolbarTitle.setVisibility(title == null || title.equals("") ? View.GONE : View.VISIBLE);
        toolbarTitle.setText(title);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, actionBar, R.string.home_drawer_open, R.string.home_drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        if (drawer) {
            navigationView.setNavigationItemSelectedListener(this::OnDrawerItem);
            drawerHeader.setOnClickListener(v -> OnDrawerItem(navigationView.getMenu().findItem(R.id.drawer_profile)));
            SetDrawerColor(ContextCompat.getColor(this, R.color.colorPrimary));
            // Marks the entry of this screen
            Menu menu = navigationView.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                Intent intent = DrawerIntent(menu.getItem(i).getItemId());
                if (intent != null && IsCurrentScreen(intent)) navigationView.setCheckedItem(menu.getItem(i));
            }
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            // A drawer arrow at full progress is the back arrow, in the toolbar's colours
            DrawerArrowDrawable arrow = new DrawerArrowDrawable(actionBar.getContext());
            arrow.setProgress(1f);
            mDrawerToggle.setHomeAsUpIndicator(arrow);
            mDrawerToggle.setDrawerIndicatorEnabled(false);
            mDrawerToggle.setToolbarNavigationClickListener(v -> onBackPressed());
        }
        mDrawerToggle.syncState();
        RefreshDrawer();
    }

    /**
     * Fills the drawer header and the entries that depend on the account.
     */
    private void RefreshDrawer() {
        if (navigationView == null) return;
        drawerPremium.setVisibility(isPremium ? View.VISIBLE : View.GONE);
        navigationView.getMenu().findItem(R.id.drawer_gopremium).setVisible(!isPremium);

        String nome = prefsPerfil.getString("nome", "");
        ((TextView) drawerHeader.findViewById(R.id.drawer_name)).setText(nome.equals("") ? getString(R.string.home_guest) : nome);
        ((TextView) drawerHeader.findViewById(R.id.drawer_email)).setText(nome.equals("") ? getString(R.string.home_guest_hint) : prefsPerfil.getString("email", ""));
        CircleImageView photo = drawerHeader.findViewById(R.id.drawer_photo);
        Bitmap bitmap = DecodeImage(prefsPerfil.getString("image", ""));
        if (bitmap != null) photo.setImageBitmap(bitmap);
        else photo.setImageResource(R.drawable.ic_user);

        SetDrawerNotification(notification_count, desafio_count);
    }

    /**
     * The screen a drawer entry opens, or null for entries that open none.
     */
    private Intent DrawerIntent(int itemId) {
        Class<?> target;
        int index = 0;
        switch (itemId) {
            case R.id.drawer_home: target = ActivityTestStart.class; break;
            case R.id.drawer_profile: target = ActivityProfile.class; break;
            case R.id.drawer_results: target = ActivityResults.class; break;
            case R.id.drawer_favorites: target = ActivityQuestionsSaved.class; index = 1; break;
            case R.id.drawer_wrong: target = ActivityQuestionsSaved.class; index = 2; break;
            case R.id.drawer_commented: target = ActivityQuestionsSaved.class; index = 3; break;
            case R.id.drawer_statistics: target = ActivityStatistics.class; break;
            case R.id.drawer_ranking: target = ActivityRanking.class; break;
            case R.id.drawer_weeklygifts: target = ActivityRankingPremium.class; break;
            case R.id.drawer_desafios: target = ActivityDesafios.class; break;
            case R.id.drawer_chat: target = ActivityChatMessages.class; break;
            case R.id.drawer_chatglobal: target = ActivityChatGlobal.class; break;
            case R.id.drawer_forum: target = ActivityForum.class; break;
            case R.id.drawer_testemunhos: target = ActivityTestemunhos.class; break;
            case R.id.drawer_material: target = ActivityMaterialEstudo.class; break;
            case R.id.drawer_quiz: target = ActivityQuiz.class; break;
            case R.id.drawer_gopremium: target = ActivityPremiumBuy.class; break;
            case R.id.drawer_options: target = ActivityAbout.class; break;
            default: return null;
        }
        Intent intent = new Intent(this, target);
        if (index != 0) intent.putExtra("index", index);
        return intent;
    }

    private boolean IsCurrentScreen(Intent intent) {
        return intent.getComponent() != null && intent.getComponent().getClassName().equals(getClass().getName())
                && intent.getIntExtra("index", 0) == getIntent().getIntExtra("index", 0);
    }

    private boolean OnDrawerItem(MenuItem item) {
        mDrawerLayout.closeDrawers();
        if (item.getItemId() == R.id.drawer_examdate) {
            PickExamDate();
            return false;
        }
        Intent intent = DrawerIntent(item.getItemId());
        if (intent == null || IsCurrentScreen(intent)) return true;
        // The home screen stays at the bottom of the stack; every other top-level screen replaces the current one
        if (intent.getComponent().getClassName().equals(ActivityTestStart.class.getName()))
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        GoToActivity(intent, !(this instanceof ActivityTestStart));
        return true;
    }

    /**
     * Tints the text of the checked drawer entry.
     */
    void SetDrawerColor(int color) {
        if (navigationView == null) return;
        ColorStateList colors = new ColorStateList(new int[][]{{android.R.attr.state_checked}, {}}, new int[]{color, drawerTextColor});
        navigationView.setItemTextColor(colors);
        navigationView.setItemIconTintList(colors);
    }

    /**
     * Stores the unread-chat and pending-challenge counts and shows them on their drawer entries.
     */
    void SetDrawerNotification(int unreadChats, int desafioCount) {
        notification_count = unreadChats;
        desafio_count = desafioCount;
        if (navigationView == null) return;
        Menu menu = navigationView.getMenu();
        menu.findItem(R.id.drawer_chat).setTitle(getString(R.string.chat) + (unreadChats > 0 ? " (" + unreadChats + ")" : ""));
        menu.findItem(R.id.drawer_desafios).setTitle(getString(R.string.desafios) + (desafioCount > 0 ? " (" + desafioCount + ")" : ""));
    }

    void SetTitle(String title) {
        toolbarLogo.setVisibility(View.GONE);
        toolbarTitle.setVisibility(View.VISIBLE);
        toolbarTitle.setText(title);
    }

    void SetSubtitle(String subtitle) {
        toolbarSubtitle.setText(subtitle);
        toolbarSubtitle.setVisibility(subtitle == null || subtitle.equals("") ? View.GONE : View.VISIBLE);
    }

    void ShowActionBar(boolean show) {
        actionBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    void SetActionBarColor(int colorRes) {
        actionBar.setBackgroundColor(ContextCompat.getColor(this, colorRes));
        ApplyElevation();
    }

    void SetStatusBarColor(int colorRes) {
        getWindow().setStatusBarColor(ContextCompat.getColor(this, colorRes));
    }

    void SetActionBarColorInt(int fromRes, int toRes, float ratio) {
        actionBar.setBackgroundColor(blendColors(fromRes, toRes, ratio));
        ApplyElevation();
    }

    void SetStatusBarColorInt(int fromRes, int toRes, float ratio) {
        getWindow().setStatusBarColor(blendColors(fromRes, toRes, ratio));
    }

    int blendColors(int fromRes, int toRes, float ratio) {
        return ColorUtils.blendARGB(ContextCompat.getColor(this, fromRes), ContextCompat.getColor(this, toRes), ratio);
    }

    // Screens with tabs under the toolbar ask for a flat toolbar so both read as one bar
    private void ApplyElevation() {
        if (removeElevation && actionBar != null) actionBar.setElevation(0);
    }

    void GoToActivity(Intent intent, boolean finishCurrent) {
        startActivity(intent);
        overridePendingTransition(R.anim.home_activity_in, R.anim.activity_still);
        if (finishCurrent) finish();
    }

    void CloseActivity() {
        finish();
        overridePendingTransition(R.anim.activity_still, R.anim.activity_out);
    }

    // ---------------------------------------------------------------- dialogs

    void ShowMessage(String message) {
        ShowMessage(null, message, 0);
    }

    void ShowMessage(String title, String message) {
        ShowMessage(title, message, 0);
    }

    void ShowMessage(String message, int icon, DialogButtons... buttons) {
        ShowMessage(null, message, icon, buttons);
    }

    /**
     * Modal message with an optional title and icon. Without buttons it gets an "OK" and can be
     * dismissed; with buttons it must be answered. Every button closes the dialog.
     */
    void ShowMessage(String title, String message, int icon, DialogButtons... buttons) {
        // Replies may arrive after the screen has closed
        if (isFinishing()) return;
        Dialog dialog = NewDialog(R.layout.home_dialog_message);
        ImageView iconView = dialog.findViewById(R.id.dialog_icon);
        TextView titleView = dialog.findViewById(R.id.dialog_title);
        if (icon != 0) iconView.setImageResource(icon);
        else iconView.setVisibility(View.GONE);
        if (title != null) titleView.setText(title);
        else titleView.setVisibility(View.GONE);
        ((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);

        boolean answerNeeded = buttons.length > 0;
        if (!answerNeeded) buttons = new DialogButtons[]{new DialogButtons((View.OnClickListener) null)};
        LinearLayout box = dialog.findViewById(R.id.dialog_buttons);
        // Three labels do not fit side by side
        box.setOrientation(buttons.length > 2 ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        for (DialogButtons b : buttons) {
            Button button = (Button) getLayoutInflater().inflate(R.layout.home_dialog_button, box, false);
            button.setText(b.getText(this));
            if (b.getTextColor() != 0) button.setTextColor(b.getTextColor());
            button.setOnClickListener(v -> {
                if (b.getOnClickListener() != null) b.getOnClickListener().onClick(v);
                dialog.dismiss();
            });
            box.addView(button);
        }
        dialog.setCancelable(!answerNeeded);
        dialog.setCanceledOnTouchOutside(!answerNeeded);
        dialog.show();
    }

    // A borderless dialog holding layout, not shown yet
    private Dialog NewDialog(int layout) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.getAttributes().windowAnimations = R.style.WindowAnimation;
            if (layout != R.layout.home_dialog_loading)
                window.setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.88), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return dialog;
    }

    /**
     * Opens a new non-cancelable loading dialog in progressDialog; callers cancel it.
     */
    void LoadingWindow() {
        progressDialog = NewDialog(R.layout.home_dialog_loading);
        progressDialog.setCancelable(false);
        if (!isFinishing()) progressDialog.show();
    }

    /**
     * How to get Premium: PayPal (needs an account) or a promo code. Nothing here grants it; the
     * server does, and LoginTask / SyncProfileTask bring it back.
     */
    void PremiumDialog() {
        ShowMessage(getString(R.string.premium), getString(R.string.home_premium_text), R.drawable.ic_verified,
                new DialogButtons(getString(R.string.home_paypal), v -> {
                    if (prefsPerfil.getString("uid", "").equals(""))
                        ShowMessage(getString(R.string.home_premiumneedsprofile), R.drawable.ic_warning,
                                new DialogButtons(getString(R.string.createprofile), v1 -> {
                                    Intent intent = new Intent(this, ActivityProfile.class);
                                    intent.putExtra("register", true);
                                    GoToActivity(intent, false);
                                }), new DialogButtons(getString(R.string.cancel)));
                    else GoToActivity(new Intent(this, ActivityPremiumPaypal.class), false);
                }),
                new DialogButtons(getString(R.string.home_promocode), v -> GoToActivity(new Intent(this, ActivityPremiumPromo.class), false)),
                new DialogButtons(getString(R.string.cancel)));
    }

    void BuyPremiumToStartTest() {
        ShowMessage(getString(R.string.home_offlinetest), R.drawable.ic_warning,
                new DialogButtons(getString(R.string.home_getpremium), v -> PremiumDialog()),
                new DialogButtons(getString(R.string.cancel)));
    }

    /**
     * Asks for a rating. Rating or refusing ends the prompts through the "dontrate" pref.
     */
    void RateAppDialog() {
        ShowMessage(getString(R.string.home_rate_title), getString(R.string.home_rate_text), R.drawable.ic_star_fill,
                new DialogButtons(getString(R.string.home_rate_now), v -> {
                    prefsPerfil.edit().putBoolean("dontrate", true).apply();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                    }
                }),
                new DialogButtons(getString(R.string.home_rate_later)),
                new DialogButtons(getString(R.string.home_rate_never), v -> prefsPerfil.edit().putBoolean("dontrate", true).apply()));
    }

    void ShareApp() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.home_shareapp) + "\n\n" + URL);
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    /**
     * Loads the user's card for every category and shows it.
     */
    void GetUserInfo(String uid, Bitmap photo, boolean showChat) {
        LoadingWindow();
        Dialog loading = progressDialog;
        HashMap<String, String> data = new HashMap<>();
        data.put("id", uid);
        new PostTask("t78f54y/v1/tdc_userinfo.php", data, reply -> {
            loading.cancel();
            // "" = no such user
            if (!reply.equals("")) ShowUserInfo(reply, uid, photo, showChat, false);
        }).execute();
    }

    /**
     * Shows a {"result":[card, ...]} reply, one pager page per category. singleCategory marks a
     * reply for one category (the rankings), which holds a single page. Without a photo the
     * user's profile picture is loaded.
     */
    void ShowUserInfo(String json, String uid, Bitmap photo, boolean showChat, boolean singleCategory) {
        JSONArray[] pages;
        try {
            JSONArray result = new JSONObject(json).getJSONArray("result");
            pages = new JSONArray[singleCategory ? Math.min(1, result.length()) : result.length()];
            for (int i = 0; i < pages.length; i++) pages[i] = new JSONArray().put(result.getJSONObject(i));
        } catch (JSONException e) {
            ShowMessage(getString(R.string.home_cannotloaduser), R.drawable.ic_error);
            return;
        }
        if (pages.length == 0 || isFinishing()) return;

        Dialog dialog = NewDialog(R.layout.home_dialog_userinfo);
        ViewPager pager = dialog.findViewById(R.id.userinfo_pager);
        TextView page = dialog.findViewById(R.id.userinfo_page);
        pager.setAdapter(new ViewPagerAdapterUserInfo(this, pages, photo, showChat));
        if (pages.length > 1) {
            page.setVisibility(View.VISIBLE);
            page.setText(getString(R.string.home_page, 1, pages.length));
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    page.setText(getString(R.string.home_page, position + 1, pages.length));
                }
            });
        }
        dialog.show();

        if (photo == null) {
            userInfoTarget = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // The adapter takes the photo only when it builds its pages
                    if (!dialog.isShowing()) return;
                    int current = pager.getCurrentItem();
                    pager.setAdapter(new ViewPagerAdapterUserInfo(ActivityHome.this, pages, bitmap, showChat));
                    pager.setCurrentItem(current, false);
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                }
            };
            PicassoTrustAll.getInstance(this).load(URL + "profiles/" + uid + ".jpg").memoryPolicy(MemoryPolicy.NO_CACHE).into(userInfoTarget);
        }
    }

    /**
     * Reports a user after confirmation. Logged-out users cannot report.
     */
    void ReportUser(String uid) {
        if (prefsPerfil.getString("uid", "").equals("")) {
            ShowMessage(getString(R.string.home_reportneedsprofile), R.drawable.ic_warning);
            return;
        }
        ShowMessage(getString(R.string.home_report_title), getString(R.string.home_report_text), R.drawable.ic_warning,
                new DialogButtons(getString(R.string.home_report), v -> {
                    LoadingWindow();
                    Dialog loading = progressDialog;
                    HashMap<String, String> data = Credentials();
                    data.put("id", uid);
                    new PostTask("t78f54y/v1/tdc_report.php", data, reply -> {
                        loading.cancel();
                        if (reply.equals("ok")) ShowMessage(getString(R.string.home_reportsent), R.drawable.ic_verified);
                        else ShowMessage(getString(R.string.home_reportfailed), R.drawable.ic_error);
                    }).execute();
                }),
                new DialogButtons(getString(R.string.cancel)));
    }

    /**
     * Lets the user pick the exam date that AlarmReceiver counts down to.
     */
    private void PickExamDate() {
        Calendar date = Calendar.getInstance();
        if (prefsPerfil.contains("year"))
            date.set(prefsPerfil.getInt("year", 0), prefsPerfil.getInt("month", 0), prefsPerfil.getInt("day", 1));
        new DatePickerDialog(this, (view, year, month, day) -> {
            // month is 0-based, as AlarmReceiver expects
            prefsPerfil.edit().putInt("year", year).putInt("month", month).putInt("day", day).apply();
            ScheduleExamAlarm();
            ShowMessage(getString(R.string.home_examdatesaved), R.drawable.ic_verified);
        }, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)).show();
    }

    // Checks the exam countdown once a day, from 10:00, while an exam date is stored
    private void ScheduleExamAlarm() {
        if (!prefsPerfil.contains("year")) return;
        Calendar first = Calendar.getInstance();
        first.set(Calendar.HOUR_OF_DAY, 10);
        first.set(Calendar.MINUTE, 0);
        first.set(Calendar.SECOND, 0);
        if (first.getTimeInMillis() < System.currentTimeMillis()) first.add(Calendar.DAY_OF_MONTH, 1);
        PendingIntent alarm = PendingIntent.getBroadcast(this, 121, new Intent(this, AlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarmManager != null)
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, first.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarm);
    }

    // ---------------------------------------------------------------- start-up

    /**
     * One-time start work of the process, run by the home screen.
     */
    void InitializeApp() {
        // The policy must be accepted before anything else
        if (!prefsPerfil.getBoolean("politica", false))
            GoToActivity(new Intent(this, ActivityPolicy.class), false);
        if (!prefsPerfil.getBoolean("infodialog", false))
            ShowMessage(getString(R.string.home_infotitle), getString(R.string.home_infotext), R.drawable.ic_verified,
                    new DialogButtons(v -> prefsPerfil.edit().putBoolean("infodialog", true).apply()));

        MobileAds.initialize(this);
        if (!isPremium) LoadInterstitialAdMob();

        // The exam notifications need this permission from Android 13 on
        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 33);

        ScheduleExamAlarm();
        StartOnlineHeartbeat();
    }

    // Online dots expire 120 s after the last tdc_online.php, so the foreground app repeats it every minute
    private void StartOnlineHeartbeat() {
        Context app = getApplicationContext();
        SharedPreferences prefs = prefsPerfil;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!dontSetOnline && !prefs.getString("uid", "").equals("")) {
                    HashMap<String, String> data = new HashMap<>();
                    data.put("uid", prefs.getString("uid", ""));
                    data.put("pass", prefs.getString("pass", ""));
                    data.put("off", "false");
                    new Thread(() -> new RequestHandler().sendPostRequest(app, URL + "t78f54y/v1/tdc_online.php", data)).start();
                }
                handler.postDelayed(this, 60000);
            }
        }, 60000);
    }

    /**
     * Reopens the test that was running when the app stopped, from the prefs ActivityTestProgress keeps.
     */
    void Recovertest() {
        Intent intent = new Intent(this, ActivityTestProgress.class);
        intent.putExtra("type", prefsPerfil.getInt("type", 0));
        intent.putExtra("cat", prefsPerfil.getString("cat", "B"));
        intent.putExtra("nome", prefsPerfil.getString("testName", ""));
        intent.putExtra("dificulty", prefsPerfil.getInt("dificulty", 0));
        try {
            intent.putExtra("questionNumbers", IntArray(prefsPerfil.getString("questionNumbers", "[]")));
            JSONArray temas = new JSONArray(prefsPerfil.getString("temas", "[]"));
            String[] temasList = new String[temas.length()];
            for (int i = 0; i < temas.length(); i++) temasList[i] = temas.getString(i);
            intent.putExtra("temas", temasList);
            JSONArray bools = new JSONArray(prefsPerfil.getString("bools", "[true]"));
            boolean[] boolsList = new boolean[bools.length()];
            for (int i = 0; i < bools.length(); i++) boolsList[i] = bools.getBoolean(i);
            intent.putExtra("bools", boolsList);
            if (prefsPerfil.contains("perguntasDificeis"))
                intent.putExtra("perguntasDificeis", IntArray(prefsPerfil.getString("perguntasDificeis", "[]")));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        GoToActivity(intent, false);
    }

    private int[] IntArray(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        int[] values = new int[array.length()];
        for (int i = 0; i < values.length; i++) values[i] = tryParse(array.get(i));
        return values;
    }

    /**
     * Local log-out: forgets the account and its results, keeps the device settings, and restarts
     * at the login screen.
     */
    void DeletePrefs() {
        SharedPreferences.Editor editor = prefsPerfil.edit();
        for (String key : new String[]{"nome", "uid", "email", "pass", "mes", "ano", "distrito", "genero", "image", "imageCover",
                "promo_count", "forumrank", "premium", "admin", "mod", "nochat", "desactivardesafios", "lastupdate", "quizlevel"})
            editor.remove(key);
        editor.apply();
        // LoginTask brings the results back from the server
        for (String cat : new String[]{"A", "B", "C", "D", "A+B"})
            getSharedPreferences("resultados" + cat, MODE_PRIVATE).edit().clear().apply();

        isPremium = false;
        isAdmin = false;
        isMod = false;
        desafio_count = 0;
        notification_count = 0;

        Intent intent = new Intent(this, ActivityLogin.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        GoToActivity(intent, true);
    }

    // ---------------------------------------------------------------- account tasks

    interface SyncCallback {
        void onSync(String result);
    }

    interface LikeCallback {
        void onLike(String result, boolean wasLikeRequest, int position);
    }

    interface BannCallback {
        void onBann(String result, int position, String userId, boolean wasBanned);
    }

    interface DeleteCommentCallback {
        void onDeleted(String result, int position);
    }

    interface BlockCallback {
        void onBlock(String result, boolean wasBlocked);
    }

    // What a PostTask hands back, on the UI thread
    interface ReplyListener {
        void onReply(String reply);
    }

    /**
     * Posts data to URL + path and hands the reply ("" on failure) to listener.
     */
    class PostTask extends AsyncTask<String, Void, String> {
        RequestHandler rh = new RequestHandler();
        String path;
        HashMap<String, String> data;
        ReplyListener listener;

        PostTask(String path, HashMap<String, String> data, ReplyListener listener) {
            this.path = path;
            this.data = data;
            this.listener = listener;
        }

        @Override
        protected String doInBackground(String... strings) {
            return rh.sendPostRequest(getApplicationContext(), URL + path, data);
        }

        @Override
        protected void onPostExecute(String reply) {
            if (listener != null) listener.onReply(reply);
        }
    }

    // The stored uid and pass, which every authenticated request sends
    private HashMap<String, String> Credentials() {
        HashMap<String, String> data = new HashMap<>();
        data.put("uid", prefsPerfil.getString("uid", ""));
        data.put("pass", prefsPerfil.getString("pass", ""));
        return data;
    }

    /**
     * Logs in with email and password; the caller has opened LoadingWindow. On success the profile
     * and results from the server are stored and the home screen opens.
     */
    class LoginTask extends AsyncTask<String, Void, String> {
        RequestHandler rh = new RequestHandler();
        String email, password;

        LoginTask(String email, String password) {
            // Registration stores both trimmed
            this.email = email.trim();
            this.password = password.trim();
        }

        @Override
        protected String doInBackground(String... strings) {
            HashMap<String, String> data = new HashMap<>();
            data.put("email", email);
            data.put("pass", password);
            data.put("token", prefsPerfil.getString("token", ""));
            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_login.php", data);
        }

        @Override
        protected void onPostExecute(String reply) {
            if (progressDialog != null) progressDialog.cancel();
            if (reply.equals("error1")) ShowMessage(getString(R.string.home_wronglogin), R.drawable.ic_error);
            else if (reply.equals("error2")) ShowMessage(getString(R.string.verifyemailaccount), R.drawable.ic_warning);
            else {
                try {
                    JSONObject profile = new JSONObject(reply);
                    if (!profile.getString("status").equals("ok")) throw new JSONException("status " + profile.getString("status"));
                    SharedPreferences.Editor editor = prefsPerfil.edit();
                    editor.putString("pass", password);
                    SaveProfile(profile, editor, true);
                    editor.apply();

                    Intent intent = new Intent(getApplicationContext(), ActivityTestStart.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    GoToActivity(intent, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ShowMessage(getString(R.string.home_cannotlogin), R.drawable.ic_error);
                }
            }
        }
    }

    /**
     * Refreshes the account from the server and exchanges the results: the side with the newer
     * "lastupdate" wins. callback (may be null) gets "error" when the server refuses the stored
     * account, "ok" after a refresh and "offline" when there was no usable reply.
     */
    class SyncProfileTask extends AsyncTask<String, Void, String> {
        RequestHandler rh = new RequestHandler();
        SyncCallback callback;

        SyncProfileTask(SyncCallback callback) {
            this.callback = callback;
        }

        @Override
        protected String doInBackground(String... strings) {
            HashMap<String, String> data = Credentials();
            data.put("token", prefsPerfil.getString("token", ""));
            data.put("lastupdate", prefsPerfil.getString("lastupdate", "0"));
            data.put("quizlevel", "" + prefsPerfil.getInt("quizlevel", 1));
            // The local results go along; the server keeps them when they are newer than its own
            for (String cat : categories) {
                SharedPreferences results = getSharedPreferences("resultados" + cat, MODE_PRIVATE);
                data.put("certas" + cat, "" + results.getInt("certas", 0));
                data.put("erradas" + cat, "" + results.getInt("erradas", 0));
                data.put("aprovados" + cat, "" + results.getInt("aprovado", 0));
                data.put("reprovados" + cat, "" + results.getInt("reprovado", 0));
                data.put("time" + cat, "" + results.getInt("time", 0));
                data.put("exames" + cat, results.getString("exames", ""));
                data.put("exames2" + cat, results.getString("exames2", ""));
                data.put("vistas" + cat, results.getString("vistas", ""));
                data.put("favoritas" + cat, results.getString("favoritas", ""));
            }
            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_sync.php", data);
        }

        @Override
        protected void onPostExecute(String reply) {
            String result;
            if (reply.equals("error")) result = "error";
            else {
                try {
                    JSONObject profile = new JSONObject(reply);
                    SharedPreferences.Editor editor = prefsPerfil.edit();
                    boolean serverNewer = tryParse(Field(profile, "lastupdate")) > tryParse(prefsPerfil.getString("lastupdate", "0"));
                    SaveProfile(profile, editor, serverNewer);
                    editor.apply();
                    usersOnline = tryParse(Field(profile, "usersonline"));
                    fastprep_unlock = Field(profile, "fastprep_unlock").equals("true");
                    dificulty_unlock = Field(profile, "dificulty_unlock").equals("true");
                    desafio_unlock = Field(profile, "desafio_unlock").equals("true");
                    SetDrawerNotification(tryParse(Field(profile, "unread_chat")), tryParse(Field(profile, "desafio_count")));
                    RefreshDrawer();
                    result = "ok";
                } catch (JSONException e) {
                    // Offline: the stored account stays in use
                    result = "offline";
                }
            }
            if (callback != null) callback.onSync(result);
        }
    }

    // A reply value as text, "" when absent or null
    private String Field(JSONObject object, String key) {
        return object.isNull(key) ? "" : object.optString(key, "");
    }

    /**
     * Stores a profile object of tdc_login.php / tdc_sync.php; with withResults also the
     * per-category results, quiz level and lastupdate.
     */
    private void SaveProfile(JSONObject profile, SharedPreferences.Editor editor, boolean withResults) {
        for (String key : new String[]{"uid", "nome", "email", "distrito", "mes", "ano", "genero", "image", "imageCover", "promo_count", "nochat"})
            editor.putString(key, Field(profile, key));
        editor.putString("forumrank", Field(profile, "forumrank").equals("") ? "0" : Field(profile, "forumrank"));
        editor.putString("desactivardesafios", Field(profile, "nodesafio"));

        isPremium = Field(profile, "premium").equals("true");
        isAdmin = Field(profile, "admin").equals("true");
        isMod = Field(profile, "mod").equals("true");
        editor.putBoolean("premium", isPremium);
        editor.putBoolean("admin", isAdmin);
        editor.putBoolean("mod", isMod);

        if (!withResults) return;
        for (String cat : categories) {
            SharedPreferences.Editor results = getSharedPreferences("resultados" + cat, MODE_PRIVATE).edit();
            results.putInt("certas", tryParse(Field(profile, "certas" + cat)));
            results.putInt("erradas", tryParse(Field(profile, "erradas" + cat)));
            results.putInt("aprovado", tryParse(Field(profile, "aprovados" + cat)));
            results.putInt("reprovado", tryParse(Field(profile, "reprovados" + cat)));
            results.putInt("time", tryParse(Field(profile, "time" + cat)));
            for (String key : new String[]{"exames", "exames2", "vistas", "favoritas"}) {
                // The screens read a missing list as "[]"
                String value = Field(profile, key + cat);
                if (value.equals("")) results.remove(key);
                else results.putString(key, value);
            }
            results.apply();
        }
        if (tryParse(Field(profile, "quizlevel")) > 0) editor.putInt("quizlevel", tryParse(Field(profile, "quizlevel")));
        editor.putString("lastupdate", Field(profile, "lastupdate"));
    }

    /**
     * Deletes the account on the server; the caller has opened LoadingWindow.
     */
    class DeleteAccount extends AsyncTask<String, Void, String> {
        RequestHandler rh = new RequestHandler();

        @Override
        protected String doInBackground(String... strings) {
            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_deleteaccount.php", Credentials());
        }

        @Override
        protected void onPostExecute(String reply) {
            if (progressDialog != null) progressDialog.cancel();
            if (reply.equals("ok")) DeletePrefs();
            else ShowMessage(getString(R.string.home_cannotdeleteaccount), R.drawable.ic_error);
        }
    }

    // ---------------------------------------------------------------- community tasks

    /**
     * Likes (like "true") or unlikes a forum topic or reply; type is "perguntas", "respostas" or
     * "respostasrespostas".
     */
    void PostLike(String itemId, String topicId, String text, String like, String type, int position, LikeCallback callback) {
        HashMap<String, String> data = Credentials();
        data.put("id", itemId);
        // A null value would fail the whole request
        data.put("topicid", topicId == null ? "" : topicId);
        data.put("text", text == null ? "" : text);
        data.put("like", like);
        data.put("type", type);
        new PostTask("t78f54y/v1/tdc_like.php", data, reply -> callback.onLike(reply, like.equals("true"), position)).execute();
    }

    /**
     * Like of a question-help comment; category is "ajudas"+cat or "ajudas"+cat+"respostas".
     */
    void PostLikeAjuda(String itemId, String questionUid, String text, String like, String category, int position, LikeCallback callback) {
        PostLike(itemId, questionUid, text, like, category, position, callback);
    }

    /**
     * Like of a chat message; type is "chat" or "chatglobal".
     */
    void PostLikeChat(String msgId, String like, String type, int position, LikeCallback callback) {
        HashMap<String, String> data = Credentials();
        data.put("id", msgId);
        data.put("like", like);
        data.put("type", type);
        new PostTask("t78f54y/v1/tdc_like.php", data, reply -> callback.onLike(reply, like.equals("true"), position)).execute();
    }

    /**
     * Blocks the chat partner, or unblocks when currentlyBlocked; the caller has opened LoadingWindow.
     */
    void BlockUser(String partnerUid, boolean currentlyBlocked, BlockCallback callback) {
        HashMap<String, String> data = Credentials();
        data.put("target", partnerUid);
        data.put("block", currentlyBlocked ? "" : "true");
        PostAndClose("t78f54y/v1/tdc_chatblock.php", data, reply -> callback.onBlock(reply, currentlyBlocked));
    }

    void DeleteConversation(int position, String partnerUid, DeleteCommentCallback callback) {
        HashMap<String, String> data = Credentials();
        data.put("target", partnerUid);
        PostAndClose("t78f54y/v1/tdc_chatdeleteconversation.php", data, reply -> callback.onDeleted(reply, position));
    }

    void DeleteChatMessage(int position, String msgId, DeleteCommentCallback callback) {
        HashMap<String, String> data = Credentials();
        data.put("id", msgId);
        PostAndClose("t78f54y/v1/tdc_chatdelete.php", data, reply -> callback.onDeleted(reply, position));
    }

    void DeleteChatGlobalMessage(int position, String msgId, DeleteCommentCallback callback) {
        HashMap<String, String> data = Credentials();
        data.put("id", msgId);
        PostAndClose("t78f54y/v1/tdc_chatglobaldelete.php", data, reply -> callback.onDeleted(reply, position));
    }

    /**
     * Bans a user from the global chat, or lifts the ban when currentlyBanned; the caller has
     * opened LoadingWindow.
     */
    void BannUser(String userUid, int position, boolean currentlyBanned, BannCallback callback) {
        HashMap<String, String> data = Credentials();
        data.put("id", userUid);
        data.put("bann", currentlyBanned ? "" : "true");
        PostAndClose("t78f54y/v1/tdc_bann.php", data, reply -> {
            if (reply.equals("ok")) ShowMessage(getString(currentlyBanned ? R.string.unbannresult : R.string.bannresult), R.drawable.ic_verified);
            else ShowMessage(getString(R.string.errorblockinguser), R.drawable.ic_error);
            callback.onBann(reply, position, userUid, currentlyBanned);
        });
    }

    // Posts while the caller's loading window is open and closes it before listener runs
    private void PostAndClose(String path, HashMap<String, String> data, ReplyListener listener) {
        Dialog loading = progressDialog;
        new PostTask(path, data, reply -> {
            if (loading != null) loading.cancel();
            listener.onReply(reply);
        }).execute();
    }

    // ---------------------------------------------------------------- ads

    /**
     * Preloads an interstitial for non-premium users.
     */
    void LoadInterstitialAdMob() {
        if (isPremium) return;
        InterstitialAd.load(this, "", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                mInterstitialAdmob = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                mInterstitialAdmob = null;
            }
        });
    }

    /**
     * Shows the preloaded interstitial to non-premium users and loads the next one.
     */
    void ShowInterstitialAd() {
        if (isPremium || mInterstitialAdmob == null) return;
        mInterstitialAdmob.show(this);
        mInterstitialAdmob = null;
        LoadInterstitialAdMob();
    }

    // ---------------------------------------------------------------- question bank

    /**
     * Fills the question arrays with the bank of cat ("A".."D" or "A+B") in the current language.
     * Question q of a test is index q-1 of every array.
     */
    void GetQuestions(String cat) {
        String lang = getLanguage();
        perguntasArr = GetQuestion("perguntas_" + lang, cat);
        resposta1Arr = GetQuestion("resposta1_" + lang, cat);
        resposta2Arr = GetQuestion("resposta2_" + lang, cat);
        resposta3Arr = GetQuestion("resposta3_" + lang, cat);
        certaArr = GetQuestion("certa", cat);
        imagesArr = GetQuestion("imgs", cat);
        catArr = GetQuestion("cat", cat);
        difArr = GetQuestion("dif", cat);
        temasArr = GetQuestion("temas", cat);
        perguntaNumberArr = GetQuestion("numbers", cat);
    }

    /**
     * One column of the bank of cat: "cat", "temas", "dif", "certa", "imgs", "numbers" (index of
     * the question in its own category), or perguntas / resposta1..3 with "_pt" or "_en".
     */
    String[] GetQuestion(String field, String cat) {
        int column;
        switch (field) {
            case "cat": column = 0; break;
            case "temas": column = 1; break;
            case "dif": column = 2; break;
            case "certa": column = 3; break;
            case "imgs": column = 4; break;
            case "numbers": column = 13; break;
            default:
                int text = Arrays.asList("perguntas", "resposta1", "resposta2", "resposta3").indexOf(field.substring(0, Math.max(0, field.lastIndexOf('_'))));
                if (text < 0) throw new IllegalArgumentException("No question field " + field);
                column = (field.endsWith("_en") ? 9 : 5) + text;
        }
        return Bank(cat)[column].clone();
    }

    // Columns of questions/<cat>.tsv; "A+B" is the A file followed by the B file
    private String[][] Bank(String cat) {
        String[][] bank = banks.get(cat);
        if (bank != null) return bank;
        List<String[]> rows = new ArrayList<>();
        for (String file : cat.equals("A+B") ? new String[]{"A", "B"} : new String[]{cat}) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open("questions/" + file + ".tsv"), StandardCharsets.UTF_8))) {
                int index = 0;
                for (String line; (line = reader.readLine()) != null; index++) {
                    String[] row = Arrays.copyOf(line.split("\t", -1), 14);
                    row[13] = String.valueOf(index);
                    rows.add(row);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        bank = new String[14][rows.size()];
        for (int i = 0; i < rows.size(); i++)
            for (int c = 0; c < 14; c++) bank[c][i] = rows.get(i)[c] == null ? "" : rows.get(i)[c];
        if (!rows.isEmpty()) banks.put(cat, bank);
        return bank;
    }

    /**
     * "en" for premium users who chose English, else "pt".
     */
    String getLanguage() {
        return !questionsPortuguese && isPremium ? "en" : "pt";
    }

    /**
     * A new drawable of an asset image, or null when there is none.
     */
    Drawable getDrawableFromAsset(String path) {
        try (InputStream stream = getAssets().open(path)) {
            Bitmap bitmap = BitmapFactory.decodeStream(stream);
            return bitmap == null ? null : new BitmapDrawable(getResources(), bitmap);
        } catch (IOException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- helpers

    /**
     * The int in text; 0 for null, "" or anything not a whole number.
     */
    int tryParse(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    int tryParse(Object value) {
        if (value instanceof Number) return ((Number) value).intValue();
        if (value instanceof String) return tryParse((String) value);
        return 0;
    }

    int tryParse(int value) {
        return value;
    }

    /**
     * Age of date against now (server seconds): "agora", "há 5 min", "há 2 h", "há 3 d", then the date.
     */
    String CalculateTime(long now, long date) {
        long seconds = now - date;
        if (seconds < 60) return getString(R.string.home_time_now);
        if (seconds < 3600) return getString(R.string.home_time_minutes, "" + seconds / 60);
        if (seconds < 86400) return getString(R.string.home_time_hours, "" + seconds / 3600);
        if (seconds < 7 * 86400) return getString(R.string.home_time_days, "" + seconds / 86400);
        return FormatDate(date, SameYear(date, now) ? "d MMM" : "d MMM yyyy");
    }

    /**
     * Day and time of date relative to now (seconds): "hoje às 14:05", "ontem às 9:30", "Seg às
     * 18:00" within a week, else "3 mar às 18:00".
     */
    String CalculateTimeExtended(int date, int now) {
        String time = FormatDate(date, "HH:mm");
        int days = DaysBetween(date, now);
        if (days <= 0) return getString(R.string.home_time_today, time);
        if (days == 1) return getString(R.string.home_time_yesterday, time);
        if (days < 7) return getString(R.string.home_time_at, getResources().getStringArray(R.array.home_weekdays)[DayOfWeek(date) - 1], time);
        return getString(R.string.home_time_at, FormatDate(date, SameYear(date, now) ? "d MMM" : "d MMM yyyy"), time);
    }

    /**
     * Full date and time of date, e.g. "3 de março de 2024, 18:00".
     */
    String CalculateTimeExact(int date, int now) {
        return FormatDate(date, SameYear(date, now) ? "d 'de' MMMM, HH:mm" : "d 'de' MMMM 'de' yyyy, HH:mm");
    }

    private String FormatDate(long seconds, String pattern) {
        return new SimpleDateFormat(pattern, new Locale("pt", "PT")).format(new Date(seconds * 1000));
    }

    private Calendar CalendarOf(long seconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(seconds * 1000);
        return calendar;
    }

    private boolean SameYear(long a, long b) {
        return CalendarOf(a).get(Calendar.YEAR) == CalendarOf(b).get(Calendar.YEAR);
    }

    private int DayOfWeek(long seconds) {
        return CalendarOf(seconds).get(Calendar.DAY_OF_WEEK);
    }

    // Calendar days from the day of a to the day of b, in the device's time zone
    private int DaysBetween(long a, long b) {
        return (int) Math.round((StartOfDay(CalendarOf(b)) - StartOfDay(CalendarOf(a))) / 86400000.0);
    }

    private long StartOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Chat subtitle: online within 120 s of the server time, else when the partner was last seen.
     */
    void BuildSubTitle(String millis, String lastactive, String gender) {
        int now = tryParse(millis), seen = tryParse(lastactive);
        if (seen + 120 >= now) SetSubtitle(getString(R.string.home_online));
        else {
            int text = "Feminino".equals(gender) ? R.string.home_lastseen_f : "Masculino".equals(gender) ? R.string.home_lastseen_m : R.string.home_lastseen;
            SetSubtitle(getString(text, CalculateTimeExtended(seen, now)));
        }
    }

    /**
     * Chart label of the day daysAgo days before today.
     */
    String ConvertToWeek(int daysAgo) {
        if (daysAgo == 0) return getString(R.string.home_today);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return getResources().getStringArray(R.array.home_weekdays)[day.get(Calendar.DAY_OF_WEEK) - 1];
    }

    /**
     * Sum of key ("aprovados" or "erradas") over the "exames2" days that fall daysAgo days before today.
     */
    float GetTests(int daysAgo, String exames2, String key) {
        float total = 0;
        long today = System.currentTimeMillis() / 1000;
        try {
            JSONArray days = new JSONArray(exames2);
            for (int i = 0; i < days.length(); i++) {
                JSONObject day = days.getJSONObject(i);
                if (DaysBetween(day.getLong("d"), today) == daysAgo) total += tryParse(day.get(key));
            }
        } catch (JSONException e) {
            return 0;
        }
        return total;
    }

    /**
     * part as a whole percentage of part+rest, between 0 and 100.
     */
    Integer GetTaxa(int part, int rest) {
        long total = (long) part + rest;
        if (total <= 0) return 0;
        return (int) Math.max(0, Math.min(100, Math.round(100.0 * part / total)));
    }

    /**
     * Readiness for the exam, 0-100: 40% questions seen, 40% exams passed among the last 10, 20%
     * few wrong answers in those exams (meta = the wrong answers that count as unprepared).
     */
    Integer GetTaxaPreparacao(int seen, int bankSize, int approvedLast, int wrongLast, int meta, int examsCount) {
        double seenPart = bankSize > 0 ? Math.min(1.0, (double) seen / bankSize) : 0;
        double approvedPart = Math.min(1.0, approvedLast / 10.0);
        double wrongPart = examsCount > 0 && meta > 0 ? Math.max(0, 1 - (double) wrongLast / meta) * Math.min(1.0, examsCount / 10.0) : 0;
        return (int) Math.max(0, Math.min(100, Math.round(100 * (0.4 * seenPart + 0.4 * approvedPart + 0.2 * wrongPart))));
    }

    int getDimen(int dimenRes) {
        return getResources().getDimensionPixelSize(dimenRes);
    }

    /**
     * The shareable promo code of a uid (base 36, scrambled); "" without an account.
     */
    String encodeId(String uid) {
        try {
            return Long.toString(Long.parseLong(uid) * CODE_FACTOR + CODE_OFFSET, 36).toUpperCase(Locale.ROOT);
        } catch (NumberFormatException | NullPointerException e) {
            return "";
        }
    }

    /**
     * The uid of a promo code, or "" when the code is empty or not one of ours.
     */
    String decodeId(String code) {
        try {
            long value = Long.parseLong(code.trim(), 36) - CODE_OFFSET;
            return value >= 0 && value % CODE_FACTOR == 0 ? Long.toString(value / CODE_FACTOR) : "";
        } catch (NumberFormatException | NullPointerException e) {
            return "";
        }
    }

    /**
     * The text with line breaks kept and "quoted" passages in color.
     */
    CharSequence ReplaceText(String text, String color) {
        if (text == null) return "";
        String html = TextUtils.htmlEncode(text)
                .replaceAll("(&quot;|“)(.+?)(&quot;|”)", "<font color=\"" + color + "\">$1$2$3</font>")
                .replace("\n", "<br>");
        return Html.fromHtml(html);
    }

    /**
     * A copy of array without every element equal to value.
     */
    int[] removeElements(int[] array, int value) {
        int count = 0;
        for (int element : array) if (element != value) count++;
        int[] kept = new int[count];
        count = 0;
        for (int element : array) if (element != value) kept[count++] = element;
        return kept;
    }

    /**
     * Inserts object at position in array, moving the later elements up.
     */
    void addToPos(int position, JSONObject object, JSONArray array) throws JSONException {
        for (int i = array.length(); i > position; i--) array.put(i, array.get(i - 1));
        array.put(position, object);
    }

    /**
     * Temporary id of a message being sent; never a server id, which is numeric.
     */
    String randomString() {
        return "tmp" + UUID.randomUUID().toString();
    }

    boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    boolean isUsingNightModeResources() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    int GetStatusBarHeight() {
        int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    int GetNavigationBarHeight() {
        int id = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? getResources().getDimensionPixelSize(id) : 0;
    }

    void Vibrate() {
        Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (vibrator == null) return;
        if (Build.VERSION.SDK_INT >= 26) vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
        else vibrator.vibrate(100);
    }

    void HideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (manager != null && view != null) manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    void ShowKeyboard(EditText editText) {
        editText.requestFocus();
        InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (manager != null) manager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    // ---------------------------------------------------------------- images

    /**
     * Base64 of the bitmap as JPEG, as the server and the stored profile images take it.
     */
    String getStringImage(Bitmap bitmap) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
        return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
    }

    // The bitmap of a stored Base64 image, or null
    private Bitmap DecodeImage(String base64) {
        if (base64.equals("")) return null;
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The bitmap scaled down so its longer side is at most maxSide; smaller ones are kept.
     */
    Bitmap CompressBitmap(Bitmap bitmap, int maxSide) {
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= maxSide) return bitmap;
        float scale = (float) maxSide / longer;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    /**
     * A chat picture at bubble size: at most 60% of the screen width on its longer side.
     */
    Bitmap createScaledBitmap(Bitmap bitmap) {
        return CompressBitmap(bitmap, (int) (getResources().getDisplayMetrics().widthPixels * 0.6));
    }

    /**
     * A round menu-icon-sized picture of the bitmap; the default avatar when there is none.
     */
    Drawable getCroppedBitmap(Bitmap bitmap) {
        if (bitmap == null) return ContextCompat.getDrawable(this, R.drawable.ic_user);
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int size = Math.round(32 * getResources().getDisplayMetrics().density);
        Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
        RoundedBitmapDrawable round = RoundedBitmapDrawableFactory.create(getResources(), Bitmap.createScaledBitmap(square, size, size, true));
        round.setCircular(true);
        return round;
    }

    /**
     * Chat bubble background: type 1 received, 2 sent, 3 still sending. The corners in fullCorners
     * are fully rounded, the others only slightly, so consecutive messages join up.
     */
    Drawable generateBubble(int type, List<Integer> fullCorners) {
        float[] r = BubbleRadii(fullCorners);
        float density = getResources().getDisplayMetrics().density;
        GradientDrawable bubble = new GradientDrawable();
        // Order: top-left, top-right, bottom-right, bottom-left, two values each
        bubble.setCornerRadii(new float[]{r[0] * density, r[0] * density, r[1] * density, r[1] * density,
                r[3] * density, r[3] * density, r[2] * density, r[2] * density});
        int color = type == 1 ? ContextCompat.getColor(this, R.color.lightGrey) : ContextCompat.getColor(this, R.color.colorPrimary);
        bubble.setColor(type == 3 ? ColorUtils.setAlphaComponent(color, 0x80) : color);
        return bubble;
    }

    /**
     * The same corners on a chat picture.
     */
    void generateBubble(SelectableRoundedImageView imageView, List<Integer> fullCorners) {
        float[] r = BubbleRadii(fullCorners);
        imageView.setCornerRadiiDP(r[0], r[1], r[2], r[3]);
    }

    // Radii in dp for topLeft, topRight, bottomLeft, bottomRight
    private float[] BubbleRadii(List<Integer> fullCorners) {
        float[] radii = new float[4];
        for (int corner = 0; corner < 4; corner++) radii[corner] = fullCorners.contains(corner) ? 18 : 4;
        return radii;
    }

    /**
     * Shows the bitmap with a short fade-in.
     */
    void ImageTransition(ImageView imageView, Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        imageView.setAlpha(0f);
        imageView.animate().alpha(1f).setDuration(300);
    }
}
