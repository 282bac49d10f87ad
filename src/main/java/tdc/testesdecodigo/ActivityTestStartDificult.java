/*
 * Lets the user pick one of five difficulty levels and starts the test-progress screen with it.
 * onCreate reads the category, test name, theme array, boolean array and test type from the
 * launching intent, animates the buttons and colours the buttons and bars by category. A button
 * click forwards those same values plus a difficulty from 0 to 4, then shows an interstitial ad.
 * Both the back button and any options item leave through CloseActivity.
 */
package tdc.testesdecodigo;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import androidx.core.content.ContextCompat;

public class ActivityTestStartDificult extends ActivityHome
{
    /**
     * The "A" default is overwritten in onCreate by the intent's "cat" extra, which becomes null
     * if the extra is missing.
     */
    String currentCategory = "A";
    Button btnVeryEasy;
    Button btnEasy;
    Button btnMedium;
    Button btnDificult;
    Button btnVeryDificult;
    /**
     * Passed through unchanged to the test screen; getStringArrayExtra gives null when the extra
     * is absent.
     */
    String[] temas;
    /**
     * Passed through unchanged like temas; null when the extra is absent.
     */
    boolean[] bools;
    /**
     * Replaced by the intent's "nome" extra in onCreate, which can be null.
     */
    String testName="";
    /**
     * Forwarded as the "type" extra; 0 when the launching intent has none.
     */
    int type=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        String actionBarTitle=getString(R.string.testdificulty);
        InflateLayout(R.layout.activity_teststartdificulty,actionBarTitle,false);

        currentCategory = this.getIntent().getStringExtra("cat");

        btnVeryEasy = findViewById(R.id.btn_veryeasy);
        btnEasy = findViewById(R.id.btn_easy);
        btnMedium = findViewById(R.id.btn_medium);
        btnDificult = findViewById(R.id.btn_dificult);
        btnVeryDificult = findViewById(R.id.btn_verydificult);

