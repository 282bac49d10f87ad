/*
 * Shows the latest winners of one category, taken from the "cat" intent extra, as a podium header
 * for the first entry and a list for the rest. PostContent schedules a GetData load on the
 * handler. GetData posts the category to the server, rebuilds mProductList from the "result"
 * array, rebuilds the header through InflateHeader and SetPodio, and gives the remaining entries
 * to the adapter. If the JSON cannot be parsed, the load is scheduled again after 5 s. Tapping a
 * row or the podium photo starts GetUserInfo, which reads the same mProductList by index.
 */
package tdc.testesdecodigo;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nl.dionsegijn.konfetti.KonfettiView;
import nl.dionsegijn.konfetti.models.Shape;
import nl.dionsegijn.konfetti.models.Size;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRankingPremiumWinners extends ActivityHome {

    /**
     * Overwritten in onCreate by the intent extra, which also picks the colors and is sent with
     * every request.
     */
    public String cat = "B";
    LinearLayout loadingPanel;
    private ListView lvProduct;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ViewGroup header;
    private TextView mestxt, nametxt, scoretxt;
    private ImageView podioimg, premium, online;
    private CircleImageView img;
    private RelativeLayout gradient;
    private KonfettiView viewKonfetti;
    private Target target;
    /**
     * Color resource ids for the category, not resolved colors, so each use goes through
     * ContextCompat.getColor or a resource-taking setter.
     */
    private int colorCode, colorCodeSecondary;
    /**
     * Index 0 is the podium winner and indexes from 1 on feed the adapter, so a list position
     * matches an index here directly. Each load replaces this list rather than changing it in
     * place.
     */
    private List<ItemsRankingWinners> mProductList = new ArrayList<>();

    GetData data;
    /**
     * Posts the loads, so onDestroy can drop the one still pending.
     */
    Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    InflateLayout(R.layout.activity_rankingpremiumwinners, getString(R.string.lastwinners), false);

    cat = getIntent().getStringExtra("cat");

    // Only "A" to "D" set colors. Any other value leaves both ids at 0.
    switch (cat) {
    case "A":
        colorCode = R.color.catA;
        colorCodeSecondary = R.color.catASecondary;
        break;
    case "B":
        colorCode = R.color.catB;
        colorCodeSecondary = R.color.catBSecondary;
        break;
    case "C":
        colorCode = R.color.catC;
        colorCodeSecondary = R.color.catCSecondary;
        break;
        case "D":
            colorCode = R.color.catD;
            colorCodeSecondary = R.color.catDSecondary;
            break;
    }

    mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
    lvProduct = findViewById(R.id.listview);
    loadingPanel = findViewById(R.id.loadingPanel);

    contentView.setBackgroundColor(ContextCompat.getColor(this, colorCode));
    ActivityRankingPremiumWinners.this.SetActionBarColor(colorCode);
    ActivityRankingPremiumWinners.this.SetStatusBarColor(colorCodeSecondary);

    mSwipeRefreshLayout.setColorSchemeResources(colorCode);

        // A pull-to-refresh reloads at once. The spinner stops when GetData finishes parsing.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            PostContent(0);
        });

    lvProduct.setOnScrollListener(new AbsListView.OnScrollListener() {
    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // The first child's top goes negative once the first row is partly scrolled off. Using it
        // with firstVisibleItem means refresh is enabled only when the list is truly at the top,
        // so a downward pull in mid-list scrolls instead.
        int topRowVerticalPosition =
                (lvProduct == null || lvProduct.getChildCount() == 0) ?
                        0 : lvProduct.getChildAt(0).getTop();
        mSwipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
    }
});

    // The header is position 0 and the adapter starts at mProductList index 1, so position equals
    // the mProductList index. For example, the second row shown under the header is position 2,
    // which is mProductList.get(2).
    lvProduct.setOnItemClickListener((parent, v, position, id) ->
    {
        new GetUserInfo(position).execute();
    });
    viewKonfetti = findViewById(R.id.viewKonfetti);

        PostContent(0);
}

    @Override
    protected void onDestroy() {
        // A pending or running load would keep retrying every 5 s for the closed screen
        handler.removeCallbacksAndMessages(null);
        // Cancelling stops a finished request from reaching onPostExecute for a destroyed screen.
        if (data != null) data.cancel(true);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            CloseActivity();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        mDrawerToggle.onOptionsItemSelected(item);

        return true;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    /**
     * Must run after InflateHeader, because it fills the header views that InflateHeader looks up,
     * and only when mProductList is not empty.
     */
    void SetPodio() {
        // Only the first space-separated word of the name is shown, so "Ana Maria Silva" appears
        // as "Ana".
        nametxt.setText(mProductList.get(0).getNome().split(" ")[0].trim());
        scoretxt.setText(mProductList.get(0).getAprovados());
        mestxt.setText(mProductList.get(0).getMes() + ", " + mProductList.get(0).getAno());
        mestxt.setTextColor(ContextCompat.getColor(this, colorCode));
        gradient.setBackgroundTintList(ContextCompat.getColorStateList(this, colorCode));

        // Moderator color wins over premium color. A user who is neither keeps the layout's
        // default text color.
        if (mProductList.get(0).isMod()) {
            nametxt.setTextColor(ContextCompat.getColor(this, R.color.mod));
        } else if (mProductList.get(0).isPremium()) {
            nametxt.setTextColor(ContextCompat.getColor(this, R.color.premium));
        }
        // The border is checked in this order: the current user (matched on the stored "uid") gets
        // the category color, then premium, then white. All three cases use width 10.
        if (mProductList.get(0).getId().equals(prefsPerfil.getString("uid", ""))) {
            img.setBorderColor(ContextCompat.getColor(this, colorCode));
            img.setBorderWidth(10);
        } else if (mProductList.get(0).isPremium()) {
            img.setBorderColor(ContextCompat.getColor(this, R.color.premium));
            img.setBorderWidth(10);
        } else {
            img.setBorderColor(Color.WHITE);
            img.setBorderWidth(10);
        }

        if (mProductList.get(0).isPremium()) {
            premium.setVisibility(View.VISIBLE);
        } else {
            premium.setVisibility(View.INVISIBLE);
        }

        // The winner counts as online when lastactive plus 120 is at least the millis value sent
        // with the record. For example, lastactive 1000 with millis 1100 shows the indicator,
        // while millis 1121 hides it.
        if ((mProductList.get(0).getLastactive() + (60 * 2)) >= mProductList.get(0).getMillis()) {
            online.setVisibility(View.VISIBLE);
        } else {
            online.setVisibility(View.GONE);
        }

        LoadImage(img, mProductList.get(0).getId());

        // Particles in white plus the two category colors stream at a rate of 10 for 60000 ms from
        // x 1000, while the screen stays open.
        viewKonfetti.build()
                .addColors(Color.WHITE, ContextCompat.getColor(this, colorCode), ContextCompat.getColor(this, colorCodeSecondary))
                .setDirection(0.0, 180.0)
                .setSpeed(5f)
                .setFadeOutEnabled(true)
                .setTimeToLive(1000L)
                .addShapes(Shape.RECT, Shape.CIRCLE)
                .addSizes(new Size(10, 20f))
                .setPosition(1000f, (float) (0), 0f, (float) 0)
                .streamFor(10, 60000L);
    }

    /**
     * With an empty list, the loading panel is shown and the header is removed, so a first load or
     * a failed retry shows no stale podium. The delay is 0 for user-started loads and 5000 for
     * parse retries.
     */
    public void PostContent(int delay) {
        if (mProductList.size() == 0) {
            loadingPanel.setVisibility(View.VISIBLE);
            lvProduct.removeHeaderView(header);
        }

        handler.postDelayed(
                () -> {
                    // Cancelling the previous task before starting a new one keeps only the latest
                    // response able to rebuild the list.
                    if (data != null) {
                        data.cancel(true);
                    }
                    data = new GetData();
                    data.execute();
                }, delay);
    }

    private void LoadImage(CircleImageView view, String uid) {
        // Picasso keeps only a weak reference to a Target. Storing it in this field and in the
        // view tag keeps it alive until the bitmap arrives.
        target = new Target() {
            @Override
            public void onPrepareLoad(Drawable arg0) {
                view.setImageResource(R.drawable.ic_user);
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom arg1) {
                ImageTransition(view, bitmap);
                // The bitmap is kept on the winner's item so GetUserInfo can pass it to
                // ShowUserInfo for position 0.
                mProductList.get(0).setFoto(bitmap);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable arg1) {
                view.setImageResource(R.drawable.ic_user);
            }
        };
        try {
            // NO_CACHE skips Picasso's memory cache, so a changed profile photo is fetched again
            // on each load.
            PicassoTrustAll.getInstance(getApplicationContext())
                    .load(URL + "profiles/" + uid + ".jpg")
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(target);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("fodase", "Erro: " + e.toString());
        }
        view.setTag(target);
    }

    void InflateHeader() {
        // Removing the previous header first keeps repeated refreshes from stacking one podium per
        // load.
        lvProduct.removeHeaderView(header);
        header = (ViewGroup) getLayoutInflater().inflate(R.layout.list_rankingwinnersheader, lvProduct, false);
        // The header is added as not selectable, so item clicks never fire for it. The photo
        // listener below handles podium taps instead.
        lvProduct.addHeaderView(header, null, false);
        mestxt = header.findViewById(R.id.mes);
        img = header.findViewById(R.id.pos1);
        nametxt = header.findViewById(R.id.name1txt);
        scoretxt = header.findViewById(R.id.name1txt1);
        premium = header.findViewById(R.id.premium1);
        online = header.findViewById(R.id.online);
        podioimg = header.findViewById(R.id.podioimg);
        gradient = header.findViewById(R.id.gradient);

        img.setOnClickListener(view -> {
            if (mProductList != null && mProductList.size() > 0) {
                new GetUserInfo(0).execute();
            }
        });
    }

    class GetData extends AsyncTask<String, Void, String> {
        RequestHandler rh = new RequestHandler();

        @Override
        protected String doInBackground(String... param) {
            HashMap<String, String> data = new HashMap<>();

            data.put("cat", cat);

            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_rankpremiumwinners.php", data);
        }

        @Override
        protected void onPostExecute(String response) {
            // Parsing runs on the UI thread after the request. Any JSONException leaves the old
            // list and views in place and falls back to a retry.
            if (getApplicationContext() != null) {
                JSONObject jsonObj;
                try {
                    jsonObj = new JSONObject(response);
                    InflateHeader();
                    JSONArray mProduct = jsonObj.getJSONArray("result");
                    // A fresh list is built for each response, so entries from the previous load
                    // are never mixed in.
                    mProductList = new ArrayList<>();
                    for (int i = 0; i < mProduct.length(); i++) {
                        if (getApplicationContext() != null) {
                            JSONObject c = mProduct.getJSONObject(i);
                            mProductList.add(new ItemsRankingWinners(
                                    c.getString("nome"), c.getString("gender"), c.getString("mes"), c.getString("ano"), c.getString("id"), c.getString("aprovados"), tryParse(c.getString("lastactive")), tryParse(c.getString("millis")), c.getString("mod"), c.getString("premium"), getApplicationContext()));
                        }
                    }

                    if (mProductList.size() > 0) {
                        SetPodio();
                    }

                    // With a single winner there are no rows to show below the podium, so the
                    // adapter is cleared.
                    if (mProductList.size() > 1) {
                        lvProduct.setAdapter(new AdapterRankingWinners(ActivityRankingPremiumWinners.this, mProductList.subList(1, mProductList.size()), colorCode));
                    } else {
                        lvProduct.setAdapter(null);
                    }

                    loadingPanel.setVisibility(View.GONE);

                    mSwipeRefreshLayout.setRefreshing(false);
                } catch (final JSONException e) {
                    // This retries every 5 s until a response parses, or until onDestroy clears
                    // the handler and cancels the task.
                    PostContent(5000);
                    e.printStackTrace();
                    Log.d("fodase", "Erro: " + e.toString());
                }
            }
        }
    }

    /*=======================================================================================================+
    +==================================================UserInfo===============================================+
    +=======================================================================================================*/

    private class GetUserInfo extends AsyncTask<String, Void, String> {
        RequestHandler rh = new RequestHandler();
        int pos;

        /**
         * LoadingWindow runs here on the calling UI thread, so the dialog is up before the request
         * starts. onPostExecute cancels it.
         */
        GetUserInfo(int pos) {
            this.pos = pos;
            LoadingWindow();
        }

        @Override
        protected String doInBackground(String... param) {
            HashMap<String, String> data = new HashMap<>();

            // Reads mProductList on the background thread at the time the task runs, using the
            // index taken from the click.
            data.put("id", mProductList.get(pos).getId());
            data.put("cat", cat);

            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_userinfocat.php", data);
        }

        @Override
        protected void onPostExecute(String response) {
            progressDialog.cancel();

            // The size check guards against a refresh that replaced mProductList with fewer
            // entries while the request was running. An empty response shows nothing beyond
            // closing the dialog.
            if (!response.equals("") && mProductList != null && pos < mProductList.size()) {

                ShowUserInfo(response, mProductList.get(pos).getId(), mProductList.get(pos).getFoto(), true, true);
            }
        }
    }
}
