/*
 * Feeds a RecyclerView with forum posts and replies held in a list of ItemsTopics, using header,
 * loading-footer and post row types. The constructor hooks a scroll listener that calls
 * OnLoadMoreListener when the last row of a full page of ten comes into view, and the host calls
 * setLoaded or cantLoad to re-arm or stop it. Post rows show author styling, rank title, likes,
 * collapsible text and an optional attached picture. Likes change the item at once and are then
 * sent through ActivityHome.PostLikeAjuda, whose likeCallback undoes the change if the reply is
 * not "ok". Profile and attached pictures are fetched with Picasso and kept as bitmaps on the
 * items, so later binds reuse them.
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

class AdapterAjuda extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * getItemViewType returns these values and onCreateViewHolder branches on them to pick the
     * layout and holder class.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    private final int VIEW_TYPE_HEADER = 2;

    //Interfaces
    interface OnItemClickListener{
        void onItemClick(int position);
    }
    interface OnItemLongClickListener{
        void onItemLongClick(int position);
    }
    interface OnLoadMoreListener{
        void onLoadMore();
    }
    interface OnMenuClickListener{
        void onDelete(int position);

        /**
         * The adapter passes its own bannCallback here so the host can report the server reply; on
         * "ok" the callback flips the item's ban flag.
         */
        void onBann(final String user, final int position, final boolean ban, ActivityHome.BannCallback bannCallback);
    }
    interface OnReplyListener{
        void onReply(int position);
    }
    interface OnCreateHeader{
        /**
         * Called from the HeaderViewHolder constructor with the inflated header view, so it runs
         * once per created header holder, not on every bind.
         */
        void onCreate(View v);
    }

    //Listeners
    private final OnMenuClickListener mMenuClickListener;
    private final OnItemClickListener mClickListener;
    private final OnItemLongClickListener mLongClickListener;
    private final OnCreateHeader mCreateHeader;

    /**
     * Picasso keeps Targets only weakly, so each new Target is stored here and also set as the
     * image view's tag to stay reachable until its load ends; a new call replaces the field, and
     * the view tag keeps the per-view Target.
     */
    private Target target;
    private Target target2;

    /**
     * Set only when the passed activity is an ActivityHome; binding, likes, menus and image loads
     * all call through this reference.
     */
    private ActivityHome activityMain;

    /**
     * Set to true when load-more fires and cleared only by setLoaded, so scrolling does not fire
     * the same page request again while it is pending.
     */
    private boolean isLoading;

    /**
     * Once set by cantLoad() nothing here clears it, so load-more stays off for the rest of this
     * adapter's life.
     */
    private boolean cantLoad;

    /**
     * Latched by getItemViewType the first time it meets a header item, and never reset; the
     * scroll listener uses it to leave the header out of the page count.
     */
    private boolean hasHeader;

    //Outros
    private OnLoadMoreListener mOnLoadMoreListener;
    private OnReplyListener mOnReplyListener;
    /**
     * The caller's list reference is stored as is, so items the host adds or removes show up here
     * after a notify call.
     */
    private List<ItemsTopics> filteredData;
    private Context context;
    /**
     * An empty value makes like requests use the item's own id as the topic id; otherwise this id
     * is sent for every row.
     */
    private String topic_uid;
    /**
     * Put into the like category string, for example cat "2" gives "ajudas2" for posts and
     * "ajudas2respostas" for replies.
     */
    private String cat;

    //Callbacks
    private ActivityHome.BannCallback bannCallback;
    private ActivityHome.LikeCallback likeCallback;

    /**
     * The RecyclerView must already have a LinearLayoutManager, since the constructor casts it and
     * keeps it for the scroll checks; the click, long-click, menu, load-more and header listeners
     * may be null.
     */
    AdapterAjuda(Activity activity, List<ItemsTopics> filteredData, OnLoadMoreListener mOnLoadMoreListener, OnReplyListener mOnReplyListener, OnItemClickListener mClickListener, OnItemLongClickListener mLongClickListener, OnMenuClickListener mMenuClickListener, String topic_uid, String cat, RecyclerView rv, OnCreateHeader mCreateHeader){
        this.filteredData = filteredData;
        this.topic_uid = topic_uid;
        this.cat = cat;
        this.mOnLoadMoreListener = mOnLoadMoreListener;
        this.mOnReplyListener = mOnReplyListener;
        this.mClickListener = mClickListener;
        this.mLongClickListener = mLongClickListener;
        this.mCreateHeader = mCreateHeader;
        this.mMenuClickListener = mMenuClickListener;
        context = activity;

        if(context instanceof ActivityHome)
            activityMain = (ActivityHome) context;

        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) rv.getLayoutManager();
        rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                final int totalItemCount = linearLayoutManager.getItemCount();
                // The +1 turns the last visible index into a count of rows seen, so it can be
                // compared with the total.
                final int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition() + 1;

                int localTotal = totalItemCount;
                // Example: a header plus 20 posts gives totalItemCount 21 and localTotal 20; when
                // index 20 is visible, lastVisibleItem is 21 and 20 <= 21 holds.
                if(hasHeader) localTotal = totalItemCount - 1;

                // A count that is not a multiple of ten means the last page came back short, so no
                // request is made; for example 17 posts never trigger. An empty list never
                // triggers either.
                if (localTotal<=lastVisibleItem && localTotal%10 == 0 && localTotal != 0 && !isLoading && !cantLoad){
                    if(mOnLoadMoreListener != null)
                        mOnLoadMoreListener.onLoadMore();
                    // Set even when no listener is registered, so in that case the trigger stays
                    // off until setLoaded is called.
                    isLoading = true;
                }
            }
        });

        //Interface
        likeCallback = (response, remove, position) -> {

            if(!response.equals("ok")){
                activityMain.ShowMessage(AdapterAjuda.this.context.getString(R.string.cannotlike), R.drawable.ic_error);

                // With remove false the item is liked again, mirroring the unlike branch of
                // Like(); with remove true the like added by Like() is taken away.
                if(!remove){

                    filteredData.get(position).setLiked(true);
                    filteredData.get(position).setLikes(filteredData.get(position).getLikes()+1);
                    // The literal "Tu" goes in at index 0, and the removal branches drop index 0,
                    // so they expect this entry to sit at the front.
                    filteredData.get(position).likedArray.add(0, "Tu");

                    JSONArray like = null;
                    try {
                        // getLikedByJson must hold JSON array text; if parsing fails the liked
                        // flag and count have already changed while the JSON is left as it was,
                        // and the error is only logged.
                        like = new JSONArray(filteredData.get(position).getLikedByJson());
                        JSONObject jo = new JSONObject();
                        jo.put("uid", AdapterAjuda.this.activityMain.prefsPerfil.getString("uid",""));
                        jo.put("nome", AdapterAjuda.this.activityMain.prefsPerfil.getString("nome",""));
                        like.put(jo);
                        filteredData.get(position).setLikedByJson(like.toString());

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("fodase", "Erro: " + e.toString());
                    }
                    // Rebinds every row, because the callback has only a position and no holder to
                    // update.
                    notifyDataSetChanged();
                }else{
                    filteredData.get(position).setLiked(false);
                    filteredData.get(position).setLikes(filteredData.get(position).getLikes()-1);
                    filteredData.get(position).likedArray.remove(0);

                    try {

                        JSONArray likeJson = new JSONArray();
                        JSONArray like = new JSONArray(filteredData.get(position).getLikedByJson());
                        // Rebuilds the array without any entry whose uid matches the current
                        // profile uid, so duplicates of that uid are all dropped, not just one.
                        for (int j=0;j<like.length();j++){
                            JSONObject jsonObject = like.getJSONObject(j);
                            if(!jsonObject.get("uid").equals(activityMain.prefsPerfil.getString("uid",""))){
                                likeJson.put(jsonObject);
                            }
                        }
                        filteredData.get(position).setLikedByJson(likeJson.toString());

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("fodase", "Erro: " + e.toString());
                    }

                    notifyDataSetChanged();
                }
            }
        };


        // Runs after the host's ban request; on "ok" the item takes the opposite of the ban state
        // read when the menu was opened, so banning and unbanning share one path. Other replies
        // change nothing.
        bannCallback = (response, position, user, ban) -> {
            if(response.equals("ok")){

                filteredData.get(position).setBann(!ban);
                notifyDataSetChanged();

            }

        };

    }

    @Override
    public int getItemViewType(int position) {

        // Header wins over footer if both flags are set; everything else is an ordinary post row.
        if(filteredData.get(position).isHeader()) {
            hasHeader = true;
            return VIEW_TYPE_HEADER;
        }else if(filteredData.get(position).isFooter()) return VIEW_TYPE_LOADING;
        else return VIEW_TYPE_ITEM;

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

        View v;

        // getItemViewType only yields the three known values, so one of these branches always
        // inflates a layout for this adapter's own rows.
        if(viewType == VIEW_TYPE_ITEM) {

            v = LayoutInflater.from(context).inflate(R.layout.list_forum_replies, viewGroup, false);
            return new MyViewHolder(v);

        } else if(viewType == VIEW_TYPE_LOADING) {

            v = LayoutInflater.from(context).inflate(R.layout.list_loading, viewGroup, false);
            return new LoadingViewHolder(v);

        } else if (viewType == VIEW_TYPE_HEADER) {

            v = LayoutInflater.from(context).inflate(R.layout.list_ajudasheader, viewGroup, false);
            return new HeaderViewHolder(v);

        }

        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Click handlers are set again on every bind, and each reads getLayoutPosition when
        // clicked, so a recycled holder acts on the item it currently shows.
        if(holder instanceof MyViewHolder) {

            final MyViewHolder myViewHolder = (MyViewHolder) holder;

            myViewHolder.deleteOnClick();
            myViewHolder.ClickName();
            myViewHolder.seemoreOnClick();
            myViewHolder.Like();
            myViewHolder.Responder();
            myViewHolder.ClickPicture();
            myViewHolder.ClickLikeNames();

            //Se o listener for null não coloca. Apenas quando passado o parametro.
            if(mClickListener != null) myViewHolder.itemClick(mClickListener);
            // Long clicks are only wired when a listener was given, so without one the row does
            // not take long presses.
            if(mLongClickListener != null) myViewHolder.itemLongClick(mLongClickListener);

            //Colocar o nome colorido ou não
            if(filteredData.get(position).getBanned()){
                myViewHolder.nome.setTextColor(ContextCompat.getColor(context, R.color.banned));
                myViewHolder.nome.setPaintFlags(myViewHolder.nome.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }else if(filteredData.get(position).getAdmin()) {
                myViewHolder.nome.setPaintFlags(myViewHolder.nome.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                myViewHolder.nome.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            }else if(filteredData.get(position).getMod()) {
                myViewHolder.nome.setPaintFlags(myViewHolder.nome.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                myViewHolder.nome.setTextColor(ContextCompat.getColor(context, R.color.mod));
            }else if(filteredData.get(position).getPremium()) {
                myViewHolder.nome.setPaintFlags(myViewHolder.nome.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                myViewHolder.nome.setTextColor(ContextCompat.getColor(context, R.color.premium));
            }else{
                myViewHolder.nome.setPaintFlags(myViewHolder.nome.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));
                myViewHolder.nome.setTextColor(ContextCompat.getColor(context, R.color.black));
            }

            //Colocar o ícone de premium ou não
            if(filteredData.get(position).getPremium()) {
                myViewHolder.premiumbadge.setVisibility(View.VISIBLE);
            }else {
                myViewHolder.premiumbadge.setVisibility(View.GONE);
            }

            //Membro
            if(filteredData.get(position).getAdmin()) {
                myViewHolder.memberIcon.setImageResource(R.drawable.ic_member_admin);
                myViewHolder.memberTitle.setText(context.getString(R.string.administrador));
            }else if(filteredData.get(position).getMod()) {

                String memberTitle;
                // Gender is compared as exact strings; any value other than "Feminino" or
                // "Masculino" gets the neutral moderator title.
                if(filteredData.get(position).getGender().equals("Feminino"))
                    memberTitle = context.getString(R.string.moderador_f);
                else if(filteredData.get(position).getGender().equals("Masculino"))
                    memberTitle = context.getString(R.string.moderador_m);
                else
                    memberTitle = context.getString(R.string.moderador);

                myViewHolder.memberTitle.setText(memberTitle);
                myViewHolder.memberIcon.setImageResource(R.drawable.ic_member_mod);
            }else {
                // Rank bands: up to 5, 6–13, 14–20, 21–30, 31–45, 46–65, 66–90 and over 90, each
                // with its own icon, so every rank hits one branch. Example: rank 14 gives the
                // "Moderadamente" title and ic_member_3. Any gender but "Feminino" gets the
                // masculine form.
                if(filteredData.get(position).getForumRank()<=5){
                    myViewHolder.memberTitle.setText((filteredData.get(position).getGender().equals("Feminino")) ? "Nova no fórum" : "Novo no fórum");
                    myViewHolder.memberIcon.setImageResource(R.drawable.ic_member_1);

                }else if(filteredData.get(position).getForumRank()>5 && filteredData.get(position).getForumRank()<=13){
                    myViewHolder.memberTitle.setText((filteredData.get(position).getGender().equals("Feminino")) ? "Algo ativa" : "Algo ativo");
                    myViewHolder.memberIcon.setImageResource(R.drawable.ic_member_2);

                }else if(filteredData.get(position).getForumRank()>13 && filteredData.get(position).getForumRank()<=20){
                    myViewHolder.memberTitle.setText((filteredData.get(position).getGender().equals("Feminino")) ? "Moderadamente ativa" : "Moderadamente ativo");
                    myViewHolder.memberIcon.setImageResource(R.drawable.ic_member_3);

                }else if(filteredData.get(position).getForumRank()>20 && filteredData.get(position).getForumRank()<=30){
                    myViewHolder.memberTitle.setText((filteredData.get(position).getGender().equals("Feminino")) ? "Razoavelmente ativa" : "Razoavelmente ativo");
                    myViewHolder.memberIcon.setImageResource(R.drawable.ic_member_4);

                }else if(filteredData.get(position).getForumRank()>30 && filteredData.get(position).getForumRank()<=45){
                    myViewHolder.memberTitle.setText((filteredData.get(position).getGender().equals("Feminino")) ? "Bastante ativa" : "Bastante ativo");
                    myViewHolder.memberIcon.setImageResource(R.drawable.ic_member_5);

                }else if(filteredData.get(position).getForumRank()>45 && filteredData.get(position).getForumRank()<=65){
                    myViewHolder.memberTitle.setText((filteredData.get(position).getGender().equals("Feminino")) ? "Muito ativa" : "Muito ativo");
                    myViewHolder.memberIcon.setImageResource(R.drawable.ic_member_6);

                }else if(filteredData.get(position).getForumRank()>65 && filteredData.get(position).getForumRank()<=90){
                    myViewHolder.memberTitle.setText((filteredData.get(position).getGender().equals("Feminino")) ? "Extremamente ativa" : "Extremamente ativo");
                    myViewHolder.memberIcon.setImageResource(R.drawable.ic_member_7);

                }else if(filteredData.get(position).getForumRank()>90){
                    myViewHolder.memberTitle.setText((filteredData.get(position).getGender().equals("Feminino")) ? "Ultra ativa" : "Ultra ativo");
                    myViewHolder.memberIcon.setImageResource(R.drawable.ic_member_8);
                }
            }

            //Background
            if(filteredData.get(position).getHighlighted()){
                // The flag is cleared first so the highlight plays only once and later rebinds of
                // this row do not play it again.
                filteredData.get(position).setHighlighted(false);

                // The bubble background in the layout must be a TransitionDrawable for this cast;
                // it fades in over 1 s and is reversed after 3 s over another 1 s on the thread
                // that created the Handler.
                TransitionDrawable background = (TransitionDrawable) myViewHolder.mainBubble.getBackground();
                background.startTransition(1000);
                new Handler().postDelayed(() -> background.reverseTransition(1000), 3000);
            }
            //Linha de replies
            if(filteredData.get(position).isReply()){
                myViewHolder.spacer.setVisibility(View.VISIBLE);
            }else{
                myViewHolder.spacer.setVisibility(View.GONE);
            }

            //Menu
            if(mMenuClickListener != null && !AdapterAjuda.this.activityMain.prefsPerfil.getString("uid","").equals(""))
                myViewHolder.delete.setVisibility(View.VISIBLE);
            else
                myViewHolder.delete.setVisibility(View.GONE);

            //Verificar se o utilizador já deu like ou não
            if(filteredData.get(position).getLiked())
                myViewHolder.like.setText(context.getString(R.string.notlike));
            else
                myViewHolder.like.setText(context.getString(R.string.like));

            // Recycled holders may still be collapsed from an earlier row, so ellipsis and line
            // limit are reset before the new text is set; the link mask is set before setText so
            // web URLs in the text become links.
            myViewHolder.pergunta.setEllipsize(null);myViewHolder.pergunta.setMaxLines(Integer.MAX_VALUE);myViewHolder.pergunta.setAutoLinkMask(Linkify.WEB_URLS);

            //Nome
            if(!filteredData.get(position).getNome().equals("null"))myViewHolder.nome.setText(filteredData.get(position).getNome());
            else myViewHolder.nome.setText(activityMain.getString(R.string.utilizadoreliminado));

            //Outros dados
            myViewHolder.userid.setText(filteredData.get(position).getUser());
            myViewHolder.uid.setText(filteredData.get(position).getId());
            myViewHolder.pergunta.setText(filteredData.get(position).getPergunta());
            myViewHolder.likes.setText(""+filteredData.get(position).getLikes());
            myViewHolder.date.setText(activityMain.CalculateTime(filteredData.get(position).getMillis(), filteredData.get(position).getDate()));

            //Imagem Perfil
            if(filteredData.get(position).getFoto() == null) LoadImage(position, myViewHolder.image, myViewHolder.userid, filteredData.get(position).getUser());
            else myViewHolder.image.setImageBitmap(filteredData.get(position).getFoto());

            //Borda colorida?
            if(filteredData.get(position).getPremium()){
                myViewHolder.image.setBorderColor(ContextCompat.getColor(context, R.color.premium));
                // Premium authors get a 5 px border in the premium colour; others get width 0 so a
                // recycled holder loses any old border.
                myViewHolder.image.setBorderWidth(5);
            }else{
                myViewHolder.image.setBorderWidth(0);
            }

            //Ver tudo
            if(filteredData.get(position).getExpanded()){
                myViewHolder.seemore.setVisibility(View.VISIBLE);
                myViewHolder.seemore.setText(activityMain.getString(R.string.seeless));
                myViewHolder.pergunta.setMaxLines(100);
            }else{
                myViewHolder.seemore.setText(activityMain.getString(R.string.seemore));
                myViewHolder.pergunta.post(() -> {
                    if(myViewHolder.pergunta.getLineCount() > 5) {
                        myViewHolder.seemore.setVisibility(View.VISIBLE);
                        myViewHolder.pergunta.setMaxLines(5);
                    } else {
                        myViewHolder.seemore.setVisibility(View.GONE);
                        myViewHolder.pergunta.setMaxLines(100);
                    }

                });
                myViewHolder.pergunta.setEllipsize(TextUtils.TruncateAt.END);
            }
            //Se esteve ativo recentemente mostra um pontinho verde
            if ((filteredData.get(position).getLastactive()+120)>=filteredData.get(position).getMillis())
                myViewHolder.online.setVisibility(View.VISIBLE);
            else
                myViewHolder.online.setVisibility(View.GONE);

            // Rows with an attachment show the picture panel; the cached bitmap is used when there
            // is one.
            if(filteredData.get(position).getImage()){

                myViewHolder.imagePannel.setVisibility(View.VISIBLE);

                if(filteredData.get(position).getImg() == null){
                    myViewHolder.loadingPannel.setVisibility(View.VISIBLE);
                    // The spinner stays up until LoadImage2 succeeds for this same item; its
                    // failure handler does nothing, so on error the spinner stays visible.
                    LoadImage2(position, myViewHolder.img, myViewHolder.uid, filteredData.get(position).getId(), filteredData.get(position).getImageUrl(), filteredData.get(position).isReply(), myViewHolder.loadingPannel);
                }
                else{
                    myViewHolder.img.setImageBitmap(filteredData.get(position).getImg());
                    myViewHolder.loadingPannel.setVisibility(View.GONE);
                }
            }else{
                myViewHolder.imagePannel.setVisibility(View.GONE);
            }

        }
        //Carregar mais
        else if(holder instanceof LoadingViewHolder) {
            final LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // Footer rows only show an indeterminate spinner; the scroll listener decides when
            // more data is requested.
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    /**
     * Marks the item as ad-loaded before the request is sent. When an ad arrives it is stored on
     * the item, bound to nativeAdView, given a spacer only for replies, and only then made
     * visible, so the view stays in its previous state until an ad loads.
     */
    void LoadAd(NativeAdView nativeAdView, int position){

        filteredData.get(position).setAdLoaded(true);
        new AdLoader.Builder(activityMain, "").forNativeAd(unifiedNativeAd -> {

            filteredData.get(position).setUnifiedNativeAd(unifiedNativeAd);
            mapUnifiedNativeAdToLayout(unifiedNativeAd, nativeAdView);

            if(filteredData.get(position).isReply()){
                nativeAdView.findViewById(R.id.ad_spacer).setVisibility(View.VISIBLE);
            }else{
                nativeAdView.findViewById(R.id.ad_spacer).setVisibility(View.GONE);
            }

            nativeAdView.setVisibility(View.VISIBLE);

        }).build().loadAd(new AdRequest.Builder().build());
    }
    /**
     * All asset views are registered on the NativeAdView first, then filled; text assets that are
     * missing are hidden. Price is also hidden when empty. Icon and advertiser are left as they
     * are when absent. setNativeAd comes last, after every asset is set.
     */
    void mapUnifiedNativeAdToLayout(NativeAd adUnifiedNativeAd, NativeAdView adView) {
        // Set the media view.
        adView.setMediaView(adView.findViewById(R.id.ad_media));

        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_rating));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        // The headline is guaranteed to be in every UnifiedNativeAd.
        ((TextView) adView.getHeadlineView()).setText(adUnifiedNativeAd.getHeadline());

        // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
        // check before trying to display them.
        if (adUnifiedNativeAd.getBody() == null) {
            adView.getBodyView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getBodyView()).setText(adUnifiedNativeAd.getBody());
        }

        if (adUnifiedNativeAd.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getCallToActionView()).setText(adUnifiedNativeAd.getCallToAction());
        }

        // A missing icon leaves the icon view unchanged and visible.
        if (adUnifiedNativeAd.getIcon() != null) {
            ((ImageView) adView.getIconView()).setImageDrawable(adUnifiedNativeAd.getIcon().getDrawable());
        }
        // Price is hidden both when null and when empty, unlike the other text assets, which are
        // only hidden when null.
        if (adUnifiedNativeAd.getPrice() != null) {
            if(!adUnifiedNativeAd.getPrice().equals(""))
                ((TextView) adView.getPriceView()).setText(adUnifiedNativeAd.getPrice());
            else
                adView.getPriceView().setVisibility(View.GONE);
        }else {
            adView.getPriceView().setVisibility(View.GONE);
        }

        if (adUnifiedNativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(adUnifiedNativeAd.getStarRating().floatValue());
        }

        if (adUnifiedNativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getStoreView()).setText(adUnifiedNativeAd.getStore());
        }

        // A missing advertiser leaves that view untouched rather than hidden.
        if (adUnifiedNativeAd.getAdvertiser() != null) ((TextView) adView.getAdvertiserView()).setText(adUnifiedNativeAd.getAdvertiser());

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(adUnifiedNativeAd);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows nothing instead of failing.
        if(filteredData == null) return 0;
        else return filteredData.size();
    }

    /**
     * The host calls this after a requested page is added, so the scroll listener can fire again.
     */
    void setLoaded(){
        isLoading = false;
    }
    /**
     * The host calls this once no more pages exist; the scroll listener then never triggers
     * load-more again.
     */
    void cantLoad(){
        cantLoad = true;
    }

    /*------------------------------------------------------------------------ VIEW HOLDER CLASS ------------------------------------------------------------------------ */

    private class LoadingViewHolder extends RecyclerView.ViewHolder{
        /**
         * Spinner shown in footer rows, made indeterminate on each bind.
         */
        ProgressBar progressBar;
        LoadingViewHolder(@NonNull View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar);

        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder{
        /**
         * The header view is passed to the host when the holder is built, so the header content is
         * set up only when a header holder is inflated.
         */
        HeaderViewHolder(@NonNull View v){
            super(v);

            if(mCreateHeader != null)
                mCreateHeader.onCreate(v);

        }
    }

    /**
     * Holds view lookups for one post row and the methods that wire its click handlers;
     * onBindViewHolder calls those methods on each bind.
     */
    private class MyViewHolder extends RecyclerView.ViewHolder{

        /**
         * uid and userid are hidden text holders used as identity checks by the image callbacks;
         * the rest are visible row parts.
         */
        TextView nome, uid, pergunta, date, delete, userid, like, likes, reply, memberTitle, seemore, spacer;
        CircleImageView image;
        LinearLayout main, likepannel, mainBubble;
        NativeAdView ad;
        ImageView online, img, memberIcon, premiumbadge;
        RelativeLayout imagePannel, loadingPannel;

        MyViewHolder(@NonNull View itemView) {
            super(itemView);

            main = itemView.findViewById(R.id.main);
            nome = itemView.findViewById(R.id.nome);
            uid = itemView.findViewById(R.id.uid);
            pergunta = itemView.findViewById(R.id.pergunta);
            date = itemView.findViewById(R.id.date);
            delete = itemView.findViewById(R.id.delete);
            image = itemView.findViewById(R.id.image);
            userid = itemView.findViewById(R.id.userid);
            like = itemView.findViewById(R.id.like);
            likes = itemView.findViewById(R.id.likes);
            reply = itemView.findViewById(R.id.reply);
            ad = itemView.findViewById(R.id.ad);
            online = itemView.findViewById(R.id.online);
            memberIcon = itemView.findViewById(R.id.memberIcon);
            memberTitle = itemView.findViewById(R.id.memberTitle);
            imagePannel = itemView.findViewById(R.id.imagepannel);
            img = itemView.findViewById(R.id.img);
            loadingPannel = itemView.findViewById(R.id.loadingPanel);
            premiumbadge = itemView.findViewById(R.id.premiumbadge);
            seemore = itemView.findViewById(R.id.seemore);
            spacer = itemView.findViewById(R.id.spacer);
            mainBubble = itemView.findViewById(R.id.mainBubble);
            likepannel = itemView.findViewById(R.id.likepannel);
        }

        void itemClick(final OnItemClickListener listener){
            // The position is read at click time, not bind time, so the listener reports the row
            // currently shown.
            itemView.setOnClickListener(view -> listener.onItemClick(getLayoutPosition()));
        }

        void itemLongClick(final OnItemLongClickListener listener){
            // Returning true consumes the long press so no normal click follows it.
            itemView.setOnLongClickListener(v -> {
                listener.onItemLongClick(getLayoutPosition());
                return true;
            });
        }

        /**
         * Builds a fresh popup on each press. Delete shows for the post's own author or for admins
         * and moderators, ban only for admins and moderators with a title matching the current ban
         * state, and report always.
         */
        void deleteOnClick(){

            delete.setOnClickListener(view -> {

                final PopupMenu popup = new PopupMenu(activityMain, view);
                popup.getMenuInflater().inflate(R.menu.menu, popup.getMenu());

                MenuItem actionApagar = popup.getMenu().findItem(R.id.action_eliminar);
                actionApagar.setVisible(true);
                actionApagar.setVisible(filteredData.get(getLayoutPosition()).getUser().equals(activityMain.prefsPerfil.getString("uid","")) || ActivityHome.isAdmin || ActivityHome.isMod);

                MenuItem actionBanir = popup.getMenu().findItem(R.id.action_banir);
                actionBanir.setVisible(ActivityHome.isAdmin || ActivityHome.isMod);
                actionBanir.setTitle((filteredData.get(getLayoutPosition()).getBanned())  ? context.getString(R.string.unbann)  : context.getString(R.string.bann));

                popup.getMenu().findItem(R.id.action_report).setVisible(true);
                popup.setOnMenuItemClickListener(item -> {
                    int itemId = item.getItemId();
                    if (itemId == R.id.action_eliminar) {
                        // This listener cannot be null here, because the menu button is hidden
                        // when no menu listener was given.
                        mMenuClickListener.onDelete(getLayoutPosition());
                    } else if (itemId == R.id.action_banir) {
                        // Sends the author, the position, the current ban state and bannCallback;
                        // on success that callback flips the item to the opposite of this state.
                        mMenuClickListener.onBann(filteredData.get(getLayoutPosition()).getUser(), getLayoutPosition(), filteredData.get(getLayoutPosition()).getBanned(), bannCallback);
                    } else if (itemId == R.id.action_report) {
                        // Reports the post's author through the host activity.
                        activityMain.ReportUser(filteredData.get(getLayoutPosition()).getUser());
                    }
                    return true;
                });
                popup.show();

            });

        }
        void seemoreOnClick(){
            seemore.setOnClickListener(v -> {
                // Changes the item's expanded state through setExpanded and rebinds only this row,
                // so the expanded or collapsed branch in onBindViewHolder applies.
                filteredData.get(getLayoutPosition()).setExpanded();
                notifyItemChanged(getLayoutPosition());
            });
        }
        void ClickName(){
            // The handler is attached to the profile picture; for deleted authors, whose name is
            // "null", it does nothing, and otherwise it passes the cached photo, which may still
            // be null.
            image.setOnClickListener(v -> {
                if(!filteredData.get(getLayoutPosition()).getNome().equals("null"))
                    activityMain.GetUserInfo(filteredData.get(getLayoutPosition()).getUser(), filteredData.get(getLayoutPosition()).getFoto(), true);
            });
        }
        void ClickLikeNames(){
            likepannel.setOnClickListener(v -> {

                // ActivityLikes gets the raw liked-by JSON array text under "jsonData".
                Intent intent = new Intent(context, ActivityLikes.class);
                intent.putExtra("jsonData", filteredData.get(getLayoutPosition()).getLikedByJson());
                activityMain.GoToActivity(intent, false);

            });
        }
        /**
         * Requires a profile name. The item is changed first (flag, count, likedArray, liked-by
         * JSON) and then sent to PostLikeAjuda with "true" or "false", the position and
         * likeCallback, which reverts the change if the reply is not "ok".
         */
        void Like(){
            like.setOnClickListener(view -> {

                //Verifica se o utilizador tem o perfil criado
                if(!activityMain.prefsPerfil.getString("nome","").equals("")) {
                    // The position is captured once so every change and the request all refer to
                    // the same row.
                    final int pos = getLayoutPosition();
                    if (!filteredData.get(pos).getLiked()) {

                        filteredData.get(pos).setLiked(true);
                        filteredData.get(pos).setLikes(filteredData.get(pos).getLikes()+1);
                        filteredData.get(pos).likedArray.add(0, "Tu");

                        JSONArray like = null;
                        try {

                            like = new JSONArray(filteredData.get(pos).getLikedByJson());
                            JSONObject jo = new JSONObject();
                            jo.put("uid", activityMain.prefsPerfil.getString("uid",""));
                            jo.put("nome", activityMain.prefsPerfil.getString("nome",""));
                            like.put(jo);
                            filteredData.get(pos).setLikedByJson(like.toString());

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.d("fodase", "Erro: " + e.toString());
                        }

                        // The pop animation plays only when a like is added, not when one is
                        // removed.
                        MyViewHolder.this.like.startAnimation(AnimationUtils.loadAnimation(activityMain, R.anim.popup));

                        // Replies use a separate category; for example cat "2" gives
                        // "ajudas2respostas" for a reply and "ajudas2" for a post.
                        String category = (filteredData.get(pos).isReply()) ? "ajudas" + cat + "respostas" : "ajudas" + cat;

                        activityMain.PostLikeAjuda(
                                filteredData.get(pos).getId(),
                                (topic_uid.equals("")) ? filteredData.get(pos).getId() : topic_uid,
                                filteredData.get(pos).getPergunta(),
                                "true",
                                category,
                                pos,
                                likeCallback);

                    } else {

                        filteredData.get(pos).setLiked(false);
                        filteredData.get(pos).setLikes(filteredData.get(pos).getLikes()-1);
                        filteredData.get(pos).likedArray.remove(0);

                        try {

                            JSONArray likeJson = new JSONArray();
                            JSONArray like = new JSONArray(filteredData.get(pos).getLikedByJson());
                            for (int j=0;j<like.length();j++){
                                JSONObject jsonObject = like.getJSONObject(j);
                                if(!jsonObject.get("uid").equals(activityMain.prefsPerfil.getString("uid", ""))){
                                    likeJson.put(jsonObject);
                                }
                            }
                            filteredData.get(pos).setLikedByJson(likeJson.toString());

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.d("fodase", "Erro: " + e.toString());
                        }

                        String category = (filteredData.get(pos).isReply()) ? "ajudas" + cat + "respostas" : "ajudas" + cat;

                        activityMain.PostLikeAjuda(
                                filteredData.get(pos).getId(),
                                (topic_uid.equals("")) ? filteredData.get(pos).getId() : topic_uid,
                                filteredData.get(pos).getPergunta(),
                                "false",
                                category,
                                pos,
                                likeCallback);

                    }
                    // Rebinds only this row so the like label and count show the new state at
                    // once, before the server answers.
                    notifyItemChanged(pos);
                } else {
                    // Without a profile name nothing changes and a warning asks the user to create
                    // a profile.
                    activityMain.ShowMessage(context.getString(R.string.tolikecreateprofile), R.drawable.ic_warning);
                }

            });
        }
        void Responder(){
            // The reply listener is called without a null check.
            reply.setOnClickListener(v -> mOnReplyListener.onReply(getLayoutPosition()));
        }
        void ClickPicture(){
            imagePannel.setOnClickListener(v -> {
                // Opens the viewer only after the attached picture has been fetched; before that,
                // taps do nothing.
                if(filteredData.get(getLayoutPosition()).getImg() != null){

                    // The bitmap is handed over through a static field on ActivityOpenPhoto rather
                    // than the Intent, and the img view is the shared element for the opening
                    // transition.
                    ActivityOpenPhoto.bitmap = filteredData.get(getLayoutPosition()).getImg();
                    Intent i = new Intent(context, ActivityOpenPhoto.class);
                    i.putExtra("name", filteredData.get(getLayoutPosition()).getNome());
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activityMain, img, ViewCompat.getTransitionName(img));
                    activityMain.startActivity(i, options.toBundle());

                }

            });
        }
    }

    /**
     * Shows the default avatar while loading. On success the bitmap is stored on the item at pos
     * if pos is still in the list, and only drawn if the holder's userid text still equals user,
     * so a recycled holder is never given another author's face. MemoryPolicy.NO_CACHE makes
     * Picasso skip its memory cache.
     */
    private void LoadImage(final int pos, final CircleImageView pic, final TextView useridT, final String user) {

        target = new Target() {
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                pic.setImageResource(R.drawable.ic_user);
            }

            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

                // The size check keeps a late callback from writing to a position that is no
                // longer in the list.
                if(filteredData.size()>pos) {
                    filteredData.get(pos).setFoto(bitmap);
                    if(useridT.getText().equals(user)){
                        activityMain.ImageTransition(pic,bitmap);
                    }
                }

            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                if(filteredData.size()>pos) {
                    if(useridT.getText().equals(user)){
                        // On failure the default avatar is shown again, but only while the holder
                        // still belongs to the same user.
                        pic.setImageResource(R.drawable.ic_user);
                    }
                }
            }

        };

        // Picasso errors thrown here are caught and logged, leaving the placeholder in place.
        try {
            Picasso.get()
                    .load(ActivityHome.URL + "profiles/" + user + ".jpg")
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(target);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("fodase", "Erro: " + e.toString());
        }
        pic.setTag(target);
    }
    /**
     * Fetches an attached picture from the replies folder or the posts folder; an empty imgUrl
     * falls back to the item id as the file name. On success it caches the bitmap, fades it in and
     * hides the spinner, but only while uidT still shows this item's id.
     */
    private void LoadImage2(final int pos, final ImageView pic, final TextView uidT, final String uid, final String imgUrl, final boolean reply, final RelativeLayout loadingPannel) {

        target2 = new Target() {
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) { }

            @Override
            public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {

                // Both checks must pass: the position must still exist and the holder must still
                // show this item, otherwise the bitmap is dropped and not cached.
                if(filteredData.size()>pos && uidT.getText().equals(uid)) {
                    filteredData.get(pos).setImg(bitmap);
                    activityMain.ImageTransition(pic,bitmap);
                    loadingPannel.setVisibility(View.GONE);
                }

            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {}

        };

        try {
            String type = (reply) ? "ajudasrespostaspics" : "ajudaspics";

            if(imgUrl.equals("")) Picasso.get().load(ActivityHome.URL + type + "/" + uid + ".jpg").memoryPolicy(MemoryPolicy.NO_CACHE).into(target2);
            else Picasso.get().load(ActivityHome.URL + type + "/" + imgUrl + ".jpg").memoryPolicy(MemoryPolicy.NO_CACHE).into(target2);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("fodase", "Erro: " + e.toString());
        }
        // Keeps the Target reachable through the view's tag while Picasso holds it only weakly.
        pic.setTag(target2);
    }

}