        // Same staggered pop-in as the category screen: 100 ms apart, from very easy to very
        // difficult.
        Animation animation1 = AnimationUtils.loadAnimation(this, R.anim.popup_buttons);
        animation1.setStartOffset(100);
        btnVeryEasy.startAnimation(animation1);

        Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.popup_buttons);
        animation2.setStartOffset(200);
        btnEasy.startAnimation(animation2);

        Animation animation3 = AnimationUtils.loadAnimation(this, R.anim.popup_buttons);
        animation3.setStartOffset(300);
        btnMedium.startAnimation(animation3);

        Animation animation4 = AnimationUtils.loadAnimation(this, R.anim.popup_buttons);
        animation4.setStartOffset(400);
        btnDificult.startAnimation(animation4);

        Animation animation5 = AnimationUtils.loadAnimation(this, R.anim.popup_buttons);
        animation5.setStartOffset(500);
        btnVeryDificult.startAnimation(animation5);

        // These fields are read once here and only forwarded later; nothing in this class changes
        // them.
        testName=this.getIntent().getStringExtra("nome");
        currentCategory=this.getIntent().getStringExtra("cat");
        bools = this.getIntent().getBooleanArrayExtra("bools");
        temas = this.getIntent().getStringArrayExtra("temas");
        type=this.getIntent().getIntExtra("type",0);

        // A switch on a String needs a non-null category. Each known category tints all five
        // buttons with its Normal colour, uses its Secondary colour for the status bar and its
        // main colour for the action bar, and sets the subtitle. An unknown value falls to default
        // and keeps the layout's colours with no subtitle.
        switch (currentCategory) {
            case "A":
                btnVeryEasy.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catANormal)));
                btnEasy.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catANormal)));
                btnMedium.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catANormal)));
                btnDificult.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catANormal)));
                btnVeryDificult.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catANormal)));
                SetStatusBarColor(R.color.catASecondary);
                SetActionBarColor(R.color.catA);
                SetSubtitle("Categoria A");
                break;
            case "B":
                btnVeryEasy.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catBNormal)));
                btnEasy.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catBNormal)));
                btnMedium.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catBNormal)));
                btnDificult.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catBNormal)));
                btnVeryDificult.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catBNormal)));
                SetStatusBarColor(R.color.catBSecondary);
                SetActionBarColor(R.color.catB);
                SetSubtitle("Categoria B");
                break;
            case "C":
                btnVeryEasy.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catCNormal)));
                btnEasy.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catCNormal)));
                btnMedium.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catCNormal)));
                btnDificult.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catCNormal)));
                btnVeryDificult.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catCNormal)));
                SetStatusBarColor(R.color.catCSecondary);
                SetActionBarColor(R.color.catC);
                SetSubtitle("Categoria C");
                break;
            case "D":
                btnVeryEasy.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catDNormal)));
                btnEasy.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catDNormal)));
                btnMedium.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catDNormal)));
                btnDificult.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catDNormal)));
                btnVeryDificult.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catDNormal)));
                SetStatusBarColor(R.color.catDSecondary);
                SetActionBarColor(R.color.catD);
                SetSubtitle("Categoria D");
                break;
            case "A+B":
                btnVeryEasy.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catABNormal)));
                btnEasy.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catABNormal)));
                btnMedium.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catABNormal)));
                btnDificult.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catABNormal)));
                btnVeryDificult.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catABNormal)));
                SetStatusBarColor(R.color.catABSecondary);
                SetActionBarColor(R.color.catAB);
                SetSubtitle("Categoria A+B");
                break;
            default:
                break;
        }

    }

    @Override
    public void onBackPressed() {
        // Back goes through CloseActivity rather than the default finish, so it leaves the screen
        // the same way as the options item below.
        CloseActivity();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The id is read but unused, so every item, the up button included, closes the screen.
        item.getItemId();

        CloseActivity();

        return true;
    }

    /**
     * Click handler for the difficulty buttons. Ids map to difficulty 0 very easy, 1 easy, 2
     * medium, 3 difficult and 4 very difficult, and an unlisted id does nothing. When offline,
     * non-premium users are sent to BuyPremiumToStartTest.
     */
    public void IniciarTeste(View view) {

        if(!isNetworkAvailable() && !isPremium)
            BuyPremiumToStartTest();
        else
        {

            switch (view.getId()) {
                case R.id.btn_veryeasy:
                    // Every case builds the same extras with only the difficulty changed. For
                    // category "B" and the medium button, the intent carries type, cat "B", temas,
                    // bools, nome and dificulty 2.
                    Intent intent = new Intent(getApplicationContext(), ActivityTestProgress.class);
                    intent.putExtra("type",type);
                    intent.putExtra("cat", currentCategory);
                    intent.putExtra("temas", temas);
                    intent.putExtra("bools",bools);
                    intent.putExtra("nome",testName);
                    intent.putExtra("dificulty", 0);
                    GoToActivity(intent,false);
                    // Each case shows the interstitial only after GoToActivity has been asked to
                    // open the test screen.
                    ShowInterstitialAd();
                    break;
                case R.id.btn_easy:
                    Intent intent1 = new Intent(getApplicationContext(), ActivityTestProgress.class);
                    intent1.putExtra("type",type);
                    intent1.putExtra("cat", currentCategory);
                    intent1.putExtra("temas", temas);
                    intent1.putExtra("bools",bools);
                    intent1.putExtra("nome",testName);
                    intent1.putExtra("dificulty", 1);
                    GoToActivity(intent1,false);
                    ShowInterstitialAd();
                    break;
                case R.id.btn_medium:
                    Intent intent2 = new Intent(getApplicationContext(), ActivityTestProgress.class);
                    intent2.putExtra("type",type);
                    intent2.putExtra("cat", currentCategory);
                    intent2.putExtra("temas", temas);
                    intent2.putExtra("bools",bools);
                    intent2.putExtra("nome",testName);
                    intent2.putExtra("dificulty", 2);
                    GoToActivity(intent2,false);
                    ShowInterstitialAd();
                    break;
                case R.id.btn_dificult:
                    Intent intent3 = new Intent(getApplicationContext(), ActivityTestProgress.class);
                    intent3.putExtra("type",type);
                    intent3.putExtra("cat", currentCategory);
                    intent3.putExtra("temas", temas);
                    intent3.putExtra("bools",bools);
                    intent3.putExtra("nome",testName);
                    intent3.putExtra("dificulty", 3);
                    GoToActivity(intent3,false);
                    ShowInterstitialAd();
                    break;
                case R.id.btn_verydificult:
                    Intent intent4 = new Intent(getApplicationContext(), ActivityTestProgress.class);
                    intent4.putExtra("type",type);
                    intent4.putExtra("cat", currentCategory);
                    intent4.putExtra("temas", temas);
                    intent4.putExtra("bools",bools);
                    intent4.putExtra("nome",testName);
                    // Very difficult is the highest level, 4, so difficulties run from 0 to 4.
                    intent4.putExtra("dificulty", 4);
                    GoToActivity(intent4,false);
                    ShowInterstitialAd();
                    break;
            }
        }
    }

}
