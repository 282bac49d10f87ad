/*
 * Shows a swipeable set of driving-exam tips and records in the profile preferences that the tips
 * have been seen. onCreate builds three parallel arrays (pictures, titles and HTML-marked text)
 * and passes them to ViewPagerAdapterDicas. It links a TabLayout to the pager. A page-change
 * listener keeps a "current/total" counter and a "next" button in step with the visible page. Back
 * navigation goes through CloseActivity, inherited from ActivityHome.
 */
package tdc.testesdecodigo;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * Depends on ActivityHome for InflateLayout, prefsPerfil and CloseActivity, so it only works as a
 * subclass of that screen.
 */
public class ActivityDicasExame extends ActivityHome {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The Activity contract requires the superclass setup to run first, and the inherited
        // helpers below may depend on it. The views looked up later come from the layout passed to
        // InflateLayout, so that call has to stay before any findViewById.
        super.onCreate(savedInstanceState);

        //Inicializa a ActivityHome
        InflateLayout(R.layout.activity_dicasexame, getString(R.string.dicasexame), false);
        //Muda a cor da statusbar para a cor secundária
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorSecondary));

        //Se o user aceder à página de dicas 1 vez, fica tudo ok
        SharedPreferences.Editor edit = prefsPerfil.edit();
        // The flag is stored as the string "true", not as a boolean, so any reader must use
        // getString with the same key. It is written on every visit, which is harmless because the
        // value never changes.
        edit.putString("tutorial", "true");
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // onCreate is not blocked.
        edit.apply();

        // Inicializa os arrays que vão conter os itens a apresentar
        //=================================================================================================================
        final Drawable[] images = {
                ContextCompat.getDrawable(ActivityDicasExame.this, R.drawable.seguranca),
                ContextCompat.getDrawable(ActivityDicasExame.this, R.drawable.lombas),
                ContextCompat.getDrawable(ActivityDicasExame.this, R.drawable.sinalizacao),
                ContextCompat.getDrawable(ActivityDicasExame.this, R.drawable.velocidades),
                ContextCompat.getDrawable(ActivityDicasExame.this, R.drawable.estreitamento),
                ContextCompat.getDrawable(ActivityDicasExame.this, R.drawable.cedenciapassagem),
                ContextCompat.getDrawable(ActivityDicasExame.this, R.drawable.sinaissonoros),
                ContextCompat.getDrawable(ActivityDicasExame.this, R.drawable.sinaisluminosos),
                ContextCompat.getDrawable(ActivityDicasExame.this, R.drawable.ultrapassagem),
                ContextCompat.getDrawable(ActivityDicasExame.this, R.drawable.sinaisperigo),
                ContextCompat.getDrawable(ActivityDicasExame.this, R.drawable.velocipedes),
                ContextCompat.getDrawable(ActivityDicasExame.this, R.drawable.alcool),
                ContextCompat.getDrawable(ActivityDicasExame.this, R.drawable.bus),
                ContextCompat.getDrawable(ActivityDicasExame.this, R.drawable.tiposdevia),
                ContextCompat.getDrawable(ActivityDicasExame.this, R.drawable.tempodereaccao),
                ContextCompat.getDrawable(ActivityDicasExame.this, R.drawable.cruzamentos)
        };

        // Index i in images, imageTitles and imageDetails describes the same tip, and each array
        // holds 16 entries. A new tip must go in at the same position in all three arrays, or
        // later pictures, titles and texts drift apart.
        final String[] imageTitles = {
                "Segurança",
                "Lombas",
                "Sinais de proibição",
                "Velocidades",
                "Passagens estreitas",
                "Cedência de passagem",
                "Sinais sonoros",
                "Sinais luminosos",
                "Ultrapassagem",
                "Sinais de perigo",
                "Velocípedes",
                "Álcool",
                "Via do BUS",
                "Tipos de vias",
                "Tempos de reacção",
                "Cruzamentos"
        };

        // Each entry is one tip built by joining literals with +, and it ends at the comma after
        // its last literal. A misplaced comma would split one tip into two and shift every later
        // text against its picture and title. The <b> and <br> markup stays raw inside these
        // strings.
        final String[] imageDetails= {
                "A <b>segurança</b> sempre em primeiro lugar.<br>" +
                "Questões relacionadas com a <b>segurança</b> pública devem ter uma " +
                "atenção redobrada às suas respostas.",

                "As lombas não são somente as <b>redutoras de velocidade</b> como frequentemente vemos" +
                " na estrada, uma lomba também é <b>qualquer deformação convexa</b> no pavimento que nos impede a" +
                " visibilidade ao longo de toda a via.",

                "Ter atenção que a proibição imposta pelos sinais apenas se aplica <b>após</b> os mesmos." +
                "<br><br>Existem diversas questões de velocidade que nos questionam se podemos circular a" +
                " uma velocidade superior à indicada no sinal e por estarmos <b>antes</b> do mesmo é-nos <b>permitido</b>.",

                "Temos um pequeno truque que nos permite responder acertadamente a uma grande quantidade" +
                " de questões, basta fixarmos os <b>limites gerais de velocidade</b> dos veículos ligeiros: <b>" +
                "120, 100, 90, 50</b> (auto estrada, vias reservadas, fora de localidades, dentro de localidades)." +
                "<br><br>Sabendo estes limites podemos concluir que se estivermos a falar de um veículo de" +
                " <b>mercadorias retira 10km/h</b> a esse limite e tendo <b>reboque retira 20km/h</b>, sendo que" +
                " se tiver os <b>dois</b> (mercadorias com reboque) o valor é somado retirando um total de" +
                " <b>30km/h</b> a esse limite." +
                "<br><br>Por exemplo um automóvel ligeiro de mercadorias com reboque numa auto estrada" +
                " ficaria limitado aos 90km/h. Este esquema funciona perfeitamente para os automóveis ligeiros.",

                "Nas passagens estreitas recua ou cede passagem aquele que ainda <b>não se encontra" +
                " no estreitamento da via</b>.<br><br>No caso de se encontrarem ambos à <b>mesma distância" +
                "</b> deve recuar aquele que <b>não tiver reboque</b> (conjunto de veículos) ou que for a <b>subir" +
                "</b>. No caso de serem automóveis de <b>categorias diferentes</b> (ligeiro e pesado) recua o <b>ligeiro</b>.",

                "Nas cedências de passagem esqueçam a ideia de <b>via principal e via secundária</b>," +
                " na <b>ausência</b> de sinais qualquer veículo que se apresente pela <b>direita</b> tem prioridade." +
                "<br><br>As ambulâncias têm <b>sempre prioridade</b> quando circulam em missão urgente," +
                " <b>excepto em 2 situações</b>, ao entrarem numa auto estrada ou ao entrar numa" +
                " passagem de nível. Na auto estrada apenas podemos facilitar a sua entrada caso não" +
                " ponhamos em perigo os restantes utentes da via.",

                "Os sinais sonoros apenas podem ser utilizados em caso de <b>perigo iminente" +
                "</b>, devendo os mesmos serem substituídos pelos <b>sinais luminosos" +
                "</b> durante a noite dentro de uma localidade.",

                "O sinal luminoso amarelo constante <b>obriga a paragem</b>, excepto se já" +
                " estivermos <b>muito perto</b> do mesmo e não consigamos <b>imobilizar</b>" +
                " o nosso veículo em <b>segurança" +
                "</b>.",

                "A <b>ultrapassagem pela direita</b> é estritamente proibida, excepto se o" +
                " veículo que estivemos a ultrapassar for <b>mudar de direcção para a esquerda" +
                "</b> e tenhamos espaço suficiente na faixa de rodagem para efectuar a manobra.",

                "Atenção aos sinais de perigo que <b>não podem estar</b> colocados no <b>local exacto" +
                "</b> do perigo que representam, os mesmos deverão estar colocados entre <b>150 a 300 metros" +
                "</b> do perigo.",

                "<b>A partir de 2014</b> os velocípedes passam a ter a <b>mesma prioridade</b> de qualquer" +
                " <b>veículo a motor</b>.",

                "Uma taxa de álcool no sangue <b>igual ou superior a 1,2g/l</b> não é considerada" +
                " contra ordenação mas sim <b>crime</b>.",

                "A via do <b>BUS</b> apenas pode ser utilizada por <b>determinados veículos" +
                "</b>, por exemplo veículos de emergência, veículos policiais ou veículos" +
                " de transportes públicos." +
                "<br><br>Todos os outros veículos <b>apenas</b> podem utilizar esta via caso" +
                " pretendam <b>mudar de direcção</b> ou aceder a um <b>parque ou caminho particular" +
                "</b>.",

                "Atenção às perguntas de <b>identificação de vias" +
                "</b>, se não tiverem <b>separação física" +
                "</b> dos dois sentidos não é uma <b>auto estrada nem uma via reservada" +
                "</b>.",

                "Ler com atenção as perguntas referentes a <b>tempos de reacção" +
                "</b>, pois quanto <b>maior" +
                "</b> for o tempo de reacção <b>mais tempo" +
                "</b> a pessoa demora a reagir aos acontecimentos.",

                "Nos cruzamentos <b>sem sinalização</b> atenção aos <b>piscas" +
                "</b>, pois quem virar à <b>direita</b> não tem de ceder a passagem a nenhum veículo."
        };

        //=================================================================================================================

        final ViewPager viewPager = findViewById(R.id.view_pager);
        // The adapter gets the three arrays directly. The page count the user sees, however, comes
        // only from images.length in the listener below.
        final ViewPagerAdapterDicas viewPagerAdapter = new ViewPagerAdapterDicas(this, images, imageTitles, imageDetails);
        viewPager.setAdapter(viewPagerAdapter);

        // Once linked, a tap on a tab also changes the pager's page and so fires onPageSelected,
        // which keeps the counter correct.
        final TabLayout mTabLayout = findViewById(R.id.tab_layout);
        //inicializa o tablayout para acompanhar o viewpager
        mTabLayout.setupWithViewPager(viewPager, true);

        final TextView next = findViewById(R.id.next);
        final TextView pageCounter = findViewById(R.id.pageCounter);
        // onPageSelected does not fire for the page shown first, so the counter is seeded here.
        // With 16 images this gives "1/16".
        pageCounter.setText(1 + "/" + images.length);

        // Only onPageSelected does any work here. The other two callbacks are empty because the
        // interface requires them.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The adapter is told each newly selected position so it can animate that page's
                // icon.
                viewPagerAdapter.animateIcon(position);
                // position is zero-based, so it is shifted by one for display. For example,
                // position 15 shows "16/16".
                pageCounter.setText((position + 1) + "/" + images.length);
                // The last index is images.length - 1 = 15. The button is hidden only there and
                // made visible on every other page, so swiping back from the end brings it back.
                if(position == images.length -1){
                    next.setVisibility(View.GONE);
                }else
                    next.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Advances one page with a smooth scroll. Because the button is hidden on the last page,
        // the click is never offered where there is no following page.
        next.setOnClickListener(view -> viewPager.setCurrentItem(viewPager.getCurrentItem() +1, true));
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so Back never takes the default finish and always
        // goes through CloseActivity.
        CloseActivity();
    }
}
