/*
 * Shows a one-to-one chat with the user whose uid arrives in the intent, keeping the messages in a
 * list drawn by a reversed RecyclerView so the newest sits at index 0 at the bottom. Loads go
 * through GetMessages(page, delay), which schedules a GetMessages task on the shared handler. A
 * page-0 reply first updates the partner's header data in SetList2 and then rebuilds the adapter
 * in SetList, while later pages replace the loading row that onLoad appended. Sending inserts a
 * local item under a random temporary id, and the SendMessage task then swaps in the server's id,
 * time and image URL or retries. Picking an image runs through a permission check, the gallery
 * picker and a crop screen before it triggers the send button.
 */
package tdc.testesdecodigo;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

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

public class ActivityChat extends ActivityHome {

    /**
     * Cropped and compressed image waiting to go out with the next send; the image button only
     * opens the picker while this is null, and every send click clears it, whether it sent or was
     * refused because of a block.
     */
    private Bitmap resultBitmap;

    /**
     * Load task currently in flight; GetMessages(int, int) cancels it before starting the next
     * one, so this method never leaves two loads running.
     */
    GetMessages getMessages;
    /**
     * Posts the loads, so onDestroy can drop the one still pending.
     */
    Handler handler = new Handler();

    Button send, imageButton;

    EditText message;

    /**
     * Newest message at index 0; older pages are appended at the end, where a loading row built by
     * ItemsChat(true) sits while a further page is requested.
     */
    private List<ItemsChat> mProductList = new ArrayList<>();
    /**
     * Stays null until the first page-0 reply is parsed, which is why the send, receive and
     * keyboard code check it before notifying.
     */
    private AdapterChatMessages adapter;

    private RecyclerView lvProduct;

    /**
     * Handed to the adapter, which calls it when the user reaches the oldest loaded message.
     */
    private AdapterChatMessages.OnLoadMoreListener onLoad;

    /**
     * Kept in a field so the Target object outlives DownloadImage while Picasso is still loading
     * into it.
     */
    Target target;

    /**
     * Partner's profile picture, used for the menu icon, the header image and the profile view;
     * static, so it is shared across instances until onDestroy clears it.
     */
    static Bitmap bitmap;

    /**
     * Set by the layout listener at the end of onCreate and read by the scroll listener to decide
     * whether to hide the keyboard.
     */
    private boolean keyboardShown = false;

    // The create-profile dialog was shown, so onCreate fetched nothing
    private boolean profileAsked = false;

    LinearLayout msgPannel, loadingPannel;

    RelativeLayout noMessages;

    TextView divider;

    MenuItem item, blockUserItem;

    /**
     * Static reference to the open chat screen, set in onCreate and cleared in onDestroy.
     */
    static ActivityChat instance;

    CircleImageView img, pic;

    private DeleteCommentCallback deleteCallback;

    private BlockCallback blockCallback;

    /**
     * lastactive, millis and name start as intent extras and are overwritten by each page-0 reply
     * in SetList2.
     */
    String lastactive, millis, name, gender = "", uid;

    /**
     * iblocked means the current user has blocked the partner, heblocked the reverse; both come
     * from SetList2, and iblocked is also flipped by blockCallback.
     */
    boolean isMod, iblocked, heblocked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        InflateLayout(R.layout.activity_chat, getString(R.string.chat), false);

        // Published first, so the static reference is available as soon as the screen exists.
        instance = this;

        uid = getIntent().getStringExtra("uid");
        name = getIntent().getStringExtra("name");
        lastactive = getIntent().getStringExtra("lastactive");
        millis = getIntent().getStringExtra("millis");
        isMod = getIntent().getBooleanExtra("isMod", false);
        gender = getIntent().getStringExtra("gender");

        msgPannel = findViewById(R.id.msgPannel);
        divider = findViewById(R.id.divider);
        loadingPannel = findViewById(R.id.loadingPanel);
        noMessages = findViewById(R.id.noMessages);
        img = findViewById(R.id.img);
        pic = findViewById(R.id.pic);

        lvProduct = findViewById(R.id.listview);
        lvProduct.setHasFixedSize(true);
        lvProduct.addItemDecoration(new SimpleItemDecoration(getResources().getDimension(R.dimen.marginchat), true));

