/*
 * Shows the test-start screen, whose five category buttons pop in one after another and open the
 * test-type screen for the chosen category. On creation it inflates the layout and runs app
 * initialization once, using the inherited runOnce flag. It shows the online user count and, after
 * a short delay, may show a one-time showcase on the chat action, recording that in the profile
 * preferences. Each resume after the first syncs the profile, and any resume recovers a pending
 * test when question numbers are stored. Opening chat needs a network connection, and starting a
 * test needs a network connection or premium.
 */
package tdc.testesdecodigo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import ru.dimorinny.showcasecard.ShowCaseView;
import ru.dimorinny.showcasecard.position.ViewPosition;
import ru.dimorinny.showcasecard.radius.Radius;

public class ActivityTestStart extends ActivityHome {


    /**
     * Static, so it lives as long as the process rather than one activity instance: the first
     * onResume in the process skips the profile sync and sets it, and every later resume of any
     * instance runs the sync.
     */
    static boolean syncTask=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        InflateLayout(R.layout.activity_teststart,null,true);

        // The flag is cleared before InitializeApp runs, so initialization is attempted only once
        // per process, even if it fails.
        if(runOnce)
        {
            runOnce=false;
            InitializeApp();
        }

        // The subtitle is set only for a nonzero count; the count is turned into a String by
        // concatenation to fill the format placeholder.
        if(usersOnline!=0)
            SetSubtitle(String.format(getString(R.string.usersonline),usersOnline+""));

        LinearLayout btnAB=findViewById(R.id.btn_categoriaAB);
        LinearLayout btnA=findViewById(R.id.btn_categoriaA);
        LinearLayout btnB=findViewById(R.id.btn_categoriaB);
        LinearLayout btnC=findViewById(R.id.btn_categoriaC);
        LinearLayout btnD=findViewById(R.id.btn_categoriaD);

        // Each button gets its own Animation because the start offset belongs to the animation
        // object; offsets of 100 to 500 ms make AB appear first and D last, 100 ms apart.
        Animation animation1 = AnimationUtils.loadAnimation(this, R.anim.popup_buttons);
        animation1.setStartOffset(100);
        btnAB.startAnimation(animation1);

        Animation animation2 = AnimationUtils.loadAnimation(this, R.anim.popup_buttons);
        animation2.setStartOffset(200);
        btnA.startAnimation(animation2);

        Animation animation3 = AnimationUtils.loadAnimation(this, R.anim.popup_buttons);
        animation3.setStartOffset(300);
        btnB.startAnimation(animation3);

        Animation animation4 = AnimationUtils.loadAnimation(this, R.anim.popup_buttons);
        animation4.setStartOffset(400);
        btnC.startAnimation(animation4);

        Animation animation5 = AnimationUtils.loadAnimation(this, R.anim.popup_buttons);
        animation5.setStartOffset(500);
        btnD.startAnimation(animation5);

        final ActivityHome thisActivity=this;

        // The showcase lookup runs 100 ms after onCreate returns rather than during it; any
        // exception in the lookup or the showcase is caught and only printed.
        new Handler().postDelayed(() -> {
            try {
                // The default is an empty string, so a missing key counts as not yet shown.
                String popupchat=prefsPerfil.getString("popupchat","");
                // All four checks must pass to show the hint: not already shown, policy accepted,
                // an email stored and the info dialog flag set; any failure returns silently.
                if(popupchat.equals("false") || !prefsPerfil.getBoolean("politica", false) || prefsPerfil.getString("email", "").equals("") || !prefsPerfil.getBoolean("infodialog",false))
                    return;

                new ShowCaseView.Builder(thisActivity)
                        .withTypedPosition(new ViewPosition(thisActivity.findViewById(R.id.action_chat)))
                        .withTypedRadius(new Radius(100))
                        .withContent("Conversa com todos os membros da comunidade!")
                        .build()
                        .show(thisActivity);

                // Storing "false" makes the hint one-time, because the check above returns on that
                // value; apply() writes the preference asynchronously.
                SharedPreferences.Editor editor = prefsPerfil.edit();
                editor.putString("popupchat", "false");
                editor.apply();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }, 100);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The drawer toggle gets the first chance at the click, so the home/drawer button is
        // consumed before the item id is checked.
        if (mDrawerToggle.onOptionsItemSelected(item))
            return true;

        int  id = item.getItemId();

        if(id == R.id.action_chat)
        {
            // Without a network connection the chat screen is not opened and a warning message is
            // shown instead.
            if(isNetworkAvailable())
                GoToActivity(new Intent(this, ActivityChatGlobal.class), false);
            else
                ShowMessage(getString(R.string.connecttointernet2),R.drawable.ic_warning);
        }

        // Returns true for every item, including ones not handled here.
        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu, menu);

        MenuItem itemChat = menu.findItem(R.id.action_chat);
        // The chat item is forced visible after inflation, whatever its state in the menu
        // resource.
        itemChat.setVisible(true);

        return true;
    }
    @Override
    public void onResume() {

        super.onResume();

        // Nested checks: the sync also needs a stored "nome" value, so a profile without a name is
        // never synced.
        if(syncTask)
            if(prefsPerfil.getString("nome",null) != null)
                new SyncProfileTask(null).execute();

        syncTask=true;

        // Runs on every resume while a "questionNumbers" entry exists, independent of the sync
        // flag.
        if(prefsPerfil.getString("questionNumbers",null) != null)
            Recovertest();
    }



    /**
     * Click handler for the category buttons; the view id picks the "cat" extra, one of A, B, C, D
     * or A+B, and any other id does nothing. When offline, non-premium users get
     * BuyPremiumToStartTest instead of a test.
     */
    public void IniciarTeste(View view)
    {
        if(!isNetworkAvailable() && !isPremium)
            BuyPremiumToStartTest();
        else
            switch (view.getId()) {
                case R.id.btn_categoriaA:
                    Intent intentA = new Intent(this, ActivityTestStartType.class);
                    intentA.putExtra("cat", "A");
                    GoToActivity(intentA,false);
                    break;
                case R.id.btn_categoriaB:
                    Intent intentB = new Intent(this, ActivityTestStartType.class);
                    intentB.putExtra("cat", "B");
                    GoToActivity(intentB,false);
                    break;
                case R.id.btn_categoriaC:
                    Intent intentC = new Intent(this, ActivityTestStartType.class);
                    intentC.putExtra("cat", "C");
                    GoToActivity(intentC,false);
                    break;
                case R.id.btn_categoriaD:
                    Intent intentD = new Intent(this, ActivityTestStartType.class);
                    intentD.putExtra("cat", "D");
                    GoToActivity(intentD,false);
                    break;
                case R.id.btn_categoriaAB:
                    Intent intentAB = new Intent(this, ActivityTestStartType.class);
                    intentAB.putExtra("cat", "A+B");
                    GoToActivity(intentAB,false);
                    break;
            }
    }


}
