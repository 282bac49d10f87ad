/*
 * Builds the settings and about screen. It shows the installed app version, wires the contact,
 * sharing and rating links, and binds switches and buttons to profile preferences. Dark mode,
 * auto-advance and notifications write to prefsPerfil at once. The challenge and chat switches
 * first POST through an AsyncTask, store the new value only after the server answers "ok", and
 * roll the switch back otherwise. Deleting results clears four local result stores and, for a
 * profile with saved credentials, first walks the server deletion through categories A to D, each
 * task starting the next from its onPostExecute. Boolean settings are stored as the string "true"
 * or the empty string.
 */
package tdc.testesdecodigo;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import java.util.HashMap;

/**
 * Inherits from ActivityHome the preference stores, progressDialog, the drawer, URL and Domain,
 * and helpers such as ShowMessage, LoadingWindow and GoToActivity that the handlers here rely on.
 */
public class ActivityAbout extends ActivityHome {

//    ###################### VARIABLES ######################

    LinearLayout nomessagePannel, desafioPannel;
    /**
     * The language buttons show the current choice by swapping between the pressed and normal
     * light-gray backgrounds.
     */
    Button deleteResults, deleteAccount, portugues, ingles;
    /**
     * Kept as fields, unlike the link buttons, because the background tasks reach these switches
     * later to revert a failed change.
     */
    SwitchCompat notifications, nochat, darkmode, autoadvance, desactivardesafios;

//    ###################### ACTIVITY ######################

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // InflateLayout must run before the findViewById calls below; without the layout set, the
        // lookups would not find these views.
        InflateLayout(R.layout.activity_about, getString(R.string.opcoes), true);

        TextView versao = findViewById(R.id.versao);
        Button facebook = findViewById(R.id.facebook);
        Button instagram = findViewById(R.id.instagram);
        Button email = findViewById(R.id.email);
        Button privacy = findViewById(R.id.privacy);
        Button help = findViewById(R.id.help);
        Button share = findViewById(R.id.share);
        Button rate = findViewById(R.id.rate);
        deleteResults = findViewById(R.id.deleteresults);
        deleteAccount = findViewById(R.id.deleteaccount);
        portugues = findViewById(R.id.portugues);
        ingles = findViewById(R.id.ingles);
        notifications = findViewById(R.id.notifications);
        nochat = findViewById(R.id.nochat);
        darkmode = findViewById(R.id.darkmode);
        autoadvance = findViewById(R.id.autoadvance);
        desactivardesafios = findViewById(R.id.desactivardesafios);
        nomessagePannel = findViewById(R.id.nomessagePannel);
        desafioPannel = findViewById(R.id.desafioPannel);

        // An empty uid means no signed-in profile, so the chat and challenge panels, whose
        // settings are sent to the server, are hidden.
        nomessagePannel.setVisibility(prefsPerfil.getString("uid", "").equals("")? View.GONE : View.VISIBLE);
        desafioPannel.setVisibility(prefsPerfil.getString("uid", "").equals("")? View.GONE : View.VISIBLE);

