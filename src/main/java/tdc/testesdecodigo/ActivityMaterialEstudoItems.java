/*
 * Shows a study-material screen whose layout, title, info text and optional section all come from
 * the launching intent, and starts further study screens from its click handlers. onCreate
 * inflates the layout, then either reveals the single view named by the "id" extra or, on the
 * article layout with no id, collects the views named a1 to a189 into artigos. onCreateOptionsMenu
 * makes at most one menu item visible, chosen from content, id and the layout. The search box it
 * wires up filters artigos after a one-second pause in typing. onOptionsItemSelected opens the
 * article search, shows the info text or closes, and each click handler starts a new screen with a
 * fixed set of extras.
 */
package tdc.testesdecodigo;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.soltanor.android.texthighlighter.TextHighlighter;

import java.util.ArrayList;
import java.util.List;

public class ActivityMaterialEstudoItems extends ActivityHome {

    /**
     * Toolbar title. After onCreate it holds the "title" extra, which is null when that extra is
     * absent.
     */
    public String title;
    public String id;
    /**
     * String resource shown by the info item when positive. -1 makes the search menu item visible
     * instead, and 0, the default, makes neither visible.
     */
    public int content = 0;
    /**
     * Layout resource inflated in onCreate. The intent value replaces this default and becomes 0
     * when the extra is missing.
     */
    public int activity = R.layout.activity_materialestudo;
    /**
     * Article containers found on the full article layout, in the order a1, a2 and so on. The
     * search filter reads only these.
     */
    private List<LinearLayout> artigos = new ArrayList<>();
    /**
     * Runs the delayed search filter. It is created in onCreate, before the menu that uses it is
     * built.
     */
    Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        title = getString(R.string.material_estudo);
        handler = new Handler();

        // The intent value overwrites the resource title set just above.
        title = getIntent().getStringExtra("title");
        content = getIntent().getIntExtra("content", 0);
        activity = getIntent().getIntExtra("activity", 0);
        id = getIntent().getStringExtra("id");

        InflateLayout(activity, title, false);

