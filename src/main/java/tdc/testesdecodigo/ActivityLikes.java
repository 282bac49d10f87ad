/*
 * Shows the people who liked something as a scrolling list, built from a JSON array passed in the
 * intent extra "jsonData". Each array entry becomes one ItemsLike row that AdapterLikes draws in
 * the RecyclerView, and the back key scrolls a long list to the top before it closes the screen.
 */
package tdc.testesdecodigo;

import android.os.Bundle;
import android.util.Log;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLikes extends ActivityHome{
    private RecyclerView lvProduct;
    private List<ItemsLike> mProductList = new ArrayList<>();
    public JSONArray likedbyJson;
    private LinearLayoutManager mLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        InflateLayout(R.layout.activity_likes, getString(R.string.likes), false);

        lvProduct = findViewById(R.id.listview);
        lvProduct.setLayoutManager(mLayoutManager = new LinearLayoutManager(this));

        try {

            // Each array element must be an object with string fields "nome" and "uid". A missing
            // field or bad JSON jumps to the catch, so the adapter is never set and the list stays
            // empty.
            likedbyJson = new JSONArray(getIntent().getStringExtra("jsonData"));
            for(int i = 0; i < likedbyJson.length(); i++) {
                if(getApplicationContext() != null) {
                    JSONObject jsonObj = likedbyJson.getJSONObject(i);
                    mProductList.add(new ItemsLike(jsonObj.getString("nome"), jsonObj.getString("uid"), this));
                }
            }

            // The adapter is attached only after every row has been built, so it sees the full
            // list at once.
            lvProduct.setAdapter(new AdapterLikes(this, mProductList));

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("fodase", "Erro: "+e.toString());
        }
    }

    @Override
    public void onBackPressed() {
        // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, so that
        // case closes the screen. With row 5 at the top, the first back press scrolls to row 0.
        // With row 0, 1 or 2 at the top, the screen closes.
        if(mLayoutManager.findFirstCompletelyVisibleItemPosition() > 2) {
            lvProduct.smoothScrollToPosition(0);
        }
        else {
            CloseActivity();
        }
    }
}
