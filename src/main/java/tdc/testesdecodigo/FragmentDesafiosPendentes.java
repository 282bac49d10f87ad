/*
 * Lists challenges fetched for the signed-in user, leaving out those the user sent, and starts one
 * when a row is tapped. onCreateView decodes the user's stored Base64 photo into myPhoto and
 * builds the click listener. onResume runs GetDesafiosPendentes, whose reply goes to SetList.
 * SetList filters and refills mProductList, sets an AdapterDesafios in mode 3 and reports the row
 * count through onUpdatePendentes. A tap chooses the theme list and flag array for the row's
 * category, puts both profile bitmaps into static fields of ActivityTestProgress, launches it with
 * type 9 and then shows an interstitial ad.
 */
package tdc.testesdecodigo;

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

public class FragmentDesafiosPendentes extends Fragment {

    private List<ItemsDesafios> mProductList = new ArrayList<>();
    private RecyclerView lvProduct;
    private LinearLayoutManager mLayoutManager;
    private View root;
    LinearLayout loadingPanel;
    ActivityHome activityMain;
    /**
     * Defaults match category B; the listener overwrites both fields per tap, so a category
     * outside A to D keeps whatever the previous tap set.
     */
    String[] temas = ActivityHome.temasB;
    /**
     * One flag per entry with only the first set; the per-category arrays below follow the same
     * pattern at lengths 5, 17, 9 and 9.
     */
    boolean[] bools =  new boolean[] {true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
    private Bitmap myPhoto;
    private LinearLayout noDesafios;
    private AdapterDesafios.OnClickDesafiarListener onClick;
    /**
     * Never assigned in this class; the host must set it before any reply reaches SetList, which
     * calls it directly.
     */
    ActivityDesafios.OnUpdatePendentes onUpdatePendentes;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        root = inflater.inflate(R.layout.fragment_desafios, container, false);

        FragmentActivity act = getActivity();
        if (act instanceof ActivityHome) {
            activityMain = (ActivityHome) act;
        }

        // Decoded once per view; BitmapFactory returns null when the bytes are not an image, and
        // that null is then passed on as receiver_profile.
        byte[] decodedString = Base64.decode(activityMain.prefsPerfil.getString("image", ""), Base64.DEFAULT);
        myPhoto = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        lvProduct = root.findViewById(R.id.listview);
        mLayoutManager = new LinearLayoutManager(activityMain);
        lvProduct.setLayoutManager(mLayoutManager);

        loadingPanel = root.findViewById(R.id.loadingPanel);
        noDesafios = root.findViewById(R.id.noDesafios);

        onClick = position -> {

            ArrayList<Integer> questions = new ArrayList<>();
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
            // Same per-category favourites file as the launched list, but this list's intent does
            // not include them.
            SharedPreferences mPrefs = activityMain.getSharedPreferences("resultados" + mProductList.get(position).getCategory(), 0);
            try {
                JSONArray jsArray = new JSONArray(mPrefs.getString("favoritas", "[]"));
                for (int i = 0; i < jsArray.length(); i++) {
                    favoritas.add(jsArray.getString(i));
                }
            } catch (JSONException exception) { exception.printStackTrace();
            }

            // Example: a row in category C sets temasC and a nine-entry flag array with only the
            // first flag true.
            switch (mProductList.get(position).getCategory()) {
                case "A":
                    temas = ActivityHome.temasA;
                    bools = new boolean[] {true, false, false, false, false};
                    break;
                case "B":
                    temas = ActivityHome.temasB;
                    bools = new boolean[] {true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false};
                    break;
                case "C":
                    temas = ActivityHome.temasC;
                    bools = new boolean[] {true, false, false, false, false, false, false, false, false};
                    break;
                case "D":
                    temas = ActivityHome.temasD;
                    bools = new boolean[] {true, false, false, false, false, false, false, false, false};
                    break;
            }

            // The bitmaps travel through static fields rather than intent extras, and are set
            // before the launch so they are in place when ActivityTestProgress starts.
            ActivityTestProgress.sender_profile = mProductList.get(position).getFoto();
            ActivityTestProgress.receiver_profile = myPhoto;

            Intent intent = new Intent(activityMain, ActivityTestProgress.class);
            intent.putExtra("type", 9);
            intent.putExtra("temas", temas);
            intent.putExtra("bools", bools);
            // Taken from the parsed array, so a failed or partial parse of questions shrinks this
            // count to match questionNumbers.
            intent.putExtra("numeroDePerguntas", questionNumbers.length);
            intent.putExtra("questionNumbers", questionNumbers);
            intent.putExtra("cat", mProductList.get(position).getCategory());
            // Here the signed-in user is the receiver and the row's stored uid is the sender, the
            // reverse of the launched list.
            intent.putExtra("receiver_uid", activityMain.prefsPerfil.getString("uid", ""));
            intent.putExtra("sender_uid", mProductList.get(position).getSenderUserId());
            intent.putExtra("desafio_uid", mProductList.get(position).getUId());
            intent.putExtra("sender_corrects", mProductList.get(position).getSenderCorrects());
            intent.putExtra("receiver_name", mProductList.get(position).getNome());
            // Sent as the raw JSON text from the row, whereas the launched list parses it into an
            // int array first.
            intent.putExtra("sender_chosen", mProductList.get(position).getSenderChosen());
            activityMain.GoToActivity(intent, false);
            // Requested right after the launch call, once per tap.
            activityMain.ShowInterstitialAd();

        };

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refetches on every resume, so the list and the count reported to onUpdatePendentes
        // refresh after a challenge is played.
        new GetDesafiosPendentes(activityMain.prefsPerfil.getString("uid", "")).execute();
    }

