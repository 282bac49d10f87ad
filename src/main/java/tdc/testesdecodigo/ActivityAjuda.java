/*
 * Shows one quiz question with its replies, and lets the user post, answer, delete and moderate
 * those replies. The question's image, text and up to three answers come from the intent extras
 * or, if absent, from the category arrays, and the adapter draws them as the list header through
 * CreateHeader. GetRespostas runs a network task whose result goes to SetList2 for page 0, which
 * reads the lock state, and then to SetList, which fills mProductList and builds or updates the
 * AdapterAjuda. Each posting, deleting, banning and locking task changes mProductList in place and
 * notifies the adapter. replyid chooses whether the next post is top-level or nested.
 */
package tdc.testesdecodigo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NonConstantResourceId")
public class ActivityAjuda extends ActivityHome {

    /**
     * Shared backing list of the adapter. For page 0, SetList puts a header row at index 0. While
     * a further page loads, the last element is the placeholder that onLoad appends and SetList
     * removes. Reply rows fill the indexes between these two rows.
     */
    private List<ItemsTopics> mProductList = new ArrayList<>();
    private AdapterAjuda adapter;
    private RecyclerView lvProduct;
    /**
     * bitmapReply is the image attached to the next post and is null when there is none.
     * imageBitmap is the bitmap of the question picture in the header, which is opened full screen
     * on tap.
     */
    Bitmap bitmapReply, imageBitmap;
    EditText mensagem;
    String resposta1, resposta2, resposta3, certa, pergunta, image;
    FontFitTextView t_pergunta,t_resposta1,t_resposta2,t_resposta3;
    ProgressBar progressBar, largeProgressBar;
    Button imageButton, enviar;
    ImageButton cancelReply;
    /**
     * An empty replyid makes the next post top-level. Otherwise it holds the parent id of the
     * thread being answered. respostaid flags matching rows in the first list build and is then
     * cleared.
     */
    String uid, cat, replyid = "", respostaid;
    /**
     * The only fetch that may deliver a result. GetRespostas cancels it before it starts a new
     * one.
     */
    GetRespostas getRespostas;
    private LinearLayout cantLoad,loadingPannel;
    LinearLayout msgPannel, msgMainPannel, replyPannel;
    TextView msg2Pannel, badge, errormessage, replyText;
    private LinearLayoutManager mLayoutManager;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    CircleImageView i_foto_me;
    ImageView i_image;
    MenuItem bloquear;
    /**
     * Lock state of the topic. SetList2 sets it from the server and BloquearTopico flips it after
     * a successful toggle.
     */
    boolean bloqueado;
    /**
     * replyidPosition is the index after which a nested reply is inserted. menuPos is the list
     * index that the context menu actions work on.
     */
    int replyidPosition=0, menuPos = 0;
    private AdapterAjuda.OnLoadMoreListener onLoad;
    private AdapterAjuda.OnReplyListener onReply;
    private AdapterAjuda.OnMenuClickListener onMenuClickListener;
    private AdapterAjuda.OnItemLongClickListener onLongClickListener;
    private AdapterAjuda.OnCreateHeader onCreateHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InflateLayout(R.layout.activity_forumtopic, getString(R.string.questionscommented), false);

        // Extras may carry the whole question. When pergunta is missing, the question is read from
        // the arrays after GetQuestions(cat) is called, at the index tryParse(uid).
        respostaid = getIntent().getStringExtra("respostaid");
        uid = getIntent().getStringExtra("uid");
        cat = getIntent().getStringExtra("cat");
        image = getIntent().getStringExtra("image");
        certa = getIntent().getStringExtra("certa");
        pergunta = getIntent().getStringExtra("pergunta");
        resposta1 = getIntent().getStringExtra("resposta1");
        resposta2 = getIntent().getStringExtra("resposta2");
        resposta3 = getIntent().getStringExtra("resposta3");
        if (pergunta == null) {
            GetQuestions(cat);
            image = imagesArr[tryParse(uid)];
            certa = certaArr[tryParse(uid)];
            pergunta = perguntasArr[tryParse(uid)];
            resposta1 = resposta1Arr[tryParse(uid)];
            resposta2 = resposta2Arr[tryParse(uid)];
            resposta3 = resposta3Arr[tryParse(uid)];
        }

        i_foto_me = findViewById(R.id.foto_me);
        imageButton = findViewById(R.id.image);
        imageButton.getBackground().setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        badge = findViewById(R.id.badge);
        replyPannel = findViewById(R.id.replyPannel);
        replyText = findViewById(R.id.replyText);
        cancelReply = findViewById(R.id.cancelReply);
        mensagem = findViewById(R.id.mensagem);
        enviar = findViewById(R.id.enviar);
        msgMainPannel = findViewById(R.id.pannel);
        msgPannel = findViewById(R.id.msg);
        msg2Pannel = findViewById(R.id.msg2);
        largeProgressBar = findViewById(R.id.progress);
        progressBar = findViewById(R.id.progress2);
        errormessage = findViewById(R.id.errormessage);
        // Sending stays impossible until SetList builds the first page. Then the small progress
        // bar is hidden and the send button is shown.
        enviar.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        lvProduct = findViewById(R.id.listview);
        lvProduct.setHasFixedSize(true);
        lvProduct.addItemDecoration(new SimpleItemDecoration(getResources().getDimension(R.dimen.itemDividerSize), false));

