/*
 * Runs a global chat screen: it fetches pages of messages from the server, shows them newest-first
 * in a reversed list, and sends new messages with an optimistic local copy. The GetMessages task
 * fetches each page and hands its JSON to SetList, which rebuilds the list for page 0 or appends
 * older messages for later pages. A five-second poll on refreshChatHandler refetches page 0 only
 * while the activity is running and the user has not scrolled far back. Sending inserts a
 * placeholder under a random id, and the SendMessage task later swaps in the server's id, time and
 * image URL. Picking an image goes through a permission check, the picker and a crop activity, and
 * then sends at once.
 */
package tdc.testesdecodigo;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityChatGlobal extends ActivityHome {

    /**
     * True between onResume and onPause, and cleared again in onDestroy; the poll keeps
     * rescheduling itself but fetches only while this is true.
     */
    static boolean running;

    /**
     * Static handle to the live activity, set in onCreate and cleared in onDestroy.
     */
    static ActivityChatGlobal instance;

    LinearLayout msgPannel,loadingPannel;

    TextView divider;

    private RecyclerView lvProduct;

    /**
     * Index 0 is the newest message; older pages are appended at the end, where onLoad may also
     * place one temporary loading row.
     */
    private List<ItemsChatGlobal> mProductList = new ArrayList<>();

    private boolean refresh = true;

    /**
     * The one fetch task in flight; GetMessages cancels it before starting another, so only the
     * newest request reaches onPostExecute and SetList.
     */
    GetMessages getMessages;

    EditText message;

    Button send,imageButton;

    /**
     * Kept up to date by the global layout listener, so that scrolling back hides the keyboard
     * only when it is actually showing.
     */
    private boolean keyboardShown = false;

    private AdapterChatMessagesGlobal adapter;

    private AdapterChatMessagesGlobal.OnLoadMoreListener onLoad;

    /**
     * Image picked and cropped but not yet sent; while it is set, the image button opens no new
     * picker.
     */
    private Bitmap bitmap;

    /**
     * Carries both the polling runnables and the delayed fetch starts, so onDestroy can drop them
     * all at once.
     */
    Handler refreshChatHandler = new Handler();

    CircleImageView pic;

    /**
     * Grows as the user scrolls toward older messages, because dy is negative in that direction.
     * For example, 400 px up gives 400, above the 300 limit, so polling stops; 200 px back down
     * gives 200, and polling resumes.
     */
    private int overallYScroll = 0;

    // The create-profile dialog was shown, so onCreate started no fetching
    private boolean profileAsked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        InflateLayout(R.layout.activity_chatglobal,getString(R.string.chatglobal),false);

        instance = this;

        msgPannel = findViewById(R.id.msgPannel);

        divider = findViewById(R.id.divider);

        loadingPannel = findViewById(R.id.loadingPanel);

        pic = findViewById(R.id.pic);

        lvProduct = findViewById(R.id.listview);
        // With reverse layout, item 0 sits at the bottom, so the newest message is at the bottom
        // and older pages extend upward.
        lvProduct.setHasFixedSize(true);
        lvProduct.addItemDecoration(new SimpleItemDecoration(getResources().getDimension(R.dimen.marginchat), true));
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setReverseLayout(true);
        lvProduct.setLayoutManager(layoutManager);

        // Fetching and polling start only when a profile name exists. Without one, onResume shows
        // the create-profile dialog instead, and starts them once a profile is made.
        if(!prefsPerfil.getString("nome","").equals("")) {
            // Loads the first page at once, then starts the poll chain with its first tick in 5 s.
            GetMessages(0, 0);
            LoadChatHandler(5000);
        }

        lvProduct.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                overallYScroll = overallYScroll - dy;

                // dy below zero means scrolling toward older messages, which closes an open
                // keyboard.
                if (dy < 0) {
                   if(keyboardShown)
                    HideKeyboard(getWindow().getDecorView());
                }

            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // The profile picture is kept in preferences as a Base64 string and decoded into the
        // avatar here.
        if(prefsPerfil.getString("image",null)!=null){
            byte[] decodedString = Base64.decode(prefsPerfil.getString("image",""), Base64.DEFAULT);
            pic.setImageBitmap(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
        }

        send = findViewById(R.id.send);

        imageButton = findViewById(R.id.image);
        imageButton.getBackground().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

        message = findViewById(R.id.message);

        send.setOnClickListener(view -> {

            String msg = message.getText().toString().trim();

            // A send needs either non-blank text or a pending image; an image-only send carries an
            // empty message.
            if(!msg.equals("")||bitmap!=null) {

                // The random id tags the local copy so SendMessage's reply can find it and replace
                // it with the server id.
                String rand = randomString();

                // Current time in seconds, run through tryParse. For example, 12,345,678 ms
                // becomes "12345".
                int millis =tryParse(Long.toString(Calendar.getInstance(Locale.getDefault()).getTimeInMillis()/1000));

                // Server rows pass false where this local copy passes true; the reply later calls
                // setNotSent(false) on it.
                mProductList.add(0,new ItemsChatGlobal(rand,"","","",millis,millis,0,false,msg,"",bitmap!=null,true,false,"",prefsPerfil));

                mProductList.get(0).setImg(bitmap);

                message.setText("");

                lvProduct.scrollToPosition(0);
                // the jump reports no dy; the newest messages are in view again, so polling resumes
                overallYScroll = 0;

                if (adapter != null) {
                    // The former newest item, now at position 1, is redrawn as well as the new
                    // row.
                    adapter.notifyItemInserted(0);
                    adapter.notifyItemChanged(1);
                }

                SendMessage(msg,bitmap,rand,0);

                // The task already holds the bitmap, so clearing the field here frees the picker
                // for the next image.
                bitmap = null;
            }
        });

        message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // An empty box shows the image button and any text shows the send button; only one
                // of them is visible at a time.
                if(s.length()==0){
                    send.setVisibility(View.GONE);
                    imageButton.setVisibility(View.VISIBLE);

                }else{
                    send.setVisibility(View.VISIBLE);
                    imageButton.setVisibility(View.GONE);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        imageButton.setOnClickListener(view -> { if(bitmap==null) LoadImage(); });

        // Called by the adapter when more history is wanted. It appends a loading row and asks for
        // a page equal to that row's index, which is the count of items already loaded. For
        // example, 40 messages gives GetMessages(40, 0).
        onLoad = () -> {

            mProductList.add(new ItemsChatGlobal(true));

            adapter.notifyItemInserted(mProductList.size()-1);

            GetMessages(mProductList.size()-1,0);

        };

        final RelativeLayout lay = findViewById(R.id.activityRoot);

        // The keyboard counts as shown when more than 15% of the root height lies below the
        // visible frame. For example, a root of 2000 px with r.bottom at 1300 leaves 700 px, above
        // 300 px, so the list jumps to the newest message once each time the keyboard appears.
        lay.getViewTreeObserver().addOnGlobalLayoutListener(
            () -> {
                Rect r = new Rect();
                lay.getWindowVisibleDisplayFrame(r);
                int screenHeight = lay.getRootView().getHeight();

                int keypadHeight = screenHeight - r.bottom;

                if (keypadHeight > screenHeight * 0.15) {
                    if(!keyboardShown) {
                        keyboardShown = true;
                        lvProduct.scrollToPosition(0);
                    }
                } else {
                    keyboardShown = false;
                }
            });

        // The rules dialog keeps appearing on each create until its button stores the chatrules
        // flag.
        if(!prefsPerfil.getBoolean("chatrules",false)) {

            ShowMessage(getString(R.string.readchatrulestitle), getString(R.string.readchatrules), R.drawable.ic_warning,
                new DialogButtons(getString(R.string.readandunderstood),
                    view -> {

                        SharedPreferences.Editor editor = prefsPerfil.edit();
                        editor.putBoolean("chatrules", true);
                        editor.apply();

                    }));
        }

    }

    /**
     * Starts the upload after delay ms; SendMessage's failure path uses this with 1000 ms to
     * retry.
     */
    void SendMessage(String msg,Bitmap img,String id,int delay){

        new Handler().postDelayed(
            () -> new SendMessage(msg,id,img).execute(),
            delay);
    }

    @Override
    public void onResume() {
        super.onResume();

        message.clearFocus();
        running = true;

        // Every resume without a profile name shows the dialog again, so returning from the
        // profile screen without registering asks once more.
        if(prefsPerfil.getString("nome","").equals("")){

            ShowMessage(getString(R.string.tousechatcreateprofile), R.drawable.ic_warning,
                new DialogButtons(getString(R.string.createprofile),
                    view -> {
                        Intent intent = new Intent(this,ActivityProfile.class);
                        intent.putExtra("register",true);
                        startActivity(intent);
                    }),
                new DialogButtons(getString(R.string.exit),
                    view -> CloseActivity()));
            profileAsked = true;
        }
        else if(profileAsked){
            profileAsked = false;
            GetMessages(0, 0);
            LoadChatHandler(5000);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance=null;
        running=false;
        // with the polls go the pending loads; a running one would keep retrying every 5 s
        refreshChatHandler.removeMessages(0);
        if(getMessages!=null) getMessages.cancel(true);
    }

    @Override
    public void onPause() {
        super.onPause();

        running = false;

    }

    @Override
    public void onBackPressed(){
        CloseActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        CloseActivity();
        return true;
    }

    /**
     * Each tick schedules the next before deciding whether to fetch, so the chain runs every 5 s
     * for as long as the activity lives, even while paused or scrolled back.
     */
    void LoadChatHandler(long timer){

        refreshChatHandler.postDelayed(
            () -> {
                LoadChatHandler(5000);
                if (running && overallYScroll<=300)
                    GetMessages(0,0);

            },
            timer);
    }

    /**
     * Android 13 and later need READ_MEDIA_IMAGES, older versions READ_EXTERNAL_STORAGE. Request
     * code 1 serves both the permission and the picker.
     */
    void LoadImage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 1);
            } else {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
            }

        }else{
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            } else {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==RESULT_OK&&data!=null){

            // Code 1 is the picker result; the chosen image goes to the crop screen, whose result
            // comes back as code 3.
            if(requestCode==1){

                Uri imageUri = data.getData();

                if(imageUri!=null)
                {
                    Intent intent = new Intent(getApplicationContext(), ActivityCropPhoto.class);
                    intent.putExtra("uri",imageUri.toString());
                    intent.putExtra("code",3);
                    startActivityForResult(intent, 3);
                }

            }

            else if(requestCode==3){
                // The crop screen returns the name of a file in the app's private storage, which
                // is read and then compressed.
                String filename = data.getStringExtra("image");
                try (FileInputStream is = this.openFileInput(filename)) {

                    bitmap= CompressBitmap(BitmapFactory.decodeStream(is),1024);

                } catch (Exception e) {
                    e.printStackTrace();
                    ShowMessage(getString(R.string.cannotopenphoto),R.drawable.ic_error);
                }

                // Sends straight away together with any typed text; if decoding failed, bitmap
                // stays null and only the text, if any, is sent.
                send.callOnClick();
            }

        }else if(resultCode!=RESULT_CANCELED) ShowMessage(getString(R.string.cannotopenphoto),R.drawable.ic_error);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 1) {

            // After a grant, LoadImage runs again and now opens the picker.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) LoadImage();

        }
    }

    void GetMessages(int page, int delay){

        // The spinner appears only while nothing has been loaded, so background polls do not flash
        // it.
        if(mProductList.size()==0)
        loadingPannel.setVisibility(View.VISIBLE);

        // Starting the task through refreshChatHandler lets onDestroy remove fetches that have not
        // started yet.
        refreshChatHandler.postDelayed(
                () -> {

                    if(getMessages!=null){
                        getMessages.cancel(true);
                        getMessages = null;
                    }
                    getMessages = new GetMessages(page);
                    getMessages.execute();

                },
                delay);
    }

    void SetList(String result,int page){

        try {
            JSONObject jsonRootObject = new JSONObject(result);

            JSONArray messagesArray = jsonRootObject.getJSONArray("result");

            // Reveals the message panel on the first successful load.
            if(mProductList.size()==0)
                msgPannel.setVisibility(View.VISIBLE);

            int previousSize = mProductList.size();

            // For older pages only the trailing loading row is removed; a page-0 refresh drops the
            // whole list before the new rows are added.
            if(page>0) {
                mProductList.remove(mProductList.size()-1);
                adapter.notifyItemRemoved(mProductList.size());
            }
            else if(adapter!=null) {
                mProductList.clear();
                adapter.notifyItemRangeRemoved(0,previousSize);
            }

            for (int i = 0; i < messagesArray.length(); i++) {

                JSONObject jsonObject = messagesArray.getJSONObject(i);

                mProductList.add(new ItemsChatGlobal(
                    jsonObject.getString("id"),
                    jsonObject.getString("imageurl"),
                    prefsPerfil.getString("uid","").equals(jsonObject.getString("user"))?"":jsonObject.getString("user"),
                    jsonObject.getString("nome"),
                    tryParse(jsonObject.getString("date")),
                    tryParse(jsonObject.getString("millis")),
                    tryParse(jsonObject.getString("lastactive")),
                    jsonObject.getString("premium").equals("true"),
                    jsonObject.getString("message"),
                    jsonObject.getString("deleted"),
                    jsonObject.getString("image").equals("true"),
                    false,
                    jsonObject.getString("banned").equals("true"),
                    jsonObject.getString("likedby"), prefsPerfil));

            }

            // previousSize counted the loading row, so the last old message is at previousSize - 2
            // and the new rows start at previousSize - 1. For example, 40 messages plus the row
            // (41) and a 20-message reply give a change at 39 and an insertion of 20 at 40.
            if(page>0) {

                adapter.notifyItemChanged(previousSize - 2);
                adapter.notifyItemRangeInserted(previousSize - 1, mProductList.size() - previousSize + 1);

            }
            else {

                // Each page-0 load builds a fresh adapter and jumps to the newest message.
                adapter = new AdapterChatMessagesGlobal(this, mProductList, onLoad, lvProduct);

                lvProduct.setAdapter(adapter);
                lvProduct.scrollToPosition(0);
            }

            adapter.setLoaded();

            // An empty reply on any page is passed to the adapter through cantLoad.
            if(messagesArray.length()==0)
                adapter.cantLoad();

            loadingPannel.setVisibility(View.GONE);

        } catch (JSONException e) {

            // An unparsable reply retries the same page after 5 s; for older pages the loading row
            // stays until a retry succeeds.
            GetMessages(page,5000);

            e.printStackTrace();

        }
    }


    private class GetMessages extends AsyncTask<String, Void, String> {
        RequestHandler rh = new RequestHandler();
        /**
         * Number of items already loaded, sent as the page parameter (0 means the newest
         * messages).
         */
        int page;

        GetMessages(int page){
            this.page=page;
        }

        @Override
        protected String doInBackground(String... v) {
            HashMap<String, String> data = new HashMap<>();

            data.put("uid",prefsPerfil.getString("uid",""));
            data.put("pass",prefsPerfil.getString("pass",""));
            data.put("page",page+"");

            return rh.sendPostRequest(getApplicationContext(), URL+"t78f54y/v1/tdc_chatglobal.php",data);
        }

        @Override
        protected void onPostExecute(String result) {

            // onPostExecute runs on the main thread, so SetList may change the list and the
            // adapter directly.
            if(getApplicationContext()!=null)
                SetList(result,page);

        }
    }

    public class SendMessage extends AsyncTask<String, Integer, String> {
        RequestHandler rh = new RequestHandler();
        String msg,id;
        Bitmap img;

        SendMessage(String msg,String id,Bitmap img){
            this.msg=msg;
            this.id=id;
            this.img = img;
        }

        @Override
        protected String doInBackground(String... v) {

            HashMap<String, String> data = new HashMap<>();

            // The image field is added only when an image was picked.
            if(img!=null)
            data.put("image", getStringImage(img));

            data.put("sender", prefsPerfil.getString("uid",""));
            data.put("pass", prefsPerfil.getString("pass",""));

            data.put("sendername", prefsPerfil.getString("nome",""));
            data.put("message", msg);

            return rh.sendPostRequest(getApplicationContext(),URL+"t78f54y/v1/tdc_chatmessageglobal.php",data);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        @Override
        protected void onPostExecute(String response) {
            try {

                // The reply is read as an array of the server id, a time used for both millis and
                // date, and the image URL.
                JSONArray jArray = new JSONArray(response);

                // If a refresh has already replaced the list, no item has this id and nothing is
                // updated; the loading row has no id.
                for(int i = 0;i<mProductList.size();i++){
                    if(id.equals(mProductList.get(i).getId())){

                        mProductList.get(i).setId(jArray.get(0).toString());

                        mProductList.get(i).setMillis(tryParse(jArray.get(1).toString()));

                        mProductList.get(i).setDate(tryParse(jArray.get(1).toString()));

                        mProductList.get(i).setImageUrl(jArray.get(2).toString());

                        mProductList.get(i).setNotSent(false);

                        adapter.notifyItemChanged(i);

                        break;
                    }
                }

                // Cleared only on success, so the retry path below uploads the image again.
                img=null;

            } catch (JSONException e) {

                // Only "error1" gives up: the user sees an error and the local copy is removed.
                // Any other reply that is not an array retries every second with the same id and
                // image.
                if(response.equals("error1")){
                    ShowMessage(getString(R.string.errorsendingmessage), R.drawable.ic_error);
                    for(int i = 0;i<mProductList.size();i++){
                        if(id.equals(mProductList.get(i).getId())){
                            mProductList.remove(i);
                            adapter.notifyItemRemoved(i);
                            // at index 0 the neighbour that moved into it is redrawn
                            adapter.notifyItemChanged(Math.max(i-1, 0));
                            break;
                        }
                    }

                } else {

                    SendMessage(msg,img,id,1000);

                }

                e.printStackTrace();

            }
        }
    }
}
