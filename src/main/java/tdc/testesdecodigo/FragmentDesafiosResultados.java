/*
 * Fetches the current user's finished challenges from the server, shows them in a list under a
 * stats header, and opens a review screen when a row is tapped. onCreateView decodes the user's
 * photo from a Base64 profile preference, wires the views, and builds the header and click
 * callbacks that the adapter will call later. onResume starts GetDesafiosResultados with the
 * stored uid. Its onPostExecute hides the loading panel and passes the same response text to
 * SetList, which builds the rows from "result", and then to SetList2, which stores the win/loss
 * stats from "result2". The header callback reads those stat fields only when the header is bound,
 * not when the callback is created.
 */
package tdc.testesdecodigo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class FragmentDesafiosResultados extends Fragment {

    /**
     * Entry 0 is always the header item after SetList runs, and click positions index this list
     * directly, so adapter positions and list indexes line up with the header counted.
     */
    private List<ItemsDesafios> mProductList = new ArrayList<ItemsDesafios>();
    ActivityHome activityMain;
    LinearLayout loadingPanel;
    private View root;
    private RecyclerView lvProduct;
    private LinearLayoutManager mLayoutManager;
    ActivityDesafios.OnDesafiar onDesafiarClick;
    private LinearLayout noDesafios;
    private Button desafiarAgora;
    /**
     * Passed to the adapter and handed to ActivityTestProgress as the current user's side of the
     * profile pictures.
     */
    private Bitmap myPhoto;
    private AdapterDesafios.OnClickDesafiarListener onClick;
    private AdapterDesafios.OnCreateHeader onCreateHeader;

    /**
     * These hold text, not numbers, because they go straight into TextViews; they stay empty until
     * SetList2 fills them.
     */
    String desafioPoints = "";
    String desafioWins = "";
    String desafioLoses = "";
    String desafioDraws = "";

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.fragment_desafios, container, false);

        FragmentActivity fActivity = getActivity();
        if (fActivity instanceof ActivityHome){
            activityMain = ((ActivityHome) fActivity);
        }

        // The profile image is kept as Base64 text in the profile preferences.
        // BitmapFactory.decodeByteArray returns null when the bytes are not a decodable image, so
        // myPhoto may be null.
        byte[] decodedString = Base64.decode(activityMain.prefsPerfil.getString("image",""), Base64.DEFAULT);
        myPhoto = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        lvProduct = root.findViewById(R.id.listview);
        mLayoutManager = new LinearLayoutManager(activityMain);
        lvProduct.setLayoutManager(mLayoutManager);

        loadingPanel = root.findViewById(R.id.loadingPanel);

        noDesafios = root.findViewById(R.id.noDesafios);

        desafiarAgora = root.findViewById(R.id.btn_desafiaragora);
        desafiarAgora.setOnClickListener(v -> onDesafiarClick.onDesafiar());

        // Runs whenever the adapter binds the header, so it shows whatever SetList2 last stored.
        onCreateHeader = v ->{

            TextView txtPoints = v.findViewById(R.id.points);
            TextView txtWins = v.findViewById(R.id.wins);
            TextView txtLoses = v.findViewById(R.id.loses);
            TextView txtDraws = v.findViewById(R.id.draws);

            txtPoints.setText(desafioPoints);
            txtWins.setText(desafioWins);
            txtLoses.setText(desafioLoses);
            txtDraws.setText(desafioDraws);

        };

        // Turns the tapped row's JSON text fields into int arrays and a favourites list, sets the
        // two profile pictures, and launches the review screen.
        onClick = position -> {
            ArrayList<Integer> array = new ArrayList<>();
            try {
                // The questions field is JSON array text such as "[3,17,42]", and each entry goes
                // through tryParse. On a JSONException the entries added before the failure are
                // kept, and the launch still goes ahead with a partial or empty array.
                JSONArray jsonArray = new JSONArray(mProductList.get(position).getQuestions());
                for (int i = 0; i < jsonArray.length(); i++) {
                    array.add(activityMain.tryParse(jsonArray.get(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Intent extras take a primitive int[], so the boxed list is copied. For example, [3,
            // 17, 42] becomes {3, 17, 42}.
            int[] arraySave;
            arraySave = new int[array.size()];
            for(int i = 0; i < array.size(); i ++){
                arraySave[i] = array.get(i);
            }

            // The current user's own answers, depending on which side of the challenge they were
            ArrayList<Integer> arrayChosen = new ArrayList<>();
            try {
                JSONArray jsonArray = new JSONArray(mProductList.get(position).getReceiverUserId().equals(activityMain.prefsPerfil.getString("uid","")) ? mProductList.get(position).getReceiverChosen() : mProductList.get(position).getSenderChosen());
                for (int i = 0; i < jsonArray.length(); i++) {
                    arrayChosen.add(activityMain.tryParse(jsonArray.get(i)));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            int[] arrayChosenSave;
            arrayChosenSave = new int[arrayChosen.size()];
            for(int i = 0; i < arrayChosen.size(); i ++){
                arrayChosenSave[i] = arrayChosen.get(i);
            }

            ArrayList<String> favoritas = new ArrayList<>();
            // Favourites are kept per category in a preferences file named "resultados" plus the
            // category; category "B" reads "resultadosB". A missing key falls back to "[]", which
            // gives an empty list.
            SharedPreferences pref1 = activityMain.getSharedPreferences("resultados" + mProductList.get(position).getCategory(), Context.MODE_PRIVATE);
            try {
                JSONArray jsonArray = new JSONArray(pref1.getString("favoritas", "[]"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    favoritas.add(jsonArray.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


            // The same receiver-uid test as above decides the sides. The opponent's photo comes
            // from the row, and the user's own photo is myPhoto. These are static fields, so they
            // must be set before the activity is started.
            if(mProductList.get(position).getReceiverUserId().equals(activityMain.prefsPerfil.getString("uid",""))){
                ActivityTestProgress.receiver_profile = myPhoto;
                ActivityTestProgress.sender_profile = mProductList.get(position).getFoto();
            }else{
                ActivityTestProgress.receiver_profile = mProductList.get(position).getFoto();
                ActivityTestProgress.sender_profile = myPhoto;
            }

            Intent i = new Intent(activityMain, ActivityTestProgress.class);
            i.putExtra("type", 9);
            i.putExtra("rever", true);
            i.putExtra("cat", mProductList.get(position).getCategory());
            i.putExtra("questionNumbers", arraySave);
            i.putExtra("chosenAnswer", arrayChosenSave);
            i.putStringArrayListExtra("favoritasArray", favoritas);
            i.putExtra("receiver_uid", mProductList.get(position).getReceiverUserId());
            i.putExtra("receiver_name", mProductList.get(position).getNome());
            // Both raw chosen strings are sent as well as the user's own parsed answers, so the
            // review screen gets both sides.
            i.putExtra("sender_chosen", mProductList.get(position).getSenderChosen());
            i.putExtra("receiver_chosen", mProductList.get(position).getReceiverChosen());
            activityMain.GoToActivity(i, false);
        };

        return root;
    }

    @Override
    public void onResume(){
        super.onResume();

        // Refetches on every resume, so returning from the review screen reloads the list and the
        // stats.
        new GetDesafiosResultados(activityMain.prefsPerfil.getString("uid","")).execute();
    }

    /**
     * The uid is captured on the main thread when the task is built. doInBackground posts it, and
     * onPostExecute runs back on the main thread with the reply text.
     */
    private class GetDesafiosResultados extends AsyncTask<String, Void, String> {

        RequestHandler rh = new RequestHandler();
        String uid;

        GetDesafiosResultados(String uid){
            this.uid = uid;
        }

        @Override
        protected String doInBackground(String... param) {
            HashMap<String, String> data = new HashMap();
            data.put("uid", uid);
            return rh.sendPostRequest(activityMain, ActivityHome.URL + "t78f54y/v1/tdc_desafiosresultados.php", data);
        }

        @Override
        protected void onPostExecute(String result) {
            loadingPanel.setVisibility(View.GONE);
            // Each method parses the response on its own and catches its own JSONException, so a
            // bad "result" array does not stop the stats from being read, or the other way round.
            SetList(result);
            SetList2(result);

        }
    }

    void SetList(String webServerResponse){
        // Hidden first so that a refresh which does return rows clears an empty state shown
        // earlier. It is shown again below only when no rows were added.
        noDesafios.setVisibility(View.GONE);
        try {
            JSONObject jobject = new JSONObject(webServerResponse);
            JSONArray jarray = jobject.getJSONArray("result");
            // Cleared before the header is re-added, so repeated resumes do not pile up rows or
            // headers.
            mProductList.clear();

            // Header row
            mProductList.add(new ItemsDesafios(true));

            for (int i = 0; i < jarray.length(); i++) {
                if(activityMain != null){
                    JSONObject object = jarray.getJSONObject(i);
                    // Each row is built from the current user's point of view. If they were the
                    // receiver, the name, mod flag, last-active time and points come from the
                    // sender fields. Otherwise they come from the receiver fields. Both premium
                    // flags and both correct counts are passed unchanged either way.
                    if(object.getString("receiver_uid").equals(activityMain.prefsPerfil.getString("uid", ""))) {

                        mProductList.add(new ItemsDesafios(object.getString("uid"),
                                object.getString("sender_nome"),
                                object.getString("sender_premium"),
                                object.getString("receiver_premium"),
                                object.getString("sender_mod"),
                                activityMain.tryParse(object.getString("sender_lastactive")),
                                activityMain.tryParse(object.getString("millis")),
                                object.getString("sender_uid"),
                                object.getString("receiver_uid"),
                                activityMain.tryParse(object.getString("date")),
                                object.getString("category"),
                                object.getString("questions"),
                                object.getString("sender_chosen"),
                                object.getString("receiver_chosen"),
                                object.getString("sender_desafiopoints"),
                                object.getString("sender_corrects"),
                                object.getString("receiver_corrects")));
                    }else{
                        mProductList.add(new ItemsDesafios(object.getString("uid"),
                                object.getString("receiver_nome"),
                                object.getString("sender_premium"),
                                object.getString("receiver_premium"),
                                object.getString("receiver_mod"),
                                activityMain.tryParse(object.getString("receiver_lastactive")),
                                activityMain.tryParse(object.getString("millis")),
                                object.getString("sender_uid"),
                                object.getString("receiver_uid"),
                                activityMain.tryParse(object.getString("date")),
                                object.getString("category"),
                                object.getString("questions"),
                                object.getString("sender_chosen"),
                                object.getString("receiver_chosen"),
                                object.getString("receiver_desafiopoints"),
                                object.getString("sender_corrects"),
                                object.getString("receiver_corrects")));
                    }
                }
            }

            // A new adapter is made on each refresh, with both callbacks and the photo. It is only
            // installed when the whole array parsed.
            AdapterDesafios mProductListAdapter = new AdapterDesafios(activityMain, mProductList, onClick, onCreateHeader, 4, myPhoto);
            lvProduct.setAdapter(mProductListAdapter);

            // Subtracting one leaves out the header, so zero means no challenge rows were added.
            if((mProductList.size() - 1) == 0){
                noDesafios.setVisibility(View.VISIBLE);
                desafiarAgora.setVisibility(View.VISIBLE);
            }

        } catch (JSONException e) {
            // On a parse failure the setAdapter call above is skipped.
            e.printStackTrace();
            Log.d("fodase","Erro: " + e);
        }

    }

    /**
     * Reads the current user's challenge totals from "result2" into the four fields the header
     * callback displays.
     */
    void SetList2(String webServerResponse){
        try {
            JSONObject jobject1 = new JSONObject(webServerResponse);
            JSONArray jarray1 = jobject1.getJSONArray("result2");

            // Each entry overwrites the four fields, so the last entry wins, and an empty array
            // keeps the previous values.
            for (int i = 0; i < jarray1.length(); i++) {
                if (activityMain != null) {
                    JSONObject object1 = jarray1.getJSONObject(i);

                    // tryParse yields an integer here (its results fill Integer lists above), so
                    // "7" comes back as "7". Concatenating with "" turns the number back into text
                    // for the TextView.
                    desafioPoints = "" + activityMain.tryParse(object1.getString("desafiopoints"));
                    desafioWins = "" + activityMain.tryParse(object1.getString("desafiowins"));
                    desafioLoses = "" + activityMain.tryParse(object1.getString("desafioloses"));
                    desafioDraws = "" + activityMain.tryParse(object1.getString("desafiodraws"));

                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("fodase","Erro: " + e);
        }

    }

}