        mLayoutManager = new LinearLayoutManager(getApplicationContext());
        lvProduct.setLayoutManager(mLayoutManager);
        loadingPannel = findViewById(R.id.loadingPanel);
        cantLoad = findViewById(R.id.cantLoad);

        // Pull-to-refresh reloads page 0 at once, which clears the list and builds a new adapter.
        mSwipeRefreshLayout.setOnRefreshListener(() -> GetRespostas(0, 0));

        // The placeholder row is added before the fetch, so its size-2 offset counts only loaded
        // replies. For example, a header plus 20 replies becomes 22 rows with the placeholder,
        // which requests page 20.
        onLoad = () -> {
            mProductList.add(new ItemsTopics(false, true));
            adapter.notifyItemInserted(mProductList.size() - 1);
            GetRespostas(mProductList.size() - 2, 0);
        };
        // Finds the end of the thread that the tapped row belongs to. The scan marks the first row
        // whose parentid equals replyid, then stops at the first later row with a different
        // non-null parentid and takes the index before it. With [header, A(a), A1(a), B(b)] and a
        // tap on A1, the scan stops at 3 and gives 2, so the new reply lands at 3. When no such
        // row follows, the position is the last index.
        onReply = position -> {
            replyid = mProductList.get(position).getParentid();
            boolean done = false;
            for(int y = 0; y < mProductList.size(); y++){
                if(mProductList.get(y).getParentid() != null){
                    if(mProductList.get(y).getParentid().equals(replyid)){
                        done = true;
                    }
                    if(done&&!mProductList.get(y).getParentid().equals(replyid)){
                        replyidPosition = y-1;
                        break;
                    }
                }
                if(y == mProductList.size()-1){
                    replyidPosition = mProductList.size()-1;
                }
            }
            replyText.setText(getString(R.string.replyingto)+" "+mProductList.get(position).getNome());
            replyPannel.setVisibility(View.VISIBLE);
            mensagem.setText("");
            mensagem.requestFocus();
            ShowKeyboard(mensagem);
            // Answering a nested reply pre-fills an @mention of its author and moves the cursor to
            // the end of the text.
            if(mProductList.get(position).isReply()){
                mensagem.setText("@"+mProductList.get(position).getNome()+" ");
                mensagem.setSelection(mensagem.getText().length());
            }
        };
        // Clearing replyid makes the next send a top-level reply again.
        cancelReply.setOnClickListener(v -> {
            replyid = "";
            replyPannel.setVisibility(View.GONE);
            mensagem.clearFocus();
            HideKeyboard(mensagem);
        });
        registerForContextMenu(lvProduct);
        // Only the author, an admin or a mod gets the menu. menuPos is stored before the menu
        // opens because onCreateContextMenu and onContextItemSelected both read it.
        onLongClickListener = pos -> {
            if(mProductList.get(pos).getUser().equals(prefsPerfil.getString("uid", "")) || isAdmin || isMod) {
                menuPos = pos;
                lvProduct.showContextMenu();
            }
        };
        onMenuClickListener = new AdapterAjuda.OnMenuClickListener() {
            @Override
            public void onDelete(int position) {
                // The permission is checked again here. The row type picks the endpoint: nested
                // replies use DeleteReplyReply, and top-level ones use DeleteReply, which also
                // removes the children. Both tasks cancel progressDialog when they finish.
                if(mProductList.get(position).getUser().equals(prefsPerfil.getString("uid", "")) || isAdmin || isMod) {
                    LoadingWindow();
                    if(mProductList.get(position).isReply()){
                        new DeleteReplyReply(mProductList.get(position).getId(), mProductList.get(position).getImageUrl()).execute();
                    }else{
                        new DeleteReply(mProductList.get(position).getId(), mProductList.get(position).getImageUrl()).execute();
                    }
                }
            }
            @Override
            public void onBann(String uid, int position, boolean unbann, BannCallback bannCallback) {
                new Bann(uid, position, unbann, bannCallback).execute();
            }
        };
        onCreateHeader = this::CreateHeader;

