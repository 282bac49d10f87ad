/*
 * Menu of study topics. Each button opens ActivityMaterialEstudoItems with the layout resource for
 * its topic in "activity" and the button's own label in "title". Some topics also pass "content",
 * and the tips topic is open only to premium users. The back key and the toolbar close the side
 * drawer first and otherwise close the screen.
 */
package tdc.testesdecodigo;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.core.view.GravityCompat;

public class ActivityMaterialEstudo extends ActivityHome {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        InflateLayout(R.layout.activity_materialestudo, getString(R.string.material_estudo), true);

    }

    /**
     * The back key first closes an open drawer. The screen closes only when the drawer is already
     * shut.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
            return;
        }
        else {
            CloseActivity();
        }
    }

    /**
     * The drawer toggle handles the home or hamburger item. Every other menu item closes the
     * screen, and the method returns true either way, so no item reaches the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        else {
            CloseActivity();
        }
        return true;
    }

    //region ClickSinalizacao
    public void ClickSinalizacao(View v) {
        // The layout id travels as an int extra. The items screen is expected to inflate it under
        // the given title.
        Intent intent = new Intent(getApplicationContext(), ActivityMaterialEstudoItems.class);
        intent.putExtra("activity", R.layout.activity_materialestudo2);
        intent.putExtra("title", ((Button)v).getText().toString());
        GoToActivity(intent, false);
    }
    //endregion

    //region ClickCedenciaPassagem
    public void ClickCedenciaPassagem(View v) {
        // This handler and the others that follow differ only in the layout resource they send.
        Intent intent = new Intent(getApplicationContext(), ActivityMaterialEstudoItems.class);
        intent.putExtra("activity", R.layout.activity_materialestudo_35);
        intent.putExtra("title", ((Button)v).getText().toString());
        GoToActivity(intent, false);
    }
    //endregion

    //region ClickSinaisSonoros
    public void ClickSinaisSonoros(View v) {
        Intent intent = new Intent(getApplicationContext(), ActivityMaterialEstudoItems.class);
        intent.putExtra("activity", R.layout.activity_materialestudo_36);
        intent.putExtra("title", ((Button)v).getText().toString());
        GoToActivity(intent, false);
    }
    //endregion

    //region ClickManobras
    public void ClickManobras(View v) {
        Intent intent = new Intent(getApplicationContext(), ActivityMaterialEstudoItems.class);
        intent.putExtra("activity", R.layout.activity_materialestudo_37);
        intent.putExtra("title", ((Button)v).getText().toString());
        GoToActivity(intent, false);
    }
    //endregion

    //region ClickReaccao
    public void ClickReaccao(View v) {
        Intent intent = new Intent(getApplicationContext(), ActivityMaterialEstudoItems.class);
        intent.putExtra("activity", R.layout.activity_materialestudo_38);
        intent.putExtra("title", ((Button)v).getText().toString());
        GoToActivity(intent, false);
    }
    //endregion

    //region ClickViaPublica
    public void ClickViaPublica(View v) {
        Intent intent = new Intent(getApplicationContext(), ActivityMaterialEstudoItems.class);
        intent.putExtra("activity", R.layout.activity_materialestudo_39);
        intent.putExtra("title", ((Button)v).getText().toString());
        GoToActivity(intent, false);
    }
    //endregion

    //region ClickHierarquia
    public void ClickHierarquia(View v) {
        // The shared pattern of layout id plus button label also applies to the traffic priority
        // topic.
        Intent intent = new Intent(getApplicationContext(), ActivityMaterialEstudoItems.class);
        intent.putExtra("activity", R.layout.activity_materialestudo_17);
        intent.putExtra("title", ((Button)v).getText().toString());
        GoToActivity(intent, false);
    }
    //endregion

    //region ClickVelocidades
    public void ClickVelocidades(View v) {
        Intent intent = new Intent(getApplicationContext(), ActivityMaterialEstudoItems.class);
        intent.putExtra("activity", R.layout.activity_materialestudo_18);
        intent.putExtra("title", ((Button)v).getText().toString());
        GoToActivity(intent, false);
    }
    //endregion

    //region ClickAlcoolemia
    public void ClickAlcoolemia(View v) {
        Intent intent = new Intent(getApplicationContext(), ActivityMaterialEstudoItems.class);
        intent.putExtra("activity", R.layout.activity_materialestudo_19);
        intent.putExtra("title", ((Button)v).getText().toString());
        GoToActivity(intent, false);
    }
    //endregion

    //region ClickRotundas
    public void ClickRotundas(View v) {
        Intent intent = new Intent(getApplicationContext(), ActivityMaterialEstudoItems.class);
        intent.putExtra("activity", R.layout.activity_materialestudo_20);
        intent.putExtra("title", ((Button)v).getText().toString());
        GoToActivity(intent, false);
    }
    //endregion

    //region ClickDicionario
    public void ClickDicionario(View v) {
        Intent intent = new Intent(getApplicationContext(), ActivityMaterialEstudoItems.class);
        intent.putExtra("activity", R.layout.activity_materialestudo_21);
        intent.putExtra("title", ((Button)v).getText().toString());
        GoToActivity(intent, false);
    }
    //endregion

    //region ClickCoimas
    public void ClickCoimas(View v) {
        // As with the other topics, the label shown on the button becomes the title of the next
        // screen, so renaming the button also renames that screen.
        Intent intent = new Intent(getApplicationContext(), ActivityMaterialEstudoItems.class);
        intent.putExtra("activity", R.layout.activity_materialestudo_22);
        intent.putExtra("title", ((Button)v).getText().toString());
        GoToActivity(intent, false);
    }
    //endregion

    //region ClickCategorias
    public void ClickCategorias(View v) {
        Intent intent = new Intent(getApplicationContext(), ActivityMaterialEstudoItems.class);
        intent.putExtra("activity", R.layout.activity_materialestudo_23);
        intent.putExtra("title", ((Button)v).getText().toString());
        GoToActivity(intent, false);
    }
    //endregion

    //region ClickSeguranca
    public void ClickSeguranca(View v) {
        Intent intent = new Intent(getApplicationContext(), ActivityMaterialEstudoItems.class);
        intent.putExtra("activity", R.layout.activity_materialestudo_24);
        intent.putExtra("title", ((Button)v).getText().toString());
        GoToActivity(intent, false);
    }
    //endregion

    //region ClickIluminacao
    public void ClickIluminacao(View v) {
        Intent intent = new Intent(getApplicationContext(), ActivityMaterialEstudoItems.class);
        intent.putExtra("activity", R.layout.activity_materialestudo_25);
        intent.putExtra("title", ((Button)v).getText().toString());
        GoToActivity(intent, false);
    }
    //endregion

    //region ClickContraordenacoes
    public void ClickContraordenacoes(View v) {
        Intent intent = new Intent(getApplicationContext(), ActivityMaterialEstudoItems.class);
        intent.putExtra("activity", R.layout.activity_materialestudo_26);
        intent.putExtra("title", ((Button)v).getText().toString());
        GoToActivity(intent, false);
    }
    //endregion

    //region ClickRetencoes
    public void ClickRetencoes(View v) {
        Intent intent = new Intent(getApplicationContext(), ActivityMaterialEstudoItems.class);
        intent.putExtra("activity", R.layout.activity_materialestudo_27);
        intent.putExtra("title", ((Button)v).getText().toString());
        GoToActivity(intent, false);
    }
    //endregion

    //region ClickMatricula
    public void ClickMatricula(View v) {
        Intent intent = new Intent(getApplicationContext(), ActivityMaterialEstudoItems.class);
        intent.putExtra("activity", R.layout.activity_materialestudo_28);
        intent.putExtra("title", ((Button)v).getText().toString());
        GoToActivity(intent, false);
    }
    //endregion

    //region ClickPontos
    public void ClickPontos(View v) {
        // This is one of two topics that also pass "content", here a string resource id for the
        // points text.
        Intent intent = new Intent(getApplicationContext(), ActivityMaterialEstudoItems.class);
        intent.putExtra("activity", R.layout.activity_materialestudo_29);
        intent.putExtra("content", R.string.cartapontos);
        intent.putExtra("title", ((Button)v).getText().toString());
        GoToActivity(intent, false);
    }
    //endregion

    //region ClickCodigoEstrada
    public void ClickCodigoEstrada(View v) {
        Intent intent = new Intent(getApplicationContext(), ActivityMaterialEstudoItems.class);
        intent.putExtra("activity", R.layout.activity_materialestudo_32);
        // -1 in "content" sets this topic apart from the one above. Topics that omit "content"
        // leave the receiver to use its own default.
        intent.putExtra("content", -1);
        intent.putExtra("title", ((Button)v).getText().toString());
        GoToActivity(intent, false);
    }
    //endregion

    //region ClickDicasCodigoEstrada
    public void ClickDicasCodigoEstrada(View v) {
        // Non-premium users get the premium dialog instead of the tips screen, and no intent is
        // built for them.
        if(isPremium) GoToActivity(new Intent(getApplicationContext(), ActivityDicasExame.class), false);
        else PremiumDialog();

    }
    //endregion
}
