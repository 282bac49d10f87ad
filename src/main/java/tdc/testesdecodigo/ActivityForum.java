/*
 * Shows a paged list of forum topics loaded from the server and lets the user post a new topic
 * with an optional image. GetPerguntas schedules a GetPerguntas task, which posts an item offset
 * and, in "my topics" mode, the user's uid; SetList then parses the JSON "result" array into
 * ItemsTopics rows. A page-0 load replaces the list and builds a new AdapterForum, while later
 * pages replace the trailing loading row with the new items. mProductList is shared with the
 * adapter, so every change to it is followed by a matching notify call. The draft topic text and
 * image are kept in prefsPerfil under "topictext" and "topicimage", so they outlive the dialog.
 */
package tdc.testesdecodigo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on ActivityHome for InflateLayout, prefsPerfil, ShowMessage, the drawer fields, URL and
 * the image helpers used below.
 */
public class ActivityForum extends ActivityHome {

    private AdapterForum adapter;
    /**
     * The same list instance is handed to every AdapterForum built in SetList, so it must only be
     * changed on the UI thread and followed by a notify call. While a next page loads, its last
     * element is a placeholder row built with ItemsTopics(false, true).
     */
    private List<ItemsTopics> mProductList = new ArrayList<>();
    private RecyclerView lvProduct;
    private LinearLayout loadingPannel, noMessages;
    /**
     * Holds the fetch in flight, so a new request can cancel the previous one before starting.
     */
    GetPerguntas getPerguntas;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LinearLayoutManager mLayoutManager;
    private AdapterForum.OnItemClickListener onClickListener;
    private AdapterForum.OnLoadMoreListener onLoad;
    /**
     * minhas switches the request to the user's own topics. buttonHiden records the button's
     * current state, so the scroll listener animates only when that state changes.
     */
    boolean minhas, buttonHiden= false;
    /**
     * Static so they can be set without a reference to this instance. onResume applies each
     * pending id once and then clears it.
     */
    static boolean bloqueado, liked;
    static String bloquedId, likeId, deletedId;
    static int likes;
    Button novapergunta;

    /**
     * Image attached to the draft, shared by the dialog, onActivityResult and SendQuestion; null
     * means no image.
     */
    Bitmap bitmap;
    RelativeLayout imagepannel;
    TextView adicionar;
    ImageView image;

    @Override
    protected void onCreate(Bundle savedInstancesState){

        super.onCreate(savedInstancesState);

        InflateLayout(R.layout.activity_forum, getString(R.string.sala_estudo), true);

        //initiate SwipeRefreshLayout
        (mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout)).setColorSchemeResources(R.color.colorPrimary);

        //Setup RecycleView
        (lvProduct = findViewById(R.id.listview)).setHasFixedSize(true);
        // Adds dividers of itemDividerSize between rows.
        lvProduct.addItemDecoration(new SimpleItemDecoration(getResources().getDimension(R.dimen.itemDividerSize), true));
        mLayoutManager = new LinearLayoutManager(getApplicationContext());
        lvProduct.setLayoutManager(mLayoutManager);

        //LoadingDots
        loadingPannel = findViewById(R.id.loadingPanel);

        //No Requestes available layout
        noMessages = findViewById(R.id.noMessages);