        // Tapping the badge runs the same toggle as the image button.
        badge.setOnClickListener(v->imageButton.callOnClick());
        // Works as a toggle. With no attachment it starts the picker with request code 3, and with
        // one it drops the attachment and hides the badge.
        imageButton.setOnClickListener(v -> {
            if (bitmapReply == null) {
                LoadImage(3);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.imageremoved), Toast.LENGTH_SHORT).show();
                bitmapReply = null;
                badge.setVisibility(View.GONE);
            }
        });
        // The text is trimmed both for the empty check and for what is sent. A missing profile
        // name blocks sending. The spinner replaces the button until the task's onPostExecute
        // restores it.
        enviar.setOnClickListener(v -> {
            if (mensagem.getText().toString().trim().equals("")) {
                Toast.makeText(getApplicationContext(), getString(R.string.inputreply), Toast.LENGTH_SHORT).show();
            } else if (prefsPerfil.getString("nome", "").equals("")) {
                ShowMessage(getString(R.string.toreplycreateprofile), R.drawable.ic_warning);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                enviar.setVisibility(View.GONE);
                mensagem.clearFocus();
                if(replyid.equals("")){
                    new EnviarMensagem(prefsPerfil.getString("uid", ""), uid, mensagem.getText().toString().trim(), bitmapReply).execute();
                } else {
                    new EnviarMensagemResposta(prefsPerfil.getString("uid", ""), uid, mensagem.getText().toString().trim(), bitmapReply).execute();
                }
            }
        });
        // Drafts are kept per question under a key built from uid. The saved text is restored
        // before the watcher is attached, so restoring it does not write it back.
        mensagem.setText(prefsPerfil.getString("ajudareply"+uid,""));
        mensagem.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke saves the whole current text, so the draft survives leaving the
                // screen.
                SharedPreferences.Editor editor = prefsPerfil.edit();
                editor.putString("ajudareply"+uid, mensagem.getText().toString());
                editor.apply();
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Shows the locked panel if the flag is already set. SetList2 later sets the panels from
        // the server's value.
        if (bloqueado) {
            msgPannel.setVisibility(View.GONE);
            msg2Pannel.setVisibility(View.VISIBLE);
        }
        // First fetch. Its result arrives asynchronously through SetList2.
        GetRespostas(0, 0);
        // Tints the controls with the category color. Any other category keeps the colorPrimary
        // set earlier on the image button and refresh spinner.
        switch (cat) {
            case "A":
                enviar.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catA)));
                imageButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catA)));
                SetStatusBarColor(R.color.catASecondary);
                SetActionBarColor(R.color.catA);
                mSwipeRefreshLayout.setColorSchemeResources(R.color.catA);
                largeProgressBar.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catA)));
                progressBar.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catA)));
                break;
            case "B":
                enviar.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catB)));
                imageButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catB)));
                SetStatusBarColor(R.color.catBSecondary);
                SetActionBarColor(R.color.catB);
                mSwipeRefreshLayout.setColorSchemeResources(R.color.catB);
                largeProgressBar.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catB)));
                progressBar.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catB)));
                break;
            case "C":
                enviar.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catC)));
                imageButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catC)));
                SetStatusBarColor(R.color.catCSecondary);
                SetActionBarColor(R.color.catC);
                mSwipeRefreshLayout.setColorSchemeResources(R.color.catC);
                largeProgressBar.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catC)));
                progressBar.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catC)));
                break;
            case "D":
                enviar.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catD)));
                imageButton.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catD)));
                SetStatusBarColor(R.color.catDSecondary);
                SetActionBarColor(R.color.catD);
                mSwipeRefreshLayout.setColorSchemeResources(R.color.catD);
                largeProgressBar.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catD)));
                progressBar.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.catD)));
                break;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id comes from the hash of cat followed by uid, so it must equal the id
        // used when this question's notification was posted.
        nMgr.cancel(tryParse((cat+uid).hashCode()));
    }

    /**
     * Called by the adapter through onCreateHeader when it creates the header view, so every field
     * set here refers to the current header. The previous header bitmap is recycled first, because
     * the header can be created again. The asset path is built from cat and image, for example cat
     * "B" and image "7" give imgsB/7.jpg.
     */
    void CreateHeader(View v){
        LinearLayout linearLayout = v.findViewById(R.id.perguntapainel);
        i_image = v.findViewById(R.id.image);
        t_pergunta = v.findViewById(R.id.pergunta);
        t_resposta1 = v.findViewById(R.id.resposta1);
        t_resposta2 = v.findViewById(R.id.resposta2);
        t_resposta3 = v.findViewById(R.id.resposta3);
        if(imageBitmap!=null){
            imageBitmap.recycle();
            imageBitmap=null;
        }
        i_image.setImageDrawable(getDrawableFromAsset("imgs"+cat+"/"+image+".jpg"));
        if(i_image.getDrawable()!=null) {
            imageBitmap = ((BitmapDrawable) i_image.getDrawable()).getBitmap();
        }
        t_pergunta.setText(pergunta);
        t_resposta1.setText(resposta1);
        t_resposta2.setText(resposta2);
        t_resposta3.setText(resposta3);

        // certa holds "1", "2" or "3" and marks the correct answer with the highlighted background
        // and white text. Any other value leaves the backgrounds unchanged.
        switch (certa) {
            case "1":
                t_resposta1.setBackgroundResource(R.drawable.button_certo);
                t_resposta2.setBackgroundResource(R.drawable.button_radius_white);
                t_resposta3.setBackgroundResource(R.drawable.button_radius_white);
                t_resposta1.setTextColor(Color.parseColor("#ffffff"));
                t_resposta2.setTextColor(Color.parseColor("#000000"));
                t_resposta3.setTextColor(Color.parseColor("#000000"));
                break;
            case "2":
                t_resposta1.setBackgroundResource(R.drawable.button_radius_white);
                t_resposta2.setBackgroundResource(R.drawable.button_certo);
                t_resposta3.setBackgroundResource(R.drawable.button_radius_white);
                t_resposta1.setTextColor(Color.parseColor("#000000"));
                t_resposta2.setTextColor(Color.parseColor("#ffffff"));
                t_resposta3.setTextColor(Color.parseColor("#000000"));
                break;
            case "3":
                t_resposta1.setBackgroundResource(R.drawable.button_radius_white);
                t_resposta2.setBackgroundResource(R.drawable.button_radius_white);
                t_resposta3.setBackgroundResource(R.drawable.button_certo);
                t_resposta1.setTextColor(Color.parseColor("#000000"));
                t_resposta2.setTextColor(Color.parseColor("#000000"));
                t_resposta3.setTextColor(Color.parseColor("#ffffff"));
                break;
        }

        switch (cat) {
            case "A":
                linearLayout.setBackgroundColor(getResources().getColor(R.color.catA));
                break;
            case "B":
                linearLayout.setBackgroundColor(getResources().getColor(R.color.catB));
                break;
            case "C":
                linearLayout.setBackgroundColor(getResources().getColor(R.color.catC));
                break;
            case "D":
                linearLayout.setBackgroundColor(getResources().getColor(R.color.catD));
                break;
        }

        // An empty third answer hides that option, so two-answer questions show only two buttons.
        if (resposta3.equals("")) {
            t_resposta3.setVisibility(View.GONE);
        }
        // The bitmap goes through a static field of ActivityOpenPhoto instead of the intent, and
        // it is only passed when the asset decoded.
        i_image.setOnClickListener(view -> {
            if(imageBitmap!=null) {
                Intent i = new Intent(ActivityAjuda.this, ActivityOpenPhoto.class);
                i.putExtra("AjustPhoto", true);
                ActivityOpenPhoto.bitmap = imageBitmap;
                startActivity(i, ActivityOptionsCompat.makeSceneTransitionAnimation(ActivityAjuda.this,i_image, ViewCompat.getTransitionName(i_image)).toBundle());
            }
        });
        // The profile picture is stored in preferences as Base64 and is decoded on each header
        // build.
        if (prefsPerfil.getString("image", null) != null) {
            byte[] decodedString = Base64.decode(prefsPerfil.getString("image", ""), Base64.DEFAULT);
            i_foto_me.setImageBitmap(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
        }
        SetSubtitle(getString(R.string.question)+" #"+uid);
    }

    /**
     * The action code serves both as the permission request code and as the activity request code.
     * This lets onRequestPermissionsResult retry with the same code and lets onActivityResult
     * route the result. Android 13 and later use READ_MEDIA_IMAGES instead of
     * READ_EXTERNAL_STORAGE.
     */
    void LoadImage(int action) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(ActivityAjuda.this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, action);
            } else {
                startActivityForResult(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), action);
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(ActivityAjuda.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, action);
            } else {
                startActivityForResult(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), action);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A picked image with code 1 or 3 goes to the crop screen with the code plus one, so 3
        // becomes 4. Code 4 returns the name of a private file that holds the cropped image.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == 1 || requestCode == 3) {
                Uri uri = data.getData();
                if (uri != null) {
                    Intent intent = new Intent(getBaseContext(), ActivityCropPhoto.class);
                    intent.putExtra("uri", uri.toString());
                    intent.putExtra("code", 2);
                    startActivityForResult(intent, requestCode + 1);
                }
            } else if (requestCode == 4) {
                String image = data.getStringExtra("image");
                // try-with-resources closes the file on the exception path too
                try (FileInputStream fis = openFileInput(image)) {
                    // The decoded image is passed through CompressBitmap before it is kept as the
                    // attachment.
                    bitmapReply = CompressBitmap(BitmapFactory.decodeStream(fis), 1024);
                } catch (Exception e) {
                    e.printStackTrace();
                    // no image is attached, so none is announced
                    ShowMessage(getString(R.string.cannotopenphoto), R.drawable.ic_error);
                    return;
                }
                Toast.makeText(getApplicationContext(), getString(R.string.imageselected), Toast.LENGTH_SHORT).show();
                badge.setVisibility(View.VISIBLE);
            }
        }else {
            // A cancelled pick is silent. Any other failure shows an error.
            if (resultCode != RESULT_CANCELED) {
                ShowMessage(getString(R.string.cannotopenphoto), R.drawable.ic_error);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The picker is retried only when the permission is granted. A denial does nothing.
        if (requestCode == 1 || requestCode == 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LoadImage(requestCode);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Uses menuPos from the long press. Ban is shown only to admins and mods, and its title
        // follows the row's current banned flag.
        if (v.getId()==R.id.listview) {
            getMenuInflater().inflate(R.menu.menu, menu);
            menu.findItem(R.id.action_eliminar).setVisible(true);
            MenuItem bann = menu.findItem(R.id.action_banir);
            bann.setVisible(isAdmin||isMod);
            bann.setTitle(mProductList.get(menuPos).getBanned()?R.string.unbann:R.string.bann);
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_eliminar:
                LoadingWindow();
                if(mProductList.get(menuPos).isReply()){
                    new DeleteReplyReply(mProductList.get(menuPos).getId(), mProductList.get(menuPos).getImageUrl()).execute();
                }else{
                    new DeleteReply(mProductList.get(menuPos).getId(), mProductList.get(menuPos).getImageUrl()).execute();
                }
                return true;
            case R.id.action_banir:
                // The current banned flag is passed so that Bann requests the opposite state.
                // Position 0 and a null callback mean only the list and a message are updated.
                new Bann(mProductList.get(menuPos).getUser(), 0, mProductList.get(menuPos).getBanned(), null).execute();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The full-screen loading panel appears only when nothing is shown yet. The delay is in
     * seconds and JSON errors use 5 of them. Cancelling the earlier task keeps an older response
     * from reaching SetList after a newer request.
     */
    void GetRespostas(int page, int delay) {
        if(mProductList.size()==0){
            loadingPannel.setVisibility(View.VISIBLE);
        }
        new Handler().postDelayed(() -> {
            if (getRespostas != null) {
                getRespostas.cancel(true);
                getRespostas = null;
            }
            getRespostas = new GetRespostas(page, uid);
            getRespostas.execute();
        }, delay * 1000);
    }

    @Override
    public void onBackPressed() {
        // Scrolled past the third row, Back returns to the top. Otherwise it closes the screen.
        if(mLayoutManager.findFirstCompletelyVisibleItemPosition() > 2) {
            lvProduct.smoothScrollToPosition(0);
        }else {
            CloseActivity();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(mDrawerToggle.onOptionsItemSelected(item)){
            return true;
        }
        if (item.getItemId() == R.id.action_bloquear) {
            // Anyone can lock an unlocked topic. Only admins and mods can unlock one.
            if (!bloqueado||isAdmin||isMod){
                new BloquearTopico(uid, bloqueado).execute();
            }else{
                ShowMessage(getString(R.string.topiclockedbyadmin), R.drawable.ic_error);
            }
        } else {
            CloseActivity();
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The lock item appears only for admins and mods. For everyone else bloquear stays null,
        // which SetList2 checks.
        getMenuInflater().inflate(R.menu.menu, menu);
        if (isAdmin||isMod) {
            bloquear = menu.findItem(R.id.action_bloquear);
            bloquear.setVisible(true);
            bloquear.setTitle(bloqueado ? R.string.unlocktopic : R.string.locktopic);
        }
        return true;
    }

    /**
     * Parses the "result" array of reply rows. Page 0 rebuilds the list from scratch with a new
     * header row. A later page replaces the trailing placeholder with the new rows.
     */
    void SetList(String jsonstring, int page) {
        try {
            JSONObject obj = new JSONObject(jsonstring);
            JSONArray result = obj.getJSONArray("result");
            int oldsize = mProductList.size();
            if(page > 0) {
                mProductList.remove(mProductList.size() - 1);
                adapter.notifyItemRemoved(mProductList.size());
            } else {
                if (adapter != null) {
                    mProductList.clear();
                    adapter.notifyItemRangeRemoved(0,oldsize);
                }
                // The header row is added before any replies, so index 0 is always the question
                // header on a rebuilt list.
                mProductList.add(new ItemsTopics(true, false));
            }
            for (int i = 0; i < result.length(); i++) {
                if(getApplicationContext()!=null) {
                    JSONObject jo = result.getJSONObject(i);
                    // The last argument flags a row whose uid equals respostaid, which was passed
                    // in the intent.
                    ItemsTopics item = new ItemsTopics(jo.getString("uid"), jo.getString("imageurl"), jo.getString("userid"),
                            jo.getString("nome"), jo.getString("admin"), jo.getString("mod"), jo.getString("banned"), jo.getString("gender"),
                            jo.getString("premium"), jo.getString("texto"), tryParse(jo.getString("date")), "false", "false",
                            tryParse(jo.getString("millis")), tryParse(jo.getString("lastactive")), jo.getString("likedby"), "", jo.getString("image"),
                            "", tryParse(jo.getString("forumrank")), prefsPerfil, jo.getString("isreply"), jo.getString("parentid"), jo.getString("uid").equals(respostaid) || (jo.getString("isreply").equals("") &&jo.getString("uid").equals(respostaid)));
                    mProductList.add(item);
                }
            }
            if (page > 0) {
                // oldsize still counted the loading row removed above
                adapter.notifyItemRangeInserted(oldsize - 1, mProductList.size() - oldsize + 1);
            } else {
                // Page 0 always builds a new adapter with the current listeners. This also makes
                // the send button usable.
                adapter = new AdapterAjuda(ActivityAjuda.this, mProductList, onLoad, onReply, null, onLongClickListener, onMenuClickListener, uid, cat, lvProduct, onCreateHeader);
                lvProduct.setAdapter(adapter);
                enviar.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                mensagem.clearFocus();
            }
            // Clearing respostaid limits the flag to the first build.
            respostaid="";
            adapter.setLoaded();
            // An empty page tells the adapter there are no more rows to load.
            if(result.length()==0) {
                adapter.cantLoad();
            }
            loadingPannel.setVisibility(View.GONE);
            mSwipeRefreshLayout.setRefreshing(false);
        } catch (JSONException e) {
            // Malformed JSON retries the same page after 5 seconds.
            GetRespostas(page, 5);
            e.printStackTrace();
            Log.d("fodase", "Erro: " + e.toString());
        }
    }

    /**
     * Handles page 0. The "result2" array describes the topic, and an empty array means the
     * question cannot be loaded, so the list is cleared and the input panel hidden. Otherwise the
     * lock flag, taken from the last row, sets which input panel is shown, and the rows are then
     * built by SetList.
     */
    void SetList2(String jsonstring, int page) {
        try {
            JSONObject obj = new JSONObject(jsonstring);
            JSONArray result = obj.getJSONArray("result2");
            if (result.length() == 0) {
                if (adapter != null) {
                    mProductList.clear();
                    adapter.notifyDataSetChanged();
                }
                mSwipeRefreshLayout.setRefreshing(false);
                cantLoad.setVisibility(View.VISIBLE);
                errormessage.setText(getString(R.string.cannotloadhelp));
                loadingPannel.setVisibility(View.GONE);
                msgMainPannel.setVisibility(View.GONE);
            } else {
                for (int i = 0; i < result.length(); i++) {
                    JSONObject jo = result.getJSONObject(i);
                    bloqueado = jo.getString("bloqueado").equals("true");
                    if (bloqueado) {
                        msgPannel.setVisibility(View.GONE);
                        msg2Pannel.setVisibility(View.VISIBLE);
                        if(bloquear!=null) {
                            bloquear.setTitle(R.string.unlocktopic);
                        }
                    } else {
                        msgPannel.setVisibility(View.VISIBLE);
                        msg2Pannel.setVisibility(View.GONE);
                        if(bloquear!=null) {
                            bloquear.setTitle(R.string.locktopic);
                        }
                    }
                }
                SetList(jsonstring, page);
                // Rebuilds the options menu so the lock title matches the new state.
                invalidateOptionsMenu();
            }
        } catch (JSONException e) {
            GetRespostas(page, 5);
            e.printStackTrace();
            Log.d("fodase", "Erro: " + e.toString());
        }
    }

    /**
     * Bans or unbans a user on the server. ban holds the user's current banned flag, so the
     * request asks for the opposite state.
     */
    private class Bann extends AsyncTask<String, Void, String> {
        RequestHandler rh = new RequestHandler();
        BannCallback bannCallback;
        String uid;
        boolean ban;
        int position;
        Bann(String uid, int position, boolean ban, BannCallback bannCallback) {
            this.uid=uid;
            this.position=position;
            this.ban=ban;
            this.bannCallback=bannCallback;

        }
        @Override
        protected String doInBackground(String... strings) {
            HashMap<String, String> params = new HashMap<>();
            params.put("id", uid);
            params.put("uid", prefsPerfil.getString("uid", ""));
            params.put("pass", prefsPerfil.getString("pass", ""));
            // Sends "true" to ban a user who is not banned and an empty value to unban.
            params.put("bann", !ban?"true":"");
            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_bann.php", params);
        }
        @Override
        protected void onPostExecute(String s) {
            if (s.equals("ok")) {
                ShowMessage(getString(ban ? R.string.unbannresult : R.string.bannresult), R.drawable.ic_verified);
                if(bannCallback!=null) {
                    bannCallback.onBann(s, position, uid, ban);
                }
                // Starts at 1 to skip the header and updates every row by that user, since one
                // person can have many replies.
                for(int i=1; i<mProductList.size(); i++){
                    if(uid.equals(mProductList.get(i).getUser())){
                        mProductList.get(i).setBann(!ban);
                    }
                }
                adapter.notifyDataSetChanged();
            } else {
                ShowMessage(getString(R.string.errorblockinguser), R.drawable.ic_error);
            }
        }
    }

    /**
     * Toggles the topic lock on the server. blq is the requested new state and is sent as "true"
     * or "false".
     */
    private class BloquearTopico extends AsyncTask<String, Void, String> {
        RequestHandler rh = new RequestHandler();
        boolean blq;
        String uid;

        BloquearTopico(String uid, boolean bloqueado) {
            this.uid=uid;
            blq=!bloqueado;
        }
        @Override
        protected String doInBackground(String... strings) {
            HashMap<String, String> params = new HashMap<>();
            params.put("id", uid);
            params.put("uid", prefsPerfil.getString("uid", ""));
            params.put("pass", prefsPerfil.getString("pass", ""));
            params.put("cat", cat);
            params.put("bloqueado", blq +"");
            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_bloquearajuda.php", params);
        }
        @Override
        protected void onPostExecute(String s) {
            if (s.equals("ok")) {
                bloqueado=!bloqueado;
                // Writes the new state to ActivityForum's static fields so that screen can reflect
                // it.
                ActivityForum.bloquedId = uid;
                ActivityForum.bloqueado = bloqueado;
                if (bloqueado) {
                    ShowMessage(getString(R.string.topiclocked), R.drawable.ic_verified);
                    msgPannel.setVisibility(View.GONE);
                    msg2Pannel.setVisibility(View.VISIBLE);
                    bloquear.setTitle(R.string.unlocktopic);
                } else {
                    ShowMessage(getString(R.string.topicunlocked), R.drawable.ic_verified);
                    msgPannel.setVisibility(View.VISIBLE);
                    msg2Pannel.setVisibility(View.GONE);
                    bloquear.setTitle(R.string.locktopic);
                }
            } else {
                // bloqueado still holds the old state here, so it picks which action failed.
                if (bloqueado) {
                    ShowMessage(getString(R.string.cannotunlocktopic), R.drawable.ic_error);
                } else {
                    ShowMessage(getString(R.string.cannotlocktopic), R.drawable.ic_error);
                }
            }
        }
    }

    /**
     * Posts a nested reply to the thread in replyid. The field is read when the task runs, so
     * cancelling the reply before then changes the target.
     */
    private class EnviarMensagemResposta extends AsyncTask<String, Void, String> {
        RequestHandler rh = new RequestHandler();
        String id, perguntaId, msg, hasImage="";
        Bitmap bitmap;
        EnviarMensagemResposta(String id, String perguntaId, String msg, Bitmap bitmap) {
            this.id=id;
            this.perguntaId=perguntaId;
            this.msg=msg;
            this.bitmap=bitmap;
        }
        @Override
        protected String doInBackground(String... strings) {
            HashMap<String, String> params = new HashMap<>();
            if(bitmap!=null) {
                params.put("image", getStringImage(bitmap));
                // hasImage is set on the background thread and read in onPostExecute, which runs
                // after doInBackground.
                hasImage = "true";
            }
            params.put("id", id);
            params.put("pass", prefsPerfil.getString("pass", ""));
            params.put("questionId", perguntaId);
            params.put("name", prefsPerfil.getString("nome", ""));
            params.put("respostaId", replyid);
            params.put("message", msg);
            params.put("cat", cat);
            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_ajudarespostaresposta.php", params);
        }
        @Override
        protected void onPostExecute(String s) {
            progressBar.setVisibility(View.GONE);
            enviar.setVisibility(View.VISIBLE);
            try {
                // A successful response is a JSON array with the new reply's id at 0 and its image
                // url at 1. Anything else lands in the catch, and the text and attachment are kept
                // for another try.
                JSONArray array = new JSONArray(s);
                bitmapReply = null;
                badge.setVisibility(View.GONE);
                // The local row is inserted right after the thread's last row and marked as a
                // reply with parentid set to replyid. This mirrors a server row without
                // refetching.
                mProductList.add(replyidPosition + 1, new ItemsTopics(array.get(0).toString(), array.get(1).toString(), id, prefsPerfil.getString("nome", ""), isAdmin +"", isMod +"", "", prefsPerfil.getString("genero", ""), isPremium +"", msg,
                        0, "false", "false", 0, 0, "", "", hasImage, "", tryParse(prefsPerfil.getString("forumrank", "0")), prefsPerfil, "", replyid, true));
                adapter.notifyItemInserted(replyidPosition + 1);
                mensagem.setText("");
                replyid = "";
                replyPannel.setVisibility(View.GONE);
                HideKeyboard(mensagem);
                lvProduct.scrollToPosition(replyidPosition + 1);
            } catch (JSONException e) {
                ShowMessage(getString(R.string.cannotpublishreply), R.drawable.ic_error);
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts a top-level reply to the question.
     */
    private class EnviarMensagem extends AsyncTask<String, Void, String> {
        RequestHandler rh = new RequestHandler();
        String id, perguntaId, msg, hasImage="";
        Bitmap bitmap;

        EnviarMensagem(String id, String perguntaId, String msg, Bitmap bitmap) {
            this.id=id;
            this.perguntaId=perguntaId;
            this.msg=msg;
            this.bitmap=bitmap;
        }
        @Override
        protected String doInBackground(String... strings) {
            HashMap<String, String> params = new HashMap<>();
            if(bitmap!=null) {
                params.put("image", getStringImage(bitmap));
                hasImage = "true";
            }
            params.put("id", id);
            params.put("pass", prefsPerfil.getString("pass", ""));
            params.put("cat", cat);
            params.put("name", prefsPerfil.getString("nome", ""));
            params.put("perguntaId", perguntaId);
            params.put("message", msg);
            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_ajudaresposta.php", params);
        }
        @Override
        protected void onPostExecute(String s) {
            progressBar.setVisibility(View.GONE);
            enviar.setVisibility(View.VISIBLE);
            try {
                JSONArray array = new JSONArray(s);
                bitmapReply = null;
                badge.setVisibility(View.GONE);
                // The new reply goes to index 1, just under the header. Its parentid is its own
                // new id, so later nested replies to it group by that id.
                mProductList.add(1, new ItemsTopics(array.get(0).toString(), array.get(1).toString(), id, prefsPerfil.getString("nome", ""), isAdmin +"", isMod +"", "", prefsPerfil.getString("genero", ""), isPremium +"", msg,
                        0, "false", "false", 0, 0, "", "", hasImage, "", tryParse(prefsPerfil.getString("forumrank", "0")), prefsPerfil, "false", array.get(0).toString(), true));
                adapter.notifyItemInserted(1);
                lvProduct.smoothScrollToPosition(0);
                mensagem.setText("");
                HideKeyboard(mensagem);
                // Counts questions posted by non-premium users, and every fifth one shows the
                // premium dialog. For example, a count going from 4 to 5 gives 5 % 5 == 0 and
                // shows it.
                if (!isPremium && msg.contains("?")) {
                    SharedPreferences.Editor editor = prefsPerfil.edit();
                    editor.putInt("ajudacount", prefsPerfil.getInt("ajudacount", 0) + 1);
                    editor.apply();
                    if (prefsPerfil.getInt("ajudacount", 0) % 5 == 0) {
                        ShowMessage(getString(R.string.noresponse), getString(R.string.onlypremiumusers), R.drawable.ic_warning, new DialogButtons(getString(R.string.obtainpremium), view -> PremiumDialog()), new DialogButtons(view -> {
                        }));
                    }
                }
            } catch (JSONException e) {
                ShowMessage(getString(R.string.cannotpublishreply), R.drawable.ic_error);
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches one page of replies for the question. page is the offset that the caller computes.
     */
    private class GetRespostas extends AsyncTask<String, Void, String> {
        RequestHandler rh = new RequestHandler();
        int page;
        String perguntaId;

        GetRespostas(int page, String perguntaId) {
            this.page=page;
            this.perguntaId=perguntaId;
        }
        @Override
        protected String doInBackground(String... strings) {
            HashMap<String, String> params = new HashMap<>();
            params.put("id", perguntaId);
            params.put("cat", cat);
            params.put("page", page +"");
            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_ajudas.php", params);
        }
        @Override
        protected void onPostExecute(String s) {
            if(getApplicationContext()!=null) {
                // Page 0 also carries the topic data, so it goes through SetList2. Later pages go
                // straight to SetList.
                if (page == 0) {
                    SetList2(s, page);
                } else {
                    SetList(s, page);
                }
            }
        }
    }

    /**
     * Deletes a nested reply on the server and then removes rows with that id from the list.
     */
    private class DeleteReplyReply extends AsyncTask<String, Void, String> {
        RequestHandler rh = new RequestHandler();
        String uid,imageurl;
        DeleteReplyReply(String uid, String imageurl) {
            this.uid=uid;
            this.imageurl=imageurl;
        }
        @Override
        protected String doInBackground(String... strings) {
            HashMap<String, String> params = new HashMap<>();
            params.put("id", uid);
            params.put("imageurl", imageurl);
            params.put("uid", prefsPerfil.getString("uid", ""));
            params.put("pass", prefsPerfil.getString("pass", ""));
            params.put("cat", cat);
            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_apagarajudaresposta.php", params);
        }
        @Override
        protected void onPostExecute(String s) {
            progressDialog.cancel();
            if (s.equals("ok")) {
                for (int i = 0; i < mProductList.size(); i++) {
                    if (mProductList.get(i).getId() != null) {
                        if (mProductList.get(i).getId().equals(uid)) {
                            mProductList.remove(i);
                            adapter.notifyItemRemoved(i);
                        }
                    }
                }
                ShowMessage(getString(R.string.replydeleted), R.drawable.ic_verified);
            } else {
                ShowMessage(getString(R.string.cannotdeletereply), R.drawable.ic_error);
            }
        }
    }

    /**
     * Deletes a top-level reply on the server and then removes it and its children from the list.
     */
    private class DeleteReply extends AsyncTask<String, Void, String> {
        RequestHandler rh = new RequestHandler();
        String uid, imageurl;

        DeleteReply(String uid, String imageurl) {
            this.uid=uid;
            this.imageurl=imageurl;
        }
        @Override
        protected String doInBackground(String... strings) {
            HashMap<String, String> params = new HashMap<>();
            params.put("id", uid);
            params.put("imageurl", imageurl);
            params.put("uid", prefsPerfil.getString("uid", ""));
            params.put("pass", prefsPerfil.getString("pass", ""));
            params.put("cat", cat);
            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_apagarajuda.php", params);
        }
        @Override
        protected void onPostExecute(String s) {
            progressDialog.cancel();
            if (s.equals("ok")) {
                for (int i = 0; i < mProductList.size(); i++) {
                    if (mProductList.get(i).getId() != null) {
                        // removes the reply and every reply nested under it
                        if (mProductList.get(i).getId().equals(uid) || mProductList.get(i).getParentid().equals(uid)) {
                            mProductList.remove(i);
                            // Stepping i back after a removal re-checks the row that shifted into
                            // that index. For [header, A, A1, B], deleting A removes A and then A1
                            // at index 1, and then stops at B.
                            adapter.notifyItemRemoved(i--);
                        }
                    }
                }
                ShowMessage(getString(R.string.replydeleted), R.drawable.ic_verified);
            } else {
                ShowMessage(getString(R.string.cannotdeletereply), R.drawable.ic_error);
            }
        }
    }
}