        // With an id extra, only that one view is revealed. Its name must match a view in the
        // inflated layout: an unknown name gives identifier 0, no view is found, and setVisibility
        // then fails.
        if (id != null) {
            findViewById(getResources().getIdentifier(id, "id", getPackageName())).setVisibility(View.VISIBLE);
        } else if(activity == R.layout.activity_materialestudo_33) {
            // Gaps in the numbering are tolerated. getIdentifier returns 0 for an unknown name, no
            // view is found, and the NullPointerException from setVisibility is caught, so only
            // articles that exist reach artigos.
            for(int i = 1; i <= 189; i++) {
                try {
                    LinearLayout artigo = findViewById(getResources().getIdentifier("a" + i, "id", getPackageName()));
                    artigo.setVisibility(View.VISIBLE);
                    artigos.add(artigo);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through CloseActivity, the same as the menu's default branch.
        CloseActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Opens a fresh instance on the article layout with content 0 and no id. That is the
            // combination that makes onCreateOptionsMenu show the search box.
            case R.id.action_search:
                Intent intent = new Intent(getApplicationContext(), ActivityMaterialEstudoItems.class);
                intent.putExtra("activity", R.layout.activity_materialestudo_33);
                intent.putExtra("content", 0);
                intent.putExtra("title", "Código da Estrada");
                GoToActivity(intent, false);
                return true;
            case R.id.action_info:
                // Reads content as a string resource. onCreateOptionsMenu makes this item visible
                // only when content > 0.
                ShowMessage(title, getString(content));
                return true;
            default:
                // Every other item, including the toolbar's home button, closes the screen.
                CloseActivity();
                return true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);

        // The branches exclude each other, so at most one of the three items is made visible. For
        // example, content 0 with no id on the article layout reaches the search box.
        if (content > 0) {
            menu.findItem(R.id.action_info).setVisible(true);
        } else if (content == -1) {
            menu.findItem(R.id.action_search).setVisible(true);
        } else if(id == null && activity == R.layout.activity_materialestudo_33) {
            MenuItem searchItem = menu.findItem(R.id.action_searchbox);
            searchItem.setVisible(true);
            SearchView searchView = (SearchView) searchItem.getActionView();
            // Opens the search field already expanded rather than as an icon.
            searchView.setIconified(false);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit to the SearchView's default handling, so
                    // filtering runs only on text changes.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(final String query) {

                    // Drops any filter run still waiting, so only the last text typed within one
                    // second is applied. For a, ab and abc typed in quick succession, only abc is
                    // filtered.
                    handler.removeCallbacksAndMessages(null);
                    handler.postDelayed(() -> {
                        // An article stays visible if any of its children contains the query,
                        // ignoring case, and is hidden otherwise. Every child must be a TextView,
                        // since each one is cast. An empty query is contained in every text, so
                        // every article with children is shown.
                        for(int i = 0; i < artigos.size(); i ++) {
                            int limit = artigos.get(i).getChildCount();
                            // The loop below stops at the first match, so the highlights an earlier
                            // query left on later children are dropped here first.
                            for (int j = 0; j < limit; j++) {
                                TextView view = (TextView) artigos.get(i).getChildAt(j);
                                view.setText(view.getText().toString());
                            }
                            for (int j = 0; j < limit; j++) {
                                TextView view = (TextView) artigos.get(i).getChildAt(j);
                                view.setText(view.getText().toString());
                                // Lower-casing both sides makes the test case-insensitive,
                                // matching the case-insensitive highlighter below.
                                if(view.getText().toString().toLowerCase().contains(query.toLowerCase())) {
                                    HighlightedFeature(view, query);
                                    artigos.get(i).setVisibility(View.VISIBLE);
                                    // Only the first matching child of an article is highlighted.
                                    break;
                                } else if(j == limit - 1){
                                    artigos.get(i).setVisibility(View.GONE);
                                }
                            }
                        }
                    }, 1000);

                    return false;
                }

                // Highlights the query in the given view, ignoring case, with white text on the
                // primary color.
                void HighlightedFeature(TextView feature, String query) {
                    TextHighlighter textHighlighter = new TextHighlighter()
                            .setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                            .setForegroundColor(Color.WHITE)
                            .addTarget(feature);

                    textHighlighter.highlight(query, TextHighlighter.CASE_INSENSITIVE_MATCHER);
                }
            });
        }

        return true;
    }

    /**
     * Opens a fixed web address in whichever app handles ACTION_VIEW. The View parameter gives
     * these handlers the signature of a layout onClick method.
     */
    public void ConsultarMatricula(View view) {
        Uri uri = Uri.parse("http://www.imt-ip.pt/MatriculasCanceladas/matriculas.asp");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Same as the handler above, for a second fixed address.
     */
    public void ConsultarPontos(View view) {
        Uri uri = Uri.parse("https://portalcontraordenacoes.ansr.pt");
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Each Click handler below starts the sign list with three extras. The type names its asset
     * folder, content is the string resource for its info text, and the title is the button's
     * label, so the clicked view must be a Button.
     */
    public void ClickProibicao(View view) {
        Intent i = new Intent(getApplicationContext(), ActivityMaterialEstudoSinais.class);
        i.putExtra("type", "Proibicao");
        i.putExtra("content", R.string.sinais_proibicao);
        i.putExtra("title", ((Button)view).getText().toString());
        GoToActivity(i, false);
    }

    public void ClickObrigacao(View view) {
        Intent i = new Intent(getApplicationContext(), ActivityMaterialEstudoSinais.class);
        i.putExtra("type", "Obrigacao");
        i.putExtra("content", R.string.sinais_obrigacao);
        i.putExtra("title", ((Button)view).getText().toString());
        GoToActivity(i, false);
    }

    public void ClickPerigo(View view) {
        Intent i = new Intent(getApplicationContext(), ActivityMaterialEstudoSinais.class);
        i.putExtra("type", "Perigo");
        i.putExtra("content", R.string.sinais_perigo);
        i.putExtra("title", ((Button)view).getText().toString());
        GoToActivity(i, false);
    }

    public void ClickCedencia(View view) {
        Intent i = new Intent(getApplicationContext(), ActivityMaterialEstudoSinais.class);
        i.putExtra("type", "Cedencia");
        i.putExtra("content", R.string.sinais_cedencia);
        i.putExtra("title", ((Button)view).getText().toString());
        GoToActivity(i, false);
    }

    public void ClickInformacao(View view) {
        Intent i = new Intent(getApplicationContext(), ActivityMaterialEstudoSinais.class);
        i.putExtra("type", "Informacao");
        i.putExtra("content", R.string.sinais_informacao);
        i.putExtra("title", ((Button)view).getText().toString());
        GoToActivity(i, false);
    }

    public void ClickTemporaria(View view) {
        Intent i = new Intent(getApplicationContext(), ActivityMaterialEstudoSinais.class);
        i.putExtra("type", "Temporaria");
        i.putExtra("content", R.string.sinais_temporarios);
        i.putExtra("title", ((Button)view).getText().toString());
        GoToActivity(i, false);
    }

    public void ClickPrescEspecifica(View view) {
        Intent i = new Intent(getApplicationContext(), ActivityMaterialEstudoSinais.class);
        i.putExtra("type", "Prescricao");
        i.putExtra("content", R.string.sinais_prescesp);
        i.putExtra("title", ((Button)view).getText().toString());
        GoToActivity(i, false);
    }

    public void ClickPreSinalizacao(View view) {
        Intent i = new Intent(getApplicationContext(), ActivityMaterialEstudoSinais.class);
        i.putExtra("type", "PreSinalizacao");
        i.putExtra("content", R.string.sinais_presinalizacao);
        i.putExtra("title", ((Button)view).getText().toString());
        GoToActivity(i, false);
    }

    public void ClickDireccao(View view) {
        Intent i = new Intent(getApplicationContext(), ActivityMaterialEstudoSinais.class);
        i.putExtra("type", "Direccao");
        i.putExtra("content", R.string.sinais_direccao);
        i.putExtra("title", ((Button)view).getText().toString());
        GoToActivity(i, false);
    }

    public void ClickConfirmacao(View view) {
        Intent i = new Intent(getApplicationContext(), ActivityMaterialEstudoSinais.class);
        i.putExtra("type", "Confirmacao");
        i.putExtra("content", R.string.sinais_confirmacao);
        i.putExtra("title", ((Button)view).getText().toString());
        GoToActivity(i, false);
    }

    public void ClickLocalidades(View view) {
        Intent i = new Intent(getApplicationContext(), ActivityMaterialEstudoSinais.class);
        i.putExtra("type", "Localidades");
        i.putExtra("content", R.string.sinais_localidades);
        i.putExtra("title", ((Button)view).getText().toString());

        GoToActivity(i, false);
    }

    public void ClickComplementares(View view) {
        Intent i = new Intent(getApplicationContext(), ActivityMaterialEstudoSinais.class);
        i.putExtra("type", "Complementares");
        i.putExtra("content", R.string.sinais_complementares);
        i.putExtra("title", ((Button)view).getText().toString());
        GoToActivity(i, false);
    }

    public void ClickTuristicoCultural(View view) {
        Intent i = new Intent(getApplicationContext(), ActivityMaterialEstudoSinais.class);
        i.putExtra("type", "Turistico");
        i.putExtra("content", R.string.sinais_turisticos);
        i.putExtra("title", ((Button)view).getText().toString());

        GoToActivity(i, false);
    }

    public void ClickMarcas(View view) {
        Intent i = new Intent(getApplicationContext(), ActivityMaterialEstudoSinais.class);
        i.putExtra("type", "Marcas");
        i.putExtra("content", R.string.marcas_rodoviarias);
        i.putExtra("title", ((Button)view).getText().toString());
        GoToActivity(i, false);
    }

    public void ClickAgente(View view) {
        Intent i = new Intent(getApplicationContext(), ActivityMaterialEstudoSinais.class);
        i.putExtra("type", "Agente");
        i.putExtra("content", R.string.sinais_agente);
        i.putExtra("title", ((Button)view).getText().toString());
        GoToActivity(i, false);
    }

    public void ClickLuminosa(View view) {
        Intent i = new Intent(getApplicationContext(), ActivityMaterialEstudoSinais.class);
        i.putExtra("type", "Luminosa");
        i.putExtra("content", R.string.sinalizacao_luminosa);
        i.putExtra("title", ((Button)view).getText().toString());
        GoToActivity(i, false);
    }

    public void ClickVariavel(View view) {
        Intent i = new Intent(getApplicationContext(), ActivityMaterialEstudoSinais.class);
        i.putExtra("type", "Variavel");
        i.putExtra("content", R.string.sinais_variaveis);
        i.putExtra("title", ((Button)view).getText().toString());
        GoToActivity(i, false);
    }

    public void ClickAdicionais(View view) {
        Intent i = new Intent(getApplicationContext(), ActivityMaterialEstudoSinais.class);
        i.putExtra("type", "Adicionais");
        i.putExtra("content", R.string.paineis_adicionais);
        i.putExtra("title", ((Button)view).getText().toString());
        GoToActivity(i, false);
    }

    /**
     * Content 0 leaves the sign list without an info item.
     */
    public void ClickCondutores(View view) {
        Intent i = new Intent(getApplicationContext(), ActivityMaterialEstudoSinais.class);
        i.putExtra("type", "Condutores");
        i.putExtra("content", 0);
        i.putExtra("title", ((Button)view).getText().toString());
        GoToActivity(i, false);
    }

    /**
     * Reopens the article layout and reveals the view whose resource name matches the clicked
     * view's id. The clicked view needs an id defined in resources, or getResourceEntryName
     * throws. Because id is set, the new screen shows no search box.
     */
    public void ClickArtigos(View view) {
        Intent intent = new Intent(getApplicationContext(), ActivityMaterialEstudoItems.class);
        intent.putExtra("activity", R.layout.activity_materialestudo_33);
        intent.putExtra("content", 0);
        intent.putExtra("id", getResources().getResourceEntryName(view.getId()));
        intent.putExtra("title", "Código da Estrada");
        GoToActivity(intent, false);
    }

    /**
     * Opens the speed table layout with content 0 and no id, so no menu item is made visible
     * there.
     */
    public void VerTabela(View view) {
        Intent intent = new Intent(getApplicationContext(), ActivityMaterialEstudoItems.class);
        intent.putExtra("activity", R.layout.activity_materialestudo_18);
        intent.putExtra("content", 0);
        intent.putExtra("title", "Tabela de Velocidades");
        GoToActivity(intent, false);
    }
}