        novapergunta = findViewById(R.id.novapergunta);
        // Hides the new-topic button while scrolling down and brings it back on any other scroll
        // event, including dy == 0.
        lvProduct.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if(dy > 0) {
                    if(!buttonHiden) {
                        ButtonAnimation(true);
                    }
                }
                else {
                    if(buttonHiden) {
                        ButtonAnimation(false);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // Pull-to-refresh reloads from offset 0 with no delay, and SetList stops the spinner when
        // the result arrives.
        mSwipeRefreshLayout.setOnRefreshListener(() -> GetPerguntas(0, 0));

        // Opens the tapped topic and first cancels any notification whose id is the topic id run
        // through tryParse. The photo goes through the static ActivityForumTopic.foto, and the
        // other fields go as intent extras.
        onClickListener = position -> {

            if (mProductList != null) {

                // Ignores positions past the end of the list, such as a tap on a row that has just
                // been removed.
                if (position < mProductList.size()) {

                    NotificationManager notif = (NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
                    notif.cancel(tryParse(mProductList.get(position).getId()));

                    final Intent intent = new Intent(getApplicationContext(), ActivityForumTopic.class);

                    ActivityForumTopic.foto = mProductList.get(position).getFoto();

                    intent.putExtra("id", mProductList.get(position).getId());
                    intent.putExtra("userid", mProductList.get(position).getUser());
                    intent.putExtra("nome", mProductList.get(position).getNome());
                    // The date extra is the display text from CalculateTime, not the raw
                    // timestamp.
                    intent.putExtra("date", CalculateTime(mProductList.get(position).getMillis(), mProductList.get(position).getDate()));
                    intent.putExtra("pergunta", mProductList.get(position).getPergunta());
                    intent.putExtra("bloqueado", mProductList.get(position).getBloqueado());
                    intent.putExtra("bloqueado_mod", mProductList.get(position).getBloqueadomod());
                    intent.putExtra("liked", mProductList.get(position).getLiked());
                    intent.putExtra("likes", tryParse(mProductList.get(position).getLikes()));
                    intent.putExtra("image", mProductList.get(position).getImage());
                    intent.putExtra("mod", mProductList.get(position).getMod());
                    intent.putExtra("gender", mProductList.get(position).getGender());
                    intent.putExtra("banned", mProductList.get(position).getBanned());
                    intent.putExtra("premium", mProductList.get(position).getPremium());
                    startActivity(intent);
                }
            }
        };

        //Load the next page when the list reaches its end
        onLoad = () -> {

            //add progress item
            mProductList.add(new ItemsTopics(false, true));
            // The requested page is the placeholder's index, which is the count of real topics
            // already loaded. For example, with 20 topics loaded the placeholder goes at index 20
            // and offset 20 is requested.
            adapter.notifyItemInserted(mProductList.size() - 1);
            GetPerguntas(mProductList.size()-1, 0);
        };

        // Initial load, which shows loadingPannel because the list is still empty.
        GetPerguntas(0, 0);
        novapergunta.setOnClickListener(view -> {

            // Posting needs a saved profile name, which SendQuestion also sends as "name".
            if(!prefsPerfil.getString("nome", "").equals("")) {
                NovaPergunta();
            }
            else {
                ShowMessage(getString(R.string.toocreatetopic), R.drawable.ic_warning);
            }
        });


        // The rules notice appears on every launch until the user confirms it once, which stores
        // "forumrules" as true.
        if(!prefsPerfil.getBoolean("forumrules",false)){
            ShowMessage(getString(R.string.readforumrules), R.drawable.ic_warning, new DialogButtons(getString(R.string.readandunderstood), view ->{
                SharedPreferences.Editor editor = prefsPerfil.edit();
                editor.putBoolean("forumrules", true);
                editor.apply();}));
        }

    }

    /**
     * Slides the button by round(xdpi / 160 * 100) pixels; for example, an xdpi of 320 gives 200.
     * A TranslateAnimation moves only what is drawn, not the view's touch area, so the button is
     * also disabled while hidden to keep the off-screen button from taking taps. setFillAfter
     * keeps it drawn at the end position.
     */
    void ButtonAnimation(boolean hide){

        float fromY, toY;
        // Set before the animation starts, so further scroll events in the same direction do not
        // restart it.
        buttonHiden = hide;

        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();

        if(hide){

            toY = Math.round((float)dm.xdpi / DisplayMetrics.DENSITY_DEFAULT * 100);
            fromY = 0;

            novapergunta.setEnabled(false);
            novapergunta.setClickable(false);
        }
        else {

            fromY = Math.round((float) dm.xdpi / DisplayMetrics.DENSITY_DEFAULT * 100);
            toY = 0;

            novapergunta.setEnabled(true);
            novapergunta.setClickable(true);
        }

        TranslateAnimation animate = new TranslateAnimation(
                0,
                0,
                fromY,
                toY);

        animate.setDuration(300);
        animate.setFillAfter(true);
        novapergunta.startAnimation(animate);
    }

    @Override
    public void onBackPressed() {

        // Back first closes the drawer, then scrolls to the top if the first fully visible row is
        // past index 2, and only then closes the activity.
        if (mDrawerLayout.isDrawerOpen(Gravity.START))
            mDrawerLayout.closeDrawers();
        else if (mLayoutManager.findFirstCompletelyVisibleItemPosition() > 2) lvProduct.smoothScrollToPosition(0);
        else CloseActivity();
    }

    /**
     * "My topics" is offered only when an email is saved. The info item is turned into an overflow
     * entry titled with the rules string.
     */
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu, menu);

        MenuItem item = menu.findItem(R.id.action_minhas);
        item.setVisible(!prefsPerfil.getString("email", "").equals(""));

        item = menu.findItem(R.id.action_todas);
        item.setVisible(true);

        item = menu.findItem(R.id.action_info);
        item.setVisible(true);
        item.setShowAsAction(0);
        item.setTitle(getString(R.string.rules));
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        // Lets the drawer toggle handle the home button before the switch below.
        if (mDrawerToggle.onOptionsItemSelected(item)) return true;

        item.setChecked(true);

        // Both filter options clear the list before reloading, so GetPerguntas sees an empty list
        // and shows the loading panel. Any other unhandled item closes the activity.
        switch (item.getItemId()) {
            case R.id.action_minhas:
                minhas = true;
                mProductList.clear();
                adapter.notifyDataSetChanged();
                GetPerguntas(0, 0);
                break;
            case R.id.action_todas:
                minhas = false;
                mProductList.clear();
                adapter.notifyDataSetChanged();
                GetPerguntas(0, 0);
                break;
            case R.id.action_info:
                ShowMessage(getString(R.string.rules), getString(R.string.regras_salaestudo));
                break;

            default:
                CloseActivity();
                break;
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Applies changes recorded while another screen was in front. Each id is cleared so it is
        // applied only once.
        if(deletedId != null){
            RemoverPergunta(deletedId);
            deletedId = null;
        }

        if(bloquedId != null){
            AtualizarBloqueado(bloquedId, bloqueado);
            bloquedId = null;
        }

        if(likeId != null){
            AtualizarLike(likeId, liked, likes);
            likeId = null;
        }

    }

    /**
     * page is an item offset and delay is in seconds; for example, delay 5 waits 5000 ms. The
     * loading panel appears only when the list is empty, not when appending a page.
     */
    void GetPerguntas(int page, int delay) {

        if(mProductList.size() == 0)
            loadingPannel.setVisibility(View.VISIBLE);

        // The Handler is bound to the calling (UI) thread, so the task is created and started
        // there.
        new Handler().postDelayed(() -> {

            if (getPerguntas != null) {
                // A cancelled AsyncTask does not run onPostExecute, so a stale response cannot
                // overwrite the list.
                getPerguntas.cancel(true);
                getPerguntas = null;
            }

            getPerguntas = new GetPerguntas(page);
            getPerguntas.execute();

        }, delay * 1000);
    }

    /**
     * Builds the new-topic dialog and restores any saved draft. The image views go into fields
     * because onActivityResult fills them in after the crop step.
     */
    @SuppressLint("ClickableViewAccessibility")
    void NovaPergunta() {

        @SuppressLint("InflateParams") final View view = getLayoutInflater().inflate(R.layout.dialog_createtopic, null);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        EditText pergunta = view.findViewById(R.id.pergunta);
        final TextView contador =view.findViewById(R.id.contador);
        adicionar = view.findViewById(R.id.adicionar);
        imagepannel = view.findViewById(R.id.imagepannel);
        image = view.findViewById(R.id.image);
        ImageButton del = view.findViewById(R.id.del);
        Button enviar =  view.findViewById(R.id.enviar);
        Button cancelar = view.findViewById(R.id.cancelar);

        pergunta.setText(prefsPerfil.getString("topictext", ""));

        // The draft image is stored as a Base64 string and is decoded back into bitmap, so sending
        // works without picking the image again.
        if(!prefsPerfil.getString("topicimage", "").equals("")){

            byte[] decodedString = Base64.decode(prefsPerfil.getString("topicimage", ""), Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            adicionar.setVisibility(View.GONE);
            imagepannel.setVisibility(View.VISIBLE);
            image.setImageBitmap(bitmap);
            ImageTransition(image, bitmap);
        }

        pergunta.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {}
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Every edit also saves the full text as the draft, so closing the dialog
                        // or the app keeps it.
                        contador.setText(s.length() + "/750");
                        SharedPreferences.Editor editor = prefsPerfil.edit();
                        editor.putString("topictext", pergunta.getText().toString());
                        editor.apply();
                    }
                });

