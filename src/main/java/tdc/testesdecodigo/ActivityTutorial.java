/*
 * Shows a six-page swipeable tutorial and records it as seen as soon as the screen opens. onCreate
 * builds three parallel arrays of icons, titles and descriptions and hands them to
 * ViewPagerAdapterTutorial. It links a TabLayout as a page indicator and adds a page listener that
 * animates each page's icon and swaps the skip link for a close button on the last page. Both
 * controls call finish(), while back goes through CloseActivity.
 */
package tdc.testesdecodigo;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class ActivityTutorial extends ActivityHome
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        InflateLayout(R.layout.activity_tutorial, "", false);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorSecondary));

        // The flag is written before anything is shown, so leaving early by skip or back still
        // counts as seen. apply() saves without blocking the main thread.
        SharedPreferences.Editor editor = prefsPerfil.edit();
        editor.putString("tutorial","true");
        editor.apply();

        // The adapter reads the three arrays by position, so they must keep the same order and
        // length. The six entries are also what the pos == 5 check below relies on.
        Drawable[] icons =
                {
                        ContextCompat.getDrawable(this, R.drawable.tutorial_forum),
                        ContextCompat.getDrawable(this, R.drawable.tutorial_ranking),
                        ContextCompat.getDrawable(this, R.drawable.tutorial_material_estudo),
                        ContextCompat.getDrawable(this, R.drawable.tutorial_resultados),
                        ContextCompat.getDrawable(this, R.drawable.tutorial_explicacao),
                        ContextCompat.getDrawable(this, R.drawable.tutorial_premium)
                };

        String[] titles =
                {
                        "Tira as tuas dúvidas com a comunidade Testes de Código",
                        "Torna-te mais competitivo",
                        "Todo o código da estrada na tua mão",
                        "Acompanha todo o teu progresso",
                        "Não vás para o exame com dúvidas",
                        "Ganha Premium de borla!"
                };

        String[] descriptions =
                {
                    "No fórum poderás criar tópicos com as tuas dúvidas ou então ajudar outros utilizadores comentando os tópicos deles, assim no exame não irás ter dúvidas.",
                    "Chega ao primeiro lugar no Ranking e mostra que és o melhor da tua aplicação Testes de Código.",
                    "Aqui podes encontrar tudo o que precisas de saber sobre o código da estrada, pois o segredo para passares no exame de código é estudares bastante.",
                    "Sempre que quiseres podes ir acompanhando a tua evolução na aplicação.",
                    "Esclarece de imediato as questões onde tens mais dificuldade ou então ajuda quem mais precisa.",
                    "Convida amigos com o teu código promocional ou fica no top 3 do ranking semanal."
                };

        ViewPager viewPager = findViewById(R.id.view_pager);
        ViewPagerAdapterTutorial viewPagerAdapterTutorial = new ViewPagerAdapterTutorial(this, icons, titles, descriptions);
        viewPager.setAdapter(viewPagerAdapterTutorial);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        // Tabs are created here from the adapter's pages, so the touch-blocking loop further down
        // has to run after this call.
        tabLayout.setupWithViewPager(viewPager, true);

        Button close = findViewById(R.id.close);
        TextView saltar = findViewById(R.id.saltar);

        // ViewPager does not call onPageSelected for the page already showing when the listener is
        // added. The starting visibility of close and saltar on page 0 therefore comes from the
        // layout.
        ViewPager.OnPageChangeListener listener = new ViewPager.OnPageChangeListener()
        {
            public void onPageScrolled(int pos, float posOffset, int posOffsetPixels)
            {

            }

            public void onPageSelected(int pos)
            {
                viewPagerAdapterTutorial.animateIcon(pos);
                // Index 5 is the last of the six pages: the close button pops in and the skip link
                // is hidden.
                if(pos == 5)
                {
                    close.startAnimation(AnimationUtils.loadAnimation(ActivityTutorial.this, R.anim.popup_buttons));
                    close.setVisibility(View.VISIBLE);
                    saltar.setVisibility(View.GONE);
                }
                else
                {
                    // The skip link is re-animated only when coming back from the last page, where
                    // it was hidden. Moves between earlier pages leave it unchanged.
                    if(saltar.getVisibility() == View.GONE)
                    {
                        saltar.startAnimation(AnimationUtils.loadAnimation(ActivityTutorial.this, R.anim.popup_buttons));
                        saltar.setVisibility(View.VISIBLE);
                    }
                    close.setVisibility(View.GONE);
                }
            }

            public void onPageScrollStateChanged(int state)
            {
            }
        };

        // Tabs only show the page indicator; tapping them is disabled
        LinearLayout tabStrip = (LinearLayout) tabLayout.getChildAt(0);
        for(int i = 0; i < tabStrip.getChildCount(); i++)
        {
            // Returning true consumes every touch on the tab, so it never reaches the tab's own
            // selection handling.
            tabStrip.getChildAt(i).setOnTouchListener((v, event) -> true);
        }

        viewPager.addOnPageChangeListener(listener);
        close.setOnClickListener(view -> finish());
        saltar.setOnClickListener(view -> finish());
    }

    /**
     * Back uses CloseActivity, unlike the close and skip controls, which call finish() directly.
     */
    @Override
    public void onBackPressed()
    {
        CloseActivity();
    }
}
