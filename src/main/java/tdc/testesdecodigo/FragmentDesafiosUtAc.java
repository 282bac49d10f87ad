/*
 * Lists the other users the server reports as active, keeps an online count, and lets the current
 * user start a challenge against one of them. onResume starts a fresh GetUsers task and onPause
 * cancels it. The reply goes through SetList, which drops the user's own entry, installs the
 * adapter and reports the count. Tapping a row checks in turn whether that user accepts challenges
 * and whether challenges are unlocked or premium. If both pass, it opens a dialog whose buttons
 * write the question count and category fields that the start button reads into the
 * ActivityTestProgress intent.
 */
package tdc.testesdecodigo;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentDesafiosUtAc extends Fragment {

    private List<ItemsDesafios> mProductList = new ArrayList<ItemsDesafios>();
    ActivityHome activityMain;
    LinearLayout loadingPanel;
    private View root;
    private RecyclerView lvProduct;
    private LinearLayoutManager mLayoutManager;
    ActivityDesafios.OnUpdateOnline onUpdateOnline;

    /**
     * These challenge settings live on the fragment, not in the dialog, so they are not reset when
     * a new dialog opens and the last choice carries over to the next challenge.
     */
    int numeroDePerguntas = 10;
    String category = "B";
    String[] temas = ActivityHome.temasB;
    /**
     * The array's length follows the category as the handlers below set it: 5 for A, 17 for B, 9
     * for C and D, always with only the first flag true.
     */
    boolean[] bools = {true, false, false, false, false, false, false, false, false, false, false, false, false, false,
            false, false, false};

    private AdapterDesafios.OnClickDesafiarListener onClick;

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.fragment_desafios_utac, container, false);

        FragmentActivity fActivity = getActivity();
        if (fActivity instanceof ActivityHome){
            activityMain = ((ActivityHome) fActivity);
        }

        lvProduct = root.findViewById(R.id.listview);
        mLayoutManager = new LinearLayoutManager(activityMain);
        lvProduct.setLayoutManager(mLayoutManager);

        loadingPanel = root.findViewById(R.id.loadingPanel);

        onClick = position -> {
            // The per-user opt-out is checked before the unlock check, so a blocked user gets the
            // warning even for a premium or unlocked account.
            if(mProductList.get(position).noDesafio()) {
                activityMain.ShowMessage("Este utilizador não permite ser desafiado.", R.drawable.ic_warning);
            }else{
                // Both flags are static on ActivityHome. If neither is set, the premium dialog is
                // shown instead of the challenge dialog.
                if(ActivityHome.desafio_unlock || ActivityHome.isPremium){
                    View view = inflater.inflate(R.layout.dialog_desafiar, null);
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activityMain);

                    TextView title = view.findViewById(R.id.name);
                    Button btniniciarteste = view.findViewById(R.id.iniciar);
                    Button btncancelar = view.findViewById(R.id.cancelar);
                    Button min10 = view.findViewById(R.id.min10);
                    Button min20 = view.findViewById(R.id.min20);
                    Button min30 = view.findViewById(R.id.min30);
                    Button cata = view.findViewById(R.id.cata);
                    Button catb = view.findViewById(R.id.catb);
                    Button catc = view.findViewById(R.id.catc);
                    Button catd = view.findViewById(R.id.catd);


                    // Each count button sets the count and highlights itself while greying the
                    // other two, so after any click exactly one of the three is highlighted.
                    min10.setOnClickListener(v->{
                        numeroDePerguntas = 10;
                        min10.setBackgroundResource(R.drawable.button_outline_red);
                        min20.setBackgroundResource(R.drawable.button_radius_lightgray_normal);
                        min30.setBackgroundResource(R.drawable.button_radius_lightgray_normal);
                    });

                    min20.setOnClickListener(v->{
                        numeroDePerguntas = 20;
                        min10.setBackgroundResource(R.drawable.button_radius_lightgray_normal);
                        min20.setBackgroundResource(R.drawable.button_outline_red);
                        min30.setBackgroundResource(R.drawable.button_radius_lightgray_normal);
                    });

                    min30.setOnClickListener(v->{
                        numeroDePerguntas = 30;
                        min10.setBackgroundResource(R.drawable.button_radius_lightgray_normal);
                        min20.setBackgroundResource(R.drawable.button_radius_lightgray_normal);
                        min30.setBackgroundResource(R.drawable.button_outline_red);
                    });

                    // A category button swaps temas, puts in a fresh flags array sized for that
                    // category, sets the letter, and highlights itself in the same exclusive way
                    // as the count buttons.
                    cata.setOnClickListener(v->{
                        temas = ActivityHome.temasA;
                        bools = new boolean[]{true, false, false, false, false};
                        category = "A";
                        cata.setBackgroundResource(R.drawable.button_outline_red);
                        catb.setBackgroundResource(R.drawable.button_radius_lightgray_normal);
                        catc.setBackgroundResource(R.drawable.button_radius_lightgray_normal);
                        catd.setBackgroundResource(R.drawable.button_radius_lightgray_normal);
                    });

                    catb.setOnClickListener(v->{
                        temas = ActivityHome.temasB;
                        bools = new boolean[]{true, false, false, false, false, false, false, false, false, false, false,
                                false, false, false, false, false, false};
                        category = "B";
                        cata.setBackgroundResource(R.drawable.button_radius_lightgray_normal);
                        catb.setBackgroundResource(R.drawable.button_outline_red);
                        catc.setBackgroundResource(R.drawable.button_radius_lightgray_normal);
                        catd.setBackgroundResource(R.drawable.button_radius_lightgray_normal);
                    });

                    catc.setOnClickListener(v->{
                        temas = ActivityHome.temasC;
                        bools = new boolean[]{true, false, false, false, false, false, false, false, false};
                        category = "C";
                        cata.setBackgroundResource(R.drawable.button_radius_lightgray_normal);
                        catb.setBackgroundResource(R.drawable.button_radius_lightgray_normal);
                        catc.setBackgroundResource(R.drawable.button_outline_red);
                        catd.setBackgroundResource(R.drawable.button_radius_lightgray_normal);
                    });

                    catd.setOnClickListener(v->{
                        temas = ActivityHome.temasD;
                        bools = new boolean[]{true, false, false, false, false, false, false, false, false};
                        category = "D";
                        cata.setBackgroundResource(R.drawable.button_radius_lightgray_normal);
                        catb.setBackgroundResource(R.drawable.button_radius_lightgray_normal);
                        catc.setBackgroundResource(R.drawable.button_radius_lightgray_normal);
                        catd.setBackgroundResource(R.drawable.button_outline_red);
                    });

                    title.setText("Estás a desafiar " + mProductList.get(position).getNome());
                    dialogBuilder.setView(view);
                    dialogBuilder.setCancelable(true);

                    AlertDialog dialog = dialogBuilder.create();
                    // The window exists only after create(), which is why the animation and the
                    // transparent background are set between create and show.
                    dialog.getWindow().getAttributes().windowAnimations = R.style.WindowAnimation;
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                    // The fields are read at click time, so the intent carries whatever count and
                    // category were chosen last. The ad is shown after the navigation call, then
                    // the dialog is closed.
                    btniniciarteste.setOnClickListener(v -> {
                        Intent i = new Intent(activityMain, ActivityTestProgress.class);
                        i.putExtra("type", 9);
                        i.putExtra("cat", category);
                        i.putExtra("temas", temas);
                        i.putExtra("bools", bools);
                        i.putExtra("numeroDePerguntas", numeroDePerguntas);
                        i.putExtra("receiver_uid",  mProductList.get(position).getUId());
                        i.putExtra("receiver_name",  mProductList.get(position).getNome());
                        activityMain.GoToActivity(i, false);
                        activityMain.ShowInterstitialAd();

                        dialog.cancel();
                    });

                    btncancelar.setOnClickListener(v -> dialog.cancel());

                    dialog.show();
                }else{
                    activityMain.PremiumDialog();
                }
            }
        };

        return root;
    }

    /**
     * The request in flight; onPause cancels it, since onResume fetches the list again.
     */
    private GetUsers getUsers;

    @Override
    public void onResume(){
        super.onResume();
        // A new task is built on each resume because an AsyncTask instance can be executed only
        // once.
        getUsers = new GetUsers();
        getUsers.execute();
    }

    @Override
    public void onPause(){
        super.onPause();
        // A reply arriving while the screen is away would fill views that may be gone by then
        getUsers.cancel(true);
    }

    private class GetUsers extends AsyncTask<String, Void, String> {

        RequestHandler rh = new RequestHandler();

        @Override
        protected String doInBackground(String... param) {
            // The map is empty; the request carries only the endpoint address.
            HashMap<String, String> data = new HashMap();
            return rh.sendPostRequest(activityMain, ActivityHome.URL + "t78f54y/v1/tdc_utilizadoresactivos.php", data);
        }

        @Override
        protected void onPostExecute(String result) {
            // The panel is hidden before parsing, so it also disappears when the reply turns out
            // to be malformed.
            loadingPanel.setVisibility(View.GONE);
            SetList(result);
        }
    }

    void SetList(String webServerResponse){
        try {
            JSONObject jobject = new JSONObject(webServerResponse);
            JSONArray jarray = jobject.getJSONArray("result");
            // Cleared so that each resume replaces the list instead of adding to it.
            mProductList.clear();
            for (int i = 0; i < jarray.length(); i++) {
                if(activityMain != null){
                    JSONObject object = jarray.getJSONObject(i);
                    // Entries whose uid matches the stored profile uid are left out, so the user
                    // cannot challenge themselves.
                    if(!object.getString("uid").equals(activityMain.prefsPerfil.getString("uid", ""))) {
                        mProductList.add(new ItemsDesafios(object.getString("nome"),
                                object.getString("premium"),
                                object.getString("mod"),
                                object.getString("nodesafio"),
                                activityMain.tryParse(object.getString("lastactive")),
                                activityMain.tryParse(object.getString("millis")),
                                object.getString("uid")));
                    }
                }
            }

            // This adapter gets no header callback and no photo, and its tap callback is the
            // challenge flow built in onCreateView.
            AdapterDesafios mProductListAdapter = new AdapterDesafios(activityMain, mProductList, onClick, null, 1, null);
            lvProduct.setAdapter(mProductListAdapter);

            // The current user is excluded from the list, so add one to the online count. The
            // shared ActivityHome.usersOnline and the callback both get the count including the
            // current user, so 1 with nobody else online and 4 with three others.
            ActivityHome.usersOnline = mProductList.size()+1;
            onUpdateOnline.onUpdateOnline(mProductList.size()+1);

        } catch (JSONException e) {
            // On a parse failure the adapter is not replaced, and neither the shared online count
            // nor the callback is updated.
            e.printStackTrace();
            Log.d("fodase","Erro: " + e);
        }

    }
}
