package tdc.testesdecodigo;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * Ranking screen with one tab per vehicle category (A to D). Each tab is a FragmentRanking, and
 * the drawer and bar colors follow the selected tab.
 */
public class ActivityRanking extends ActivityHome
{

    //AS TRÊS VARIÁVEIS ABAIXO GERENCIAM A NAVEGAÇÃO ENTRE AS ABAS DE CATEGORIAS.
    TabLayout tabLayout;
    ViewPager viewPager;
    ViewPagerAdapter viewPagerAdapter;

    //AS VARIÁVEIS ABAIXO REPRESENTAM AS INTERFACES DE DADOS PARA CADA CATEGORIA.
    //NO MÁXIMO TEMOS QUATRO CATEGORIAS: MOTO, LEVE, PESADO E ONIBUS.
    FragmentRanking res1 = new FragmentRanking();
    FragmentRanking res2 = new FragmentRanking();
    FragmentRanking res3 = new FragmentRanking();
    FragmentRanking res4 = new FragmentRanking();

    //override the parent create to create the content of the layout
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //INFLA O CONTRUDO DA TELA DE CATEGORIAS.
        InflateLayout(R.layout.activity_tablayout, getString(R.string.ranking), true);

        //INICIALIZA O CÓDIGO PARA AS ABAS DE CATEGORIAS.
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());

        //DEFINE AS CATEGORIAS DE CADA INTERFACE.
        res1.category = "A";
        res2.category = "B";
        res3.category = "C";
        res4.category = "D";

        //REPASSA A VARIÁVEL ENVIADA PARA A CLASSE A CADA INTERFACE.
        res1.tp = getIntent().getStringExtra("tp");
        res2.tp = getIntent().getStringExtra("tp");
        res3.tp = getIntent().getStringExtra("tp");
        res4.tp = getIntent().getStringExtra("tp");

        //ADICIONA AS INTERFACES DE DADOS NA VIEWPAGER MOSTRANDO APENAS A CATEGORIA SELECIONADA.
        viewPagerAdapter.addFragments(this, res1, "CAT. A");
        viewPagerAdapter.addFragments(this, res2, "CAT. B");
        viewPagerAdapter.addFragments(this, res3, "CAT. C");
        viewPagerAdapter.addFragments(this, res4, "CAT. D");
        viewPager.setAdapter(viewPagerAdapter);

        //ADICIONA A CATEGORIA SELECIONADA NA VARIÁVEL DA VIEWPAGER
        tabLayout.setupWithViewPager(viewPager);

        //DEFINE AS IMAGENS PARA DIFERENCIAR AS CATEGORIAS.
        tabLayout.getTabAt(0).setIcon(R.drawable.ic_bike);
        tabLayout.getTabAt(1).setIcon(R.drawable.ic_car);
        tabLayout.getTabAt(2).setIcon(R.drawable.ic_truck);
        tabLayout.getTabAt(3).setIcon(R.drawable.ic_bus);

        //DEFINE A CATEGORIA LEVE COMO PADRÃO.
        viewPager.setCurrentItem(1);

        //DESTA FORMA, A ME TELA JÁ INICIA DIFERENCIANDO A COR.
        ChangeColor(viewPager.getCurrentItem());

        //QUANDO A PÁGINA MUDAR, EXECUTA A AÇÃO ABAIXO.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                // position is the page on the left and positionOffset runs from 0 to 1 toward the
                // next page. With position 1 and offset 0.25, the bars are a quarter of the way
                // from catB to catC. Page 3 has no page to its right, so it blends nothing.
                switch (position) //DEFINE A POSIÇÃO ATUAL DA PÁGINA.
                  {
                    case 0: //CATEGORIA A - BIKE
                            SetActionBarColorInt(R.color.catA, R.color.catB, positionOffset);
                            SetStatusBarColorInt(R.color.catASecondary, R.color.catBSecondary, positionOffset);
                            tabLayout.setBackgroundColor(blendColors(R.color.catA, R.color.catB, positionOffset));
                            break;
                    case 1: //CATEGORIA B - CARRO
                            SetActionBarColorInt(R.color.catB, R.color.catC, positionOffset);
                            SetStatusBarColorInt(R.color.catBSecondary, R.color.catCSecondary, positionOffset);
                            tabLayout.setBackgroundColor(blendColors(R.color.catB, R.color.catC, positionOffset));
                            break;
                    case 2: //CATEGORIA C - CAMINHÃO
                            SetActionBarColorInt(R.color.catC, R.color.catD, positionOffset);
                            SetStatusBarColorInt(R.color.catCSecondary, R.color.catDSecondary, positionOffset);
                            tabLayout.setBackgroundColor(blendColors(R.color.catC, R.color.catD, positionOffset));
                            break;
                    case 3:
                            break;
                  }
            }

            @Override
            public void onPageSelected(int position) //QUANDO A PÁGINA FOR ALTERADA, ALTERA A COR PARA A CATEGORIA.
                {
                  // Only the drawer and header change here. The action, status and tab bars are
                  // set while scrolling.
                  ChangeColor(position);
                }
            @Override public void onPageScrollStateChanged(int state){}
        });
    }

    //CARREGA AS CORES DE CADA CATEGORIA, COM BASE NO VALOR PASSADO.
    void ChangeColor(int cat)
    {
        removeElevation = true;

        // Any value outside 0 to 3 leaves the current colors unchanged.
        switch (cat)
           {
             case 0: //CATEGORIA A - BIKE
                     drawerHeader.setBackgroundColor(ContextCompat.getColor(this, R.color.catA));
                     SetDrawerColor(ContextCompat.getColor(this, R.color.catA));
                     break;
             case 1: //CATEGORIA B - CARRO
                     drawerHeader.setBackgroundColor(ContextCompat.getColor(this, R.color.catB));
                     SetDrawerColor(ContextCompat.getColor(this, R.color.catB));
                     break;
             case 2: //CATEGORIA C - CAMINHÃO
                     drawerHeader.setBackgroundColor(ContextCompat.getColor(this, R.color.catC));
                     SetDrawerColor(ContextCompat.getColor(this, R.color.catC));
                     break;
             case 3: //CATEGORIA D - ÔNIBUS
                     drawerHeader.setBackgroundColor(ContextCompat.getColor(this, R.color.catD));
                     SetDrawerColor(ContextCompat.getColor(this, R.color.catD));
                     break;
           }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // This check runs on every resume, so coming back from the profile screen without saving a
        // name shows the prompt again. A missing "nome" counts the same as an empty one.
        if (prefsPerfil.getString("nome", "").equals("")) //VERIFICA SE É PRECISO CRIAR O PERFIL.
           {//SE FOR PRECISO UM PERFIL, INFORMA AO USUÁRIO
                ShowMessage(getString(R.string.toseerankingcreateprofile), R.drawable.ic_warning,
                new DialogButtons(getString(R.string.createprofile), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) //CRIA O PERFIL PARA VISUALIZAR O RANKING
                    {
                     Intent it = new Intent(ActivityRanking.this, ActivityProfile.class);
                     it.putExtra("register", true); //ADICIONA A VARIÁVEL PARA CADASTRAR UM USUÁRIO.
                     startActivity(it); //INICIA A TELA DE CRIAÇÃO DE PERFIL.
                    }
                     }),
                new DialogButtons(getString(R.string.exit), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) //SAI DA TELA DE RANKING
                    {
                     CloseActivity(); //FECHA A TELA ATUAL.
                    }
                }));
           }
    }

    @Override
    public void onBackPressed()
    {
        // With the drawer open, back only closes the drawer. A second press leaves the screen.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
           {
            mDrawerLayout.closeDrawers(); //SE A DRAWER ESTÁ ABERTO, FECHA O MENU.
            return;
           }

        // Fragment tasks are cancelled before the screen closes so they stop once nobody needs
        // them.
        CancelData(); //CANCELA A TAREFA EXECUTADA POR CADA FRAGMENTO.
        CloseActivity(); //FECHA A TELA ATUAL E VOLTA PARA TRÁS.
    }

    /**
     * A fragment whose task was never started keeps data null, hence the checks.
     */
    void CancelData() //CANCELA A TAREFA EXECUTADA POR CADA FRAGMENTO.
    {
        //CANCELA A TAREFA DE CARREGAMENTO DE DOWNLOAD, PARA PARAR
        //A EXECUÇÃO DA CLASSE, QUE NÃO É MAIS NECESSÁRIA.
        if(res1.data != null)
        {
            res1.data.cancel(true);
        }

        if(res2.data != null)
        {
            res2.data.cancel(true);
        }

        if(res3.data != null)
        {
            res3.data.cancel(true);
        }

        if(res4.data != null)
        {
            res4.data.cancel(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The drawer toggle handles the home button first.
        if (mDrawerToggle.onOptionsItemSelected(item)) {return true;} //ABRE O MENU DA TELA HOME.

        int id = item.getItemId(); //RECUPERA O ID DO BOTÃO DO MENU.

        if (id == R.id.action_info) //BOTÃO INFO DA BARRA DE AÇÕES
           {
                ShowMessage(getString(R.string.rankinginfo));
                return true;
           }
        else //OUTROS VALORES É APENAS O BOTÃO RETORNAR DA BARRA DE AÇÕES.
           {//DESTA FORMA, ESTA AÇÃO DEVERÁ SER REALIZADA PARA VOLTAR A TELA.
            CancelData(); //CANCELA A TAREFA EXECUTADA POR CADA FRAGMENTO.
            CloseActivity(); //FECHA A TELA ATUAL E VOLTA PARA TRÁS.
           }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) //CARREGA O MENU NO TOPO DA TELA.
    {// com os três botões (retornar | verificar acerto | info)
        getMenuInflater().inflate(R.menu.menu, menu);
        // Only the info item's visibility is set here. The other items keep what the menu resource
        // defines.
        menu.findItem(R.id.action_info).setVisible(true); //TORNA O BOTÃO INFO VISÍVEL.
        return true;
    }
}
