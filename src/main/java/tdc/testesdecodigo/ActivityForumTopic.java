/*
 * Shows one forum question with its replies and nested replies. From here the user can reply to
 * the question or to a reply, like the question, attach or remove images, and delete, lock, move
 * or ban. onCreate reads the question from the Intent extras and calls GetRespostas(0, 0), which
 * starts a background POST. A page-0 response goes to SetList2, which refreshes the question
 * fields from "result2" and then hands over to SetList; later pages go straight to SetList, which
 * appends rows to mProductList. SetList builds the AdapterForumTopic, which calls back through
 * onLoad, onReply, onLongClickListener, onMenuClickListener and onCreateHeader, and row 0 is the
 * header bound by CreateHeader. Image picking runs in two steps, request code 1 or 3 for the
 * gallery and then code+1 for the cropped result, and the callbacks share replyid,
 * replyidPosition, menuPos and bitmapReply.
 */
package tdc.testesdecodigo;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityForumTopic extends ActivityHome {
    /**
     * Profile picture of the question's author. Being static, it outlives this activity instance,
     * and CreateHeader shows it whenever it is non-null instead of downloading again;
     * DownloadProfilePic fills it.
     */
    static Bitmap foto;
    private RecyclerView lvProduct;
    private AdapterForumTopic adapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LinearLayoutManager mLayoutManager;
    /**
     * Picasso holds its Target weakly, so both targets are kept in fields (and as view tags) to
     * stay reachable until the bitmap arrives.
     */
    private Target target;
    private Target target2;
    /**
     * Row 0 is always the header item built as ItemsTopics(true, false), followed by the replies;
     * while a further page loads, a loading row ItemsTopics(false, true) sits at the end.
     */
    private List<ItemsTopics> mProductList = new ArrayList<>();
    /**
     * Names shown under the like count; when the current user has liked, the entry "Tu" is kept at
     * index 0, which the unlike paths depend on when they remove index 0.
     */
    List<String> likedArray = new ArrayList<>();
    /**
     * likedbyJson is a JSON array of {uid, nome} objects, kept in step with likedArray and passed
     * to ActivityLikes; imageurl names the question's image file on the server, or is empty when
     * the topic id is used instead.
     */
    String date, nome, likedbyJson, uid, user_id, pergunta, gender, imageurl, respostaid;
    CircleImageView i_foto, i_foto_me;
    ImageView i_premium, i_online, img, i_like;
    TextView t_pergunta, t_likes, t_likenames, t_likeseparator, adicionar, badge, replyText;
    /**
     * millis and lastactive come from the server in SetList2; CreateHeader shows the online dot
     * when lastactive + 120 >= millis. menuPos is the row chosen by the last allowed long click.
     */
    int likes, menuPos = 0, millis, lastactive;
    Boolean liked;
    MenuItem bloquear, bann;
    /**
     * bloqueado is true when the topic is locked by its owner or by a moderator, while
     * bloqueado_mod is true only for the moderator lock.
     */
    boolean bloqueado, bloqueado_mod, image, mod, premium, banned;
    RelativeLayout imagepannel, loading;
    EditText mensagem;
    Button enviar, imageButton;
    ProgressBar progressBar;
    LinearLayout msgPannel, msgMainPannel, replyPannel;
    ImageButton cancelReply;
    GetRespostas getRespostas;
    Bitmap bitmapQuestion, bitmapReply;
    private LinearLayout loadingPannel, cantLoad;
    private AdapterForumTopic.OnLoadMoreListener onLoad;
    private LikeCallback likeCallback;
    private AdapterForumTopic.OnReplyListener onReply;
    private AdapterForumTopic.OnItemLongClickListener onLongClickListener;
    private AdapterForumTopic.OnMenuClickListener onMenuClickListener;
    private AdapterForumTopic.OnCreateHeader onCreateHeader;
    TextView msg2Pannel;
    /**
     * Thread id of the reply being answered; an empty string means the next message is a top-level
     * reply sent by EnviarMensagem rather than EnviarMensagemResposta.
     */
    String replyid = "";
    /**
     * Index of the last row of that thread; EnviarMensagemResposta inserts the new nested reply at
     * this index + 1.
     */
    int replyidPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InflateLayout(R.layout.activity_forumtopic,getString(R.string.question),false);

        i_foto_me = findViewById(R.id.foto_me);
        imageButton = findViewById(R.id.image);
        // Tints the image button's background with the primary colour, keeping the background's
        // shape.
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
        progressBar = findViewById(R.id.progress2);

        // The send button stays hidden behind the spinner until the first page has loaded, when
        // SetList swaps them back.
        enviar.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // "id" is the question id used by every request here; "respostaid" is a reply to highlight
        // on the first load, after which SetList clears it.
        uid = getIntent().getStringExtra("id");
        respostaid = getIntent().getStringExtra("respostaid");
        user_id = getIntent().getStringExtra("userid");
        nome = getIntent().getStringExtra("nome");
        date = getIntent().getStringExtra("date");
        pergunta = getIntent().getStringExtra("pergunta");
        bloqueado = getIntent().getBooleanExtra("bloqueado", false);
        bloqueado_mod = getIntent().getBooleanExtra("bloqueado_mod", false);
        likes = getIntent().getIntExtra("likes", 0);
        liked = getIntent().getBooleanExtra("liked", false);
        image = getIntent().getBooleanExtra("image", false);
        mod = getIntent().getBooleanExtra("mod",false);
        gender = getIntent().getStringExtra("gender");
        banned = getIntent().getBooleanExtra("banned",false);
        premium = getIntent().getBooleanExtra("premium",false);

        // A name equal to the literal text "null" shows the deleted-user title; moderators get a
        // suffix chosen by the gender text, with a neutral one for anything other than the two
        // handled values.
        if (nome!=null) {
            if (!nome.equals("null")) {
                if(mod)
                {
                    if(gender.equals("Feminino"))
                    {
                        SetTitle(nome+" · "+getString(R.string.moderador_f));
                    } else if(gender.equals("Masculino"))
                    {
                        SetTitle(nome+" · "+getString(R.string.moderador_m));
                    } else
                    {
                        SetTitle(nome+" · "+getString(R.string.moderador));
                    }
                } else
                {
                    SetTitle(nome);
                }
            } else {
                SetTitle(getString(R.string.utilizadoreliminado));
            }
        }
        if (date!=null) {
            SetSubtitle(date);
        }

        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);

        lvProduct = findViewById(R.id.listview);
        lvProduct.setHasFixedSize(true);
        lvProduct.addItemDecoration(new SimpleItemDecoration(getResources().getDimension(R.dimen.itemDividerSize), false));
        mLayoutManager = new LinearLayoutManager(getApplicationContext());
        lvProduct.setLayoutManager(mLayoutManager);

        loadingPannel = findViewById(R.id.loadingPanel);
        cantLoad = findViewById(R.id.cantLoad);

        // Pull-to-refresh reloads from offset 0 at once, which rebuilds the list and the adapter.
        mSwipeRefreshLayout.setOnRefreshListener(() -> GetRespostas(0, 0));

        // Adds the loading row, then asks for the offset equal to the number of replies held.
        // Example: header plus 20 replies is 21 rows; with the loading row the size is 22, so page
        // = 22 - 2 = 20.
        onLoad = () -> {
            mProductList.add(new ItemsTopics(false, true));
            adapter.notifyItemInserted(mProductList.size() - 1);
            GetRespostas(mProductList.size() - 2, 0);
        };

        // Replies are allowed only while the topic is not locked in either way.
        onReply = position -> {
            if (!bloqueado && !bloqueado_mod) {

                // The tapped row's parentid names its thread, so a tap on any reply inside a
                // thread answers that thread.
                replyid = mProductList.get(position).getParentid();
                // Find the last item of this reply thread so the new reply goes right after it
                boolean done = false;
                // Scans for the first row of the thread and stops at the first later row with a
                // different non-null parentid, taking the row before it. Example: [header, A(p=A),
                // A1(p=A), B(p=B)], tap A1: i=1 starts the thread, i=3 differs, so replyidPosition
                // = 2. Rows with a null parentid are skipped, and reaching the end without a break
                // gives size - 1.
                for(int i = 0; i < mProductList.size(); i++)
                {

                    if(mProductList.get(i).getParentid()!=null)
                    {
                        if(mProductList.get(i).getParentid().equals(replyid))
                        {
                            done = true;
                        }

                        if(done)
                        {
                            if(!mProductList.get(i).getParentid().equals(replyid))
                            {
                                replyidPosition = i - 1;
                                break;
                            }
                        }
                    }
                    if(i==mProductList.size()-1)
                    {
                        replyidPosition = mProductList.size() - 1;
                    }
                }
                // The reply panel names the author of the tapped row; the text box is cleared and
                // focused with the keyboard shown.
                replyText.setText(getString(R.string.replyingto) + " " + mProductList.get(position).getNome());

                replyPannel.setVisibility(View.VISIBLE);
                mensagem.setText("");
                mensagem.requestFocus();
                ShowKeyboard(mensagem);
                // Answering a nested reply pre-fills "@name " and places the cursor after it.
                if(mProductList.get(position).isReply())
                {
                    mensagem.setText("@"+mProductList.get(position).getNome()+" ");
                    mensagem.setSelection(mensagem.getText().length());
                }
            }
        };

        // Cancelling clears replyid, so the next send becomes a top-level reply again.
        cancelReply.setOnClickListener(view -> {
            replyid = "";
            replyPannel.setVisibility(View.GONE);
            mensagem.clearFocus();
            HideKeyboard(mensagem);
        });

        registerForContextMenu(lvProduct);
        // The context menu opens only for the reply's author, the question's owner, an admin or a
        // moderator; menuPos keeps the row for onCreateContextMenu and onContextItemSelected.
        onLongClickListener = position -> {
            if (mProductList.get(position).getUser().equals(prefsPerfil.getString("uid", "")) || user_id.equals(prefsPerfil.getString("uid", "")) || isAdmin || isMod) {
                menuPos = position;
                lvProduct.showContextMenu();
            }
        };

        onMenuClickListener = new AdapterForumTopic.OnMenuClickListener() {
            @Override
            public void onDelete(int position) {
                // Same permission check as the long click; nested replies and top-level replies
                // use different delete endpoints, and the loading window is shown before either
                // task runs.
                if (mProductList.get(position).getUser().equals(prefsPerfil.getString("uid", "")) || user_id.equals(prefsPerfil.getString("uid", "")) || isAdmin || isMod) {

                    LoadingWindow();
                    if (mProductList.get(position).isReply()) {

                        new DeleteReplyReply(mProductList.get(position).getId(), mProductList.get(position).getImageUrl()).execute();
                    } else {

                        new DeleteReply(mProductList.get(position).getId(), mProductList.get(position).getImageUrl()).execute();
                    }
                }
            }

            @Override
            public void onBann(String userId, int position, boolean banned, BannCallback bannCallbackLocal) {
                // Runs the ban request for the given user, handing the adapter's callback to Bann
                // so the tapped row can update.
                new Bann(userId, position, banned, bannCallbackLocal).execute();
            }
        };

        onCreateHeader = ActivityForumTopic.this::CreateHeader;

        // Tapping the badge behaves exactly like tapping the image button.
        badge.setOnClickListener(view -> imageButton.callOnClick());

        // The button toggles: with no attachment it opens the picker with request code 3,
        // otherwise it drops the attached bitmap and hides the badge.
        imageButton.setOnClickListener(view -> {
            if (bitmapReply == null) {
                LoadImage(3);
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.imageremoved), Toast.LENGTH_SHORT).show();
                bitmapReply = null;
                badge.setVisibility(View.GONE);
            }
        });

        enviar.setOnClickListener(view -> {
            // Blank or whitespace-only text is refused; so is sending without a profile name saved
            // in the preferences.
            if (mensagem.getText().toString().trim().equals("")) {
                Toast.makeText(getApplicationContext(), getString(R.string.inputreply), Toast.LENGTH_SHORT).show();
            } else {
                if (prefsPerfil.getString("nome", "").equals("")) {
                    ShowMessage(getString(R.string.toreplycreateprofile), R.drawable.ic_warning);
                } else {
                    // The spinner replaces the send button until the task's onPostExecute swaps
                    // them back, which blocks a second send in the meantime.
                    progressBar.setVisibility(View.VISIBLE);
                    enviar.setVisibility(View.GONE);
                    mensagem.clearFocus();
                    if(replyid.equals("")) {
                        new EnviarMensagem(prefsPerfil.getString("uid", ""), uid, mensagem.getText().toString().trim(), bitmapReply).execute();
                    } else
                    {
                        new EnviarMensagemResposta(prefsPerfil.getString("uid", ""), mensagem.getText().toString().trim(), bitmapReply).execute();
                    }
                }
            }
        });

        // Restores the draft saved under "topicreply" + question id. It runs before the watcher is
        // attached, so the restore itself writes nothing; later, clearing the box after a send
        // saves an empty draft through the watcher.
        mensagem.setText(prefsPerfil.getString("topicreply" + uid, ""));
        mensagem.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every keystroke saves the whole text with apply(), which writes asynchronously.
                SharedPreferences.Editor editor = prefsPerfil.edit();
                editor.putString("topicreply" + uid, mensagem.getText().toString());
                editor.apply();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // A locked topic swaps the input panel for the locked notice.
        if (bloqueado) {
            msgPannel.setVisibility(View.GONE);
            msg2Pannel.setVisibility(View.VISIBLE);
        }

        // First load: offset 0 with no delay, which goes through SetList2.
        GetRespostas(0, 0);
    }

    /**
     * Binds the header view the adapter creates for row 0, using fields that SetList2 filled
     * before SetList built the adapter, and wires the header's like, image and delete controls.
     */
    void CreateHeader(View v) {
        i_foto = v.findViewById(R.id.foto);
        i_online = v.findViewById(R.id.online);
        i_premium = v.findViewById(R.id.premium);
        t_pergunta = v.findViewById(R.id.pergunta);
        i_like = v.findViewById(R.id.like);
        t_likes = v.findViewById(R.id.likes);
        t_likenames = v.findViewById(R.id.likenames);
        t_likeseparator = v.findViewById(R.id.likenamesSeparator);
        adicionar = v.findViewById(R.id.adicionar);
        imagepannel = v.findViewById(R.id.imagepannel);
        loading = v.findViewById(R.id.loadingPanel);
        img = v.findViewById(R.id.img);
        ImageButton del = v.findViewById(R.id.del);

        t_pergunta.setText(pergunta);
        // Uses the cached author picture if one exists; otherwise downloads it, and the download
        // also fills the static cache.
        if (foto != null) {
            i_foto.setImageBitmap(foto);
        } else {
            DownloadProfilePic(user_id);
        }
        i_foto.setOnClickListener(view -> {
            // No profile popup is offered for a deleted author, whose name is the text "null".
            if(!nome.equals("null"))
            {
                GetUserInfo(user_id,foto, true);
            }
        });

        if (lastactive + 120 >= millis) {
            i_online.setVisibility(View.VISIBLE);
        } else {
            i_online.setVisibility(View.GONE);
        }

        if(premium)
        {
            i_premium.setVisibility(View.VISIBLE);
        } else
        {
            i_premium.setVisibility(View.GONE);
        }

        // The user's own avatar is stored in the preferences as Base64 and decoded to a bitmap
        // here.
        if (prefsPerfil.getString("image", null) != null) {
            byte[] decodedString = Base64.decode(prefsPerfil.getString("image", ""), Base64.DEFAULT);
            Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            i_foto_me.setImageBitmap(decodedByte);
        }

        // Only the icon marks the like state; the count text is white in both cases.
        if (liked) {
            i_like.setImageResource(R.drawable.ic_like_white);
            t_likes.setTextColor(Color.parseColor("#ffffff"));
        } else {
            i_like.setImageResource(R.drawable.ic_like_outline_white);
            t_likes.setTextColor(Color.parseColor("#ffffff"));
        }

        // Request code 1 picks an image for the question itself, and its cropped result comes back
        // as code 2.
        adicionar.setOnClickListener(view -> LoadImage(1));
        // With an image, the panel shows a spinner while LoadImage fetches it; without one, only
        // the question's owner sees the add button.
        if (image) {
            imagepannel.setVisibility(View.VISIBLE);
            loading.setVisibility(View.VISIBLE);
            img.setVisibility(View.GONE);
            LoadImage(img, uid);
        } else {
            if (user_id.equals(prefsPerfil.getString("uid", ""))) {
                adicionar.setVisibility(View.VISIBLE);
            }
        }

        // Only the question's owner gets the image delete button.
        if (user_id.equals(prefsPerfil.getString("uid", ""))) {
            del.setVisibility(View.VISIBLE);
        }

        // The full-size viewer receives the bitmap through the static ActivityOpenPhoto.bitmap,
        // and the transition is shared on img.
        imagepannel.setOnClickListener(view -> {
            ActivityOpenPhoto.bitmap = bitmapQuestion;
            Intent intent = new Intent(getApplicationContext(), ActivityOpenPhoto.class);
            intent.putExtra("name", nome);
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(ActivityForumTopic.this,
                    img, ViewCompat.getTransitionName(img));
            startActivity(intent, options.toBundle());
        });

        // Shows the loading window, then asks the server to remove the question's image.
        del.setOnClickListener(view -> {
            LoadingWindow();
            new DeletetePicture(uid).execute();
        });

        t_likes.setText(String.valueOf(likes));

        // The names line appears only when the count is positive; at zero it keeps whatever
        // visibility the layout gave it.
        if (likes > 0) {
            t_likenames.setVisibility(View.VISIBLE);
            t_likeseparator.setVisibility(View.VISIBLE);
            t_likenames.setText(TextUtils.join(", ", likedArray));
        }

        // On failure the local like state is reverted
        likeCallback = (s, liked, position) -> {
            // The lambda's liked parameter shadows the field and holds the state the tap
            // requested. On failure that change is undone: a failed unlike (liked false) restores
            // the like, and a failed like removes it again.
            if (!s.equals("ok")) {
                ShowMessage(getString(R.string.cannotlike), R.drawable.ic_error);
                if (!liked) {
                    ActivityForumTopic.this.liked = true;
                    likes = likes + 1;

                    // "Tu" goes back to index 0 and the user's {uid, nome} entry is appended to
                    // likedbyJson, matching the tap handler's like path.
                    likedArray.add(0, "Tu");
                    try {
                        JSONArray obj = new JSONArray(likedbyJson);
                        JSONObject userDetail = new JSONObject();
                        userDetail.put("uid", prefsPerfil.getString("uid", ""));
                        userDetail.put("nome", prefsPerfil.getString("nome", ""));
                        obj.put(userDetail);
                        likedbyJson = obj.toString();

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        Log.d("fodase", "Erro: " + ex.toString());
                    }

                    i_like.setImageResource(R.drawable.ic_like_white);
                    t_likes.setTextColor(Color.parseColor("#ffffff"));
                } else {
                    ActivityForumTopic.this.liked = false;
                    likes = likes - 1;

                    // Removing index 0 relies on "Tu" being first, as SetList2 and the like path
                    // keep it; the JSON copy keeps every entry whose uid differs from the user's.
                    likedArray.remove(0);
                    try {
                        JSONArray objOriginal = new JSONArray(likedbyJson);
                        JSONArray obj = new JSONArray();
                        for (int i = 0; i < objOriginal.length(); i++) {
                            JSONObject userDetail = objOriginal.getJSONObject(i);
                            if (!userDetail.get("uid").equals(prefsPerfil.getString("uid", ""))) {
                                obj.put(userDetail);
                            }
                        }
                        likedbyJson = obj.toString();
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        Log.d("fodase", "Erro: " + ex.toString());
                    }

                    i_like.setImageResource(R.drawable.ic_like_outline_white);
                    t_likes.setTextColor(Color.parseColor("#ffffff"));
                }

                t_likes.setText(String.valueOf(likes));
                if (likes > 0) {
                    t_likenames.setVisibility(View.VISIBLE);
                    t_likeseparator.setVisibility(View.VISIBLE);
                    t_likenames.setText(TextUtils.join(", ", likedArray));
                } else {
                    t_likenames.setVisibility(View.GONE);
                    t_likeseparator.setVisibility(View.GONE);
                }
            } else {
                // On success, the static fields on ActivityForum carry the new like state and
                // count for this question back to the forum list.
                ActivityForum.likeId = uid;
                ActivityForum.liked = ActivityForumTopic.this.liked;
                ActivityForum.likes = likes;
            }
        };

        // Optimistic like: the count, names and icon change first, and PostLike reports back
        // through likeCallback. Example: 3 likes, not liked, tap: likes = 4, "Tu" is prepended and
        // the icon filled; a reply other than "ok" brings it back to 3.
        i_like.setOnClickListener(view -> {
            // Liking needs a saved profile name, the same rule as sending a reply.
            if (!prefsPerfil.getString("nome", "").equals("")) {

                if (!liked) {
                    liked = true;
                    likes = likes + 1;

                    likedArray.add(0, "Tu");
                    try {
                        JSONArray obj = new JSONArray(likedbyJson);
                        JSONObject userDetail = new JSONObject();
                        userDetail.put("uid", prefsPerfil.getString("uid", ""));
                        userDetail.put("nome", prefsPerfil.getString("nome", ""));
                        obj.put(userDetail);
                        likedbyJson = obj.toString();

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        Log.d("fodase", "Erro: " + ex.toString());
                    }

                    i_like.setImageResource(R.drawable.ic_like_white);
                    t_likes.setTextColor(Color.parseColor("#ffffff"));
                    i_like.startAnimation(AnimationUtils.loadAnimation(this, R.anim.popup));
                    PostLike(uid, uid, pergunta,"true","perguntas",0, likeCallback);
                } else {
                    liked = false;
                    likes = likes - 1;

                    likedArray.remove(0);
                    try {
                        JSONArray objOriginal = new JSONArray(likedbyJson);
                        JSONArray obj = new JSONArray();
                        for (int i = 0; i < objOriginal.length(); i++) {
                            JSONObject userDetail = objOriginal.getJSONObject(i);
                            if (!userDetail.get("uid").equals(prefsPerfil.getString("uid", ""))) {
                                obj.put(userDetail);
                            }
                        }
                        likedbyJson = obj.toString();
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        Log.d("fodase", "Erro: " + ex.toString());
                    }

                    i_like.setImageResource(R.drawable.ic_like_outline_white);
                    t_likes.setTextColor(Color.parseColor("#ffffff"));
                    PostLike(uid, uid, pergunta,"false","perguntas",0, likeCallback);
                }

                t_likes.setText(String.valueOf(likes));
                if (likes > 0) {
                    t_likenames.setVisibility(View.VISIBLE);
                    t_likeseparator.setVisibility(View.VISIBLE);
                    t_likenames.setText(TextUtils.join(", ", likedArray));
                } else {
                    t_likenames.setVisibility(View.GONE);
                    t_likeseparator.setVisibility(View.GONE);
                }
            } else {
                ShowMessage(getString(R.string.tolikecreateprofile), R.drawable.ic_warning);
            }
        });

        // The likers screen receives the JSON list, not the display names.
        t_likenames.setOnClickListener(view -> {
            Intent intent = new Intent(getApplicationContext(), ActivityLikes.class);
            intent.putExtra("jsonData", likedbyJson);
            GoToActivity(intent,false);
        });
    }

    /**
     * Below Android 13 the picker needs READ_EXTERNAL_STORAGE, from 13 on READ_MEDIA_IMAGES. A
     * missing permission is requested with the same request code, so onRequestPermissionsResult
     * can call this again with it.
     */
    void LoadImage(int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
            } else {
                startActivityForResult(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), requestCode);
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, requestCode);
            } else {
                startActivityForResult(new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI), requestCode);
            }
        }
    }

    /**
     * Picks move through two request codes: 1 (question image) and 3 (reply image) open
     * ActivityCropPhoto with code + 1, and its result arrives as 2 or 4, carrying the name of a
     * file in app storage.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK with null data falls through to the else branch and shows the error, while
        // RESULT_CANCELED stays silent.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == 1 || requestCode == 3) {
                Uri selectedImage = data.getData();
                if (selectedImage != null) {
                    Intent intent = new Intent(getBaseContext(), ActivityCropPhoto.class);
                    intent.putExtra("uri", selectedImage.toString());
                    intent.putExtra("code", 2);
                    startActivityForResult(intent, requestCode + 1);
                }
            } else if (requestCode == 2) {
                String name = data.getStringExtra("image");
                Bitmap bmp = null;
                try (FileInputStream is = this.openFileInput(name)) {
                    // The question image is compressed with CompressBitmap before upload; the
                    // reply image at request code 4 is decoded as is.
                    bmp = CompressBitmap(BitmapFactory.decodeStream(is), 1024);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // no picture to upload
                    ShowMessage(getString(R.string.cannotopenphoto), R.drawable.ic_error);
                    return;
                }

                // The add button is hidden and the panel shows its spinner until UploadPicture
                // finishes.
                adicionar.setVisibility(View.GONE);

                imagepannel.setVisibility(View.VISIBLE);
                loading.setVisibility(View.VISIBLE);
                new UploadPicture(uid, bmp).execute();
            } else if (requestCode == 4) {
                String name = data.getStringExtra("image");
                try (FileInputStream is = this.openFileInput(name)) {
                    // The decoded bitmap waits in bitmapReply until the next send, which attaches
                    // it and clears it once the server accepts the reply.
                    bitmapReply = BitmapFactory.decodeStream(is);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // no image is attached, so none is announced
                    ShowMessage(getString(R.string.cannotopenphoto), R.drawable.ic_error);
                    return;
                }
                Toast.makeText(getApplicationContext(), getString(R.string.imageselected), Toast.LENGTH_SHORT).show();
                badge.setVisibility(View.VISIBLE);
            }
        } else if (resultCode != RESULT_CANCELED) {
            ShowMessage(getString(R.string.cannotopenphoto), R.drawable.ic_error);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the picker request codes are handled; when the permission is granted the picker
        // opens, and a denial does nothing.
        if (requestCode == 1 || requestCode == 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                LoadImage(requestCode);
            }
        }
    }

    /**
     * Delete is always listed here, because the long click has already checked rights. Ban shows
     * only for admins and moderators, titled ban or unban from the state of the row at menuPos.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId() == R.id.listview) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu, menu);
            menu.findItem(R.id.action_eliminar).setVisible(true);
            MenuItem actionBann = menu.findItem(R.id.action_banir);
            actionBann.setVisible(isAdmin || isMod);
            actionBann.setTitle(getString(mProductList.get(menuPos).getBanned()?R.string.unbann:R.string.bann));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_eliminar:
                LoadingWindow();
                // Acts on the row saved in menuPos, choosing the endpoint by whether it is a
                // nested reply.
                if (mProductList.get(menuPos).isReply()) {
                    new DeleteReplyReply(mProductList.get(menuPos).getId(), mProductList.get(menuPos).getImageUrl()).execute();
                } else {
                    new DeleteReply(mProductList.get(menuPos).getId(), mProductList.get(menuPos).getImageUrl()).execute();
                }
                return true;
            case R.id.action_banir:
                // The context-menu ban passes position 0 and no callback, so only the loop in
                // Bann's onPostExecute updates the rows.
                new Bann(mProductList.get(menuPos).getUser(), 0, mProductList.get(menuPos).getBanned(), null).execute();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Loads replies starting at the given offset after delay seconds. The full-screen loading
     * panel is shown only when the list is still empty.
     */
    void GetRespostas(final int page, int delay) {
        if(mProductList.size()==0)
        {
            loadingPannel.setVisibility(View.VISIBLE);
        }
        // The Handler is created on the calling thread, normally the main thread. Cancelling the
        // previous task means AsyncTask skips its onPostExecute if it has not finished, so the
        // newest request is the one applied.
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
        // Back first scrolls to the top when the first fully visible row is past index 2, and only
        // closes from near the top.
        if (mLayoutManager.findFirstCompletelyVisibleItemPosition() > 2) {
            lvProduct.smoothScrollToPosition(0);
        } else {
            CloseActivity();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle from ActivityHome gets the first chance at the item.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.action_eliminar:
                // Deletion asks for confirmation; Yes shows the loading window and starts
                // DeleteQuestion, and No only dismisses.
                ShowMessage(getString(R.string.deletetopic), getString(R.string.areyousuredeletetopic), R.drawable.ic_warning, new DialogButtons(getString(R.string.yes), view -> {
                    LoadingWindow();
                    new DeleteQuestion(uid).execute();
                }), new DialogButtons(getString(R.string.no), view -> {
                }));
                return true;
            case R.id.action_bloquear:
                // A topic locked by a moderator can be unlocked only by an admin or moderator;
                // BloquearTopico sends the opposite of the current state.
                if (bloqueado_mod && !isAdmin && !isMod) {
                    ShowMessage(getString(R.string.topiclockedbyadmin), R.drawable.ic_error);
                } else {
                    new BloquearTopico(uid, bloqueado).execute();
                }
                return true;
            case R.id.action_report:
                ReportUser(user_id);
                return true;
            case R.id.action_banir:
                // Bans or unbans the question's author, using the banned flag from the extras or
                // from a previous Bann result.
                new Bann(user_id,0,banned,null).execute();
                return true;
            case R.id.action_movetopic:
                ShowMessage(getString(R.string.movetopic), getString(R.string.areyousuremovetopic), R.drawable.ic_warning, new DialogButtons(getString(R.string.yes), view -> {
                    LoadingWindow();
                    new MoveTopic(uid).execute();
                }), new DialogButtons(getString(R.string.no), view -> {
                }));
                return true;
        }
        // Any item not handled above closes the activity.
        CloseActivity();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        // Management items appear for the question's owner (when the question id is not empty) or
        // for an admin or moderator. The bloquear and bann fields keep those items so
        // BloquearTopico, Bann and SetList2 can retitle them later.
        if (user_id != null) {
            if ((user_id.equals(prefsPerfil.getString("uid", "")) && !uid.equals("")) || isAdmin || isMod) {
                menu.findItem(R.id.action_movetopic).setVisible(isAdmin || isMod);
                menu.findItem(R.id.action_eliminar).setVisible(true);
                bloquear = menu.findItem(R.id.action_bloquear);
                bloquear.setVisible(true);
                bloquear.setTitle(bloqueado ? R.string.unlocktopic : R.string.locktopic);
                bann = menu.findItem(R.id.action_banir);
                bann.setVisible(isAdmin||isMod);
                bann.setTitle(getString(banned?R.string.unbann:R.string.bann));
            }
            // Report is offered to anyone once the author id is known; SetList2 fills user_id and
            // then calls invalidateOptionsMenu, which rebuilds this menu.
            menu.findItem(R.id.action_report).setVisible(true);
        }
        return true;
    }

    /**
     * Applies a page of replies from the "result" array. page > 0 appends after the rows already
     * held; page 0 rebuilds the list, starting with the header row.
     */
    void SetList(String jsonData, int page) {
        try {
            JSONObject jsonObj = new JSONObject(jsonData);
            JSONArray result = jsonObj.getJSONArray("result");

            int oldsize = mProductList.size();
            // The loading row added by onLoad is the last element and is removed before appending.
            if (page > 0) {
                mProductList.remove(mProductList.size() - 1);
                adapter.notifyItemRemoved(mProductList.size());
            } else {
                // On the very first load there is no adapter yet, so the list is filled without
                // notifications and handed to the new adapter below.
                if (adapter != null) {
                    mProductList.clear();
                    adapter.notifyItemRangeRemoved(0,oldsize);
                }
                mProductList.add(new ItemsTopics(true, false));
            }

            for (int i = 0; i < result.length(); i++) {
                // Each reply becomes an ItemsTopics; the last argument highlights the row whose
                // uid equals respostaid, the reply named in the launching Intent.
                if (getApplicationContext() != null) {
                    JSONObject c = result.getJSONObject(i);
                    ItemsTopics item = new ItemsTopics(c.getString("uid"), c.getString("imageurl"), c.getString("userid"), c.getString("nome"), c.getString("admin"), c.getString("mod"), c.getString("banned"), c.getString("gender"), c.getString("premium"), c.getString("texto"), tryParse(c.getString("date")), "false", "false", tryParse(c.getString("millis")), tryParse(c.getString("lastactive")), c.getString("likedby"), "", c.getString("image"), "", tryParse(c.getString("forumrank")), prefsPerfil, c.getString("isreply"), c.getString("parentid"), c.getString("uid").equals(respostaid)||(c.getString("isreply").equals("")&&c.getString("uid").equals(respostaid)));
                    mProductList.add(item);
                }
            }
            if(page>0) {
                // oldsize still counted the loading row removed above
                adapter.notifyItemRangeInserted(oldsize - 1, mProductList.size() - oldsize + 1);
            } else {
                // Page 0 always gets a new adapter over the same list; it calls onCreateHeader for
                // row 0 and the other listeners for user actions.
                adapter = new AdapterForumTopic(ActivityForumTopic.this, mProductList, onLoad, onReply,null, onLongClickListener, onMenuClickListener, user_id, uid, lvProduct, onCreateHeader);
                lvProduct.setAdapter(adapter);

                // The first successful load reveals the send button and hides its spinner.
                enviar.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                mensagem.clearFocus();
            }

            // Clearing respostaid means later pages and refreshes highlight nothing.
            respostaid = "";
            adapter.setLoaded();
            // An empty page tells the adapter to stop requesting more.
            if (result.length() == 0) {
                adapter.cantLoad();
            }

            loadingPannel.setVisibility(View.GONE);
            mSwipeRefreshLayout.setRefreshing(false);

        } catch (final JSONException e) {
            GetRespostas(page, 5);
            e.printStackTrace();
            Log.d("fodase", "Erro: " + e.toString());
        }
    }

    /**
     * Applies a page-0 response. "result2" describes the question itself: an empty array means the
     * question is gone, so the list, input and loading panel are hidden and the cannot-load
     * message shown. Otherwise the question fields, title and likes are refreshed before SetList
     * builds the replies.
     */
    void SetList2(String jsonData, int page) {
        try {
            JSONObject jsonObj = new JSONObject(jsonData);
            JSONArray result2 = jsonObj.getJSONArray("result2");

            if(result2.length()==0) {
                if (adapter != null) {
                    mProductList.clear();
                    // A refresh that finds the question deleted also clears the rows the adapter
                    // is showing.
                    adapter.notifyDataSetChanged();
                }
                mSwipeRefreshLayout.setRefreshing(false);
                cantLoad.setVisibility(View.VISIBLE);
                loadingPannel.setVisibility(View.GONE);
                msgMainPannel.setVisibility(View.GONE);
            } else {
                for (int i = 0; i < result2.length(); i++) {
                    JSONObject c = result2.getJSONObject(i);
                    nome = c.getString("nome");
                    user_id = c.getString("userid");
                    // Subtitle text comes from CalculateTime with the server's millis and date
                    // values.
                    date = CalculateTime(Long.parseLong(c.getString("millis")), Long.parseLong(c.getString("date")));
                    pergunta = c.getString("pergunta");
                    // Either lock closes the topic to replies; bloqueado_mod is kept apart for the
                    // unlock rule in onOptionsItemSelected.
                    bloqueado = c.getString("bloqueado").equals("true") || c.getString("bloqueado_mod").equals("true");
                    bloqueado_mod = c.getString("bloqueado_mod").equals("true");
                    image = c.getString("image").equals("true");
                    imageurl = c.getString("imageurl");
                    millis = tryParse(c.getString("millis"));
                    lastactive = tryParse(c.getString("lastactive"));

                    if (!nome.equals("null")) {
                        // mod and gender still come from the launching Intent; this refresh
                        // updates only the name.
                        if (mod) {
                            if (gender.equals("Feminino")) {
                                SetTitle(nome + " · " + getString(R.string.moderador_f));
                            } else if (gender.equals("Masculino")) {
                                SetTitle(nome + " · " + getString(R.string.moderador_m));
                            } else {
                                SetTitle(nome + " · " + getString(R.string.moderador));
                            }
                        } else {
                            SetTitle(nome);
                        }
                    } else {
                        SetTitle(getString(R.string.utilizadoreliminado));
                    }

                    SetSubtitle(date);

                    try {
                        // Rebuilds the likers from the server list: the current user becomes "Tu"
                        // at index 0 and sets liked, others follow in server order, and likes is
                        // the list's length.
                        likedArray.clear();
                        likedbyJson = c.getString("likedby");
                        JSONArray obj = new JSONArray(likedbyJson);
                        likes = obj.length();
                        for (int j = 0; j < obj.length(); j++) {
                            JSONObject friend = obj.getJSONObject(j);
                            if (friend.getString("uid").equals(prefsPerfil.getString("uid", "null"))) {
                                liked = true;
                                likedArray.add(0, "Tu");
                            } else {
                                likedArray.add(friend.getString("nome"));
                            }
                        }

                    } catch (JSONException ex) {
                        Log.d("fodase", "Erro: " + ex.toString());
                    }

                    // The menu item may not exist yet on the first load, hence the null checks.
                    if (bloqueado) {
                        msgPannel.setVisibility(View.GONE);
                        msg2Pannel.setVisibility(View.VISIBLE);
                        if (bloquear != null) {
                            bloquear.setTitle(R.string.unlocktopic);
                        }
                    } else {
                        msgPannel.setVisibility(View.VISIBLE);
                        msg2Pannel.setVisibility(View.GONE);
                        if (bloquear != null) {
                            bloquear.setTitle(R.string.locktopic);
                        }
                    }
                }

                // The replies are built only after the question fields are set, because the
                // adapter's header reads them through CreateHeader.
                SetList(jsonData, page);
                // Rebuilds the options menu so its items reflect the refreshed author and lock
                // state.
                invalidateOptionsMenu();
            }

        } catch (final JSONException e) {
            GetRespostas(page, 5);
            e.printStackTrace();
            Log.d("fodase", "Erro: " + e.toString());
        }

    }

    /**
     * Fetches the question image from "perguntaspics/" on the server, named by imageurl, or by the
     * question id when imageurl is empty. MemoryPolicy.NO_CACHE skips Picasso's memory cache. On
     * success the bitmap is kept for the full-screen viewer; on failure nothing changes, so the
     * spinner stays.
     */
    private void LoadImage(final ImageView iv, String id) {
        target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bmp, Picasso.LoadedFrom from) {
                bitmapQuestion = bmp;
                ImageTransition(iv, bmp);
                loading.setVisibility(View.GONE);
                img.setVisibility(View.VISIBLE);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        try
        {
            if(imageurl.equals(""))
            {
                PicassoTrustAll.getInstance(getApplicationContext())
                        .load(URL+"perguntaspics/"+id+".jpg")
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(target);
            } else
            {
                PicassoTrustAll.getInstance(getApplicationContext())
                        .load(URL+"perguntaspics/"+imageurl+".jpg")
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(target);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.d("fodase", "Erro: " + e.toString());
        }

        // The tag keeps the Target strongly reachable from the view until Picasso delivers.
        iv.setTag(target);
    }

    /**
     * Fetches the author's picture from "profiles/" by user id, bypassing the memory cache, and
     * stores it in the static foto before showing it.
     */
    private void DownloadProfilePic(String id) {
        target2 = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bmp, Picasso.LoadedFrom from) {
                foto = bmp;
                i_foto.setImageBitmap(foto);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {

            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        try
        {
            PicassoTrustAll.getInstance(getApplicationContext())
                    .load(URL+"profiles/"+id+".jpg")
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(target2);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.d("fodase", "Erro: " + e.toString());
        }

        i_foto.setTag(target2);
    }

    /**
     * Loads one page of the topic's replies. page 0 goes through SetList2 so the topic itself is
     * refreshed too; later pages go straight to SetList.
     */
    private class GetRespostas extends AsyncTask<String, Void, String> {
        RequestHandler rh = new RequestHandler();
        int page;
        String perguntaId;

        GetRespostas(int page, String perguntaId) {
            this.page = page;
            this.perguntaId = perguntaId;
        }

        @Override
        protected String doInBackground(String... strings) {
            HashMap<String, String> params = new HashMap<>();
            params.put("id", perguntaId);
            // page is a row offset: the replies already held, header and footer excluded
            params.put("page", page + "");
            // The response is handed to SetList2 for page 0 or to SetList for later pages, as long
            // as the application context is still available.
            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_respostas.php", params);
        }

        @Override
        protected void onPostExecute(String s) {
            if (getApplicationContext() != null) {
                if (page == 0) {
                    SetList2(s, page);
                } else {
                    SetList(s, page);
                }
            }
        }
    }

    /**
     * Uploads the question's image with the user's uid and pass. The server answers with a JSON
     * array whose first element becomes imageurl, which LoadImage, DeletetePicture and
     * DeleteQuestion then use.
     */
    private class UploadPicture extends AsyncTask<String, Void, String> {
        RequestHandler rh = new RequestHandler();
        String id;
        Bitmap bitmap;

        UploadPicture(String perguntaId, Bitmap bmp) {
            id = perguntaId;
            bitmap = bmp;
        }

        @Override
        protected String doInBackground(String... arg0) {
            HashMap<String, String> data = new HashMap<>();
            data.put("id", id);
            data.put("uid", prefsPerfil.getString("uid", ""));
            data.put("pass", prefsPerfil.getString("pass", ""));

            if (bitmap != null) {
                // getStringImage turns the bitmap into the text form sent under "image"; with a
                // null bitmap the field is left out.
                data.put("image", getStringImage(bitmap));
            }

            return rh.sendPostRequest(getApplicationContext(), URL+"t78f54y/v1/tdc_perguntaimage.php",
                    data);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                JSONArray array = new JSONArray(result);
                loading.setVisibility(View.GONE);
                // Keeps the uploaded bitmap for the full-screen viewer and shows it with
                // ImageTransition.
                bitmapQuestion = bitmap;
                imageurl = array.get(0).toString();
                ImageTransition(img, bitmap);
            } catch (final JSONException e) {
                ShowMessage(getString(R.string.cannotpublishimage), R.drawable.ic_error);
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks the server to delete the question's image, sending the current imageurl; on "ok" the
     * panel is hidden and the add button comes back.
     */
    private class DeletetePicture extends AsyncTask<String, Void, String> {
        RequestHandler rh = new RequestHandler();
        String id;

        DeletetePicture(String perguntaId) {
            id = perguntaId;
        }

        @Override
        protected String doInBackground(String... arg0) {
            HashMap<String, String> data = new HashMap<>();
            data.put("id", id);
            data.put("imageurl", imageurl);
            data.put("uid", prefsPerfil.getString("uid", ""));
            data.put("pass", prefsPerfil.getString("pass", ""));

            return rh.sendPostRequest(getApplicationContext(), URL+"t78f54y/v1/tdc_perguntaimagedel.php",
                    data);
        }

        @Override
        protected void onPostExecute(String result) {

            // Its only caller shows LoadingWindow() before executing, and the dialog is cancelled
            // here whatever the result.
            progressDialog.cancel();
            if (result.equals("ok")) {
                adicionar.setVisibility(View.VISIBLE);
                imagepannel.setVisibility(View.GONE);
            } else {
                ShowMessage(getString(R.string.cannotdeleteimage), R.drawable.ic_error);
            }
        }
    }

    /**
     * Posts a top-level reply, with an optional image, to the question given by perguntaId, along
     * with the author's id as questionerId. On success the server's JSON array gives the new
     * reply's id (element 0) and image name (element 1).
     */
    private class EnviarMensagem extends AsyncTask<String, Void, String> {

        RequestHandler rh = new RequestHandler();
        String id, perguntaId, msg, hasImage = "";
        Bitmap bitmap;

        EnviarMensagem(String i, String p, String s, Bitmap b) {
            id = i;
            perguntaId = p;
            msg = s;
            bitmap = b;
        }

        @Override
        protected String doInBackground(String... arg0) {
            HashMap<String, String> data = new HashMap<>();

            if (bitmap != null) {
                data.put("image", getStringImage(bitmap));
                // Written in the background and read in onPostExecute, so the new row knows
                // whether it carries an image.
                hasImage = "true";
            }

            data.put("id", id);
            data.put("pass", prefsPerfil.getString("pass", ""));
            data.put("questionerId", user_id);
            data.put("name", prefsPerfil.getString("nome", ""));
            data.put("perguntaId", perguntaId);
            data.put("message", msg);

            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_resposta.php",
                    data);
        }

        @Override
        protected void onPostExecute(String result) {

            // The send button comes back on both success and failure.
            progressBar.setVisibility(View.GONE);
            enviar.setVisibility(View.VISIBLE);
            try
            {
                JSONArray array = new JSONArray(result);
                bitmapReply = null;
                badge.setVisibility(View.GONE);
                // The new row is built locally: its own id doubles as its parentid, so it starts
                // its own thread, and it goes to index 1, just below the header, before the list
                // scrolls to the top.
                mProductList.add(1, new ItemsTopics(array.get(0).toString(),array.get(1).toString(),id,prefsPerfil.getString("nome", ""), isAdmin + "", isMod+"", "", prefsPerfil.getString("genero", ""),isPremium+"",msg, 0, "false","false",0, 0, "", "",hasImage,"",tryParse(prefsPerfil.getString("forumrank","0")), prefsPerfil,"false",array.get(0).toString(),true));
                adapter.notifyItemInserted(1);
                lvProduct.smoothScrollToPosition(0);
                // Clearing the text also clears the saved draft through the TextWatcher.
                mensagem.setText("");
                HideKeyboard(mensagem);
            } catch(JSONException e)
            {
                ShowMessage(getString(R.string.cannotpublishreply), R.drawable.ic_error);
                e.printStackTrace();
            }

        }

    }

    /**
     * Posts a nested reply to the thread in replyid, reading replyid on the background thread when
     * the task runs. On success the row is inserted at replyidPosition + 1, the end of the thread
     * found when reply was tapped; example: replyidPosition 2 gives index 3.
     */
    private class EnviarMensagemResposta extends AsyncTask<String, Void, String> {

        RequestHandler rh = new RequestHandler();
        String id, msg, hasImage = "";
        Bitmap bitmap;

        EnviarMensagemResposta(String i, String s, Bitmap b) {
            id = i;
            msg = s;
            bitmap = b;
        }

        @Override
        protected String doInBackground(String... arg0) {
            HashMap<String, String> data = new HashMap<>();

            if (bitmap != null) {
                data.put("image", getStringImage(bitmap));
                hasImage = "true";
            }

            data.put("id", id);
            data.put("pass", prefsPerfil.getString("pass", ""));
            data.put("questionerId", user_id);
            data.put("questionId", uid);
            data.put("name", prefsPerfil.getString("nome", ""));
            data.put("respostaId", replyid);
            data.put("message", msg);

            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_respostaresposta.php",
                    data);
        }

        @Override
        protected void onPostExecute(String result) {

            progressBar.setVisibility(View.GONE);
            enviar.setVisibility(View.VISIBLE);
            try
            {
                JSONArray array = new JSONArray(result);
                bitmapReply = null;
                badge.setVisibility(View.GONE);
                // The local row takes replyid as its parentid, so DeleteReply on the thread's
                // parent also removes it.
                mProductList.add(replyidPosition+1, new ItemsTopics(array.get(0).toString(),array.get(1).toString(),id,prefsPerfil.getString("nome", ""), isAdmin + "", isMod+"", "", prefsPerfil.getString("genero", ""),isPremium+"",msg, 0, "false","false",0, 0, "", "",hasImage,"",tryParse(prefsPerfil.getString("forumrank","0")), prefsPerfil,"",replyid,true));
                adapter.notifyItemInserted(replyidPosition+1);
                mensagem.setText("");
                // The reply state resets, so the next message is top-level unless the user taps
                // reply again.
                replyid = "";
                replyPannel.setVisibility(View.GONE);
                HideKeyboard(mensagem);
                lvProduct.scrollToPosition(replyidPosition+1);
            } catch(JSONException e)
            {
                ShowMessage(getString(R.string.cannotpublishreply), R.drawable.ic_error);
                e.printStackTrace();
            }

        }

    }

    private class DeleteReplyReply extends AsyncTask<String, Void, String> {
        RequestHandler rh = new RequestHandler();
        /**
         * Here uid is the reply's id, shadowing the activity's question id; imageurl likewise
         * shadows the activity field.
         */
        String uid, imageurl;

        DeleteReplyReply(String respostaid, String url) {
            uid = respostaid;
            imageurl = url;
        }

        @Override
        protected String doInBackground(String... arg0) {
            HashMap<String, String> data = new HashMap<>();
            data.put("id", uid);
            data.put("imageurl", imageurl);
            data.put("uid", prefsPerfil.getString("uid", ""));
            data.put("pass", prefsPerfil.getString("pass", ""));

            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_apagarrespostaresposta.php",
                    data);
        }

        @Override
        protected void onPostExecute(String result) {
            // Both callers show LoadingWindow() before executing; the dialog is cancelled whatever
            // the result.
            progressDialog.cancel();
            if (result.equals("ok")) {
                // Removes the rows whose id matches the deleted nested reply; rows with a null id
                // are skipped.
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
     * Deletes a top-level reply; on "ok" the list drops the reply and every row whose parentid
     * names it.
     */
    private class DeleteReply extends AsyncTask<String, Void, String> {
        RequestHandler rh = new RequestHandler();
        String uid, imageurl;

        DeleteReply(String respostaid, String url) {
            uid = respostaid;
            imageurl = url;
        }

        @Override
        protected String doInBackground(String... arg0) {
            HashMap<String, String> data = new HashMap<>();
            data.put("id", uid);
            data.put("imageurl", imageurl);
            data.put("uid", prefsPerfil.getString("uid", ""));
            data.put("pass", prefsPerfil.getString("pass", ""));

            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_apagarresposta.php",
                    data);
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.cancel();
            if (result.equals("ok")) {
                // Removes the reply together with all replies to it
                for (int i = 0; i < mProductList.size(); i++) {
                    if (mProductList.get(i).getId() != null) {
                        if (mProductList.get(i).getId().equals(uid)||mProductList.get(i).getParentid().equals(uid)) {
                            mProductList.remove(i);
                            adapter.notifyItemRemoved(i);
                            // Stepping back keeps the scan on the row that moved into the freed
                            // index. Example: [header, A, A1(p=A), B]; deleting A removes A at 1,
                            // then A1 shifts to 1 and is removed too, and B stays.
                            i--;
                        }
                    }
                }
                ShowMessage(getString(R.string.replydeleted), R.drawable.ic_verified);
            } else {
                ShowMessage(getString(R.string.cannotdeletereply), R.drawable.ic_error);
            }
        }
    }

    private class DeleteQuestion extends AsyncTask<String, Void, String> {
        RequestHandler rh = new RequestHandler();
        String uid;

        DeleteQuestion(String perguntaId) {
            uid = perguntaId;
        }

        @Override
        protected String doInBackground(String... arg0) {
            HashMap<String, String> data = new HashMap<>();
            data.put("id", uid);
            data.put("imageurl", imageurl);
            data.put("uid", prefsPerfil.getString("uid", ""));
            data.put("pass", prefsPerfil.getString("pass", ""));

            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_apagarpergunta.php",
                    data);
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.cancel();
            if (result.equals("ok")) {
                // Setting deletedId lets ActivityForum drop this question; the dialog's button
                // closes the screen.
                ActivityForum.deletedId = uid;
                ShowMessage(getString(R.string.topicdeleted), R.drawable.ic_verified, new DialogButtons(view -> finish()));
            } else {
                ShowMessage(getString(R.string.cannotdeletetopic), R.drawable.ic_error);
            }
        }
    }

    /**
     * Switches the topic's lock, sending the requested state plus whether the user is an admin or
     * moderator.
     */
    private class BloquearTopico extends AsyncTask<String, Void, String> {
        RequestHandler rh = new RequestHandler();
        String uid;
        // Requested lock state, the opposite of the current one
        boolean blq;

        BloquearTopico(String perguntaId, boolean b) {
            uid = perguntaId;
            // Example: an unlocked topic (b false) sends "true".
            blq = !b;
        }

        @Override
        protected String doInBackground(String... arg0) {
            HashMap<String, String> data = new HashMap<>();
            data.put("id", uid);
            data.put("uid", prefsPerfil.getString("uid", ""));
            data.put("pass", prefsPerfil.getString("pass", ""));
            data.put("bloqueado", blq+"");
            data.put("admin", (isAdmin||isMod)+"");

            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_bloqueartopico.php",
                    data);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("ok")) {
                // The local flag flips only after the server accepts, and the new state is also
                // published on ActivityForum for the list screen.
                bloqueado=!bloqueado;
                ActivityForum.bloquedId = uid;
                ActivityForum.bloqueado = bloqueado;
                if(bloqueado)
                {
                    ShowMessage(getString(R.string.topiclocked), R.drawable.ic_verified);
                    msgPannel.setVisibility(View.GONE);
                    msg2Pannel.setVisibility(View.VISIBLE);

                    replyPannel.setVisibility(View.GONE);
                    mensagem.setText("");
                    HideKeyboard(mensagem);
                    bloquear.setTitle(R.string.unlocktopic);
                } else
                {
                    ShowMessage(getString(R.string.topicunlocked), R.drawable.ic_verified);
                    msgPannel.setVisibility(View.VISIBLE);
                    msg2Pannel.setVisibility(View.GONE);
                    bloquear.setTitle(R.string.locktopic);
                }
            } else {
                // The error text depends on the state that could not be changed.
                if(bloqueado)
                {
                    ShowMessage(getString(R.string.cannotunlocktopic), R.drawable.ic_error);
                } else
                {
                    ShowMessage(getString(R.string.cannotlocktopic), R.drawable.ic_error);
                }
            }
        }
    }

    /**
     * Moves the topic with the author's id and the acting user's credentials; on "ok" it reuses
     * deletedId, so ActivityForum drops the topic from its list.
     */
    private class MoveTopic extends AsyncTask<String, Void, String> {
        RequestHandler rh = new RequestHandler();
        String uid;

        MoveTopic(String perguntaId) {
            uid = perguntaId;
        }

        @Override
        protected String doInBackground(String... arg0) {
            HashMap<String, String> data = new HashMap<>();
            data.put("id", uid);
            data.put("userid", user_id);
            data.put("adminid", prefsPerfil.getString("uid", ""));
            data.put("adminpass", prefsPerfil.getString("pass", ""));

            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_movetopic.php",
                    data);
        }

        @Override
        protected void onPostExecute(String result) {
            progressDialog.cancel();
            if (result.equals("ok")) {
                ActivityForum.deletedId = uid;
                ShowMessage(getString(R.string.topicmoved), R.drawable.ic_verified, new DialogButtons(view -> finish()));
            } else {
                ShowMessage(getString(R.string.cannotmovetopic), R.drawable.ic_error);
            }
        }
    }

    /**
     * Bans or unbans a user; ban is the current state and the request asks for the opposite.
     */
    private class Bann extends AsyncTask<String, Void, String> {
        RequestHandler rh = new RequestHandler();
        String uid;
        int position;
        boolean ban;
        BannCallback bannCallback;

        Bann(String userid, int pos, boolean b, BannCallback bannCallbackLocal) {
            uid = userid;
            position = pos;
            ban = b;
            bannCallback = bannCallbackLocal;
        }

        @Override
        protected String doInBackground(String... arg0) {
            HashMap<String, String> data = new HashMap<>();
            data.put("id", uid);
            data.put("uid", prefsPerfil.getString("uid", ""));
            data.put("pass", prefsPerfil.getString("pass", ""));
            // Example: a user not yet banned (ban false) sends "true"; an empty value asks to lift
            // the ban.
            data.put("bann", (ban?"":"true"));

            return rh.sendPostRequest(getApplicationContext(), URL + "t78f54y/v1/tdc_bann.php",
                    data);
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("ok")) {
                ShowMessage(getString(ban?R.string.unbannresult:R.string.bannresult), R.drawable.ic_verified);
                if(bannCallback!=null)
                {
                    // The adapter's callback, when one was given, updates the tapped row through
                    // the position passed in.
                    bannCallback.onBann(result,position,uid,ban);
                }
                // Starts at 1 to skip the header row, marking every reply by that user with the
                // new state.
                for(int i = 1;i<mProductList.size();i++) {
                    if(uid.equals(mProductList.get(i).getUser())) {
                        mProductList.get(i).setBann(!ban);
                    }
                }
                adapter.notifyDataSetChanged();
                // When the banned user is the question's author, the menu title and the banned
                // flag follow, so the next toolbar ban sends the opposite request.
                if(user_id.equals(uid))
                {
                    bann.setTitle(getString(ban?R.string.bann:R.string.unbann));
                    banned = !ban;
                }
            } else {
                ShowMessage(getString(R.string.errorblockinguser), R.drawable.ic_error);
            }
        }
    }
}
