/*
 * Shows the challenges fetched from the server for the signed-in user's uid on the
 * launched-challenges endpoint, refreshed each time the fragment resumes. onResume starts a
 * GetDesafiosLancados task that posts the stored uid. Its onPostExecute hides the loading panel
 * and passes the raw reply to SetList, which refills mProductList and sets a fresh
 * AdapterDesafios. The click listener built in onCreateView reads the tapped row from that same
 * list, so its position always indexes the rows from the last successful SetList. A tap opens
 * ActivityTestProgress with the row's questions, chosen answers and the category's saved
 * favourites.
 */
package tdc.testesdecodigo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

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

public class FragmentDesafiosLancados extends Fragment {

    /**
     * Owned here and handed to each new adapter; SetList clears and refills it in place rather
     * than replacing it.
     */
    private List<ItemsDesafios> mProductList = new ArrayList<>();
    private RecyclerView lvProduct;
    private LinearLayoutManager mLayoutManager;
    private View root;
    LinearLayout loadingPanel;
    ActivityHome activityMain;
    private LinearLayout noDesafios;
    private AdapterDesafios.OnClickDesafiarListener onClick;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.fragment_desafios, container, false);

        FragmentActivity act = getActivity();
        // With any host other than ActivityHome, activityMain stays null, yet the layout manager,
        // the listener and onResume all use it.
        if (act instanceof ActivityHome) {
            activityMain = (ActivityHome) act;
        }

        lvProduct = root.findViewById(R.id.listview);
        mLayoutManager = new LinearLayoutManager(activityMain);
        lvProduct.setLayoutManager(mLayoutManager);

        loadingPanel = root.findViewById(R.id.loadingPanel);
        noDesafios = root.findViewById(R.id.noDesafios);

        // Receives a position into mProductList and turns that row into intent extras.
        onClick = position -> {

            ArrayList<Integer> questions = new ArrayList<>();
            // The questions field holds JSON array text, so "[3,7,12]" gives three entries in
            // order; if parsing fails partway, the entries read so far are kept and the launch
            // still goes ahead.
            try {
                JSONArray jsArray = new JSONArray(mProductList.get(position).getQuestions());
                for (int i = 0; i < jsArray.length(); i++) {
                    questions.add(activityMain.tryParse(jsArray.get(i)));
                }
            } catch (JSONException exception) { exception.printStackTrace();
            }

            int[] questionNumbers = new int[questions.size()];
            for (int i = 0; i < questions.size(); i++) {
                questionNumbers[i] = questions.get(i);
            }

            ArrayList<Integer> chosen = new ArrayList<>();
            try {
                JSONArray jsArray = new JSONArray(mProductList.get(position).getSenderChosen());
                for (int i = 0; i < jsArray.length(); i++) {
                    chosen.add(activityMain.tryParse(jsArray.get(i)));
                }
            } catch (JSONException exception) { exception.printStackTrace();
            }

            int[] chosenAnswer = new int[chosen.size()];
            for (int i = 0; i < chosen.size(); i++) {
                chosenAnswer[i] = chosen.get(i);
            }

            ArrayList<String> favoritas = new ArrayList<>();
            // Favourites are stored per category in a private preferences file named "resultados"
            // plus the category, e.g. "resultadosB"; a missing key reads as "[]" and gives an
            // empty list.
            SharedPreferences mPrefs = activityMain.getSharedPreferences("resultados" + mProductList.get(position).getCategory(), 0);
            try {
                JSONArray jsArray = new JSONArray(mPrefs.getString("favoritas", "[]"));
                for (int i = 0; i < jsArray.length(); i++) {
                    favoritas.add(jsArray.getString(i));
                }
            } catch (JSONException exception) { exception.printStackTrace();
            }

            Intent intent = new Intent(activityMain, ActivityTestProgress.class);
            intent.putExtra("type", 9);
            // Unlike the pending list, this launch sends rever and the parsed chosenAnswer array,
            // and passes no temas, bools or desafio_uid.
            intent.putExtra("rever", true);
            intent.putExtra("cat", mProductList.get(position).getCategory());
            intent.putExtra("questionNumbers", questionNumbers);
            intent.putExtra("chosenAnswer", chosenAnswer);
            intent.putExtra("receiver_name", mProductList.get(position).getNome());
            intent.putStringArrayListExtra("favoritasArray", favoritas);
            // the row keeps the receiver's uid in the sender slot (see SetList)
            intent.putExtra("receiver_uid", mProductList.get(position).getSenderUserId());
            activityMain.GoToActivity(intent, false);
        };
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back from ActivityTestProgress fetches the list again.
        new GetDesafiosLancados(activityMain.prefsPerfil.getString("uid", "")).execute();
    }

    private class GetDesafiosLancados extends AsyncTask<String, Void, String> {

        /**
         * Each task carries its own RequestHandler and the uid captured at construction; the
         * execute parameters are not used.
         */
        RequestHandler rh = new RequestHandler();
        String uid;

        GetDesafiosLancados(String u) { uid = u; }

        @Override
        protected String doInBackground(String... params) {

            HashMap<String, String> data = new HashMap<>();
            data.put("uid", uid);
            return rh.sendPostRequest(activityMain, ActivityHome.URL + "t78f54y/v1/tdc_desafioslancados.php", data);
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the UI thread and hides the panel whatever the reply held, even when SetList
            // cannot parse it.
            loadingPanel.setVisibility(View.GONE);
            SetList(s);
        }
    }

    void SetList(String s) {

        // Hidden first and shown again only when a parse succeeds and yields no rows.
        noDesafios.setVisibility(View.GONE);

        try {
            JSONObject jsonObject = new JSONObject(s);
            JSONArray result = jsonObject.getJSONArray("result");

            // Reached only once the reply parses and has a result array, so an unreadable reply
            // leaves the old rows and the old adapter in place.
            mProductList.clear();

            for (int i = 0; i < result.length(); i++) {

                // Without an ActivityHome host every row is skipped, leaving the list empty and
                // the empty view shown.
                if (activityMain != null) {

                    JSONObject jo = result.getJSONObject(i);

                    // A missing field throws here, leaving the rows added so far in mProductList
                    // and skipping the adapter update below.
                    mProductList.add(new ItemsDesafios(jo.getString("uid"), jo.getString("nome"), jo.getString("premium"), "", jo.getString("mod"),
                            activityMain.tryParse(jo.getString("lastactive")), activityMain.tryParse(jo.getString("millis")),  jo.getString("receiver_uid"), "",  activityMain.tryParse(jo.getString("date")),
                            jo.getString("category"), jo.getString("questions"), jo.getString("chosen"), "", jo.getString("desafiopoints"), "", ""));

                }
            }

            // The 2 marks this as the launched list; the pending list passes 3 to the same
            // adapter.
            lvProduct.setAdapter(new AdapterDesafios(activityMain, mProductList, onClick, null, 2, null));

            if (mProductList.size() == 0) {
                noDesafios.setVisibility(View.VISIBLE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("fodase", "Erro: " + e);
        }
    }



}
