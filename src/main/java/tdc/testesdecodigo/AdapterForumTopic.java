/*
 * Shows a forum topic's replies in a RecyclerView, built from a list of ItemsTopics whose header
 * and footer flags make a row a header, a loading spinner or a reply. The constructor adds a
 * scroll listener that calls OnLoadMoreListener when the end of a full page is reached. After each
 * page the caller must call setLoaded to allow the next request, or cantLoad to stop requests for
 * good. Reply rows are filled in onBindViewHolder, and their buttons call back through the
 * listener interfaces or straight into ActivityHome. Likes are changed on the item at once and
 * undone by likeCallback if the server does not answer "ok". Avatars and attached pictures are
 * fetched with Picasso and kept on the item as bitmaps.
 */
package tdc.testesdecodigo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AdapterForumTopic extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    // Variáveis
    private List<ItemsTopics> filteredData;
    /**
     * Used for inflating, colors and strings; it is the same Activity that may also be stored in
     * activityMain.
     */
    private Context context;
    /**
     * Each LoadImage or LoadImage2 call replaces these fields and also sets the new target as the
     * image view's tag. Picasso holds targets weakly, so the tag is what keeps a pending load's
     * target alive.
     */
    private Target target,target2;
    /**
     * user_id is compared with the signed-in uid in the popup menu, which lets that user delete
     * any reply. topic_uid is sent with likes; when it is empty, the reply's own id is sent in its
     * place.
     */
    private String user_id,topic_uid;

    // Interfaces cliques
    private final OnItemClickListener mClickListener;
    private final OnItemLongClickListener mLongClickListener;
    private OnLoadMoreListener mOnLoadMoreListener;
    private OnReplyListener mOnReplyListener;
    private OnMenuClickListener mMenuClickListener;
    /**
     * Both callbacks are created once in the constructor. likeCallback is passed to
     * ActivityHome.PostLike and bannCallback to OnMenuClickListener.onBann, so server results come
     * back here with the row position.
     */
    private ActivityHome.LikeCallback likeCallback;
    private ActivityHome.BannCallback bannCallback;

    // Activity inicial
    private ActivityHome activityMain;

    // Se está a carregar
    private boolean isLoading,cantLoad;

    // Tipos de views
    private final int VIEW_TYPE_ITEM = 0;
    /**
     * These are the values returned by getItemViewType and tested in onCreateViewHolder; they only
     * need to differ from each other.
     */
    private final int VIEW_TYPE_LOADING = 1;
    private final int VIEW_TYPE_HEADER = 2;

    // Se tem header ativo
    private boolean hasHeader;

    // Interface create
    private final OnCreateHeader mCreateHeader;

    // Construtor
    AdapterForumTopic(Activity context, List<ItemsTopics> filteredData, final OnLoadMoreListener onLoadMoreListener, OnReplyListener onReplyListener, OnItemClickListener clickListener, OnItemLongClickListener longClickListener, OnMenuClickListener onMenuClickListener, String user_id, String topic_uid, RecyclerView mRecyclerView, OnCreateHeader onCreateHeader) {

        // Preencher variáveis
        this.filteredData = filteredData;
        this.user_id = user_id;
        this.topic_uid = topic_uid;
        mOnLoadMoreListener = onLoadMoreListener;
        mOnReplyListener = onReplyListener;
        mClickListener = clickListener;
        mLongClickListener = longClickListener;
        mCreateHeader = onCreateHeader;
        mMenuClickListener = onMenuClickListener;
        this.context = context;

        // Meter activity se for
        if (context instanceof ActivityHome) {
            // Most of the binding and click code calls into activityMain, for prefsPerfil,
            // messages, time text, likes, reports and opening screens.
            this.activityMain = (ActivityHome) context;
        }

        // The RecyclerView must already have a LinearLayoutManager set, because the cast here and
        // the scroll checks below depend on it.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager)mRecyclerView.getLayoutManager();
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int totalItems = linearLayoutManager.getItemCount();
                // Adding 1 turns the last visible index into a count that can be compared with
                // totalItems. With 20 rows and index 19 visible, it becomes 20, so the end is
                // reached.
                int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition() + 1;

                // Sub 1 se tiver header
                if(hasHeader){
                    // The header row is not a reply, so it is taken off before the page-size test.
                    // For example, 21 rows with a header count as 20.
                    totalItems--;
                }

                // Ir buscar mais perguntas
                if ((lastVisibleItem >= totalItems) && (totalItems % 10 == 0) && (totalItems != 0) && !isLoading && !cantLoad) {
                    // A load is requested only when the end is visible, the count is a non-zero
                    // multiple of 10, and no load is running or blocked. So 30 replies with the
                    // last one visible trigger a load, but 27 do not, because the last page came
                    // back short.
                    if (mOnLoadMoreListener != null) {
                        mOnLoadMoreListener.onLoadMore();
                    }
                    // isLoading stays true until setLoaded is called, so the many scroll events
                    // that follow do not send duplicate requests.
                    isLoading = true;
                }
            }
        });

        // Callback do gostar
        likeCallback = (result, liked, position) ->{
            // Any result other than "ok" undoes the change Like already made. When liked is false,
            // the item goes back to liked, with the count, the "Tu" entry and the JSON entry
            // restored. Otherwise the same steps are reversed.
            if (!result.equals("ok")) {
                activityMain.ShowMessage(this.context.getString(R.string.cannotlike), R.drawable.ic_error);

                // Meter ultimo estado
                if (!liked) {

                    filteredData.get(position).setLiked(true);
                    filteredData.get(position).setLikes(this.filteredData.get(position).getLikes() + 1);
                    // The "Tu" entry goes at index 0, the same place Like adds it and removes it
                    // from.
                    filteredData.get(position).likedArray.add(0,"Tu");

                    // Atualizar array de likes
                    try {
                        // likedByJson is kept in step with the counters: an object with the
                        // signed-in uid and nome from prefsPerfil is appended to the stored array.
                        JSONArray jsonArray = new JSONArray(this.filteredData.get(position).getLikedByJson());
                        JSONObject replyobj = new JSONObject();
                        replyobj.put("uid", activityMain.prefsPerfil.getString("uid", ""));
                        replyobj.put("nome", activityMain.prefsPerfil.getString("nome", ""));
                        jsonArray.put(replyobj);
                        filteredData.get(position).setLikedByJson(jsonArray.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("fodase", "Erro: " + e.toString());
                    }

                    // The whole list is rebound so that the restored like text and count appear on
                    // the affected row.
                    notifyDataSetChanged();
                } else {

                    filteredData.get(position).setLiked(false);
                    filteredData.get(position).setLikes(this.filteredData.get(position).getLikes() - 1);
                    // Removes the entry at index 0, which is where Like places the "Tu" entry.
                    filteredData.get(position).likedArray.remove(0);

                    // Atualizar array de likes
                    try {
                        JSONArray newJsonArray = new JSONArray();
                        // The array is rebuilt keeping only objects whose uid differs from the
                        // signed-in uid, so every entry for the current user is dropped.
                        JSONArray jsonArray = new JSONArray(this.filteredData.get(position).getLikedByJson());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject currentObj = jsonArray.getJSONObject(i);
                            if (!currentObj.get("uid").equals(activityMain.prefsPerfil.getString("uid", ""))) {
                                newJsonArray.put(currentObj);
                            }
                        }
                        filteredData.get(position).setLikedByJson(newJsonArray.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("fodase", "Erro: " + e.toString());
                    }

                    notifyDataSetChanged();
                }
            }
        };

        // Banir callback
        bannCallback = (result, position, user, prevState) -> {
                // On success the item's ban flag becomes the opposite of prevState. Any other
                // result leaves the item and the list unchanged.
                if (result.equals("ok")) {
                    this.filteredData.get(position).setBann(!prevState);
                    notifyDataSetChanged();
                }
        };

    }

    // Ver o type certo
    @Override
    public int getItemViewType(int position) {
        // Besides choosing the type, this sets hasHeader the first time a header item is seen. The
        // scroll listener reads that flag, and nothing here clears it.
        if(this.filteredData.get(position).isHeader()){
            this.hasHeader = true;
            return VIEW_TYPE_HEADER;
        }else if (this.filteredData.get(position).isFooter()) {
            return VIEW_TYPE_LOADING;
        }else{
            return VIEW_TYPE_ITEM;
        }
    }

    // Inflar a view
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            View v = LayoutInflater.from(context).inflate(R.layout.list_forum_replies, parent, false);
            return new MyViewHolder(v);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View v = LayoutInflater.from(context).inflate(R.layout.list_loading, parent, false);
            return new LoadingViewHolder(v);
        } else if (viewType == VIEW_TYPE_HEADER) {
            View v = LayoutInflater.from(context).inflate(R.layout.list_forumheader, parent, false);
            return new HeaderViewHolder(v);
        }
        // A view type other than the three above gives null.
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Only reply rows are filled in here. Header rows are handed to OnCreateHeader once, when
        // their holder is created, and loading rows only start their progress bar. Click listeners
        // are attached again on every bind and read getLayoutPosition when clicked, so a recycled
        // holder acts on the row it shows at that moment.
        if (holder instanceof MyViewHolder) {

            // Meter todo do item
            final MyViewHolder myViewHolder = (MyViewHolder) holder;

            // Metodos
            myViewHolder.deleteOnClick();
            myViewHolder.ClickName();
            myViewHolder.seemoreOnClick();
            myViewHolder.Like();
            myViewHolder.Responder();
            myViewHolder.ClickPicture();
            myViewHolder.ClickLikeNames();

            // Meter clicks se for preciso
            if(mClickListener != null){
                // The item click and long click are set only when their listeners were given.
                myViewHolder.itemClick(mClickListener);
            }
            if(mLongClickListener != null){
                myViewHolder.itemLongClick(mLongClickListener);
            }

            // Meter nome a vermelho se for banido
            if (filteredData.get(position).getBanned()) {

                // Adicionar risco
                myViewHolder.nome.setTextColor(ContextCompat.getColor(context, R.color.banned));
                // Strike-through is added through the paint flags. Every other branch removes it,
                // because a recycled view may still carry it from a banned user. A ban takes
                // precedence over the admin, mod and premium colors.
                myViewHolder.nome.setPaintFlags(myViewHolder.nome.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }else if (filteredData.get(position).getAdmin()) {

                // Remover risco
                myViewHolder.nome.setPaintFlags(myViewHolder.nome.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

                // Meter Admin
                myViewHolder.nome.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            } else if (filteredData.get(position).getMod()) {

                // Remover risco
                myViewHolder.nome.setPaintFlags(myViewHolder.nome.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

                // Meter Mod
                myViewHolder.nome.setTextColor(ContextCompat.getColor(context, R.color.mod));
            } else if (filteredData.get(position).getPremium()) {

                // Remover risco
                myViewHolder.nome.setPaintFlags(myViewHolder.nome.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

                // Meter utilizador Premium
                myViewHolder.nome.setTextColor(ContextCompat.getColor(context, R.color.premium));
            } else {

                // Remover risco
                myViewHolder.nome.setPaintFlags(myViewHolder.nome.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

                // Preto normal
                myViewHolder.nome.setTextColor(ContextCompat.getColor(context, R.color.black));
            }

            // Mostrar badge premium se for utilizador premium
            if (filteredData.get(position).getPremium()) {
                // The badge follows the premium flag separately from the name color, so a banned
                // premium user keeps the badge.
                myViewHolder.premiumbadge.setVisibility(View.VISIBLE);
            } else {
                myViewHolder.premiumbadge.setVisibility(View.GONE);
            }

            // Atribuir insignias conforme atividade no Forum
            if (filteredData.get(position).getAdmin()) {
                // Admin and mod titles come first. Otherwise getForumRank picks one of eight
                // tiers: up to 5, (5,13], (13,20], (20,30], (30,45], (45,65], (65,90], and above
                // 90. For example, a rank of 25 falls in (20,30] and gets ic_member_4 with its
                // matching title.
                myViewHolder.memberIcon.setImageResource(R.drawable.ic_member_admin);
                myViewHolder.memberTitle.setText(context.getString(R.string.administrador));
            } else if (filteredData.get(position).getMod()) {

                // The mod title has three versions: one for "Feminino", one for "Masculino", and a
                // neutral string for any other value.
                if(filteredData.get(position).getGender().equals("Feminino")) {
                    myViewHolder.memberTitle.setText(context.getString(R.string.moderador_f));
                }else if(filteredData.get(position).getGender().equals("Masculino")) {
                    myViewHolder.memberTitle.setText(context.getString(R.string.moderador_m));
                }else{
                    myViewHolder.memberTitle.setText(context.getString(R.string.moderador));
                }
                myViewHolder.memberIcon.setImageResource(R.drawable.ic_member_mod);
            } else if (filteredData.get(position).getForumRank() <= 5) {
                // In the rank tiers, only "Feminino" selects the first text; any other gender
                // value, including an empty one, gets the second.
                myViewHolder.memberTitle.setText(filteredData.get(position).getGender().equals("Feminino") ? "Nova no fórum" : "Novo no fórum");
                myViewHolder.memberIcon.setImageResource(R.drawable.ic_member_1);
            } else if (filteredData.get(position).getForumRank() > 5 && filteredData.get(position).getForumRank() <= 13) {
                myViewHolder.memberTitle.setText(filteredData.get(position).getGender().equals("Feminino") ? "Algo ativa":"Algo ativo");
                myViewHolder.memberIcon.setImageResource(R.drawable.ic_member_2);
            } else if (filteredData.get(position).getForumRank() > 13 && filteredData.get(position).getForumRank() <= 20) {
                myViewHolder.memberTitle.setText(filteredData.get(position).getGender().equals("Feminino") ? "Moderadamente ativa":"Moderadamente ativo");
                myViewHolder.memberIcon.setImageResource(R.drawable.ic_member_3);
            } else if (filteredData.get(position).getForumRank() > 20 && filteredData.get(position).getForumRank() <= 30) {
                myViewHolder.memberTitle.setText(filteredData.get(position).getGender().equals("Feminino") ? "Razoavelmente ativa":"Razoavelmente ativo");
                myViewHolder.memberIcon.setImageResource(R.drawable.ic_member_4);
            } else if (filteredData.get(position).getForumRank() > 30 && filteredData.get(position).getForumRank() <= 45) {
                myViewHolder.memberTitle.setText(filteredData.get(position).getGender().equals("Feminino") ? "Bastante ativa":"Bastante ativo");
                myViewHolder.memberIcon.setImageResource(R.drawable.ic_member_5);
            } else if (filteredData.get(position).getForumRank() > 45 && filteredData.get(position).getForumRank() <= 65) {
                myViewHolder.memberTitle.setText(filteredData.get(position).getGender().equals("Feminino") ? "Muito ativa":"Muito ativo");
                myViewHolder.memberIcon.setImageResource(R.drawable.ic_member_6);
            } else if (filteredData.get(position).getForumRank() > 65 && filteredData.get(position).getForumRank() <= 90) {
                myViewHolder.memberTitle.setText(filteredData.get(position).getGender().equals("Feminino") ? "Extremamente ativa":"Extremamente ativo");
                myViewHolder.memberIcon.setImageResource(R.drawable.ic_member_7);
            } else if (filteredData.get(position).getForumRank() > 90) {
                myViewHolder.memberTitle.setText(filteredData.get(position).getGender().equals("Feminino") ? "Ultra ativa":"Ultra ativo");
                myViewHolder.memberIcon.setImageResource(R.drawable.ic_member_8);
            }

            // Meter cor da bolha se for resposta recente
            if (filteredData.get(position).getHighlighted()) {

                // Remover highlight
                filteredData.get(position).setHighlighted(false);

                // Animacao
                final TransitionDrawable transition = (TransitionDrawable) myViewHolder.mainBubble.getBackground();
                // The flag was just cleared, so the highlight plays once and not on every rebind.
                // The bubble background must be a TransitionDrawable: it changes over 1000 ms, and
                // 3000 ms after this call it reverses over another 1000 ms.
                transition.startTransition(1000);
                new Handler().postDelayed(() -> transition.reverseTransition(1000), 3000); // Decorridos 3 segundos
            }

            // Ver se é resposta ou resposta da resposta
            if (filteredData.get(position).isReply()) {
                // isReply marks a reply to a reply; the spacer indents it under its parent reply.
                myViewHolder.spacer.setVisibility(View.VISIBLE);
            } else {
                myViewHolder.spacer.setVisibility(View.GONE);
            }

            // Ver se pode eliminar resposta
            if (mMenuClickListener != null && !activityMain.prefsPerfil.getString("uid", "").equals("")) {
                // The menu button needs both a menu listener and a non-empty signed-in uid. Which
                // actions the menu then offers is decided when it opens, in deleteOnClick.
                myViewHolder.delete.setVisibility(View.VISIBLE);
            } else {
                myViewHolder.delete.setVisibility(View.GONE);
            }

            // Falar se gosta da resposta ou não
            if (filteredData.get(position).getLiked()) {
                // The button text shows the action the next tap will do, based on the item's liked
                // flag.
                myViewHolder.like.setText(context.getString(R.string.notlike));
            } else {
                myViewHolder.like.setText(context.getString(R.string.like));
            }

            // Dar maxlines e ativar autolink
            myViewHolder.pergunta.setEllipsize(null);
            // Line limit and ellipsis are reset first, because a recycled view may carry the
            // settings of an expanded or collapsed row. The expanded check further down sets them
            // again.
            myViewHolder.pergunta.setMaxLines(Integer.MAX_VALUE);
            // Web URLs in the text become links; the mask is set before setText below, so it
            // applies to the new text.
            myViewHolder.pergunta.setAutoLinkMask(Linkify.WEB_URLS);

            // Meter tudo atualizado (evitar que esteja tudo inicial)
            // Se for nome null o utilizador foi eliminado
            if(!filteredData.get(position).getNome().equals("null")) {
                // A nome equal to the literal string "null" marks a deleted user, who is shown
                // with a placeholder name.
                myViewHolder.nome.setText(filteredData.get(position).getNome());
            }else{
                myViewHolder.nome.setText(activityMain.getString(R.string.utilizadoreliminado));
            }
            // userid é o id do utilizador
            myViewHolder.userid.setText(filteredData.get(position).getUser());
            // The userid and uid texts also act as recycling checks: LoadImage and LoadImage2
            // compare them with the user and id they were started for before drawing a bitmap.
            myViewHolder.uid.setText(filteredData.get(position).getId());
            myViewHolder.pergunta.setText(filteredData.get(position).getPergunta());
            // Concatenating with "" turns the count into text. An int passed to setText would be
            // read as a string resource id.
            myViewHolder.likes.setText("" + filteredData.get(position).getLikes());
            // The relative date text comes from ActivityHome.CalculateTime, which takes both the
            // item's millis value and its date.
            myViewHolder.date.setText(activityMain.CalculateTime(filteredData.get(position).getMillis(), filteredData.get(position).getDate()));

            // Carregar a foto
            if (filteredData.get(position).getFoto() == null) {
                // When no bitmap is cached, the avatar is fetched. LoadImage stores the result on
                // the item, so later binds take the else branch and skip the network.
                LoadImage(position, myViewHolder.image, myViewHolder.userid, filteredData.get(position).getUser());
            } else {
                myViewHolder.image.setImageBitmap(filteredData.get(position).getFoto());
            }

            // Meter borda se for premium
            if (filteredData.get(position).getPremium()) {
                // Meter borda cor premium
                myViewHolder.image.setBorderColor(ContextCompat.getColor(context, R.color.premium));
                // Meter espessura 5
                myViewHolder.image.setBorderWidth(5);
            } else {
                // Meter borda com 0 de espessura
                myViewHolder.image.setBorderWidth(0);
            }

            // Atualizar se o utilizador está online
            if ((filteredData.get(position).getLastactive() + 120) >= filteredData.get(position).getMillis()) {
                // The user counts as online when lastactive plus 120 is at least the item's millis
                // value. For example, with lastactive 1000, millis 1100 shows the dot and millis
                // 1121 hides it.
                myViewHolder.online.setVisibility(View.VISIBLE);
            } else {
                myViewHolder.online.setVisibility(View.GONE);
            }

            // Verificar se já está expandido o texto ou não
            if (filteredData.get(position).getExpanded()) {
                // An expanded row shows the toggle with the see-less text and allows up to 100
                // lines, without ellipsis.
                myViewHolder.seemore.setVisibility(View.VISIBLE);
                myViewHolder.seemore.setText(activityMain.getString(R.string.seeless));
                myViewHolder.pergunta.setMaxLines(100);
            } else {
                // A collapsed row must wait for layout before its line count is known, so the
                // check is posted to the view's queue. It runs after the ellipsize setting below
                // has already been applied.
                myViewHolder.seemore.setText(activityMain.getString(R.string.seemore));
                // Adicionar ao final da queue
                myViewHolder.pergunta.post(() -> {
                    // Mostrar "Ver mais" se o texto tiver mais de 5 linhas
                    if (myViewHolder.pergunta.getLineCount() > 5) {
                        // Apenas 5 linhas
                        myViewHolder.seemore.setVisibility(View.VISIBLE);
                        // With more than 5 lines, the text is cut to 5 with an ellipsis and the
                        // toggle is shown; for example, 8 lines show 5. With 5 or fewer, the
                        // toggle is hidden.
                        myViewHolder.pergunta.setMaxLines(5);
                    } else {
                        // Pode ver tudo
                        myViewHolder.seemore.setVisibility(View.GONE);
                        myViewHolder.pergunta.setMaxLines(100);
                    }
                });
                // Reticências no fim
                myViewHolder.pergunta.setEllipsize(TextUtils.TruncateAt.END);
            }

            // Ver se tem imagem
            if (filteredData.get(position).getImage()) {

                myViewHolder.imagePannel.setVisibility(View.VISIBLE);

                if (filteredData.get(position).getImg() == null) {
                    // The spinner stays visible until LoadImage2 hides it when a bitmap arrives
                    // for this row.
                    myViewHolder.loadingPannel.setVisibility(View.VISIBLE);
                    LoadImage2(position, myViewHolder.img, myViewHolder.uid, filteredData.get(position).getId(),filteredData.get(position).getImageUrl(),filteredData.get(position).isReply(), myViewHolder.loadingPannel);
                } else {
                    // A bitmap cached on the item is shown directly, and its spinner is hidden at
                    // once.
                    myViewHolder.img.setImageBitmap(filteredData.get(position).getImg());
                    myViewHolder.loadingPannel.setVisibility(View.GONE);
                }

            } else {
                myViewHolder.imagePannel.setVisibility(View.GONE);
            }

        }else if (holder instanceof LoadingViewHolder) {

            // Controlar o loading
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // Footer rows show only an endless spinner while the next page loads.
            loadingViewHolder.progressBar.setIndeterminate(true);

        }
    }

    // Carregar anuncio
    void LoadAd(final NativeAdView ad, int position) {

        // Marcar como carregado
        filteredData.get(position).setAdLoaded(true);

        // The item is marked adLoaded before the request is sent. When the ad arrives, it is
        // stored on the item and mapped into the view. The spacer then follows the item's reply
        // flag, and the view, which may start hidden, is made visible.
        AdLoader adLoader = new AdLoader.Builder(activityMain, "").forNativeAd(
                unifiedNativeAd -> {

                    filteredData.get(position).setUnifiedNativeAd(unifiedNativeAd);

                    mapUnifiedNativeAdToLayout(unifiedNativeAd, ad);

                    // Se for uma resposta
                    if (filteredData.get(position).isReply()) {
                        ad.findViewById(R.id.ad_spacer).setVisibility(View.VISIBLE);
                    } else {
                        ad.findViewById(R.id.ad_spacer).setVisibility(View.GONE);
                    }

                    // Mostrar
                    ad.setVisibility(View.VISIBLE);

                }).build();

        // Iniciar
        adLoader.loadAd(new AdRequest.Builder().build());

    }

    /**
     * Each asset view is first registered on the NativeAdView so the Mobile Ads SDK can link it to
     * the ad, and then it is filled. Assets the ad lacks are hidden. setNativeAd comes last, after
     * every view is registered.
     */
    void mapUnifiedNativeAdToLayout(NativeAd adFromGoogle, NativeAdView myAdView) {

        // Set the media view.
        myAdView.setMediaView(myAdView.findViewById(R.id.ad_media));

        // Set other ad assets.
        myAdView.setHeadlineView(myAdView.findViewById(R.id.ad_headline));
        myAdView.setBodyView(myAdView.findViewById(R.id.ad_body));
        myAdView.setCallToActionView(myAdView.findViewById(R.id.ad_call_to_action));
        myAdView.setIconView(myAdView.findViewById(R.id.ad_icon));
        myAdView.setPriceView(myAdView.findViewById(R.id.ad_price));
        myAdView.setStarRatingView(myAdView.findViewById(R.id.ad_rating));
        myAdView.setStoreView(myAdView.findViewById(R.id.ad_store));
        myAdView.setAdvertiserView(myAdView.findViewById(R.id.ad_advertiser));

        // The headline is guaranteed to be in every UnifiedNativeAd.
        ((TextView) myAdView.getHeadlineView()).setText(adFromGoogle.getHeadline());

        // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
        // check before trying to display them.
        if (adFromGoogle.getBody() == null) {
            myAdView.getBodyView().setVisibility(View.GONE);
        } else {
            // Content found
            ((TextView) myAdView.getBodyView()).setText(adFromGoogle.getBody());
        }

        if (adFromGoogle.getCallToAction() == null) {
            myAdView.getCallToActionView().setVisibility(View.GONE);
        } else {
            ((TextView) myAdView.getCallToActionView()).setText(adFromGoogle.getCallToAction());
        }

        // Icon and advertiser are filled only when present. When missing, their views are left as
        // they are, unlike body, price, rating and store, which get hidden.
        if (adFromGoogle.getIcon() != null) {
            ((ImageView) myAdView.getIconView()).setImageDrawable(adFromGoogle.getIcon().getDrawable());
        }

        if (adFromGoogle.getPrice() != null) {
            // Price is hidden both when it is null and when it is an empty string.
            if(!adFromGoogle.getPrice().equals("")) {
                ((TextView) myAdView.getPriceView()).setText(adFromGoogle.getPrice());
            }else{
                myAdView.getPriceView().setVisibility(View.GONE);
            }
        } else {
            myAdView.getPriceView().setVisibility(View.GONE);
        }

        if (adFromGoogle.getStarRating() == null) {
            myAdView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) myAdView.getStarRatingView()).setRating(adFromGoogle.getStarRating().floatValue());
        }

        if (adFromGoogle.getStore() == null) {
            myAdView.getStoreView().setVisibility(View.GONE);
        } else {
            ((TextView) myAdView.getStoreView()).setText(adFromGoogle.getStore());
        }

        if (adFromGoogle.getAdvertiser() != null) {
            ((TextView) myAdView.getAdvertiserView()).setText(adFromGoogle.getAdvertiser());
        }

        // Assign native ad object to the native view.
        myAdView.setNativeAd(adFromGoogle);
    }


    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        if (filteredData == null) {
            return 0;
        } else {
            return filteredData.size();
        }
    }

    // Set carregado
    void setLoaded() {
        // Must be called after each page arrives; otherwise the scroll listener never asks for
        // another page.
        isLoading = false;
    }

    // Cant load
    void cantLoad() {
        // Once set, no more pages are requested; nothing in this class clears the flag.
        this.cantLoad = true;
    }

    // Carregar foto
    private void LoadImage(int pos, final CircleImageView iv, final TextView tv, final String user) {
        // The placeholder icon is shown while loading. The failure and success handlers act only
        // if pos is still inside the list and tv still shows user, because the holder may by then
        // show a different row.
        target = new Target() {
            @Override
            public void onPrepareLoad(Drawable arg0) {
                iv.setImageResource(R.drawable.ic_user);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable arg1) {
                if (filteredData.size() > pos && tv.getText().equals(user)) {
                    iv.setImageResource(R.drawable.ic_user);
                }
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom arg1) {
                // Pode ter sido eliminado o user
                if (filteredData.size() > pos) {
                    // The bitmap is kept on the item even when the view has been recycled, so the
                    // row's next bind shows it without loading again.
                    filteredData.get(pos).setFoto(bitmap);
                    // Por causa da reciclagem
                    if (tv.getText().equals(user)) {
                        activityMain.ImageTransition(iv,bitmap);
                    }
                }
            }
        };

        try {
            // The avatar URL is ActivityHome.URL + "profiles/" + user + ".jpg". NO_CACHE makes
            // Picasso skip its memory cache lookup, so a changed picture is fetched again.
            PicassoTrustAll.getInstance(context).load(ActivityHome.URL + "profiles/" + user + ".jpg").memoryPolicy(MemoryPolicy.NO_CACHE).into(target);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("fodase", "Erro: " + e.toString());
        }

        // The tag keeps a strong reference to the target while Picasso holds it only weakly.
        iv.setTag(target);

    }

    // Carregar foto
    private void LoadImage2(int pos, final ImageView iv, final TextView tv, final String id, final String imageurl, final boolean isreply, final RelativeLayout loadingPannel) {
        // Unlike LoadImage, nothing happens on prepare or failure, and the bitmap is stored on the
        // item only when tv still shows id.
        target2 = new Target() {
            @Override
            public void onPrepareLoad(Drawable arg0) {

            }

            @Override
            public void onBitmapFailed(Exception e, Drawable arg1) {

            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom arg1) {
                // Pode ter sido eliminado o user
                if (filteredData.size() > pos) {
                    // Por causa da reciclagem
                    if (tv.getText().equals(id)) {
                        filteredData.get(pos).setImg(bitmap);
                        activityMain.ImageTransition(iv,bitmap);
                        loadingPannel.setVisibility(View.GONE);
                    }
                }
            }
        };

        try {

            // Pode ser resposta ou resposta a resposta
            String folder = "respostaspics";
            // Replies to replies keep their pictures in a different folder from top-level replies.
            if(isreply){
                folder = "respostasrespostaspics";
            }

            // An empty imageurl means the file is named after the reply id. For example, id abc
            // with no imageurl loads URL + "respostaspics/abc.jpg", while imageurl xyz loads
            // "respostaspics/xyz.jpg".
            if (imageurl.equals("")) {
                PicassoTrustAll.getInstance(context).load(ActivityHome.URL + folder + "/" + id + ".jpg").memoryPolicy(MemoryPolicy.NO_CACHE).into(target2);
            } else {
                PicassoTrustAll.getInstance(context).load(ActivityHome.URL + folder + "/" + imageurl + ".jpg").memoryPolicy(MemoryPolicy.NO_CACHE).into(target2);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("fodase", "Erro: " + e.toString());
        }

        // As in LoadImage, the tag keeps target2 reachable until the load finishes.
        iv.setTag(target2);
    }

    // Interface clicks
    interface OnItemClickListener {
        /**
         * Receives the row position read by getLayoutPosition when the item is tapped.
         */
        void onItemClick(int pos);
    }

    interface OnItemLongClickListener {
        void onItemLongClick(int pos);
    }

    interface OnMenuClickListener {
        /**
         * onDelete gets the position at click time.
         */
        void onDelete(int pos);

        /**
         * onBann gets the user, the position, the current ban state and bannCallback, so the
         * implementer can report the server result and the row can update its flag.
         */
        void onBann(String user, int pos, boolean prevState, ActivityHome.BannCallback bannCallback);
    }

    interface OnLoadMoreListener {
        /**
         * Called by the scroll listener; the implementer should end with setLoaded or cantLoad.
         */
        void onLoadMore();
    }


    interface OnReplyListener {
        void onReply(int pos);
    }

    interface OnCreateHeader {
        /**
         * Gets the inflated header view each time a header holder is created, so the caller fills
         * the header itself.
         */
        void onCreate(View view);
    }

    // View holders
    private class HeaderViewHolder extends RecyclerView.ViewHolder {
        HeaderViewHolder(View v) {
            // The header has no binding step; OnCreateHeader is its only setup.
            super(v);
            // Callback
            if (mCreateHeader != null) {
                mCreateHeader.onCreate(v);
            }
        }
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        LoadingViewHolder(View v) {
            super(v);
            // Footer rows hold just this progress bar.
            progressBar = v.findViewById(R.id.progressBar);
        }
    }

    private class MyViewHolder extends RecyclerView.ViewHolder {

        /**
         * Views looked up once per holder; onBindViewHolder fills them again on every bind.
         */
        LinearLayout likepannel, main, mainBubble;
        RelativeLayout imagePannel, loadingPannel;
        TextView nome, userid, pergunta, date, uid, seemore, delete, like, likes,memberTitle, spacer,reply;
        CircleImageView image;
        ImageView online, img,premiumbadge,memberIcon;
        NativeAdView ad;

        MyViewHolder(View view) {
            super(view);

            main =  view.findViewById(R.id.main);
            nome =  view.findViewById(R.id.nome);
            uid =  view.findViewById(R.id.uid);
            userid = view.findViewById(R.id.userid);
            spacer = view.findViewById(R.id.spacer);
            memberTitle = view.findViewById(R.id.memberTitle);
            pergunta = view.findViewById(R.id.pergunta);
            date =  view.findViewById(R.id.date);
            delete =  view.findViewById(R.id.delete);
            reply =  view.findViewById(R.id.reply);
            likepannel = view.findViewById(R.id.likepannel);
            image = view.findViewById(R.id.image);
            like =  view.findViewById(R.id.like);
            likes =  view.findViewById(R.id.likes);
            memberIcon = view.findViewById(R.id.memberIcon);
            imagePannel = view.findViewById(R.id.imagepannel);
            img =  view.findViewById(R.id.img);
            loadingPannel =  view.findViewById(R.id.loadingPanel);
            online = view.findViewById(R.id.online);
            // itemView is the same view passed in, so these lookups match the others.
            premiumbadge = itemView.findViewById(R.id.premiumbadge);
            seemore = view.findViewById(R.id.seemore);
            mainBubble = view.findViewById(R.id.mainBubble);
            ad = itemView.findViewById(R.id.ad);

        }

        // Clicks
        void itemClick(final OnItemClickListener mClickListener) {
            // The position is read at tap time, not at bind time, so it stays correct after
            // inserts or removals.
            itemView.setOnClickListener(view -> mClickListener.onItemClick(getLayoutPosition()));
        }

        void itemLongClick(final OnItemLongClickListener mLongClickListener) {
            itemView.setOnLongClickListener(view -> {
                mLongClickListener.onItemLongClick(getLayoutPosition());
                // Returning true consumes the long press, so no normal click follows it.
                return true;
            });
        }

        // Menu
        void deleteOnClick() {
            delete.setOnClickListener(v -> {

                // Delete is shown when the signed-in uid owns the reply or owns the topic
                // (user_id), or when the user is admin or mod. Ban is shown only to admin or mod,
                // titled unbann or bann by the current state. Report is always shown.
                int pos = getLayoutPosition();

                PopupMenu popup = new PopupMenu(activityMain, v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu, popup.getMenu());
                // Meter visivel de acordo com os dados do utilizador
                popup.getMenu().findItem(R.id.action_eliminar).setVisible(filteredData.get(pos).getUser().equals(activityMain.prefsPerfil.getString("uid", "")) || user_id.equals(activityMain.prefsPerfil.getString("uid", "")) || ActivityHome.isAdmin || ActivityHome.isMod);
                MenuItem actionBann = popup.getMenu().findItem(R.id.action_banir);
                actionBann.setVisible(ActivityHome.isAdmin || ActivityHome.isMod);
                actionBann.setTitle(filteredData.get(pos).getBanned() ? context.getString(R.string.unbann) : context.getString(R.string.bann));
                popup.getMenu().findItem(R.id.action_report).setVisible(true);

                popup.setOnMenuItemClickListener(item -> {
                    int itemId = item.getItemId();
                    // Inside the menu handler, positions are read again with getLayoutPosition, at
                    // the moment an action is chosen.
                    if (itemId == R.id.action_banir) {

                        // Banir
                        mMenuClickListener.onBann(filteredData.get(getLayoutPosition()).getUser(), getLayoutPosition(), filteredData.get(getLayoutPosition()).getBanned(), bannCallback);

                    } else if (itemId == R.id.action_eliminar) {

                        // Eliminar
                        mMenuClickListener.onDelete(getLayoutPosition());

                    } else if (itemId == R.id.action_report) {

                        // Reportar
                        activityMain.ReportUser(filteredData.get(getLayoutPosition()).getUser());

                    }
                    // Returning true marks every menu click as handled.
                    return true;
                });

                popup.show();
            });
        }
        void seemoreOnClick() {
            seemore.setOnClickListener(v -> {

                // Colocar expanded == true
                filteredData.get(getLayoutPosition()).setExpanded();

                // Rebinding the row makes onBindViewHolder read getExpanded and apply the matching
                // line limit and toggle text.
                notifyItemChanged(getLayoutPosition());
            });
        }

        // Nomes e fotos
        void ClickName() {
            image.setOnClickListener(view -> {
                // Avatars of deleted users, whose nome is "null", open nothing.
                if(!filteredData.get(getLayoutPosition()).getNome().equals("null")) {
                    activityMain.GetUserInfo(filteredData.get(getLayoutPosition()).getUser(), filteredData.get(getLayoutPosition()).getFoto(), true);
                }
            });
        }
        void ClickLikeNames() {
            likepannel.setOnClickListener(v -> {
                // The likes screen gets the row's likedByJson array as the "jsonData" extra.
                Intent i = new Intent(context, ActivityLikes.class);
                i.putExtra("jsonData", filteredData.get(getLayoutPosition()).getLikedByJson());
                activityMain.GoToActivity(i,false);
            });
        }

        // Gostar
        void Like() {
            like.setOnClickListener(v -> {
                // Apenas se tiver sessão iniciada
                if (!activityMain.prefsPerfil.getString("nome", "").equals("")) {
                    // Liking needs a non-empty nome in prefsPerfil. The change is made on the item
                    // first and then sent with PostLike; likeCallback undoes it if the server
                    // refuses.
                    int pos = getLayoutPosition();
                    if (!filteredData.get(pos).getLiked()) {

                        // Avisar adapter
                        filteredData.get(pos).setLiked(true);

                        // Somar 1
                        filteredData.get(pos).setLikes(filteredData.get(pos).getLikes() + 1);

                        // Inserir no array o "Tu"
                        filteredData.get(pos).likedArray.add(0,"Tu");

                        // Atualizar array de likes
                        try {
                            JSONArray jsonArray = new JSONArray(filteredData.get(pos).getLikedByJson());
                            JSONObject replyobj = new JSONObject();
                            replyobj.put("uid", activityMain.prefsPerfil.getString("uid", ""));
                            replyobj.put("nome", activityMain.prefsPerfil.getString("nome", ""));
                            jsonArray.put(replyobj);
                            filteredData.get(pos).setLikedByJson(jsonArray.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.d("fodase", "Erro: " + e.toString());
                        }

                        // The pop animation plays only when liking, not when removing a like.
                        like.startAnimation(AnimationUtils.loadAnimation(activityMain, R.anim.popup));

                        // The path name matches the image folders: "respostasrespostas" for
                        // replies to replies, "respostas" otherwise.
                        String resp = "respostas";
                        if(filteredData.get(pos).isReply()){
                            resp = "respostasrespostas";
                        }

                        // An empty topic_uid is replaced by the reply's own id. Passing pos lets
                        // likeCallback roll back this same row.
                        activityMain.PostLike(filteredData.get(pos).getId(), topic_uid.equals("") ? filteredData.get(pos).getId() : topic_uid, filteredData.get(pos).getPergunta(), "true", resp,pos,likeCallback);
                    } else {

                        // Avisar adapter
                        filteredData.get(pos).setLiked(false);

                        // Subtrair 1
                        filteredData.get(pos).setLikes(filteredData.get(pos).getLikes() - 1);

                        // Remover o "Tu" do inicio
                        filteredData.get(pos).likedArray.remove(0);

                        // Atualizar array de likes
                        try {
                            // Same filter as in likeCallback: every JSON entry with the signed-in
                            // uid is dropped.
                            JSONArray newJsonArray = new JSONArray();
                            JSONArray jsonArray = new JSONArray(filteredData.get(pos).getLikedByJson());
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject currentObj = jsonArray.getJSONObject(i);
                                if (!currentObj.get("uid").equals(activityMain.prefsPerfil.getString("uid", ""))) {
                                    newJsonArray.put(currentObj);
                                }
                            }
                            filteredData.get(pos).setLikedByJson(newJsonArray.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.d("fodase", "Erro: " + e.toString());
                        }

                        String resp = "respostas";
                        if(filteredData.get(pos).isReply()){
                            resp = "respostasrespostas";
                        }

                        // Same arguments as the like call above, but with "false", so the server
                        // removes the like.
                        activityMain.PostLike(filteredData.get(pos).getId(), topic_uid.equals("") ? filteredData.get(pos).getId() : topic_uid, filteredData.get(pos).getPergunta(), "false", resp,pos,likeCallback);
                    }

                    // Faz sentido atualizar aqui e nao no callback para dar mais fluidez
                    notifyItemChanged(pos);

                } else {
                    // Without a profile name, the user is told to create a profile and nothing
                    // changes.
                    activityMain.ShowMessage(context.getString(R.string.tolikecreateprofile),R.drawable.ic_warning);
                }
            });
        }

        // Responder
        void Responder() {
            // The reply listener gets the tapped row's position.
            reply.setOnClickListener(v -> mOnReplyListener.onReply(getLayoutPosition()));
        }

        // Imagens
        void ClickPicture() {
            imagePannel.setOnClickListener(view -> {
                if(filteredData.get(getLayoutPosition()).getImg() != null) {
                    // The bitmap is passed through a static field on ActivityOpenPhoto rather than
                    // in the intent. It only happens when the picture has already loaded.
                    ActivityOpenPhoto.bitmap = filteredData.get(getLayoutPosition()).getImg();
                    Intent i = new Intent(context, ActivityOpenPhoto.class);
                    i.putExtra("name", filteredData.get(getLayoutPosition()).getNome());

                    // Transicao ao lado
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The shared-element transition uses img's transition name, so the opened
                    // screen can animate from this picture.
                    ActivityOptionsCompat compat = ActivityOptionsCompat.makeSceneTransitionAnimation(activityMain, img, ViewCompat.getTransitionName(img));
                    activityMain.startActivity(i, compat.toBundle());
                }
            });
        }
    }

}
