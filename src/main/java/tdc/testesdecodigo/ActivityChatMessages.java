/*
 * Lists the user's chat conversations, one row per partner, and keeps that list current.
 * GetMessages posts a GetMessages task through handler. The task sends the stored uid, pass and a
 * row offset to the server, and hands the response to SetList, which rebuilds or extends
 * mProductList, and to SetUnread, which updates the drawer's unread count. A null entry at the end
 * of mProductList stands for the loading row while another page is fetched. AddMessage, SetRead
 * and RemoverChat change rows in place; instance is set in onCreate and cleared in onDestroy, and
 * deletedId is applied at the next onResume.
 */
package tdc.testesdecodigo;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityChatMessages extends ActivityHome {

    static ActivityChatMessages instance;
    /**
     * A uid whose row onResume removes; onResume then resets this to null.
     */
    static String deletedId;

    /**
     * Rows in display order. While a further page loads, the list ends with one null entry that
     * stands for the loading row.
     */
    private List<ItemsUsersChat> mProductList = new ArrayList<>();
    RecyclerView lvProduct;
    LinearLayoutManager mLayoutManager;
    private AdapterChatUsers adapter;
    private AdapterChatUsers.OnItemClickListener onClickListener;
    private AdapterChatUsers.OnItemLongClickListener onLongClickListener;
    private AdapterChatUsers.OnLoadMoreListener onLoad;
    ActivityHome.DeleteCommentCallback deleteCallback;
    private LinearLayout loadingPannel;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LinearLayout noMessages;
    /**
     * Index of the last long-pressed row; the context menu's delete item acts on this index.
     */
    int menuPos = 0;
    // The create-profile dialog was shown, so onCreate fetched nothing
    private boolean profileAsked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        InflateLayout(R.layout.activity_chatmessages, getString(R.string.chat), true);

        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);

        //Instancia o Recycler View
        lvProduct = findViewById(R.id.listview);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        lvProduct.setHasFixedSize(true);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        lvProduct.setLayoutManager(mLayoutManager);

        loadingPannel = findViewById(R.id.loadingPanel);
        noMessages = findViewById(R.id.noMessages);

        mSwipeRefreshLayout.setOnRefreshListener(
                () -> GetMessages(0,0)
        );

        // Opens the conversation for the tapped row. Times are sent as strings through
        // concatenation, and the photo goes through the static ActivityChat.bitmap field rather
        // than the intent.
        onClickListener = position -> {
            if (mProductList != null && position < mProductList.size()) {
                //Abre a tela do chat com o usuario
                Intent it = new Intent(getBaseContext(), ActivityChat.class);
                it.putExtra("uid", mProductList.get(position).getUid());
                it.putExtra("name", mProductList.get(position).getName());
                it.putExtra("lastactive", mProductList.get(position).getLastactive() + "");
                it.putExtra("millis", mProductList.get(position).getMillis() + "");
                it.putExtra("isMod", mProductList.get(position).isMod());
                it.putExtra("gender", mProductList.get(position).getGender());
                ActivityChat.bitmap = mProductList.get(position).getFoto();

                startActivity(it);
            }
        };

        // Paging: a null row is appended first, so size()-1 is the count of real rows, sent as the
        // offset. Example: with 20 rows loaded the null makes 21, and GetMessages(20, 0) is
        // called; SetList later drops the null.
        onLoad = () -> {
            mProductList.add(null);
            adapter.notifyItemInserted(mProductList.size() - 1);
            GetMessages(mProductList.size()-1,0);
        };

        //Context Menu
        registerForContextMenu(lvProduct);
        // The long press stores the index, then opens the context menu registered on the list;
        // onContextItemSelected reads menuPos.
        onLongClickListener = position -> {
            menuPos = position;
            lvProduct.showContextMenu();
        };

        // Result of DeleteConversation: only the exact string "ok" removes the row at pos; any
        // other result keeps the row and shows an error.
        deleteCallback = (result, pos) -> {
            if(result.equals("ok")){
                mProductList.remove(pos);
                adapter.notifyItemRemoved(pos);
            }else{
                ShowMessage(getString(R.string.errordeletingconversation), R.drawable.ic_error);
            }
        };

        // Fetch only when the profile has a name; otherwise onResume shows the create-profile
        // prompt instead, and fetches once a profile is made.
        if (!prefsPerfil.getString("nome", "").equals("")){
            GetMessages(0,0);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the list gets this menu, with its delete item made visible.
        if (v.getId() == R.id.listview) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu, menu);
            menu.findItem(R.id.delete).setVisible(true);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.delete){
            LoadingWindow();
            // Uses menuPos from the long press. The row's uid identifies the conversation, and
            // deleteCallback removes the row when the result comes back.
            DeleteConversation(menuPos, mProductList.get(menuPos).getUid(), deleteCallback);
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onResume(){
        super.onResume();
        if (prefsPerfil.getString("nome", "").equals("")) {
            ShowMessage(getString(R.string.tousechatcreateprofile), R.drawable.ic_warning, new DialogButtons(getString(R.string.createprofile), v -> {
                Intent it = new Intent(ActivityChatMessages.this, ActivityProfile.class);
                it.putExtra("register", true);
                startActivity(it);
            }), new DialogButtons(getString(R.string.exit), v -> CloseActivity()));
            profileAsked = true;
        } else if (profileAsked) {
            profileAsked = false;
            GetMessages(0, 0);
        }
        // Runs on every resume, so a deletion recorded while this screen was hidden is applied
        // once and then cleared.
        if(deletedId != null){
            RemoverChat(deletedId);
            deletedId = null;
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // A pending or running load would keep retrying every 5 s for the closed screen
        handler.removeCallbacksAndMessages(null);
        if (getMessages != null) getMessages.cancel(true);
        instance = null;
    }

    /**
     * Removes rows whose uid matches; the null loading row is skipped.
     */
    void RemoverChat(String uid){
        for(int i = 0; i < mProductList.size(); i++){
            if(mProductList.get(i) != null && mProductList.get(i).getUid().equals(uid)){
                mProductList.remove(i);
                adapter.notifyItemRemoved(i);
            }
        }
    }

    GetMessages getMessages;
    /**
     * Posts the loads, so onDestroy can drop the one still pending.
     */
    Handler handler = new Handler();
    /**
     * Shows the full-screen loader only for an empty list whose empty-state view is hidden. Then,
     * after delay ms, it replaces any running task with a new one for page. Page 0 reloads from
     * the top, and SetList calls this with delay 5000 to retry on bad JSON.
     */
    void GetMessages(int page, int delay){

        if(mProductList.size() == 0 && noMessages.getVisibility() == View.GONE) {
            loadingPannel.setVisibility(View.VISIBLE);
        }

        handler.postDelayed(() -> {
            // A cancelled AsyncTask does not call onPostExecute, so only the newest request
            // reaches SetList.
            if(getMessages != null){
                getMessages.cancel(true);
                getMessages = null;
            }
            getMessages = new GetMessages(page);
            getMessages.execute();
        }, delay);
    }

    @Override
    public void onBackPressed() {
        CloseActivity();
    }

    /**
     * Applies one response. Page 0 replaces every row and installs a new adapter; page > 0 removes
     * the trailing null row and appends the new rows. The empty-state view is hidden first and
     * shown again only if no rows remain.
     */
    void SetList(String json, int page){
        noMessages.setVisibility(View.GONE);
        try {
            JSONArray JA = new JSONObject(json).getJSONArray("result");

            // Row count taken before any removal; it is the range cleared on reload.
            int size = mProductList.size();
            if(page > 0){
                mProductList.remove(mProductList.size() - 1);
                // After the removal, size() equals the index the null row had, so this notifies
                // the right position.
                adapter.notifyItemRemoved(mProductList.size());
            }else{
                // On the first load there is no adapter yet, so nothing is cleared or notified
                // here; a new adapter is built below in either case.
                if(adapter != null){
                    mProductList.clear();
                    adapter.notifyItemRangeRemoved(0, size);
                }
            }

            //Populate List
            for (int i = 0; i < JA.length(); i++) {
                if (getApplicationContext() != null) {
                    JSONObject c = JA.getJSONObject(i);
                    String millis;
                    String lastactive;
                    String textoultima = "";

                    // Each entry holds both sides of a conversation. When "user" is the stored own
                    // uid, the partner's data are in the ...target fields, otherwise in the plain
                    // fields. Example: own uid 7 with user 7 and target 9 gives a row for uid 9
                    // named from nametarget.
                    String partnerUid = (c.getString("user").equals(prefsPerfil.getString("uid", "")) ? c.getString("target") : c.getString("user"));
                    String msgname = (c.getString("user").equals(prefsPerfil.getString("uid", "")) ? c.getString("nametarget") : c.getString("name"));
                    String gender = (c.getString("user").equals(prefsPerfil.getString("uid", "")) ? c.getString("gendertarget") : c.getString("gender"));

                    // An empty message means an image. The user's own last messages get the "you:
                    // " prefix.
                    if(c.getString("user").equals(prefsPerfil.getString("uid", ""))){
                        //USUARIO ATUAL
                        if(c.getString("message").equals("")){
                            textoultima = getString(R.string.you) + ": " + getString(R.string.image);
                        }else{
                            textoultima = getString(R.string.you) + ": " + c.getString("message");
                        }
                    }else{
                        if(c.getString("message").equals("")){
                            textoultima = getString(R.string.image);
                        }else{
                            textoultima = c.getString("message");
                        }
                    }

                    millis = c.getString("millis");
                    // The partner's online time, chosen by the same side rule as the fields above.
                    lastactive = c.getString(c.getString("user").equals(prefsPerfil.getString("uid", ""))?"onlinetarget":"online");

                    String readdate = c.getString("read_date");
                    String messagemillis = c.getString("date");
                    boolean mySelf = c.getString("user").equals(prefsPerfil.getString("uid", ""));
                    boolean isAdmin = (c.getString("user").equals(prefsPerfil.getString("uid", "")) ? c.getString("admintarget") : c.getString("admin")).equals("true");
                    boolean isMod = (c.getString("user").equals(prefsPerfil.getString("uid", "")) ? c.getString("modtarget") : c.getString("mod")).equals("true");
                    boolean isPremium = (c.getString("user").equals(prefsPerfil.getString("uid", "")) ? c.getString("premiumtarget") : c.getString("premium")).equals("true");

                    mProductList.add(new ItemsUsersChat(
                            partnerUid,
                            msgname,
                            gender,
                            textoultima,
                            tryParse(millis),
                            tryParse(lastactive),
                            readdate,
                            tryParse(messagemillis),
                            mySelf,
                            isAdmin,
                            isMod,
                            isPremium
                    ));
                }
            }

            if(page > 0){
                // size still counted the loading row removed above
                adapter.notifyItemRangeInserted(size - 1, mProductList.size() - size + 1);
            }else{
                adapter = new AdapterChatUsers(
                        ActivityChatMessages.this,
                        mProductList,
                        onClickListener,
                        onLongClickListener,
                        onLoad,
                        lvProduct
                );

                lvProduct.setAdapter(adapter);
            }

            // setLoaded is called after every response, and an empty page also calls cantLoad.
            adapter.setLoaded();
            if(JA.length() == 0){
                adapter.cantLoad();
            }

            if(mProductList.size() == 0){
                noMessages.setVisibility(View.VISIBLE);
            }

            loadingPannel.setVisibility(View.GONE);
            mSwipeRefreshLayout.setRefreshing(false);
        } catch (JSONException j) {
            // The loader and refresh spinner stay as they are, and the same page is requested
            // again in 5 seconds. This repeats until the JSON parses or onDestroy clears handler.
            GetMessages(page, 5000);
            j.printStackTrace();
        }
    }


    /**
     * Reads "result2" only from the page-0 response. Each entry's unread_chat count goes with
     * desafio_count to SetDrawerNotification. A parse error is only printed, with no retry.
     */
    void SetUnread(String json, int page){
        if(page == 0) {
            try {
                JSONArray JA2 = new JSONObject(json).getJSONArray("result2");
                for (int k = 0; k < JA2.length(); k++) {
                    if (getApplicationContext() != null) {
                        JSONObject c = JA2.getJSONObject(k);
                        String unread_chat = c.getString("unread_chat");
                        SetDrawerNotification(tryParse(unread_chat), desafio_count);
                    }
                }
            } catch (JSONException j) {
                j.printStackTrace();
            }
        }
    }


    /**
     * Takes a new message for conversation uid; an empty message is treated as an image.
     */
    void AddMessage(String message, String uid, String username, String read_date, boolean mySelf){
        String textoultima;

        // Current time in whole seconds as an int; for example, 5,500 ms gives 5.
        int millis = Long.valueOf(Calendar.getInstance(Locale.getDefault()).getTimeInMillis()/1000).intValue();
        boolean isImage = message.equals("");

        if(mySelf) {
            //USUARIO ATUAL
            if(isImage){
                textoultima = getString(R.string.you) + ": " + getString(R.string.image);
            }else{
                textoultima = getString(R.string.you) + ": " + message;
            }
        }else{
            //OUTRO USUARIO
            if(isImage){
                textoultima = getString(R.string.image);
            }else{
                textoultima = message;
            }
        }

        boolean atualizado = false;
        // An existing row gets the new text, name, read date and times, then moves to the top.
        // Only the first matching row is changed.
        for(int i = 0; i < mProductList.size(); i++){
            if(mProductList.get(i) != null && mProductList.get(i).getUid().equals(uid)){
                mProductList.get(i).setMessage(textoultima);
                mProductList.get(i).setName(username);
                mProductList.get(i).setReadDate(read_date);
                mProductList.get(i).setMillis(millis);
                mProductList.get(i).setMessageDate(millis);
                mProductList.get(i).setMySelf(mySelf);
                // The last-active time changes only for messages from the other user.
                if(!mySelf) {
                    mProductList.get(i).setLastactive(millis);
                }

                // The change is notified at the old index i before the move is notified.
                adapter.notifyItemChanged(i);

                ItemsUsersChat tmp = mProductList.get(i);
                mProductList.remove(i);
                mProductList.add(0, tmp);
                adapter.notifyItemMoved(i, 0);
                lvProduct.scrollToPosition(0);

                atualizado = true;
                break;
            }
        }

        // No row exists for this uid, so a new one is inserted at the top and the empty-state view
        // is hidden.
        if(!atualizado){
            // A new row has an empty gender, all role flags false, and all three times set to now.
            ItemsUsersChat itemsUsersChat = new ItemsUsersChat(uid, username, "", textoultima, millis, millis, read_date, millis, mySelf, false, false, false);

            mProductList.add(0, itemsUsersChat);
            adapter.notifyItemInserted(0);
            noMessages.setVisibility(View.GONE);

            lvProduct.scrollToPosition(0);
        }
    }

    /**
     * Marks the first row with this uid as read by setting read date "1", then lowers
     * notification_count by one and refreshes the whole adapter. With no match, neither the rows
     * nor the count change.
     */
    void SetRead(String uid){
        for(int i = 0; i < mProductList.size(); i++) {
            if (mProductList.get(i) != null && mProductList.get(i).getUid().equals(uid)){
                mProductList.get(i).setReadDate("1");
                notification_count--;
                adapter.notifyDataSetChanged();
                return;
            }
        }
    }

    /**
     * One request for one page offset. It keeps page so that onPostExecute passes the same value
     * to SetList and SetUnread.
     */
    private class GetMessages extends AsyncTask<String, Void, String> {

        RequestHandler rh = new RequestHandler();
        int page;
        GetMessages(int page){
            this.page = page;
        }
        @Override
        protected String doInBackground(String... strings) {

            HashMap<String, String> data = new HashMap<>();
            // Credentials come from prefsPerfil, and page is sent as a decimal string.
            data.put("uid", prefsPerfil.getString("uid", ""));
            data.put("pass", prefsPerfil.getString("pass", ""));
            data.put("page", page + "");

            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_getchatmessages.php", data);

        }


        @Override
        protected void onPostExecute(String result) {

            if (getApplicationContext() != null) {
                SetList(result, page);
                SetUnread(result, page);
            }
        }
    }

}