        // If the package manager cannot find this package, the label shows "N/D" instead of a
        // version name.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versao.setText(String.format(getString(R.string.versao), pInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            versao.setText(String.format(getString(R.string.versao), "N/D"));
        }

        facebook.setOnClickListener(v -> OpenFacebookPage());
        instagram.setOnClickListener(v -> OpenInstagramPage());
        email.setOnClickListener(v -> SendMail());
        privacy.setOnClickListener(v -> GoToActivity(new Intent(getApplicationContext(), ActivityPolicyView.class), false));
        // The help screen opens only when a network is available; offline, a warning is shown and
        // nothing is navigated.
        help.setOnClickListener(v -> {
            if (isNetworkAvailable()) {
                GoToActivity(new Intent(getApplicationContext(), ActivityFaqs.class), false);
            }else
                ShowMessage(getString(R.string.connecttointernet2), R.drawable.ic_warning);
        });
        share.setOnClickListener(v -> ShareApp());
        rate.setOnClickListener(v -> RateAppDialog());

        // Asks for confirmation first; choosing no does nothing.
        deleteResults.setOnClickListener(view-> ShowMessage(getString(R.string.removeresults), getString(R.string.areyousureremoveresultsall),
                R.drawable.ic_warning, new DialogButtons(getString(R.string.yes), v -> {
                    // With both email and pass saved, the server copy is removed too, starting the
                    // chain at category A behind a loading window; otherwise only the local stores
                    // are cleared.
                    if (!prefsPerfil.getString("email", "").equals("") && !prefsPerfil.getString("pass", "").equals("")){
                        new DeleteTask("A").execute();
                        LoadingWindow();
                    }else DeleteResults();
                }), new DialogButtons(getString(R.string.no), v -> { })));
        deleteAccount.setOnClickListener(v -> {
            // The delete button is drawn in opaque red (ARGB 0xffff0000), and the loading window
            // opens before the DeleteAccount task is started.
            ShowMessage(getString(R.string.attention), getString(R.string.deleteprofile), R.drawable.ic_warning, new DialogButtons(getString(R.string.delete), 0xffff0000,  Vp -> {
                LoadingWindow();
                new DeleteAccount().execute();
            }), new DialogButtons(getString(R.string.cancel), Vp -> {}));
        });

        // Without premium a click here does nothing, while the English button opens the premium
        // dialog instead; a choice is kept both in questionsPortuguese and in the saved
        // preference.
        portugues.setOnClickListener(v -> {
            if (isPremium){
                questionsPortuguese = true;
                SharedPreferences.Editor prefsEditor = prefsPerfil.edit();
                prefsEditor.putBoolean("questionsPortuguese", true);
                prefsEditor.apply();
                ingles.setBackgroundResource(R.drawable.button_radius_lightgray_normal);
                portugues.setBackgroundResource(R.drawable.button_radius_lightgray_pressed);
            }
        });
        ingles.setOnClickListener(v -> {
            if (isPremium){
                questionsPortuguese = false;
                SharedPreferences.Editor prefsEditor = prefsPerfil.edit();
                prefsEditor.putBoolean("questionsPortuguese", false);
                prefsEditor.apply();
                ingles.setBackgroundResource(R.drawable.button_radius_lightgray_pressed);
                portugues.setBackgroundResource(R.drawable.button_radius_lightgray_normal);
            }else PremiumDialog();
        });

        // A profile without an email always shows Portuguese as selected and hides the
        // delete-account button, whatever questionsPortuguese holds. With an email, the
        // highlighted button follows questionsPortuguese.
        if (prefsPerfil.getString("email", "").equals("")){
            ingles.setBackgroundResource(R.drawable.button_radius_lightgray_normal);
            portugues.setBackgroundResource(R.drawable.button_radius_lightgray_pressed);
            deleteAccount.setVisibility(View.GONE);
        }else {
            deleteAccount.setVisibility(View.VISIBLE);
            if (questionsPortuguese){
                ingles.setBackgroundResource(R.drawable.button_radius_lightgray_normal);
                portugues.setBackgroundResource(R.drawable.button_radius_lightgray_pressed);
            }else {
                ingles.setBackgroundResource(R.drawable.button_radius_lightgray_pressed);
                portugues.setBackgroundResource(R.drawable.button_radius_lightgray_normal);
            }
        }

        // setChecked runs before the listener is attached, so restoring the saved state neither
        // re-applies the night mode nor rewrites the preference.
        darkmode.setChecked(prefsPerfil.getString("nightmode", "").equals("true"));
        darkmode.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked){
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                SharedPreferences.Editor prefsPerfilEditor = prefsPerfil.edit();
                prefsPerfilEditor.putString("nightmode", "true");
                prefsPerfilEditor.apply();
            }else {
                // Turning dark mode off returns to following the system setting rather than
                // forcing light mode, and stores the empty string.
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                SharedPreferences.Editor prefsPerfilEditor = prefsPerfil.edit();
                prefsPerfilEditor.putString("nightmode", "");
                prefsPerfilEditor.apply();
            }
        });

        // Auto-advance and notifications default to on: a missing key reads as "true". Turning
        // either off stores the empty string rather than removing the key.
        autoadvance.setChecked(prefsPerfil.getString("autoadvance", "true").equals("true"));
        autoadvance.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked){
                SharedPreferences.Editor prefsPerfilEditor = prefsPerfil.edit();
                prefsPerfilEditor.putString("autoadvance", "true");
                prefsPerfilEditor.apply();
            }else {
                SharedPreferences.Editor prefsPerfilEditor = prefsPerfil.edit();
                prefsPerfilEditor.putString("autoadvance", "");
                prefsPerfilEditor.apply();
            }
        });

        desactivardesafios.setChecked(prefsPerfil.getString("desactivardesafios", "").equals("true"));
        // The listener is kept in onDesafioChange so NoDesafioTask can detach and reattach it when
        // reverting. The preference itself is written only once the server confirms.
        desactivardesafios.setOnCheckedChangeListener(onDesafioChange = (buttonView, isChecked) -> {
            LoadingWindow();
            new NoDesafioTask(isChecked).execute();
        });

        notifications.setChecked(prefsPerfil.getString("notifications", "true").equals("true"));
        notifications.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked){
                SharedPreferences.Editor prefsPerfilEditor = prefsPerfil.edit();
                prefsPerfilEditor.putString("notifications", "true");
                prefsPerfilEditor.apply();
            }else {
                SharedPreferences.Editor prefsPerfilEditor = prefsPerfil.edit();
                prefsPerfilEditor.putString("notifications", "");
                prefsPerfilEditor.apply();
            }
        });

        nochat.setChecked(prefsPerfil.getString("nochat", "").equals("true"));
        // Same pattern as the challenge switch, keeping the listener in onChatChange for the
        // revert in NoChatTask.
        nochat.setOnCheckedChangeListener(onChatChange = (buttonView, isChecked) -> {
            LoadingWindow();
            new NoChatTask(isChecked).execute();
        });
    }

    /**
     * Clears every key in the four local result stores A to D. apply writes each one
     * asynchronously, so the call returns at once. It runs after each successful server step, so a
     * full chain runs it four times.
     */
    private void DeleteResults() {
        SharedPreferences.Editor prefsEditor0 = prefsResultadosA.edit();
        prefsEditor0.clear();
        prefsEditor0.apply();

        SharedPreferences.Editor prefsEditor1 = prefsResultadosB.edit();
        prefsEditor1.clear();
        prefsEditor1.apply();

        SharedPreferences.Editor prefsEditor2 = prefsResultadosC.edit();
        prefsEditor2.clear();
        prefsEditor2.apply();

        SharedPreferences.Editor prefsEditor3 = prefsResultadosD.edit();
        prefsEditor3.clear();
        prefsEditor3.apply();
    }

    @Override
    public void onBackPressed(){
        // Back first closes an open navigation drawer; only a press with the drawer closed leaves
        // the screen through CloseActivity.
        if (mDrawerLayout.isDrawerOpen(Gravity.START))
            mDrawerLayout.closeDrawers();
        else CloseActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items the drawer toggle does not consume, such as the up arrow, close the activity; the
        // method always reports the item as handled.
        if (mDrawerToggle.onOptionsItemSelected(item))
            return true;
        CloseActivity();
        return true;
    }

    public void OpenFacebookPage() {
        // Tries the page in the social network's own app by limiting the intent to that package.
        // If that app is not installed, startActivity throws and the public web page opens
        // instead.
        Uri page = Uri.parse("fb://page/123456789012345");
        Intent intent = new Intent(Intent.ACTION_VIEW, page);
        intent.setPackage("com.facebook.katana");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.facebook.com/ExampleQuizApp")));
        }
    }

    public void OpenInstagramPage() {
        // Same approach as OpenFacebookPage: the app-specific link goes to the installed app, and
        // the public web address is the fallback.
        Uri uri = Uri.parse("http://instagram.com/_u/examplequizapp");

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setPackage("com.instagram.android");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/examplequizapp")));
        }
    }

    public void SendMail(){
        // Builds a mailto address on the inherited Domain. The chooser lets the user pick a mail
        // app, and when none can handle the intent a short toast is shown.
        Uri uri = Uri.parse("mailto:app@" + Domain);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);

        try {
            startActivity(Intent.createChooser(intent, "Contactar"));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(this, getString(R.string.cannotopenemailapp), Toast.LENGTH_SHORT).show();
            ex.printStackTrace();
            Log.d("fodase", "Erro: " + ex.toString());
        }
    }

