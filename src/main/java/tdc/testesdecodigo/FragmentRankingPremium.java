/*
 * Shows a per-category ranking screen. A POST carrying the category returns JSON. Its "result"
 * array is the ranking in order, and the first element of "result2" supplies a "time" string that
 * becomes the host's subtitle. Entries 0 to 2 fill a podium header, which is rebuilt on every
 * load, and entries from index 3 on go to the list adapter. PostContent schedules GetData on the
 * shared handler, and a JSON parse failure schedules it again after 5 s. Tapping a podium avatar
 * or a list row starts GetUserInfo with an index into mProductList. Almost every step reads
 * activityMain, which is set only when the host is ActivityHome.
 */
package tdc.testesdecodigo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentRankingPremium extends Fragment {

    ActivityHome activityMain;
    String category = "";

    LinearLayout loadingPanel;

    private ListView lvProduct;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private Button buttonLastWin;

    /**
     * Color resource id picked from the category; it tints the background, the refresh spinner,
     * the button text, the border of the viewer's own podium avatar and the list adapter.
     */
    private int colorCode;

    GetData data;
    /**
     * Posts the loads, so onDestroy can drop the one still pending.
     */
    Handler handler = new Handler();

    /**
     * Most recent Picasso target; each LoadImage call overwrites it, so the view tag set in
     * LoadImage is what keeps the earlier targets reachable.
     */
    private Target target;

    /**
     * Whole ranking in server order, so index equals rank minus one. The podium reads indexes 0 to
     * 2 and the list shows index 3 onward. GetData replaces it with a new list on every successful
     * load.
     */
    private List<ItemsRanking> mProductList = new ArrayList<>();

    /**
     * Current podium header; InflateHeader swaps it, and PostContent detaches it while the list is
     * empty.
     */
    private ViewGroup header;
    private TextView name1txt;
    private TextView name2txt;
    private TextView name3txt;
    private TextView name1txt1;
    private TextView name2txt2;
    private TextView name3txt3;
    private ImageView premium1;
    private ImageView premium2;
    private ImageView premium3;
    private ImageView online1;
    private ImageView online2;
    private ImageView online3;
    private CircleImageView pos1;
    private CircleImageView pos2;
    private CircleImageView pos3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_rankingpremium, container, false);

        FragmentActivity activity = getActivity();
        if (activity instanceof ActivityHome) {
            activityMain = (ActivityHome) activity;
        }

        // Maps each letter to its color, for example "C" gives R.color.catC.
        switch (category) {
            case "A":
                colorCode = R.color.catA;
                break;
            case "B":
                colorCode = R.color.catB;
                break;
            case "C":
                colorCode = R.color.catC;
                break;
            case "D":
                colorCode = R.color.catD;
                break;
        }

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        lvProduct = view.findViewById(R.id.listview);
        loadingPanel = view.findViewById(R.id.loadingPanel);

        view.setBackgroundColor(ContextCompat.getColor(activityMain,colorCode));
        mSwipeRefreshLayout.setColorSchemeResources(colorCode);
        mSwipeRefreshLayout.setOnRefreshListener(() -> PostContent(0));

        buttonLastWin = view.findViewById(R.id.buttonLastWin);
        buttonLastWin.setTextColor(ContextCompat.getColor(activityMain,colorCode));

        lvProduct.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Takes the top edge of the first child row, or 0 if there are no rows yet.
                int topRowVerticalPosition = (lvProduct == null || lvProduct.getChildCount() == 0) ? 0 : lvProduct.getChildAt(0).getTop();
                // Allows pull-to-refresh only when the list sits at its very top, so that an
                // upward scroll in the middle of the list is not taken as a refresh gesture.
                mSwipeRefreshLayout.setEnabled((firstVisibleItem == 0) && (topRowVerticalPosition >= 0));
            }
        });

        // Position 0 is the podium header, so row position 1 is the first adapter item, which is
        // mProductList index 3 because the adapter holds subList(3, size): 1 + 2 = 3.
        lvProduct.setOnItemClickListener((parent, view1, position, id) -> new GetUserInfo(position + 2).execute());

        buttonLastWin.setOnClickListener(v -> {
            Intent i = new Intent(getContext(), ActivityRankingPremiumWinners.class);
            i.putExtra("cat",category);
            activityMain.GoToActivity(i,false);
        });

        // Category B, the first tab shown, loads here, and so does a tab made visible before its
        // view existed (one tapped two pages away). The others load in setUserVisibleHint.
        if(category.equals("B") || getUserVisibleHint()){
            PostContent(0);
        }

        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (getContext() != null) {
                // A visible loading panel means no data has arrived yet; PostContent shows it when
                // the list is empty and GetData hides it on success, so a tab that already loaded
                // is not fetched again.
                if(loadingPanel.getVisibility() == View.VISIBLE) {
                    PostContent(0);
                }
            }
        }
    }

    /**
     * Fills podium slot pos (0, 1 or 2); any other pos matches no case and changes nothing. The
     * three cases differ only in which header views they write, so they must be called after
     * InflateHeader has bound those views.
     */
    void SetPodio(int pos, String nome, String aprovados, String id, boolean mod, boolean premium, int lastactive, int now){
        switch (pos){
            case 0:
                // Shows only the first word of the name, for example "Ana Maria Souza" becomes
                // "Ana".
                name1txt.setText(nome.split(" ")[0].trim());
                name1txt1.setText(aprovados);
                // Name color is set only for mod or premium users; other names keep the layout
                // default, because the header is inflated fresh on every load.
                if(mod){
                    name1txt.setTextColor(ContextCompat.getColor(activityMain,R.color.mod));
                }else if(premium){
                    name1txt.setTextColor(ContextCompat.getColor(activityMain,R.color.premium));
                }
                // The viewer's own avatar gets a category-colored border, which takes priority
                // over the premium border. Any other user who is neither gets width 0.
                if(id.equals(activityMain.prefsPerfil.getString("uid",""))){
                    pos1.setBorderColor(ContextCompat.getColor(activityMain,colorCode));
                    pos1.setBorderWidth(10);
                }else if(premium){
                    pos1.setBorderColor(ContextCompat.getColor(activityMain,R.color.premium));
                    pos1.setBorderWidth(10);
                }else{
                    pos1.setBorderWidth(0);
                }
                if(premium){
                    premium1.setVisibility(View.VISIBLE);
                }else{
                    // INVISIBLE keeps the badge's space in the layout, while the online marker
                    // below uses GONE and frees its space.
                    premium1.setVisibility(View.INVISIBLE);
                }
                // Counts as online within 120 units of now. For example, lastactive 1000 with now
                // 1120 is visible, and with now 1121 it is hidden.
                if(lastactive + 120 >= now){
                    online1.setVisibility(View.VISIBLE);
                }else{
                    online1.setVisibility(View.GONE);
                }
                LoadImage(pos,pos1,id);

                break;
            case 1:
                name2txt.setText(nome.split(" ")[0].trim());
                name2txt2.setText(aprovados);
                if(mod){
                    name2txt.setTextColor(ContextCompat.getColor(activityMain,R.color.mod));
                }else if(premium){
                    name2txt.setTextColor(ContextCompat.getColor(activityMain,R.color.premium));
                }
                if(id.equals(activityMain.prefsPerfil.getString("uid",""))){
                    pos2.setBorderColor(ContextCompat.getColor(activityMain,colorCode));
                    pos2.setBorderWidth(10);
                }else if(premium){
                    pos2.setBorderColor(ContextCompat.getColor(activityMain,R.color.premium));
                    pos2.setBorderWidth(10);
                }else{
                    pos2.setBorderWidth(0);
                }
                if(premium){
                    premium2.setVisibility(View.VISIBLE);
                }else{
                    premium2.setVisibility(View.INVISIBLE);
                }
                if(lastactive + 120 >= now){
                    online2.setVisibility(View.VISIBLE);
                }else{
                    online2.setVisibility(View.GONE);
                }
                LoadImage(pos,pos2,id);

                break;
            case 2:
                name3txt.setText(nome.split(" ")[0].trim());
                name3txt3.setText(aprovados);
                if(mod){
                    name3txt.setTextColor(ContextCompat.getColor(activityMain,R.color.mod));
                }else if(premium){
                    name3txt.setTextColor(ContextCompat.getColor(activityMain,R.color.premium));
                }
                if(id.equals(activityMain.prefsPerfil.getString("uid",""))){
                    pos3.setBorderColor(ContextCompat.getColor(activityMain,colorCode));
                    pos3.setBorderWidth(10);
                }else if(premium){
                    pos3.setBorderColor(ContextCompat.getColor(activityMain,R.color.premium));
                    pos3.setBorderWidth(10);
                }else{
                    pos3.setBorderWidth(0);
                }
                if(premium){
                    premium3.setVisibility(View.VISIBLE);
                }else{
                    premium3.setVisibility(View.INVISIBLE);
                }
                if(lastactive + 120 >= now){
                    online3.setVisibility(View.VISIBLE);
                }else{
                    online3.setVisibility(View.GONE);
                }
                LoadImage(pos,pos3,id);

                break;
        }
    }

    @Override
    public void onDestroy() {
        // A pending or running load would keep retrying every 5 s for the closed screen
        handler.removeCallbacksAndMessages(null);
        if (data != null) data.cancel(true);
        super.onDestroy();
    }

    /**
     * Entry point for every load: delay 0 for the first load and for pull-to-refresh, 5000 for the
     * retry after a parse failure.
     */
    public void PostContent(int delay){

        if(mProductList.size() == 0){
            // With no data yet, shows the spinner and detaches any podium header, so an empty
            // header is not shown above it.
            loadingPanel.setVisibility(View.VISIBLE);
            lvProduct.removeHeaderView(header);
        }

        // The earlier task is cancelled inside the runnable, so only the most recently started
        // request can reach onPostExecute.
        handler.postDelayed(() -> {
            if(data != null){
                data.cancel(true);
            }
            data = new GetData();
            data.execute();
        }, delay);
    }

    /**
     * Loads the avatar for podium slot pos from the profiles folder under the user id. The
     * placeholder icon is shown while loading and on failure.
     */
    private void LoadImage(final int pos, final CircleImageView imageView, final String imageurl){

        target = new Target() {
            @Override
            public void onPrepareLoad(Drawable draw) {
                imageView.setImageResource(R.drawable.ic_user);
            }
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                activityMain.ImageTransition(imageView,bitmap);
                // Caches the bitmap on the ranking item at pos, which GetUserInfo later passes to
                // ShowUserInfo. The item always exists here because GetData adds it before calling
                // SetPodio.
                mProductList.get(pos).setFoto(bitmap);
            }
            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                imageView.setImageResource(R.drawable.ic_user);
            }
        };
        try {
            // NO_CACHE skips both reading and writing Picasso's memory cache, so a changed profile
            // photo is fetched again.
            Picasso.get()
                    .load(ActivityHome.URL + "profiles/" + imageurl + ".jpg")
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(target);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("fodase","Erro: " + e.toString());
        }
        // Picasso holds targets only weakly, so tagging the view with it keeps the callback alive
        // until the image arrives.
        imageView.setTag(target);
    }

    /**
     * Fetches the ranking for the current category in the background and rebuilds the podium and
     * the list on the main thread.
     */
    class GetData extends AsyncTask<String, Void, String> {

        RequestHandler rh = new RequestHandler();

        @Override
        protected String doInBackground(String... strings) {
            HashMap<String, String> param = new HashMap<>();
            param.put("cat", category);
            return rh.sendPostRequest(getContext(), ActivityHome.URL + "t78f54y/v1/tdc_rankpremium.php", param);
        }

        @Override
        protected void onPostExecute(String s) {
            // A null context means the fragment was detached while the request ran, so the result
            // is dropped.
            if (getContext() == null){
                return;
            }
            try {
                // An empty or non-JSON reply also throws JSONException here and leads to the 5 s
                // retry.
                JSONObject respostaJSON = new JSONObject(s);

                JSONArray jsonArray2 = respostaJSON.getJSONArray("result2");

                // Must run before SetPodio, because it rebinds the header views that SetPodio
                // writes into.
                InflateHeader();
                activityMain.SetSubtitle(jsonArray2.getJSONObject(0).get("time").toString());

                JSONArray jsonArray = respostaJSON.getJSONArray("result");
                // A new list is assigned rather than the old one being cleared, so the adapter
                // still attached keeps its own sublist until setAdapter below.
                mProductList = new ArrayList<>();

                for(int i=0; i<jsonArray.length(); i++){
                    if (getActivity().getApplicationContext() != null) {
                        JSONObject obj = jsonArray.getJSONObject(i);

                        mProductList.add(new ItemsRanking(
                                obj.getString("nome"),
                                obj.getString("gender"),
                                "" + (i + 1),
                                obj.getString("id"),
                                obj.getString("aprovados"),
                                activityMain.tryParse(obj.getString("lastactive")),
                                activityMain.tryParse(obj.getString("millis")),
                                obj.getString("mod"),
                                obj.getString("premium"),
                                getContext()));

                        // Only i = 0 to 2 change the podium; SetPodio ignores higher indexes.
                        SetPodio(i,
                                obj.getString("nome"),
                                obj.getString("aprovados"),
                                obj.getString("id"),
                                obj.getString("mod").equals("true"),
                                obj.getString("premium").equals("true"),
                                activityMain.tryParse(obj.getString("lastactive")),
                                activityMain.tryParse(obj.getString("millis")));
                    }
                }

                // The list gets only entries from the fourth on. For example, 10 entries give 7
                // rows (indexes 3 to 9); with 3 or fewer the adapter is removed and only the
                // podium shows.
                if(mProductList.size() > 3){
                    lvProduct.setAdapter(new AdapterRankingUsers(getActivity(), mProductList.subList(3, mProductList.size()), colorCode));
                }else{
                    lvProduct.setAdapter(null);
                }

                // Spinner and refresh indicator are cleared only after a successful parse; on the
                // retry path they stay as they are.
                loadingPanel.setVisibility(View.GONE);
                mSwipeRefreshLayout.setRefreshing(false);

            } catch (JSONException e) {
                // Retries the whole request after 5 s, through the same handler that onDestroy
                // clears.
                PostContent(5000);
                e.printStackTrace();
                Log.d("fodase","Erro: " + e.toString());
            }
        }
    }

    /**
     * Rebuilds the podium header from scratch and rebinds every podium view field. It is called
     * only after a response has arrived.
     */
    void InflateHeader(){
        // Removes the previous header first, so repeated loads never stack several headers.
        lvProduct.removeHeaderView(header);
        header = (ViewGroup) getLayoutInflater().inflate(R.layout.list_rankingheader, lvProduct, false);
        // Passing false for isSelectable keeps the header from firing the row click listener,
        // whose position arithmetic assumes one header at position 0.
        lvProduct.addHeaderView(header, null, false);

        pos1 = header.findViewById(R.id.pos1);
        pos2 = header.findViewById(R.id.pos2);
        pos3 = header.findViewById(R.id.pos3);

        name1txt = header.findViewById(R.id.name1txt);
        name1txt1 = header.findViewById(R.id.name1txt1);
        name2txt = header.findViewById(R.id.name2txt);
        name2txt2 = header.findViewById(R.id.name2txt2);
        name3txt = header.findViewById(R.id.name3txt);
        name3txt3 = header.findViewById(R.id.name3txt3);
        premium1 = header.findViewById(R.id.premium1);
        premium2 = header.findViewById(R.id.premium2);
        premium3 = header.findViewById(R.id.premium3);
        online1 = header.findViewById(R.id.online1);
        online2 = header.findViewById(R.id.online2);
        online3 = header.findViewById(R.id.online3);

        pos1.setOnClickListener(v -> {
                    // Each avatar opens user info only if the ranking has an entry at that index,
                    // so a short ranking does not throw in GetUserInfo.
                    if(mProductList != null && mProductList.size() > 0) {
                        new GetUserInfo(0).execute();
                    }
                });

        pos2.setOnClickListener(v -> {
                    if(mProductList != null && 1 < mProductList.size()) {
                        new GetUserInfo(1).execute();
                    }
                });

        pos3.setOnClickListener(v -> {
                    if(mProductList != null && 2 < mProductList.size()) {
                        new GetUserInfo(2).execute();
                    }
                });
    }

    /**
     * Fetches one user's details for this category, using the id of mProductList entry pos, and
     * shows them through the host activity.
     */
    private class GetUserInfo extends AsyncTask<String, Void, String> {

        RequestHandler rh = new RequestHandler();
        int pos;

        GetUserInfo(int pos){
            this.pos = pos;
            // Runs on the thread that creates the task, which is the UI thread for both click
            // listeners. It opens the loading window that onPostExecute closes.
            activityMain.LoadingWindow();
        }

        @Override
        protected String doInBackground(String... strings) {
            HashMap<String, String> param = new HashMap<>();
            param.put("id", mProductList.get(pos).getId());
            param.put("cat", category);
            return rh.sendPostRequest(getContext(), ActivityHome.URL + "t78f54y/v1/tdc_userinfocat.php", param);
        }

        @Override
        protected void onPostExecute(String s) {

            // The dialog is closed before any check, so it also goes away when the reply is empty.
            activityMain.progressDialog.cancel();

            if (s.equals("")){
                return;
            }

            // Checks again because a reload may have replaced mProductList while the request ran.
            // getFoto may still be null if the avatar has not loaded.
            if(mProductList != null && pos < mProductList.size()){
                activityMain.ShowUserInfo(s,mProductList.get(pos).getId(),mProductList.get(pos).getFoto(),true, true);
            }
        }
    }
}
