/*
 * Shows a category's user ranking as a podium header for the first three entries and a list for
 * the rest. It reloads when the district or ranking-type spinner changes, on swipe refresh, or
 * when the fragment becomes visible while still loading. PostContent schedules a GetData request
 * on the handler and cancels any earlier one. GetData posts category, type and district, rebuilds
 * mProductList from the reply, re-inflates the podium through InflateHeader, fills it with
 * SetPodio, and hands entries from the fourth onward to the list adapter. LoadImage stores each
 * podium photo on its entry, and GetUserInfo later passes that photo to the profile dialog.
 */
package tdc.testesdecodigo;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered as the selection listener of both spinners; onItemSelected tells them apart by view
 * id.
 */
public class FragmentRanking extends Fragment implements AdapterView.OnItemSelectedListener {

    private ListView lvProduct;
    /**
     * Sent as "cat" in both requests and mapped to the theme color in onCreateView, so it must be
     * set before the view is created.
     */
    String category = "";
    private boolean visibleToUser;
    private ActionBar actionBar;
    /**
     * Color resource id chosen from category; used for backgrounds, the refresh spinner and the
     * own-user podium border.
     */
    private int colorCode;
    LinearLayout loadingPanel;
    /**
     * The one ranking request being tracked; PostContent cancels it before starting the next.
     */
    GetData data;
    /**
     * Posts the loads, so onDestroy can drop the one still pending.
     */
    Handler handler = new Handler();
    /**
     * Ranking type sent as "tp": "" means the total ranking and "2" the monthly one, matching
     * spinner2 positions 0 and 1.
     */
    public String tp = "";
    /**
     * Subtitle text taken from the "time" field of the last monthly reply; empty until one
     * arrives.
     */
    private String week = "";
    /**
     * District sent with the request; "" when the spinner's first entry is selected.
     */
    private String distrito = "";
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Full ranking in server order, so index i holds rank i + 1; indexes 0 to 2 are on the podium.
     */
    private List<ItemsRanking> mProductList = new ArrayList<>();
    ActivityHome activityMain;
    /**
     * Overwritten on every LoadImage call, so the view tag set there is what keeps each of the
     * three targets reachable.
     */
    private Target target;
    /**
     * Current ListView header holding the podium; replaced on each successful reply.
     */
    private ViewGroup header;
    private ImageView premium1, premium2, premium3, online1, online2, online3;
    private CircleImageView pos1, pos2, pos3;
    private TextView name1txt, name1txt1, name2txt, name2txt2, name3txt, name3txt3;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ranking, container,false);
        FragmentActivity act = getActivity();
        if (act instanceof ActivityHome) {
            activityMain = (ActivityHome) act;
        }
        // A category outside A to D leaves colorCode unchanged.
        switch (category) {
            case "A": colorCode = R.color.catA; break;
            case "B": colorCode = R.color.catB; break;
            case "C": colorCode = R.color.catC; break;
            case "D": colorCode = R.color.catD; break;
        }
        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        lvProduct = view.findViewById(R.id.listview);
        loadingPanel = view.findViewById(R.id.loadingPanel);
        view.setBackgroundColor(ContextCompat.getColor(activityMain, colorCode));
        //CAT
        mSwipeRefreshLayout.setColorSchemeResources(colorCode);
        // A pull-to-refresh reloads at once; the loading panel stays hidden then because
        // mProductList is not empty.
        mSwipeRefreshLayout.setOnRefreshListener(() -> PostContent(0));
        //PAINEL
        actionBar = ((ActivityRanking)getActivity()).getSupportActionBar();
        LinearLayout innerLayout = view.findViewById(R.id.spinnerlayout);
        innerLayout.setBackgroundColor(ContextCompat.getColor(getContext(), colorCode));
        Spinner spinner = view.findViewById(R.id.spinner);
        spinner.setOnItemSelectedListener(this);
        Spinner spinner2 = view.findViewById(R.id.spinner2);
        spinner2.setOnItemSelectedListener(this);
        List<String> distritos =  Arrays.asList(getResources().getStringArray(R.array.distritos));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item,distritos);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        List<String> tiposRanking =  Arrays.asList(getResources().getStringArray(R.array.tiporanking));
        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(getContext(), R.layout.spinner_item,tiposRanking);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner2.setAdapter(adapter2);
        // Guards the string comparisons here and in later callbacks, which call equals on tp.
        if (tp == null)
            tp = "";
        // Preselects "monthly" when the fragment was given tp "2"; the resulting selection
        // callback only reloads if the fragment is visible.
        if (tp.equals("2"))
            spinner2.setSelection(1);
        lvProduct.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The top of the first child is negative once the first row is partly scrolled off
                // the screen.
                int topRowVerticalPosition = (lvProduct == null || lvProduct.getChildCount() == 0) ? 0 : lvProduct.getChildAt(0).getTop();
                // Refresh is allowed only with the list at its very top, so a downward drag in
                // mid-list scrolls instead of reloading.
                mSwipeRefreshLayout.setEnabled((firstVisibleItem == 0 && topRowVerticalPosition >= 0));
            }
        });
        // Position 0 is the podium header and the adapter starts at mProductList index 3, so list
        // position p maps to index p + 2; for example, position 1 is index 3, the fourth-ranked
        // user.
        lvProduct.setOnItemClickListener((adapterView, itemView, pos, l) -> new GetUserInfo(pos + 2).execute());
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visibleToUser = isVisibleToUser;
        // A visible loading panel means no data has arrived yet, so the first display of this page
        // starts the load.
        if (visibleToUser && getContext() != null && loadingPanel.getVisibility() == View.VISIBLE)
            PostContent(0);
        // Refreshes the activity's title and subtitle to match this page's ranking type each time
        // it becomes visible.
        if (visibleToUser && getContext() != null) {
            if (tp.equals("")) {
                activityMain.SetTitle(getString(R.string.rankingtotal));
                if (actionBar != null) {
                    activityMain.SetSubtitle("");
                }
            } else if (tp.equals("2")) {
                activityMain.SetTitle(getString(R.string.rankingmensal));
                if (actionBar != null && !week.equals(""))
                    activityMain.SetSubtitle(week);
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long id) {
        // Selection callbacks that arrive while the page is hidden are ignored, so they start no
        // request.
        if (visibleToUser && getContext() != null) {
            // Position 0 of the district spinner stands for all districts and is sent as an empty
            // string.
            if (adapterView.getId() == R.id.spinner) {
                if (i == 0)
                    distrito = "";
                else
                    distrito = adapterView.getItemAtPosition(i).toString();
            }
            else if (adapterView.getId() == R.id.spinner2) {
                if (i == 0) {
                    tp = "";
                    activityMain.SetTitle(getString(R.string.rankingtotal));
                    if (actionBar != null)
                        activityMain.SetSubtitle("");
                } else {
                    tp = "2";
                    activityMain.SetTitle(getString(R.string.rankingmensal));
                    if (actionBar!=null && !week.equals(""))
                        activityMain.SetSubtitle(week);
                    // About half the switches to the monthly ranking show a tip to non-premium
                    // users.
                    boolean good3 = new Random().nextInt(2)==1;
                    if (good3 && !ActivityHome.isPremium) {
                        String title = getString(R.string.youknowthat);
                        String body = getString(R.string.howtowinpremium3);
                        activityMain.ShowMessage(title, body);
                    }
                }
            }
            // Reloads with the new district or type; the old list stays on screen until the reply
            // replaces it.
            PostContent(0);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) { }

    /**
     * Fills podium slot p (0 to 2) with a user's first name, count, highlight and photo; any other
     * p does nothing, so GetData can call it for every row.
     */
    void SetPodio(int p, String nome, String aprov, String id, boolean mod, boolean premium, int lastactive, int millis) {
        switch (p) {
            case 0: name1txt.setText(nome.split(" ")[0].trim());
                name1txt1.setText(aprov);
                // Moderator color takes precedence over premium color.
                if (mod)
                    name1txt.setTextColor(ContextCompat.getColor(activityMain, R.color.mod));
                else if (premium)
                    name1txt.setTextColor(ContextCompat.getColor(activityMain, R.color.premium));
                // The signed-in user's own slot gets a border in the category color, ahead of the
                // premium border.
                if (id.equals(activityMain.prefsPerfil.getString("uid", ""))) {
                    pos1.setBorderColor(ContextCompat.getColor(activityMain, colorCode));
                    pos1.setBorderWidth(10);
                }
                else if (premium) {
                    pos1.setBorderColor(ContextCompat.getColor(activityMain, R.color.premium));
                    pos1.setBorderWidth(10);
                } else
                    pos1.setBorderWidth(0);
                if (premium)
                    premium1.setVisibility(View.VISIBLE);
                else
                    premium1.setVisibility(View.INVISIBLE);
                // The online dot shows when the server's current time is at most 120 units past
                // lastactive; for example, lastactive 1000 and millis 1100 shows it, while 1121
                // hides it.
                if (lastactive + 120 >= millis)
                    online1.setVisibility(View.VISIBLE);
                else
                    online1.setVisibility(View.GONE);
                LoadImage(p, pos1, id);
                break;
            case 1: name2txt.setText(nome.split(" ")[0].trim());
                name2txt2.setText(aprov);
                if (mod)
                    name2txt.setTextColor(ContextCompat.getColor(activityMain, R.color.mod));
                else if (premium)
                    name2txt.setTextColor(ContextCompat.getColor(activityMain, R.color.premium));
                if (id.equals(activityMain.prefsPerfil.getString("uid", ""))) {
                    pos2.setBorderColor(ContextCompat.getColor(activityMain, colorCode));
                    pos2.setBorderWidth(10);
                }
                else if (premium) {
                    pos2.setBorderColor(ContextCompat.getColor(activityMain, R.color.premium));
                    pos2.setBorderWidth(10);
                } else
                    pos2.setBorderWidth(0);
                if (premium)
                    premium2.setVisibility(View.VISIBLE);
                else
                    premium2.setVisibility(View.INVISIBLE);
                if (lastactive + 120 >= millis)
                    online2.setVisibility(View.VISIBLE);
                else
                    online2.setVisibility(View.GONE);
                LoadImage(p, pos2, id);
                break;
            case 2: name3txt.setText(nome.split(" ")[0].trim());
                name3txt3.setText(aprov);
                if (mod)
                    name3txt.setTextColor(ContextCompat.getColor(activityMain, R.color.mod));
                else if (premium)
                    name3txt.setTextColor(ContextCompat.getColor(activityMain, R.color.premium));
                if (id.equals(activityMain.prefsPerfil.getString("uid", ""))) {
                    pos3.setBorderColor(ContextCompat.getColor(activityMain, colorCode));
                    pos3.setBorderWidth(10);
                }
                else if (premium) {
                    pos3.setBorderColor(ContextCompat.getColor(activityMain, R.color.premium));
                    pos3.setBorderWidth(10);
                } else
                    pos3.setBorderWidth(0);
                if (premium)
                    premium3.setVisibility(View.VISIBLE);
                else
                    premium3.setVisibility(View.INVISIBLE);
                if (lastactive + 120 >= millis)
                    online3.setVisibility(View.VISIBLE);
                else
                    online3.setVisibility(View.GONE);
                LoadImage(p, pos3, id);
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

    public void PostContent(int intervalo) {
        // With nothing loaded yet, the loading panel replaces the old podium while the request
        // runs.
        if (mProductList.size()==0) {
            loadingPanel.setVisibility(View.VISIBLE);
            lvProduct.removeHeaderView(header);
        }
        // Posting through the handler lets a retry be delayed, and lets onDestroy drop a load that
        // is still waiting.
        handler.postDelayed(() -> {
            // Cancels the previous task so an older reply cannot overwrite the newer query's list.
            if (data != null)
                data.cancel(true);
            data = new GetData();
            data.execute();
        }, intervalo);
    }

    private void LoadImage(int pos, CircleImageView photoImageView, String uid) {
        // Taken now: a later reply (another district) replaces mProductList before the photo comes
        ItemsRanking item = mProductList.get(pos);
        target = new Target() {
            @Override
            public void onPrepareLoad(Drawable arg0) {
                photoImageView.setImageResource(R.drawable.ic_user);
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom arg1) {
                activityMain.ImageTransition(photoImageView, bitmap);
                // The stored bitmap is what GetUserInfo passes on when the user opens that
                // profile.
                item.setFoto(bitmap);
            }

            @Override
            public void onBitmapFailed(Exception arg0, Drawable arg1) {
                photoImageView.setImageResource(R.drawable.ic_user);
            }
        };
        try {
            // NO_CACHE skips Picasso's memory cache, so every load fetches the current profile
            // photo again.
            Picasso.get().load(ActivityHome.URL+"profiles/"+uid+".jpg")
                    .memoryPolicy(MemoryPolicy.NO_CACHE).into(target);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("fodase", "Erro: "+e);
        }
        // Picasso keeps targets only weakly, so the tag holds this one until the photo arrives.
        photoImageView.setTag(target);
    }

    /**
     * Ranking request: doInBackground reads the current category, tp and distrito, and
     * onPostExecute rebuilds the screen on the main thread.
     */
    class GetData extends AsyncTask<String,Void,String> {

        RequestHandler rh = new RequestHandler();

        @Override
        protected String doInBackground(String... params) {
            HashMap<String,String> data = new HashMap<>();
            data.put("cat", category);
            data.put("tp", tp);
            data.put("distrito", distrito);
            return rh.sendPostRequest(getContext(), ActivityHome.URL+"t78f54y/v1/tdc_rank.php",data);
        }
        @Override
        protected void onPostExecute(String response) {
            // The fragment may have been detached while the request ran; the reply is then
            // dropped.
            if (getContext() != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    final JSONArray timearray = jsonObject.getJSONArray("result2");
                    // Runs before any rows are read, so the podium views that SetPodio writes
                    // belong to the new header.
                    InflateHeader();
                    // In the monthly ranking, the first element of "result2" carries the period
                    // shown as the subtitle.
                    if (tp.equals("2") && actionBar != null) {
                        JSONObject c = timearray.getJSONObject(0);
                        week = c.get("time").toString();
                        activityMain.SetSubtitle(week);
                    }
                    final JSONArray result = jsonObject.getJSONArray("result");
                    // A new list instance is created here, which is why GetUserInfo and LoadImage
                    // take their entry when they start.
                    mProductList = new ArrayList<>();
                    for (int i = 0; i < result.length(); i++) {
                        if (getActivity().getApplicationContext() != null) {
                            final JSONObject authObj = result.getJSONObject(i);
                            // The rank string is built from the loop index, for example i = 0
                            // gives "1".
                            mProductList.add(new ItemsRanking(authObj.getString("nome"), authObj.getString("gender"), i + 1 + "",
                                    authObj.getString("id"),authObj.getString("aprovados"),
                                    activityMain.tryParse(authObj.getString("lastactive")),
                                    activityMain.tryParse(authObj.getString("millis")),
                                    authObj.getString("mod"),
                                    authObj.getString("premium"), getContext()));
                            // Only rows 0 to 2 reach a podium slot; later rows are shown by the
                            // adapter.
                            SetPodio(i, authObj.getString("nome"), authObj.getString("aprovados"),
                                    authObj.getString("id"), (authObj.getString("mod").equals("true")),
                                    (authObj.getString("premium").equals("true")),
                                    activityMain.tryParse(authObj.getString("lastactive")),
                                    activityMain.tryParse(authObj.getString("millis")));
                        }
                    }
                    // Entries from the fourth onward go to the list; with three or fewer, the list
                    // holds only the header.
                    if (mProductList.size()>3)
                        lvProduct.setAdapter(new AdapterRankingUsers(activityMain, mProductList.subList(3,mProductList.size()), colorCode));
                    else
                        lvProduct.setAdapter(null);
                    loadingPanel.setVisibility(View.GONE);
                    mSwipeRefreshLayout.setRefreshing(false);
                } catch (JSONException e){
                    // Any reply that is not the expected JSON, including an empty one, retries in
                    // 5 seconds while the loading panel stays as it was.
                    PostContent(5000);
                    e.printStackTrace();
                    Log.d("fodase", "Erro: "+e.toString());
                }
            }
        }
    }

    private class GetUserInfo extends AsyncTask<String,Void,String> {

        RequestHandler rh = new RequestHandler();
        /**
         * Taken now: a refresh may replace mProductList while the request runs.
         */
        ItemsRanking user;

        /**
         * The index refers to mProductList; callers check the size for podium slots, and list
         * positions map to existing rows.
         */
        GetUserInfo(int p) {
            user = mProductList.get(p);
            // Shows the activity's progress window at once; onPostExecute closes it through
            // progressDialog.
            activityMain.LoadingWindow();
        }

        @Override
        protected String doInBackground(String... params) {
            HashMap<String,String> data = new HashMap<>();
            data.put("id", user.getId());
            data.put("cat", category);
            // Asks for the tapped user's details within the current category.
            return rh.sendPostRequest(getContext(),ActivityHome.URL+"t78f54y/v1/tdc_userinfocat.php",data);
        }
        @Override
        protected void onPostExecute(String json) {
            // The progress window closes even when the reply is empty, in which case no profile is
            // shown.
            activityMain.progressDialog.cancel();
            // The photo passed on is whatever setFoto stored; a podium photo that has not arrived
            // yet was not stored by LoadImage.
            if (!json.equals(""))
                activityMain.ShowUserInfo(json, user.getId(), user.getFoto(),
                        true, true);
        }
    }

    /**
     * Builds a fresh podium header and rebinds all podium fields and tap listeners to its views.
     */
    void InflateHeader() {
        // Removing the old header first keeps exactly one podium at list position 0.
        lvProduct.removeHeaderView(header);
        header = (ViewGroup)getLayoutInflater().inflate(R.layout.list_rankingheader,lvProduct,false);
        lvProduct.addHeaderView(header,null,false);
        //INITIALIZE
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
        //LISTENERS
        pos1.setOnClickListener(v -> {
            // Each slot opens a profile only if that rank exists; for example, with two users a
            // tap on the third slot does nothing.
            if (mProductList!=null && mProductList.size() > 0)
                new GetUserInfo(0).execute();
        });
        pos2.setOnClickListener(v -> {
            if (mProductList!=null && 1 < mProductList.size())
                new GetUserInfo(1).execute();
        });
        pos3.setOnClickListener(v -> {
            if (mProductList!=null && 2 < mProductList.size())
                new GetUserInfo(2).execute();
        });
    }
}