//    ###################### SHARED PREFERENCES TASK ######################

    CompoundButton.OnCheckedChangeListener onDesafioChange, onChatChange;

    /**
     * Sends the challenge opt-out for the current uid and pass. desativar is the switch's new
     * state, captured when the task is created, so the result handler can store it or revert to
     * its opposite.
     */
    @SuppressLint("StaticFieldLeak")
    private class NoDesafioTask extends AsyncTask<String, Void, String> {

        boolean desativar;
        RequestHandler rh = new RequestHandler();

        NoDesafioTask(boolean desativar){
            this.desativar = desativar;
        }

        @Override
        protected String doInBackground(String... urls) {

            HashMap<String, String> data = new HashMap<>();
            data.put("uid", prefsPerfil.getString("uid", ""));
            data.put("pass", prefsPerfil.getString("pass", ""));
            // The server receives "true" to disable challenges and the empty string to enable
            // them, matching the local encoding.
            data.put("nodesafio", desativar? "true" : "");

            return rh.sendPostRequest(ActivityAbout.this, URL + "t78f54y/v1/tdc_desativardesafio.php", data);
        }

        @Override
        protected void onPostExecute(String result) {
            // The loading window opened by the switch listener is closed first, whatever the
            // outcome.
            progressDialog.cancel();

            // Only the exact answer "ok" counts as success; any other response text is treated as
            // failure.
            if (result.equals("ok")){
                SharedPreferences.Editor prefsEditor = prefsPerfil.edit();
                prefsEditor.putString("desactivardesafios", desativar? "true" : "");
                prefsEditor.apply();
            }else {
                ShowMessage(getString(R.string.cannotdeactivatedesafios), R.drawable.ic_error);
                // The listener is removed while the switch is set back, otherwise setChecked would
                // fire it again and start another request. For example, a failed turn-on is set
                // back to off silently and then the listener is restored.
                desactivardesafios.setOnCheckedChangeListener(null);
                desactivardesafios.setChecked(!desativar);
                desactivardesafios.setOnCheckedChangeListener(onDesafioChange);
            }
        }
    }

    /**
     * Mirror of NoDesafioTask for turning off new chat messages: it posts the nochat flag and
     * stores it under the "nochat" key on success.
     */
    @SuppressLint("StaticFieldLeak")
    private class NoChatTask extends AsyncTask<String, Void, String> {

        boolean desativar;
        RequestHandler rh = new RequestHandler();

        NoChatTask(boolean desativar){
            this.desativar = desativar;
        }

        @Override
        protected String doInBackground(String... urls) {

            HashMap<String, String> data = new HashMap<>();
            data.put("uid", prefsPerfil.getString("uid", ""));
            data.put("pass", prefsPerfil.getString("pass", ""));
            data.put("nochat", desativar? "true" : "");

            return rh.sendPostRequest(ActivityAbout.this, URL + "t78f54y/v1/tdc_nochat.php", data);
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.cancel();

            if (result.equals("ok")){
                SharedPreferences.Editor prefsEditor = prefsPerfil.edit();
                prefsEditor.putString("nochat", desativar? "true" : "");
                prefsEditor.apply();
            }else {
                ShowMessage(getString(R.string.cannotdeactivatenewmessages), R.drawable.ic_error);
                // Detach, revert, reattach, so rolling back to !desativar does not launch another
                // NoChatTask.
                nochat.setOnCheckedChangeListener(null);
                nochat.setChecked(!desativar);
                nochat.setOnCheckedChangeListener(onChatChange);
            }
        }
    }