        dialog.setView(view);
        dialog.setCancelable(true);
        final AlertDialog alert = dialog.create();
        // The window exists only after create(), so the animation and transparent background are
        // set between create() and show().
        alert.getWindow().getAttributes().windowAnimations = R.style.WindowAnimation;
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        adicionar.setOnClickListener(v -> LoadImage());

        // Opens the attached image full screen, passing it through the static
        // ActivityOpenPhoto.bitmap.
        imagepannel.setOnClickListener(v -> {
            ActivityOpenPhoto.bitmap = bitmap;
            startActivity(new Intent(getApplicationContext(), ActivityOpenPhoto.class));

        });

        // Removing the image clears both the field and the stored draft image; the draft text is
        // kept.
        del.setOnClickListener(v -> {
            bitmap = null;
            adicionar.setVisibility(View.VISIBLE);
            imagepannel.setVisibility(View.GONE);
            SharedPreferences.Editor editor = prefsPerfil.edit();
            editor.putString("topicimage", "");
            editor.apply();
        });

        enviar.setOnClickListener(v -> {
            // A blank or whitespace-only text blocks sending, even with an image attached.
            if (!pergunta.getText().toString().trim().equals(""))
            {
                LoadingWindow();
                // The uid is read now, and the text is captured in the SendQuestion constructor on
                // the UI thread. onPostExecute closes progressDialog in both the success and the
                // failure case.
                new SendQuestion(prefsPerfil.getString("uid", ""), pergunta, alert).execute();
            }
        });

