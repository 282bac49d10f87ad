package tdc.testesdecodigo;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * Premium ranking screen with the same four category tabs as ActivityRanking. It passes no "tp"
 * extra and does not check for a profile on resume.
 */
public class ActivityRankingPremium extends ActivityHome
{

    //AS TRÊS VARIÁVEIS ABAIXO GERENCIAM A NAVEGAÇÃO ENTRE AS ABAS DE CATEGORIAS.
    TabLayout tabLayout;
    ViewPager viewPager;
    ViewPagerAdapter viewPagerAdapter;

    //AS VARIÁVEIS ABAIXO REPRESENTAM AS INTERFACES DE DADOS PARA CADA CATEGORIA.
    //NO MÁXIMO TEMOS QUATRO CATEGORIAS: MOTO, LEVE, PESADO E ONIBUS.
    FragmentRankingPremium res1 = new FragmentRankingPremium();
    FragmentRankingPremium res2 = new FragmentRankingPremium();
    FragmentRankingPremium res3 = new FragmentRankingPremium();
    FragmentRankingPremium res4 = new FragmentRankingPremium();

    //override the parent create to create the content of the layout
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //INFLA O CONTRUDO DA TELA DE CATEGORIAS.
        InflateLayout(R.layout.activity_tablayout, getString(R.string.weeklygifts), true);
        // Called after InflateLayout, which was given a different title string. Keep this order if
        // this title should be the one shown.
        SetTitle(getString(R.string.rankingpremium));

        //INICIALIZA O CÓDIGO PARA AS ABAS DE CATEGORIAS.
        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);
        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());

        //DEFINE AS CATEGORIAS DE CADA INTERFACE.
        res1.category = "A";
        res2.category = "B";
        res3.category = "C";
        res4.category = "D";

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
                          // position is the left page and positionOffset runs from 0 to 1 toward
                          // the next page. With position 0 and offset 0.5, the bars sit halfway
                          // between catA and catB. Page 3 has no right neighbour.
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
                         // Only the drawer and header change here. The bars are handled while
                         // scrolling.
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
    public void onBackPressed()
    {
        // With the drawer open, back only closes the drawer. A second press leaves the screen.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
           {
            mDrawerLayout.closeDrawers(); //SE A DRAWER ESTÁ ABERTO, FECHA O MENU.
            return;
           }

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
                ShowMessage(getString(R.string.yourappisofering), getString(R.string.rankingpremiuminfo));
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
        // Item visibility is left as the menu resource defines it.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }
}
