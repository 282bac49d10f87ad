/*
 * Shows the challenges section as four tabs in a ViewPager, one fragment per tab. Tab titles carry
 * counts from usersOnline and desafio_count. Callbacks handed to the fragments let them switch to
 * tab 1 or retitle tabs 1 and 3 later. Intent extras choose the starting tab, a rules dialog
 * appears until its button is pressed once, and onResume asks for a profile while no name is
 * stored.
 */
package tdc.testesdecodigo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.core.view.GravityCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class ActivityDesafios extends ActivityHome {

    TabLayout tabLayout;
    ViewPager viewPager;
    ViewPagerAdapter viewPagerAdapter;
    /**
     * Tab indexes 0 to 3 follow the order of the addFragments calls below, and getTabAt and
     * setCurrentItem rely on those numbers.
     */
    FragmentDesafiosResultados res1 = new FragmentDesafiosResultados();
    FragmentDesafiosUtAc res2 = new FragmentDesafiosUtAc();
    FragmentDesafiosLancados res3 = new FragmentDesafiosLancados();
    FragmentDesafiosPendentes res4 = new FragmentDesafiosPendentes();
    public MenuItem item;

    boolean goToReceived = false;
    boolean goToResults = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InflateLayout(R.layout.activity_tablayout, getString(R.string.desafios), true);

        goToReceived = getIntent().getBooleanExtra("desafio_received", false);
        goToResults = getIntent().getBooleanExtra("desafio_results", false);

        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);

        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());

        onDesafiarClick = () -> viewPager.setCurrentItem(1);
        res1.onDesafiarClick = onDesafiarClick;

        viewPagerAdapter.addFragments(this, res1, "Pontos");
        // The count is shown only when positive: 3 gives "Desafiar (3)" and 0 gives plain
        // "Desafiar".
        viewPagerAdapter.addFragments(this, res2, "Desafiar"+(usersOnline > 0 ? " ("+usersOnline+")" : ""));
        viewPagerAdapter.addFragments(this, res3, "Lançados");
        viewPagerAdapter.addFragments(this, res4, "Pendentes"+(desafio_count > 0 ? " ("+desafio_count+")" : ""));

        viewPager.setAdapter(viewPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);

        if(goToReceived){
            viewPager.setCurrentItem(3);
        }

        // Checked after goToReceived, so when both extras are true the results tab wins.
        if(goToResults){
            viewPager.setCurrentItem(0);
        }

        // Given to res2 so it can change the online count in tab 1's title later, in the same
        // format as above.
        onUpdateOnline = users -> tabLayout.getTabAt(1).setText("Desafiar"+(users > 0 ? " ("+users+")" : ""));
        res2.onUpdateOnline = onUpdateOnline;

        onUpdatePendentes = pendentes -> tabLayout.getTabAt(3).setText("Pendentes"+(pendentes > 0 ? " ("+pendentes+")" : ""));
        res4.onUpdatePendentes = onUpdatePendentes;

        tabLayout.getTabAt(0).setIcon(R.drawable.desafios_pontos);
        tabLayout.getTabAt(1).setIcon(R.drawable.desafios_online);
        tabLayout.getTabAt(2).setIcon(R.drawable.desafios_lancados);
        tabLayout.getTabAt(3).setIcon(R.drawable.desafios_pendentes);

        // The dialog's button stores desafiorules=true. Until then the rules show on every
        // onCreate; after that they no longer appear on their own.
        if(!prefsPerfil.getBoolean("desafiorules", false)) {
            ShowMessage("Informação dos desafios", getString(R.string.info_desafios), R.drawable.ic_warning, new DialogButtons(v -> {
                SharedPreferences.Editor editor = prefsPerfil.edit();
                editor.putBoolean("desafiorules", true);
                editor.apply();
            }));
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        if (prefsPerfil.getString("nome", "").equals("")) {
            ShowMessage(getString(R.string.tousedesafioscreateprofile), R.drawable.ic_warning, new DialogButtons(getString(R.string.createprofile), v -> {
                Intent it = new Intent(ActivityDesafios.this, ActivityProfile.class);
                it.putExtra("register", true);
                startActivity(it);
            }), new DialogButtons(getString(R.string.exit), v -> CloseActivity()));
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first, and closes the screen only when no drawer is open.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            CloseActivity();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //"App Icon" da toolbar para abrir o Drawer
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        //Seleciona o item que foi clicado com base no id
        switch (item.getItemId()) {
            case R.id.action_info:
                ShowMessage("Informação dos desafios", getString(R.string.info_desafios));
                break;
            default:
                CloseActivity();
                break;
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        menu.findItem(R.id.action_info).setVisible(true);
        return true;
    }

    /**
     * Callbacks created in onCreate and passed into the fragments.
     */
    private OnDesafiar onDesafiarClick;
    interface OnDesafiar{void onDesafiar();}

    private OnUpdateOnline onUpdateOnline;
    interface OnUpdateOnline{void onUpdateOnline(int numUsers);}

    private OnUpdatePendentes onUpdatePendentes;
    interface OnUpdatePendentes{void onUpdatePendentes(int numPendentes);}
}