        cancelar.setOnClickListener(v ->
        {
            HideKeyboard(getWindow().getDecorView());
            alert.cancel();
        });

        // Runs for the cancel button, back or an outside touch. If text or an image is left, the
        // user is asked about the draft: "yes" does nothing because the draft is already stored,
        // and "no" clears both keys.
        alert.setOnCancelListener(dialogInterface -> {

            if(!pergunta.getText().toString().equals("") || bitmap != null)
            {
                ShowMessage(getString(R.string.save), getString(R.string.savetopicasdraft), R.drawable.ic_warning, new DialogButtons(getString(R.string.yes), v ->
                {

                }), new DialogButtons(getString(R.string.no), v -> {
                    SharedPreferences.Editor editor = prefsPerfil.edit();
                    editor.putString("topictext", "");
                    editor.putString("topicimage", "");
                    editor.apply();
                }));
            }
        });

        // Focuses the text box and asks for the soft keyboard when the dialog opens.
        pergunta.requestFocus();
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alert.show();
    }

    /**
     * Android 13 and later need READ_MEDIA_IMAGES, and older versions need READ_EXTERNAL_STORAGE.
     * Without the permission only a request is made, and onRequestPermissionsResult calls this
     * method again once it is granted.
     */
    void LoadImage(){

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 1);
            else startActivityForResult(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
        }
        else{

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            else startActivityForResult(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
        }
    }

    /**
     * Two steps share this callback. Code 1 is the gallery pick, whose URI goes to
     * ActivityCropPhoto; code 2 is the crop result, whose "image" extra names a file in the app's
     * private storage.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK with null data also falls through to the error branch below, because OK is not
        // RESULT_CANCELED. A plain cancel shows nothing.
        if (resultCode == Activity.RESULT_OK && data != null) {

            if (requestCode == 1) {

                Uri selectedImage = data.getData();

                if (selectedImage != null) {

                    Intent intent = new Intent(getBaseContext(), ActivityCropPhoto.class);
                    intent.putExtra("uri", selectedImage.toString());
                    intent.putExtra("code", 2);
                    startActivityForResult(intent, 2);
                }
            }
            else if (requestCode == 2) {

                String url = data.getStringExtra("image");

                try (FileInputStream is = openFileInput(url)) {
                    // The decoded file is passed to CompressBitmap with 1024 before it is shown
                    // and stored.
                    bitmap = CompressBitmap(BitmapFactory.decodeStream(is), 1024);
                } catch (Exception e) {
                    e.printStackTrace();
                    // no picture to show or keep as a draft
                    ShowMessage(getString(R.string.cannotopenphoto), R.drawable.ic_error);
                    return;
                }

                adicionar.setVisibility(View.GONE);
                imagepannel.setVisibility(View.VISIBLE);
                image.setImageBitmap(bitmap);

                // Saves the image as the draft string, so reopening the dialog restores it.
                SharedPreferences.Editor editor = prefsPerfil.edit();
                editor.putString("topicimage", getStringImage(bitmap));
                editor.apply();
                ImageTransition(image, bitmap);
            }
        }
        else if(resultCode != RESULT_CANCELED) ShowMessage(getString(R.string.cannotopenphoto), R.drawable.ic_error);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Matches request code 1 from LoadImage and retries only when the first permission was
        // granted.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            LoadImage();
    }

    /**
     * Posts the new topic. On success it inserts the topic at the top locally instead of reloading
     * the list.
     */
    private class SendQuestion extends AsyncTask<String, Void, String> {

        String id, message;
        RequestHandler rh = new RequestHandler();
        EditText editText;
        AlertDialog alert;

        SendQuestion(String id, final EditText editText, final AlertDialog alert)
        {

            this.id = id;
            this.editText = editText;
            // The message is read here because the EditText must not be touched from
            // doInBackground.
            message = editText.getText().toString();

            this.alert = alert;
        }

        @Override
        protected String doInBackground(String... strings) {

            HashMap<String, String> data = new HashMap<>();

            data.put("id", id);
            data.put("pass", prefsPerfil.getString("pass", ""));
            data.put("name", prefsPerfil.getString("nome", ""));
            data.put("message", message.trim());

            // bitmap is read when the task runs, so an image removed before then is not sent.
            if(bitmap != null) data.put("image", getStringImage(bitmap));

            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_pergunta.php", data);
        }

        @Override
        protected void onPostExecute(String out) {

            progressDialog.cancel();

            try {
                // The reply must be a JSON array. Its first two elements fill the same constructor
                // slots that SetList fills from "uid" and "imageurl". A non-JSON reply shows an
                // error and leaves the dialog and draft as they are.
                JSONArray result = new JSONArray(out);

                mProductList.add(0, new ItemsTopics(result.get(0).toString(), result.get(1).toString(), id, prefsPerfil.getString("nome", ""), isAdmin + "", isMod + "", "", prefsPerfil.getString("genero", ""), isPremium + "", message, 0, "false", "false", 0, 0, "", "0", (bitmap == null) ? "" : "true", "", tryParse(prefsPerfil.getString("forumrank", "0")), prefsPerfil, "", "", false));
                adapter.notifyItemInserted(0);

                lvProduct.smoothScrollToPosition(0);
                noMessages.setVisibility(View.GONE);

                HideKeyboard(editText);
                // Clearing bitmap and the text before alert.cancel() means the cancel listener
                // finds an empty draft and skips the save prompt.
                bitmap = null;

                editText.setText("");
                alert.cancel();

                SharedPreferences.Editor editor = prefsPerfil.edit();
                editor.putString("topicimage", "");
                editor.putString("topictext", "");
                editor.apply();

                ShowMessage(getString(R.string.topiccreatedsuccessfully), R.drawable.ic_verified);
            } catch (JSONException e) {
                ShowMessage(getString(R.string.cannotpublishtopic), R.drawable.ic_error);
                e.printStackTrace();
            }
        }
    }

    /**
     * page 0 replaces the whole list and builds a new adapter; a higher page appends to it. The
     * JSON is parsed before the list is touched, so a malformed reply leaves the list unchanged.
     */
    void SetList(String outputCliente, final int page) {

        noMessages.setVisibility(View.GONE);

        try {
            JSONObject mainObj = new JSONObject(outputCliente);
            JSONArray cliente = mainObj.getJSONArray("result");

            int previousSize = mProductList.size(), currentSize;
            int maxLength = cliente.length();
            if (page > 0) {

                // Drops the loading placeholder that onLoad appended.
                mProductList.remove(mProductList.size() - 1);
                adapter.notifyItemRemoved(mProductList.size());
            }
            else if(adapter != null){

                // Clears the list only when an adapter exists; on the very first load there is
                // nothing to clear.
                mProductList.clear();
                adapter.notifyItemRangeRemoved(0, previousSize);
            }

            //add items one by one
            for (int i = 0; i < maxLength; i++) {

                if(getApplicationContext() == null) continue;

                JSONObject jsonChildNode = cliente.getJSONObject(i);

                // Each row carries the same total count, so the subtitle ends up with the last
                // row's value.
                SetSubtitle(jsonChildNode.getString("total") + " Tópicos");

                mProductList.add(new ItemsTopics(jsonChildNode.getString("uid"), jsonChildNode.getString("imageurl"), jsonChildNode.getString("userid"), jsonChildNode.getString("nome"), jsonChildNode.getString("admin"), jsonChildNode.getString("mod"), jsonChildNode.getString("banned"), jsonChildNode.getString("gender"), jsonChildNode.getString("premium"), jsonChildNode.getString("texto"), tryParse(jsonChildNode.getString("date")), jsonChildNode.getString("bloqueado"), jsonChildNode.getString("bloqueado_mod"), tryParse(jsonChildNode.getString("millis")), tryParse(jsonChildNode.getString("lastactive")), jsonChildNode.getString("likedby"), jsonChildNode.getString("respostas"), jsonChildNode.getString("image"), jsonChildNode.getString("views"), tryParse(jsonChildNode.getString("forumrank")), prefsPerfil,"", "", false));
            }

            if (page > 0) {

                // Example: 20 topics plus the placeholder give previousSize 21; after the removal
                // 20 remain, and 10 new rows make currentSize 30. That is 10 insertions starting
                // at index 20.
                currentSize = mProductList.size();
                // previousSize still counted the loading row removed above
                adapter.notifyItemRangeInserted(previousSize - 1, currentSize - previousSize + 1);
            }
            else {
                // Each page-0 load attaches a fresh adapter to the shared list and reveals the
                // new-topic button.
                adapter = new AdapterForum(this, mProductList, onLoad, onClickListener, null, null, "", "", lvProduct, "perguntas", null);
                lvProduct.setAdapter(adapter);
                novapergunta.setVisibility(View.VISIBLE);
            }

            adapter.setLoaded();

            // An empty page means no topics remain at this offset, so the adapter is told to stop
            // loading more.
            if (maxLength == 0) adapter.cantLoad();

            if (mProductList.size() == 0) noMessages.setVisibility(View.VISIBLE);
            loadingPannel.setVisibility(View.GONE);
            mSwipeRefreshLayout.setRefreshing(false);

        } catch (JSONException e) {
            // A parse failure retries the same offset after 5 seconds, and keeps retrying for as
            // long as parsing fails. The loading panel and any placeholder stay in place
            // meanwhile.
            GetPerguntas(page, 5);
            e.printStackTrace();
            Log.d("fodase", "Erro: " + e.toString());
        }
    }

    /**
     * Removes every row whose id matches. Rows with a null id, such as placeholders, are skipped.
     */
    void RemoverPergunta(String id) {

        for (int j = 0; j < mProductList.size(); j++) {

            if (mProductList.get(j).getId() != null && mProductList.get(j).getId().equals(id)) {
                mProductList.remove(j);
                adapter.notifyItemRemoved(j);
            }
        }
    }

    /**
     * Updates the blocked flag in place and redraws only the matching row.
     */
    void AtualizarBloqueado(String id, boolean bloqueado) {

        for (int j = 0; j < mProductList.size(); j++) {

            if (mProductList.get(j).getId() != null && mProductList.get(j).getId().equals(id)) {
                mProductList.get(j).setBloqueado(bloqueado);
                adapter.notifyItemChanged(j);
            }
        }
    }

    /**
     * Copies the like state and count from the topic screen into the matching row and redraws it.
     */
    void AtualizarLike(String id, boolean liked, int likes) {

        for (int j = 0; j < mProductList.size(); j++) {

            if (mProductList.get(j).getId() != null && mProductList.get(j).getId().equals(id)) {
                mProductList.get(j).setLiked(liked);
                mProductList.get(j).setLikes(likes);
                adapter.notifyItemChanged(j);
            }
        }
    }

    /**
     * page is sent as the item offset. In minhas mode the user's uid is added to restrict the
     * results to their own topics.
     */
    private class GetPerguntas extends AsyncTask<String, Void, String> {

        int page;
        RequestHandler rh = new RequestHandler();

        GetPerguntas(int pagina) {
            page = pagina;
        }

        @Override
        protected String doInBackground(String... strings) {

            final HashMap <String, String> data = new HashMap <> ();

            data.put("page",""+page);
            if(minhas) data.put("id", prefsPerfil.getString("uid", ""));
            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_perguntas.php", data);
        }

        @Override
        protected void onPostExecute(String out) {
            // Hands the raw response to SetList with the offset it was requested for.
            if(getApplicationContext() != null) SetList(out, page);
        }
    }
}