//    ###################### USER TASK ######################

    // Deletes the server results one category at a time, chaining A -> B -> C -> D
    @SuppressLint("StaticFieldLeak")
    private class DeleteTask extends AsyncTask<String, Void, String> {

        /**
         * The category letter, "A" to "D", sent to the server and used to choose the next task in
         * the chain.
         */
        String cat;
        RequestHandler rh = new RequestHandler();

        DeleteTask(String cat){
            this.cat = cat;
        }

        @Override
        protected String doInBackground(String... urls) {

            HashMap<String, String> data = new HashMap<>();
            data.put("uid", prefsPerfil.getString("uid", ""));
            data.put("pass", prefsPerfil.getString("pass", ""));
            data.put("cat", cat);

            return rh.sendPostRequest(ActivityAbout.this, URL + "t78f54y/v1/tdc_delete.php", data);
        }

        @Override
        protected void onPostExecute(String result) {
            // Each step closes the current loading window; a following step opens a new one right
            // after starting its task.
            progressDialog.cancel();

            // Local stores are cleared after every confirmed step, and a failure stops the chain.
            // A failure at C, for instance, leaves C and D on the server while A and B are gone,
            // and the local stores were already cleared after A.
            if (result.equals("ok")){
                DeleteResults();
                // After D no new task starts, which ends the chain.
                if (cat.equals("A")) {
                    new DeleteTask("B").execute();
                    LoadingWindow();
                } else if (cat.equals("B")) {
                    new DeleteTask("C").execute();
                    LoadingWindow();
                } else if (cat.equals("C")) {
                    new DeleteTask("D").execute();
                    LoadingWindow();
                }
            }else ShowMessage(getString(R.string.cannotremoveresults), R.drawable.ic_error);
        }
    }
}