        LinearLayoutManager llm = new LinearLayoutManager(this);
        // Reverse layout puts index 0 at the bottom, so inserting at 0 and scrolling to position 0
        // always shows the latest message.
        llm.setReverseLayout(true);
        lvProduct.setLayoutManager(llm);

        // Without a profile, onResume asks for one and fetches once it is made
        if (!prefsPerfil.getString("nome", "").equals(""))
            GetMessages(0, 0);

        lvProduct.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                        // A negative dy scrolls toward the top of the screen, where older messages
                        // sit in this reversed list, so reading back hides an open keyboard.
                        if (dy < 0 && keyboardShown)
                            HideKeyboard(getWindow().getDecorView());
                    }

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                    }
                });

        // The stored profile picture is a Base64 string; it is decoded to bytes and then to a
        // bitmap for the own-avatar view.
        if (prefsPerfil.getString("image", null) != null) {
            byte[] encodeByte = Base64.decode(prefsPerfil.getString("image", ""), Base64.DEFAULT);
            pic.setImageBitmap(BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length));
        }

        send = findViewById(R.id.send);

        imageButton = findViewById(R.id.image);

        imageButton.getBackground().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

        message = findViewById(R.id.message);

        send.setOnClickListener(view -> {
            // A block in either direction refuses the send and drops any attached image, so it is
            // not sent later by accident.
            if (iblocked) {
                ShowMessage(getString(R.string.tousechatunblockfirst));
                resultBitmap = null;
            } else if (heblocked) {
                ShowMessage(getString(R.string.cantsendmessage));
                resultBitmap = null;
            } else {
                String text = message.getText().toString().trim();
                // Trimmed text or an image is enough; whitespace-only text with no image does
                // nothing.
                if (!text.equals("") || resultBitmap != null) {

                    // Temporary id that lets SendMessage find this item again when the server
                    // replies with the real id.
                    String id = randomString();
                    // Seconds since the epoch, converted through a string to int; for example
                    // 1234567890123 ms becomes 1234567890.
                    int time = tryParse(Long.toString(Calendar.getInstance(Locale.getDefault()).getTimeInMillis() / 1000));

                    // Inserted before the request is made, so the message shows at once and is
                    // updated in place when the reply arrives.
                    mProductList.add(0, new ItemsChat(
                            id, "", "", time, time,
                            text, 0, resultBitmap != null,
                            true, 0, false, "", prefsPerfil));

                    mProductList.get(0).setImg(resultBitmap);

                    message.setText("");
                    noMessages.setVisibility(View.GONE);

                    lvProduct.scrollToPosition(0);
                    if (adapter != null) {
                        adapter.notifyItemInserted(0);
                        // Re-binds the message that was newest until now, at index 1, against its
                        // new neighbour.
                        adapter.notifyItemChanged(1);
                    }
                    if (ActivityChatMessages.instance != null)
                        ActivityChatMessages.instance.AddMessage(text, uid, name, "1", true);

                    // Delay 0 posts the task to run on the next turn of this thread's loop.
                    SendMessage(text, resultBitmap, id, 0);
                    // The task keeps its own reference to the image, so clearing the field here
                    // only resets the screen's pending attachment.
                    resultBitmap = null;
                }
            }
        });

        message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The send button and the image button swap places: an empty field offers only the
                // image button, any text offers only send.
                if (s.length() != 0) {
                    send.setVisibility(View.VISIBLE);
                    imageButton.setVisibility(View.GONE);
                } else {
                    send.setVisibility(View.GONE);
                    imageButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        imageButton.setOnClickListener(view -> {
            if (resultBitmap == null)
                LoadImage();
        });

        // Without both extras the subtitle waits for SetList2 on the page-0 reply.
        if (millis != null && lastactive != null)
            BuildSubTitle(millis, lastactive, gender);

        // Appends the loading row at the end, then requests with a page value equal to the number
        // of messages already held; for example, 20 messages plus the row give size 21, so page 20
        // is sent.
        onLoad = () -> {
            mProductList.add(new ItemsChat(true));
            adapter.notifyItemInserted(mProductList.size() - 1);
            GetMessages(mProductList.size() - 1, 0);
        };

        // On success the conversation list is told which uid was deleted through a static field
        // before the screen closes.
        deleteCallback = (result, reportTime) -> {
            if (result.equals("ok")) {
                ActivityChatMessages.deletedId = uid;
                CloseActivity();
            } else
                ShowMessage(getString(R.string.errordeletingconversation), R.drawable.ic_error);
        };

        blockCallback = (result, blocked) -> {
            if (result.equals("ok")) {
                // The new block state is the negation of the flag the callback reports; the
                // failure text depends on the current iblocked.
                iblocked = !blocked;
                SetFooters();
            } else {
                if (iblocked) ShowMessage(getString(R.string.errorunblockinguser), R.drawable.ic_error);
                else ShowMessage(getString(R.string.errorblockinguser), R.drawable.ic_error);
            }
        };

        final RelativeLayout activityRootView = findViewById(R.id.activityRoot);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                () -> {
                    Rect r = new Rect();
                    //r will be populated with the coordinates of your view that area still visible.
                    activityRootView.getWindowVisibleDisplayFrame(r);

                    // Height of the root minus the bottom of the visible frame; for example, a
                    // 2000 px root with a visible bottom at 1200 gives 800, above the 300 px
                    // threshold.
                    int heightDiff = activityRootView.getRootView().getHeight() - r.bottom;
                    if (heightDiff > activityRootView.getRootView().getHeight() * 0.15) { // if more than 15% of the screen, its probably a keyboard...
                        if (!keyboardShown) {
                            keyboardShown = true;
                            lvProduct.scrollToPosition(0);
                            noMessages.setVisibility(View.GONE);
                        }
                        //ok now we know the keyboard is up...
                    } else {
                        keyboardShown = false;
                        // ok now we know the keyboard is down...
                        if (mProductList.size() <= 0 && adapter != null)
                            noMessages.setVisibility(View.VISIBLE);
                    }
                });
    }


    void SendMessage(String msgs, Bitmap img, String id, int delay) {
        // A new Handler on the calling thread runs the task after delay ms; SendMessage's retry
        // path uses 1000.
        new Handler().postDelayed(() -> new SendMessage(msgs, id, img).execute(), delay);
    }

    @Override
    public void onResume() {
        super.onResume();
        message.clearFocus();
        // Static flag true only between onResume and onPause or onDestroy.
        running = true;
        // With no profile name, a dialog offers to create one or to leave; profileAsked then makes
        // the next resume with a name load page 0, since onCreate skipped it.
        if (prefsPerfil.getString("nome", "").equals("")) {
            ShowMessage(getString(R.string.tousechatcreateprofile), R.drawable.ic_warning,
                    new DialogButtons(getString(R.string.createprofile), view -> {
                        Intent profileActivity = new Intent(this, ActivityProfile.class);
                        profileActivity.putExtra("register", true);
                        startActivity(profileActivity);
                    }),
                    new DialogButtons(getString(R.string.exit), view -> CloseActivity()));
            profileAsked = true;
        } else if (profileAsked) {
            profileAsked = false;
            GetMessages(0, 0);
        }

        NotificationManager notificationManager = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification whose id is derived from the partner uid's hash.
        notificationManager.cancel(tryParse((uid.hashCode())));
    }

    static boolean running;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A pending or running load would keep retrying every 5 s for the closed screen
        handler.removeCallbacksAndMessages(null);
        if (getMessages != null) getMessages.cancel(true);
        instance = null;
        // the partner's picture handed over by the conversation list is this chat's alone
        bitmap = null;
        running = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        running = false;
    }

    void AddNewMessageChat(String id, String user, String msg, String image) {
        // May be called from any thread; all list and view work runs on the UI thread.
        runOnUiThread(() -> {
            // A message already in the list by id is ignored, so a repeated delivery is not shown
            // twice.
            if (!containsId(mProductList, id)) {
                Vibrate();
                String time = Long.toString(Calendar.getInstance(Locale.getDefault()).getTimeInMillis() / 1000);
                // The partner just wrote, so the subtitle is rebuilt with the current time as both
                // values.
                BuildSubTitle(time, time, gender);
                mProductList.add(0, new ItemsChat(
                        id, "", user, tryParse(time), tryParse(time),
                        msg, 0, image.equals("true"), false, 0, false, "",
                        prefsPerfil));
                lvProduct.scrollToPosition(0);
                noMessages.setVisibility(View.GONE);
                if (adapter != null) {
                    adapter.notifyItemInserted(0);
                    adapter.notifyItemChanged(1);
                }
                // A message that arrives while the chat is open is marked read on the server
                // straight away.
                new SetReadChat(id).execute();
            }
        });
    }

    boolean containsId(List<ItemsChat> messages, String id) {
        for (ItemsChat message : messages) {
            // The id argument is the receiver of equals, so an item with a null id counts as no
            // match.
            if (id.equals(message.getId()))
                return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        CloseActivity();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // action_profile falls through to the final return true and does nothing; any unlisted id,
        // including the home button, closes the screen.
        switch (item.getItemId()) {
            case R.id.action_profile:
                break;
            case R.id.viewprofile:
                GetUserInfo(uid, bitmap, false);
                return true;
            case R.id.blockuser:
                LoadingWindow();
                // The current state is passed, and blockCallback flips the footer and the menu
                // title when the server answers.
                BlockUser(uid, iblocked, blockCallback);
                return true;
            case R.id.deleteconversation:
                LoadingWindow();
                DeleteConversation(0, uid, deleteCallback);
                return true;
            default:
                CloseActivity();
                return true;
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        item = menu.findItem(R.id.action_profile);
        // Menu items are kept in fields because DownloadImage and SetFooters update them after the
        // menu exists.
        item.setIcon(getCroppedBitmap(bitmap));
        item.setVisible(true);
        blockUserItem = menu.findItem(R.id.blockuser);
        if (bitmap != null)
            img.setImageBitmap(bitmap);
        return true;
    }

    void LoadImage() {
        // Android 13 and later ask for READ_MEDIA_IMAGES, older versions for
        // READ_EXTERNAL_STORAGE; both use request code 1, and when the grant arrives
        // onRequestPermissionsResult calls this again, which then opens the picker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(ActivityChat.this, android.Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(ActivityChat.this, new String[]{android.Manifest.permission.READ_MEDIA_IMAGES}, 1);
            } else {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
            }
        } else {
            if (ContextCompat.checkSelfPermission(ActivityChat.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(ActivityChat.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            } else {
                startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
            }
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && data != null) {
            // Code 1 is the gallery pick, which hands the URI on to the crop screen; code 3 is the
            // crop screen's reply, naming a file in app-private storage.
            if (requestCode == 1) {
                final Uri imageUri = data.getData();
                if (imageUri != null) {
                    Intent crop = new Intent(getApplicationContext(), ActivityCropPhoto.class);
                    crop.putExtra("uri", imageUri.toString());
                    crop.putExtra("code", 3);
                    startActivityForResult(crop, 3);
                }
            } else if (requestCode == 3) {
                String filePath = data.getStringExtra("image");
                try (FileInputStream is = this.openFileInput(filePath)) {
                    // The decoded bitmap is passed through CompressBitmap with 1024 before it
                    // becomes the pending attachment.
                    resultBitmap = CompressBitmap(BitmapFactory.decodeStream(is), 1024);
                } catch (Exception e) {
                    e.printStackTrace();
                    ShowMessage(getString(R.string.cannotopenphoto), R.drawable.ic_error);
                }
                // Sends right away; if decoding failed, resultBitmap is still null and only
                // whatever text is typed goes out.
                send.callOnClick();
            }
        } else {
            // A cancelled picker or crop is silent; any other failure shows an error.
            if (resultCode != RESULT_CANCELED)
                ShowMessage(getString(R.string.cannotopenphoto), R.drawable.ic_error);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            LoadImage();
    }

    public class SendMessage extends AsyncTask<String, Integer, String> {

        RequestHandler rh = new RequestHandler();
        String msg, id;
        Bitmap img;

        SendMessage(String m, String i, Bitmap b) {
            msg = m;
            id = i;
            img = b;
        }

        @Override
        protected String doInBackground(String... params) {

            HashMap<String, String> data = new HashMap<>();
            // The image field is only added when a bitmap is attached; text is always sent, even
            // if empty.
            if (img != null)
                data.put("image", getStringImage(img));
            data.put("sender", prefsPerfil.getString("uid", ""));
            data.put("pass", prefsPerfil.getString("pass", ""));
            data.put("sendername", prefsPerfil.getString("nome", ""));
            data.put("receiver", uid);
            data.put("message", msg);

            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_chatmessage.php", data);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // A successful reply is a JSON array of the real id, the time in seconds and the
                // image URL.
                JSONArray jArray = new JSONArray(result);
                for (int i = 0; i < mProductList.size(); i++) {
                    if (mProductList.get(i).getId().equals(id)) {
                        // Items are matched by the temporary id; the time value is used for both
                        // millis and date.
                        mProductList.get(i).setId(jArray.get(0).toString());
                        mProductList.get(i).setMillis(tryParse(jArray.get(1).toString()));
                        mProductList.get(i).setDate(tryParse(jArray.get(1).toString()));
                        mProductList.get(i).setImageUrl(jArray.get(2).toString());
                        mProductList.get(i).setNotSent(false);
                        adapter.notifyItemChanged(i);
                        break;
                    }
                }
                img = null;
            } catch (JSONException e) {
                // A non-JSON reply of "error1" removes the unsent message and re-binds the
                // neighbour now at i - 1; any other non-JSON reply retries after one second under
                // the same temporary id and image.
                if (result.equals("error1")) {
                    ShowMessage(getString(R.string.errorsendingmessage), R.drawable.ic_error);
                    for (int i = 0; i < mProductList.size(); i++) {
                        if (mProductList.get(i).getId().equals(id)) {
                            mProductList.remove(i);
                            adapter.notifyItemRemoved(i);
                            adapter.notifyItemChanged(i - 1);
                            break;
                        }
                    }
                } else
                    SendMessage(msg, img, id, 1000);
                e.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
        }
    }

    private class GetMessages extends AsyncTask<String, Void, String> {

        RequestHandler rh = new RequestHandler();
        int page;

        GetMessages(int p) {
            page = p;
        }

        @Override
        protected String doInBackground(String... params) {

            HashMap<String, String> data = new HashMap<>();
            data.put("uid", prefsPerfil.getString("uid", ""));
            data.put("pass", prefsPerfil.getString("pass", ""));
            data.put("target", uid);
            data.put("page", "" + page);
            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_chat.php", data);
        }

        @Override
        protected void onPostExecute(String result) {
            // For page 0, SetList2 must run before SetList, because SetList builds the adapter
            // from the name, millis and lastactive that SetList2 fills in.
            if (getApplicationContext() != null) {
                if (page == 0)
                    SetList2(result);
                SetList(result, page);
            }
        }
    }

    void GetMessages(int page, int delay) {
        // The spinner only shows on an empty list whose empty-state panel is hidden, so a
        // load-more or retry over existing messages shows no spinner.
        if (mProductList.size() == 0 && noMessages.getVisibility() == View.GONE) loadingPannel.setVisibility(View.VISIBLE);
        // Posted on the shared handler so onDestroy can remove a load that has not started yet.
        handler.postDelayed(() -> {
            if (getMessages != null) {
                getMessages.cancel(true);
                getMessages = null;
            }
            getMessages = new GetMessages(page);
            getMessages.execute();
        }, delay);
    }

    void SetList2(String result) {
        try {
            // Reads the partner's data from "result2"; each entry overwrites the fields, so the
            // last one wins.
            JSONArray jArray = new JSONObject(result).getJSONArray("result2");
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject json_data = jArray.getJSONObject(i);
                lastactive = json_data.getString("lastactive");
                millis = json_data.getString("millis");
                name = json_data.getString("name");
                iblocked = json_data.getString("iblocked").equals("1");
                heblocked = json_data.getString("heblocked").equals("1");
                // For moderators the title gets a suffix picked by the gender string, with a
                // neutral form for any other value.
                if (isMod) {
                    if (gender.equals("Feminino"))
                        SetTitle(name + " · " + getString(R.string.moderador_f));
                    else if (gender.equals("Masculino"))
                        SetTitle(name + " · " + getString(R.string.moderador_m));
                    else
                        SetTitle(name + " · " + getString(R.string.moderador));
                } else
                    SetTitle(name);
                BuildSubTitle(millis, lastactive, gender);
                DownloadImage(uid);
                // The message panel stays hidden until the block flags are known, and the block
                // menu title follows iblocked.
                SetFooters();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    void SetList(String result, int page) {
        try {
            JSONArray jArray = new JSONObject(result).getJSONArray("result");
            // s is the size before any change, loading row included, and is used below to compute
            // notify positions.
            int s = mProductList.size();
            if (page > 0) {
                // A later page removes the loading row from the end; page 0 clears the whole list
                // when an adapter already exists.
                mProductList.remove(mProductList.size() - 1);
                adapter.notifyItemRemoved(mProductList.size());
            } else if (adapter != null) {
                mProductList.clear();
                adapter.notifyItemRangeRemoved(0, s);
            }
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject json_data = jArray.getJSONObject(i);
                mProductList.add(new ItemsChat(
                        json_data.getString("id"),
                        json_data.getString("imageurl"),
                        prefsPerfil.getString("uid", "").equals(json_data.getString("user")) ? "" : json_data.getString("user"),
                        tryParse(json_data.getString("date")),
                        tryParse(json_data.getString("millis")),
                        json_data.getString("message"),
                        tryParse(json_data.getString("read_date")),
                        json_data.getString("image").equals("true"),
                        false,
                        tryParse(json_data.getString("lastactive")),
                        json_data.getString("premium").equals("true"),
                        json_data.getString("likedby"),
                        prefsPerfil));
            }
            if (page > 0) {
                // Example: 20 messages plus the loading row give s = 21; after removing the row
                // and adding 10, size is 30, so index 19 is re-bound and 10 rows are inserted from
                // 20.
                adapter.notifyItemChanged(s - 2);
                // s still counted the loading row removed above
                adapter.notifyItemRangeInserted(s - 1, mProductList.size() - s + 1);
            } else {
                // Page 0 always builds a new adapter, which replaces the previous one and its
                // load-more state.
                adapter = new AdapterChatMessages(this, mProductList, onLoad, lvProduct, name, millis, lastactive);
                lvProduct.setAdapter(adapter);
                lvProduct.scrollToPosition(0);
                // Marks the conversation read only when the newest message is the partner's and
                // has no read date.
                if (mProductList.size() > 0 && mProductList.get(0).getUser().equals(uid) && mProductList.get(0).getReadDate() == 0)
                    new SetReadChat(mProductList.get(0).getId()).execute();
            }
            if (mProductList.size() > 0)
                noMessages.setVisibility(View.GONE);
            else
                noMessages.setVisibility(View.VISIBLE);
            // setLoaded lets the adapter ask for more again; an empty page calls cantLoad so
            // scrolling up stops requesting.
            adapter.setLoaded();
            if (jArray.length() == 0)
                adapter.cantLoad();
            loadingPannel.setVisibility(View.GONE);
        } catch (JSONException e) {
            // An unparsable reply retries the same page after 5 s on the shared handler.
            GetMessages(page, 5000);
            e.printStackTrace();
        }
    }

    public void DownloadImage(String uid) {
        // On load, the picture becomes the static bitmap and fills the menu icon and the header
        // image; failures leave both unchanged.
        target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap b, Picasso.LoadedFrom from) {
                bitmap = b;
                item.setIcon(getCroppedBitmap(bitmap));
                img.setImageBitmap(bitmap);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        try {
            // The picture is fetched from profiles/ plus the uid plus .jpg under the base URL, and
            // any exception from starting the load is swallowed.
            PicassoTrustAll.getInstance(getApplicationContext())
                    .load(URL + "profiles/" + uid + ".jpg").into(target);
        } catch (Exception e) {
        }
    }

    void SetFooters() {
        msgPannel.setVisibility(View.VISIBLE);
        blockUserItem.setTitle(getString(iblocked ? R.string.unblock : R.string.block));
    }

    private class SetReadChat extends AsyncTask<String, Void, String> {

        RequestHandler rh = new RequestHandler();
        String id;

        SetReadChat(String i) {
            this.id = i;
        }

        @Override
        protected String doInBackground(String... params) {
            HashMap<String, String> data = new HashMap<>();
            data.put("id", id);
            data.put("uid", prefsPerfil.getString("uid", ""));
            data.put("pass", prefsPerfil.getString("pass", ""));
            data.put("target", uid);

            // Sends the message id together with the partner uid as target, under the current
            // user's credentials.
            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_chatread.php", data);
        }

        @Override
        protected void onPostExecute(String result) {
            // Whatever the server answered, the conversation list is told this partner's messages
            // are read.
            if (ActivityChatMessages.instance != null)
                ActivityChatMessages.instance.SetRead(uid);
        }
    }
}