    private class GetDesafiosPendentes extends AsyncTask<String, Void, String> {

        RequestHandler rh = new RequestHandler();
        String uid;

        GetDesafiosPendentes(String u) { uid = u; }

        @Override
        protected String doInBackground(String... params) {

            HashMap<String, String> data = new HashMap<>();
            data.put("uid", uid);
            return rh.sendPostRequest(activityMain, ActivityHome.URL + "t78f54y/v1/tdc_desafiospendentes.php", data);
        }

        @Override
        protected void onPostExecute(String s) {
            // Runs on the UI thread; the panel is hidden even when SetList then fails to parse the
            // reply.
            loadingPanel.setVisibility(View.GONE);
            SetList(s);
        }
    }

    void SetList(String s) {

        noDesafios.setVisibility(View.GONE);

        try {
            JSONObject jsonObject = new JSONObject(s);
            JSONArray result = jsonObject.getJSONArray("result");

            // Cleared only after the reply parses, so an unreadable reply keeps the old rows and
            // skips the count update.
            mProductList.clear();

            for (int i = 0; i < result.length(); i++) {

                if (activityMain != null) {

                    JSONObject jo = result.getJSONObject(i);

                    // Rows whose sender_uid equals the user's own uid are dropped, so challenges
                    // the user sent never show here even if the server returns them.
                    if (!jo.getString("sender_uid").equals(activityMain.prefsPerfil.getString("uid", ""))) {
                        // sender_uid fills the argument the launched list fills with receiver_uid;
                        // a missing field throws and abandons the loop before the adapter is set.
                        mProductList.add(new ItemsDesafios(jo.getString("uid"), jo.getString("nome"), jo.getString("premium"), "", jo.getString("mod"),
                                activityMain.tryParse(jo.getString("lastactive")), activityMain.tryParse(jo.getString("millis")),  jo.getString("sender_uid"), "",  activityMain.tryParse(jo.getString("date")),
                                jo.getString("category"), jo.getString("questions"), jo.getString("chosen"), "", jo.getString("desafiopoints"), jo.getString("corrects"), ""));
                    }
                }
            }

            lvProduct.setAdapter(new AdapterDesafios(activityMain, mProductList, onClick, null, 3, null));

            if (mProductList.size() == 0) {
                noDesafios.setVisibility(View.VISIBLE);
            }

            // Reports the count after every successful parse, zero included; e.g. five rows of
            // which two were sent by the user reports 3.
            if (mProductList.size() > 0) {
                onUpdatePendentes.onUpdatePendentes(mProductList.size());
            } else {
                onUpdatePendentes.onUpdatePendentes(mProductList.size());
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("fodase", "Erro: " + e);
        }
    }
}
