/*
 * Feeds a RecyclerView from a list of ItemsTopics, drawing each entry as a header, a loading
 * footer or a post row. The constructor attaches a scroll listener that asks the host for the next
 * page when the list ends on a full page of ten; the host then calls setLoaded to allow another
 * request, or cantLoad to stop paging. Post rows show the author's role, activity tier, like
 * state, counts and an avatar fetched through Picasso and cached on the item. Likes change the
 * item at once and are sent through ActivityHome, whose callback reverts them if the response is
 * not ok. The row menu sends delete, report and ban actions to the host listener and to
 * ActivityHome.
 */
package tdc.testesdecodigo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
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

/**
 * Each row's type comes from flags on its ItemsTopics entry, and every listener, callback and view
 * holder reads and writes the same filteredData list by position.
 */
@SuppressWarnings("ALL")
class AdapterForum extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Host callback for the next page; it fires at most once until setLoaded clears isLoading.
     */
    private OnLoadMoreListener mOnLoadMoreListener;
    /**
     * isLoading blocks repeat page requests until setLoaded runs. hasHeader is set by
     * getItemViewType once a header row's type is asked for, is never cleared, and makes the pager
     * discount one row. cantLoad, once set by cantLoad(), stops paging for the adapter's life.
     */
    private boolean isLoading, hasHeader, cantLoad;
    /**
     * The three view types returned by getItemViewType and handled by onCreateViewHolder.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    private final int VIEW_TYPE_HEADER = 2;
    /**
     * The caller's list itself, as assigned in the constructor. Positions passed to callbacks,
     * listeners and the image and ad loaders all index into it.
     */
    private List<ItemsTopics> filteredData;
    private final OnItemClickListener mClickListener;
    private final OnItemLongClickListener mLongClickListener;
    /**
     * Called for each header holder created, with the header's inflated view.
     */
    private final OnCreateHeader mCreateHeader;
    private final OnMenuClickListener mMenuClickListener;
    private Context context;
    /**
     * Set only when the activity is an ActivityHome; the binding, like, menu and image code all
     * call methods on it.
     */
    private ActivityHome activityMain;
    /**
     * user_id is compared with the profile uid to allow deletion. topic_uid, when not empty, is
     * the topic id sent with a like. type selects the full replies layout when it equals
     * respostas.
     */
    private String user_id, topic_uid, type;
    /**
     * Holds the latest Picasso target; each LoadImage call replaces it.
     */
    private Target target;
    /**
     * Built in the constructor and handed to ActivityHome with each like and ban request.
     */
    private ActivityHome.LikeCallback likeCallback;
    private ActivityHome.BannCallback bannCallback;

    /**
     * Stores the listeners and ids, attaches the paging scroll listener to mRecyclerView and
     * builds the like and ban callbacks. mRecyclerView must already have a LinearLayoutManager,
     * since it is cast and captured here.
     */
    AdapterForum(Activity activity, List<ItemsTopics> _adapterData, OnLoadMoreListener onLoadMoreListener,
                 OnItemClickListener listener,
                 OnItemLongClickListener longListener, OnMenuClickListener menuListener,
                 String user, String topic, RecyclerView mRecyclerView, String view_type, OnCreateHeader createHeader) {
        filteredData = _adapterData;
        user_id = user;
        topic_uid = topic;
        mOnLoadMoreListener = onLoadMoreListener;
        mClickListener = listener;
        mLongClickListener = longListener;
        mCreateHeader = createHeader;
        mMenuClickListener = menuListener;
        context = activity;
        type = view_type;
        if (activity instanceof ActivityHome) {
            activityMain = (ActivityHome) activity;
        }

        //Paginação:

        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();

        // Runs on every scroll. A page is requested only when the last visible row reaches the
        // item count, that count less any header is a non-zero multiple of ten, and no request is
        // pending and paging has not been stopped. Example: a header plus 20 posts gives 21 items
        // and itemCount 20; with position 20 visible, lastVisibleItem is 21 ≥ 20 and 20 % 10 is 0,
        // so onLoadMore fires. With 25 posts, 25 % 10 is 5 and nothing is requested, which is how
        // a short last page ends paging.
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int totalItemCount = linearLayoutManager.getItemCount();
                // Adding one turns the last visible position into a count of rows up to it, so it
                // can be compared with the item count.
                int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition() + 1;

                int itemCount = totalItemCount;

                // Only the header is taken off. A loading footer in the list still counts, which
                // shifts the multiple-of-ten test by one while it is there.
                if (hasHeader) {
                    itemCount = itemCount - 1;
                }

                if (lastVisibleItem >= itemCount && itemCount % 10 == 0 && itemCount != 0) {
                    if (!isLoading && !cantLoad) {
                        if (mOnLoadMoreListener != null) {
                            mOnLoadMoreListener.onLoadMore();
                        }
                        // Set even when there is no listener, so no further page is requested
                        // until setLoaded runs.
                        isLoading = true;
                    }
                }
            }

        });

        // Reverts the optimistic like/unlike when the server rejects it
        likeCallback = (response, isLiked, position) -> {

            // Any response other than ok counts as a rejection. position is the row index read
            // when the like was tapped, and isLiked tells which change to undo.
            if (response.equals("ok")) {

            } else {
                activityMain.ShowMessage(context.getString(R.string.cannotlike), R.drawable.ic_error);

                // The rejected request was a like: clear the flag, take one off the count, drop
                // the first name (the Tu entry that Like put at index 0) and rebuild the likers
                // JSON without the current user.
                if (isLiked) {
                    filteredData.get(position).setLiked(false);
                    filteredData.get(position).setLikes(filteredData.get(position).getLikes() - 1);
                    filteredData.get(position).likedArray.remove(0);
                    try {
                        JSONArray likedbyArray = new JSONArray();
                        JSONArray array = new JSONArray(filteredData.get(position).getLikedByJson());

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject json = array.getJSONObject(i);
                            // Keeps only entries whose uid differs from the profile uid, so every
                            // entry for the current user is dropped, duplicates included.
                            if (!json.get("uid").equals(activityMain.prefsPerfil.getString("uid", ""))) {
                                likedbyArray.put(json);
                            }
                        }

                        filteredData.get(position).setLikedByJson(likedbyArray.toString());
                    } catch (final JSONException e) {
                        e.printStackTrace();
                        Log.d("fodase", "Erro: " + e.toString());
                    }
                    // Redraws every row, not only the one at position.
                    notifyDataSetChanged();
                } else {
                    // The rejected request was an unlike: restore the flag, add one to the count,
                    // put Tu back at index 0 and append a uid and nome object for the profile to
                    // the likers JSON.
                    filteredData.get(position).setLiked(true);
                    filteredData.get(position).setLikes(filteredData.get(position).getLikes() + 1);
                    filteredData.get(position).likedArray.add(0, "Tu");
                    try {
                        JSONArray likedbyArray = new JSONArray(filteredData.get(position).getLikedByJson());
                        JSONObject json = new JSONObject();
                        json.put("uid", activityMain.prefsPerfil.getString("uid", ""));
                        json.put("nome", activityMain.prefsPerfil.getString("nome", ""));
                        likedbyArray.put(json);

                        filteredData.get(position).setLikedByJson(likedbyArray.toString());
                    } catch (final JSONException e) {
                        e.printStackTrace();
                        Log.d("fodase", "Erro: " + e.toString());
                    }
                    notifyDataSetChanged();
                }

            }
        };

        // On ok the ban flag is set to the opposite of isBanned, the value read before the request
        // was sent; any other response leaves the row as it was.
        bannCallback = (response, position, userId, isBanned) -> {

            if (response.equals("ok")) {
                filteredData.get(position).setBann(!isBanned);
                notifyDataSetChanged();
            }
        };

    }

    /**
     * A header flag wins over a footer flag when an item has both. Seeing a header also sets
     * hasHeader for the pager, so the pager discounts the header only after that row's type has
     * been queried.
     */
    @Override
    public int getItemViewType(int position) {

        if (filteredData.get(position).isHeader()) {
            hasHeader = true;
            return VIEW_TYPE_HEADER;
        } else if (filteredData.get(position).isFooter()) {
            return VIEW_TYPE_LOADING;
        } else
            return VIEW_TYPE_ITEM;
    }

    /**
     * Inflates one layout per view type; getItemViewType yields only the three values handled
     * here.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_forum, parent, false);
            return new MyViewHolder(view);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_loading, parent, false);
            return new LoadingViewHolder(view);
        } else if (viewType == VIEW_TYPE_HEADER) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_forumheader, parent, false);
            return new HeaderViewHolder(view);
        }

        return null;
    }

    /**
     * Post rows get fresh listeners and every view state on each bind, because holders are
     * recycled: each branch sets both the shown and the hidden state, so nothing carries over from
     * a previous item. Loading rows only set their spinner; header rows are set up when they are
     * created.
     */
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof MyViewHolder) {

            MyViewHolder myViewHolder = (MyViewHolder) holder;

            // These listeners read getLayoutPosition when clicked rather than this position, so
            // they follow the row if items move.
            myViewHolder.deleteOnClick();
            myViewHolder.ClickName();
            myViewHolder.Like();
            myViewHolder.ClickLikeNames();
            if (mClickListener != null) myViewHolder.itemClick(mClickListener);
            if (mLongClickListener != null) myViewHolder.itemLongClick(mLongClickListener);

            //Cargos:

            //Banido
            if (filteredData.get(position).getBanned()) {
                // A banned author gets the banned colour and a struck-through name whatever other
                // role they hold. The other branches clear the strike flag because a recycled view
                // may still carry it.
                myViewHolder.nome.setTextColor(ContextCompat.getColor(context, R.color.banned));
                myViewHolder.nome.setPaintFlags(myViewHolder.nome.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                myViewHolder.cargo.setVisibility(View.GONE);
            } else {

                // Name colour by role, checked in order: admin, then mod, then premium, then
                // black.
                if (filteredData.get(position).getAdmin()) {
                    myViewHolder.nome.setPaintFlags(myViewHolder.nome.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    myViewHolder.nome.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                    myViewHolder.cargo.setVisibility(View.GONE);
                } else if (filteredData.get(position).getMod()) {
                    myViewHolder.nome.setPaintFlags(myViewHolder.nome.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    myViewHolder.cargo.setVisibility(View.GONE);
                    myViewHolder.nome.setTextColor(ContextCompat.getColor(context, R.color.mod));
                } else if (filteredData.get(position).getPremium()) {
                    myViewHolder.nome.setPaintFlags(myViewHolder.nome.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    myViewHolder.nome.setTextColor(ContextCompat.getColor(context, R.color.premium));
                    myViewHolder.cargo.setVisibility(View.GONE);
                } else {
                    myViewHolder.nome.setPaintFlags(myViewHolder.nome.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    myViewHolder.nome.setTextColor(ContextCompat.getColor(context, R.color.black));
                    myViewHolder.cargo.setVisibility(View.GONE);
                }
            }

            // The premium badge is shown whether or not the author is banned.
            if (filteredData.get(position).getPremium()) {
                myViewHolder.premiumbadge.setVisibility(View.VISIBLE);
            } else {
                myViewHolder.premiumbadge.setVisibility(View.GONE);
            }

            // Member title and icon: admin and mod come first, then eight activity tiers by forum
            // rank: up to 5, above 5 to 13, above 13 to 20, above 20 to 30, above 30 to 45, above
            // 45 to 65, above 65 to 90, and above 90. Example: rank 14 fails ≤ 13 and passes > 13
            // && ≤ 20, giving the Moderadamente title and ic_member_3. For each tier, Feminino
            // gives the feminine title and any other gender value gives the masculine one.
            if (filteredData.get(position).getAdmin()) {
                myViewHolder.memberIcon.setImageResource(R.drawable.ic_member_admin);
                myViewHolder.memberTitle.setText(context.getString(R.string.administrador));
            } else if (filteredData.get(position).getMod()) {

                // Mods are the only case with a neutral title, used when the gender is neither
                // Feminino nor Masculino.
                if (filteredData.get(position).getGender().equals("Feminino")) {
                    myViewHolder.memberTitle.setText(context.getString(R.string.moderador_f));
                } else if (filteredData.get(position).getGender().equals("Masculino")) {
                    myViewHolder.memberTitle.setText(context.getString(R.string.moderador_m));
                } else {
                    myViewHolder.memberTitle.setText(context.getString(R.string.moderador));
                }

                myViewHolder.memberIcon.setImageResource(R.drawable.ic_member_mod);
            } else if (filteredData.get(position).getForumRank() <= 5) {

                if (filteredData.get(position).getGender().equals("Feminino")) {
                    myViewHolder.memberTitle.setText("Nova no fórum");
                } else {
                    myViewHolder.memberTitle.setText("Novo no fórum");
                }

                myViewHolder.memberIcon.setImageResource(R.drawable.ic_member_1);
            } else if (filteredData.get(position).getForumRank() > 5 && filteredData.get(position).getForumRank() <= 13) {

                if (filteredData.get(position).getGender().equals("Feminino")) {
                    myViewHolder.memberTitle.setText("Algo ativa");
                } else {
                    myViewHolder.memberTitle.setText("Algo ativo");
                }

                myViewHolder.memberIcon.setImageResource(R.drawable.ic_member_2);
            } else if (filteredData.get(position).getForumRank() > 13 && filteredData.get(position).getForumRank() <= 20) {

                if (filteredData.get(position).getGender().equals("Feminino")) {
                    myViewHolder.memberTitle.setText("Moderadamente ativa");
                } else {
                    myViewHolder.memberTitle.setText("Moderadamente ativo");
                }

                myViewHolder.memberIcon.setImageResource(R.drawable.ic_member_3);
            } else if (filteredData.get(position).getForumRank() > 20 && filteredData.get(position).getForumRank() <= 30) {

                if (filteredData.get(position).getGender().equals("Feminino")) {
                    myViewHolder.memberTitle.setText("Razoavelmente ativa");
                } else {
                    myViewHolder.memberTitle.setText("Razoavelmente ativo");
                }

                myViewHolder.memberIcon.setImageResource(R.drawable.ic_member_4);
            } else if (filteredData.get(position).getForumRank() > 30 && filteredData.get(position).getForumRank() <= 45) {

                if (filteredData.get(position).getGender().equals("Feminino")) {
                    myViewHolder.memberTitle.setText("Bastante ativa");
                } else {
                    myViewHolder.memberTitle.setText("Bastante ativo");
                }

                myViewHolder.memberIcon.setImageResource(R.drawable.ic_member_5);
            } else if (filteredData.get(position).getForumRank() > 45 && filteredData.get(position).getForumRank() <= 65) {

                if (filteredData.get(position).getGender().equals("Feminino")) {
                    myViewHolder.memberTitle.setText("Muito ativa");
                } else {
                    myViewHolder.memberTitle.setText("Muito ativo");
                }

                myViewHolder.memberIcon.setImageResource(R.drawable.ic_member_6);
            } else if (filteredData.get(position).getForumRank() > 65 && filteredData.get(position).getForumRank() <= 90) {

                if (filteredData.get(position).getGender().equals("Feminino")) {
                    myViewHolder.memberTitle.setText("Extremamente ativa");
                } else {
                    myViewHolder.memberTitle.setText("Extremamente ativo");
                }

                myViewHolder.memberIcon.setImageResource(R.drawable.ic_member_7);
            } else if (filteredData.get(position).getForumRank() > 90) {

                if (filteredData.get(position).getGender().equals("Feminino")) {
                    myViewHolder.memberTitle.setText("Ultra ativa");
                } else {
                    myViewHolder.memberTitle.setText("Ultra ativo");
                }

                myViewHolder.memberIcon.setImageResource(R.drawable.ic_member_8);
            }

            //Permitir eliminar:

            if (mMenuClickListener == null || activityMain.prefsPerfil.getString("uid", "").equals("")) {
                // The menu button is hidden when there is no menu listener, since delete and ban
                // go through it, or when the stored profile uid is empty.
                myViewHolder.delete.setVisibility(View.GONE);
            } else {
                myViewHolder.delete.setVisibility(View.VISIBLE);
            }

            //Cadeado:

            if (filteredData.get(position).getBloqueado()) {
                // The lock icon follows the item's blocked flag.
                myViewHolder.lock.setVisibility(View.VISIBLE);
            } else {
                myViewHolder.lock.setVisibility(View.GONE);
            }

            //Like:

            if (filteredData.get(position).getLiked()) {
                // A liked item gets the red icon and a primary-coloured count; otherwise it gets
                // the outline icon and a grey count.
                myViewHolder.like.setImageResource(R.drawable.ic_like_red);
                myViewHolder.likes.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
            } else {
                myViewHolder.like.setImageResource(R.drawable.ic_like_outline);
                myViewHolder.likes.setTextColor(ContextCompat.getColor(context, R.color.darkGrey));
            }

            // An empty reply count string hides its icon, separator and text together; the view
            // count below works the same way.
            if (filteredData.get(position).getRespostas().equals("")) {
                myViewHolder.respostasSeparator.setVisibility(View.GONE);
                myViewHolder.respostas.setVisibility(View.GONE);
                myViewHolder.respostasIcon.setVisibility(View.GONE);
            } else {
                myViewHolder.respostasSeparator.setVisibility(View.VISIBLE);
                myViewHolder.respostas.setVisibility(View.VISIBLE);
                myViewHolder.respostas.setText(filteredData.get(position).getRespostas());
                myViewHolder.respostasIcon.setVisibility(View.VISIBLE);
            }

            if (filteredData.get(position).getViews().equals("")) {
                myViewHolder.viewsSeparator.setVisibility(View.GONE);
                myViewHolder.views.setVisibility(View.GONE);
                myViewHolder.viewIcon.setVisibility(View.GONE);
            } else {
                myViewHolder.viewsSeparator.setVisibility(View.VISIBLE);
                myViewHolder.views.setVisibility(View.VISIBLE);
                myViewHolder.views.setText(filteredData.get(position).getViews());
                myViewHolder.viewIcon.setVisibility(View.VISIBLE);
            }

            //Permitir ver todas as linhas da pergunta:

            if (type.equals("respostas")) {
                // In the replies view the text is shown in full with web links made clickable, and
                // the likers' names are listed when there is at least one like. type only changes
                // in the constructor, so every row of an adapter gets the same treatment and none
                // needs undoing.
                myViewHolder.pergunta.setEllipsize(null);
                myViewHolder.pergunta.setMaxLines(Integer.MAX_VALUE);
                myViewHolder.pergunta.setAutoLinkMask(Linkify.WEB_URLS);

                if (filteredData.get(position).getLikes() > 0) {
                    myViewHolder.likeNames.setVisibility(View.VISIBLE);
                    myViewHolder.likenamesSeparator.setVisibility(View.VISIBLE);
                    // Names are joined with commas; for example a list of Tu and one other name
                    // becomes "Tu, " followed by that name.
                    myViewHolder.likeNames.setText(TextUtils.join(", ", filteredData.get(position).likedArray));
                } else {
                    myViewHolder.likeNames.setVisibility(View.GONE);
                    myViewHolder.likenamesSeparator.setVisibility(View.GONE);
                }
            }

            //Perguntas:

            if (!filteredData.get(position).getNome().equals("null")) {
                // The literal string null marks a deleted author, for whom the deleted-user label
                // is shown instead.
                myViewHolder.nome.setText(filteredData.get(position).getNome());
            } else {
                myViewHolder.nome.setText(activityMain.getString(R.string.utilizadoreliminado));
            }
            // The userid text holds the author id. LoadImage compares it later to tell whether
            // this view still shows the same author.
            myViewHolder.userid.setText(filteredData.get(position).getUser());
            myViewHolder.uid.setText(filteredData.get(position).getId());
            myViewHolder.pergunta.setText(filteredData.get(position).getPergunta());
            myViewHolder.likes.setText(filteredData.get(position).getLikes() + "");
            // ActivityHome builds the relative time from the item's millis and date.
            myViewHolder.date.setText(activityMain.CalculateTime(filteredData.get(position).getMillis(), filteredData.get(position).getDate()));
            // The avatar bitmap is kept on the item after the first load, so later binds set it
            // directly instead of fetching it again.
            if (filteredData.get(position).getFoto() == null) {
                LoadImage(position, myViewHolder.image, myViewHolder.userid, filteredData.get(position).getUser());
            } else {
                myViewHolder.image.setImageBitmap(filteredData.get(position).getFoto());
            }

            // Premium avatars get a border of width 5 in the premium colour; the others set the
            // width to 0 to clear a border left on a recycled view.
            if (filteredData.get(position).getPremium()) {
                myViewHolder.image.setBorderColor(ContextCompat.getColor(context, R.color.premium));
                myViewHolder.image.setBorderWidth(5);
            } else {
                myViewHolder.image.setBorderWidth(0);
            }

            // The online dot shows when the last activity is within 120 units of the item's millis
            // value. Example: lastactive 1000 and millis 1100 give 1120 ≥ 1100, so the dot shows;
            // at millis 1121 it hides.
            if (filteredData.get(position).getLastactive() + 120 >= filteredData.get(position).getMillis()) {
                myViewHolder.online.setVisibility(View.VISIBLE);
            } else {
                myViewHolder.online.setVisibility(View.GONE);
            }

        } else if (holder instanceof LoadingViewHolder) {

            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;

            // Loading rows only need the spinner set to indeterminate.
            loadingViewHolder.progressBar.setIndeterminate(true);

        }

    }

    /**
     * Requests a native ad for the row at pos. The item's adLoaded flag is set before the request,
     * so it already reads true while the ad is pending and stays true if none arrives. When an ad
     * arrives it is stored on the item and drawn into myAd, unless by then the list holds pos or
     * fewer items.
     */
    void LoadAd(final NativeAdView myAd, final int pos) {
        filteredData.get(pos).setAdLoaded(true);

        AdLoader adLoader = new AdLoader.Builder(activityMain, "")
        .forNativeAd(unifiedNativeAd -> {
            // Show the ad.
            if (filteredData.size()>pos) {
                filteredData.get(pos).setUnifiedNativeAd(unifiedNativeAd);
                mapUnifiedNativeAdToLayout(unifiedNativeAd, myAd);
                myAd.setVisibility(View.VISIBLE);
            }
        })
        .build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Registers each asset view with the NativeAdView, then fills the assets the ad provides and
     * hides the views for the ones it lacks.
     */
    void mapUnifiedNativeAdToLayout(NativeAd adFromGoogle, NativeAdView adView) {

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

        // The headline and media content are guaranteed to be in every NativeAd.
        ((TextView) adView.getHeadlineView()).setText(adFromGoogle.getHeadline());

        // These assets aren't guaranteed to be in every NativeAd, so it's important to
        // check before trying to display them.
        if (adFromGoogle.getBody() == null) {
            adView.getBodyView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getBodyView()).setText(adFromGoogle.getBody());
        }

        if (adFromGoogle.getCallToAction() == null) {
            adView.getCallToActionView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getCallToActionView()).setText(adFromGoogle.getCallToAction());
        }

        // A missing icon leaves the icon view as it was instead of hiding it.
        if (adFromGoogle.getIcon() != null) {
            ((ImageView) adView.getIconView()).setImageDrawable(adFromGoogle.getIcon().getDrawable());
        }

        if (adFromGoogle.getPrice() == null) {
            adView.getPriceView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getPriceView()).setText(adFromGoogle.getPrice());
        }

        if (adFromGoogle.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
        } else {
            ((RatingBar) adView.getStarRatingView())
                    .setRating(adFromGoogle.getStarRating().floatValue());
        }

        if (adFromGoogle.getStore() == null) {
            adView.getStoreView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getStoreView()).setText(adFromGoogle.getStore());
        }

        if (adFromGoogle.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.GONE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(adFromGoogle.getAdvertiser());
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(adFromGoogle);
    }

    /**
     * Fetches the author's avatar from the profiles path under ActivityHome.URL as the user id
     * plus .jpg. The target stores the bitmap on the item at position whether or not the view
     * still shows that item, but draws into iv only while tv's text still equals user, which
     * guards against a holder recycled for another author. Example: a view rebound to author B
     * before A's image arrives keeps B's avatar, while A's item still gets its bitmap.
     */
    private void LoadImage(final int position, final CircleImageView iv, final TextView tv, final String user) {

        target = new Target() {
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                // Shows the default user icon while the load is pending.
                iv.setImageResource(R.drawable.ic_user);
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedfrom) {

                // The size check keeps a late callback from indexing past the end of a list that
                // has shrunk.
                if (filteredData.size() > position) {
                    filteredData.get(position).setFoto(bitmap);

                    if (tv.getText().equals(user)) {
                        // ActivityHome animates the swap to the loaded bitmap.
                        activityMain.ImageTransition(iv, bitmap);
                    }
                }

            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                if (filteredData.size() > position) {
                    if (tv.getText().equals(user)) {
                        iv.setImageResource(R.drawable.ic_user);
                    }
                }

            }

        };

        try {
            // MemoryPolicy.NO_CACHE keeps this request out of Picasso's memory cache; the bitmap
            // stored on the item serves for later binds. Exceptions thrown while building the
            // request are logged.
            PicassoTrustAll.getInstance(context).load(ActivityHome.URL + "profiles/" + user + ".jpg").memoryPolicy(MemoryPolicy.NO_CACHE).into(target);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("fodase", "Erro: " + e.toString());
        }

        // Keeps a strong reference so Picasso doesn't drop the target
        iv.setTag(target);

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return filteredData == null ? 0 : filteredData.size();
    }

    /**
     * Called by the host once a page has arrived, so the scroll listener may request the next one.
     */
    void setLoaded() {
        isLoading = false;
    }

    /**
     * Stops all further page requests; no method here turns paging back on.
     */
    void cantLoad() {
        cantLoad = true;
    }

    /**
     * Holds the post row's views. The bind code sets their state, and the listener methods look up
     * the row through getLayoutPosition at click time.
     */
    private class MyViewHolder extends RecyclerView.ViewHolder {
        LinearLayout main, clickname;
        TextView cargo, nome, uid, userid, memberTitle, pergunta, date, delete, respostasSeparator, viewsSeparator, likenamesSeparator;
        ImageView lock;
        CircleImageView image;
        ImageView like;
        TextView likes, respostas, views, likeNames;
        ImageView respostasIcon, viewIcon, memberIcon, img, online, premiumbadge;
        NativeAdView ad;

        /**
         * Looks up every view once per holder, so binding only sets values.
         */
        MyViewHolder(@NonNull View itemView) {
            super(itemView);

            main = itemView.findViewById(R.id.main);
            clickname = itemView.findViewById(R.id.clickname);
            cargo = itemView.findViewById(R.id.cargo);
            nome = itemView.findViewById(R.id.nome);
            uid = itemView.findViewById(R.id.uid);
            userid = itemView.findViewById(R.id.userid);
            memberTitle = itemView.findViewById(R.id.memberTitle);
            pergunta = itemView.findViewById(R.id.pergunta);
            date = itemView.findViewById(R.id.date);
            delete = itemView.findViewById(R.id.delete);
            respostasSeparator = itemView.findViewById(R.id.respostasSeparator);
            viewsSeparator = itemView.findViewById(R.id.viewsSeparator);
            likenamesSeparator = itemView.findViewById(R.id.likenamesSeparator);
            lock = itemView.findViewById(R.id.lock);
            image = itemView.findViewById(R.id.image);
            like = itemView.findViewById(R.id.like);
            likes = itemView.findViewById(R.id.likes);
            respostas = itemView.findViewById(R.id.respostas);
            views = itemView.findViewById(R.id.views);
            likeNames = itemView.findViewById(R.id.likenames);
            respostasIcon = itemView.findViewById(R.id.respostasIcon);
            viewIcon = itemView.findViewById(R.id.viewsIcon);
            memberIcon = itemView.findViewById(R.id.memberIcon);
            img = itemView.findViewById(R.id.img);
            online = itemView.findViewById(R.id.online);
            premiumbadge = itemView.findViewById(R.id.premiumbadge);
            ad = itemView.findViewById(R.id.ad);

        }

        void itemClick(final OnItemClickListener listener) {
            // The position is read at click time, so it matches the row's current place in the
            // list.
            itemView.setOnClickListener(v -> listener.onItemClick(getLayoutPosition()));
        }

        void itemLongClick(final OnItemLongClickListener listener) {
            // Returning true consumes the long press, so a normal click does not follow it.
            itemView.setOnLongClickListener(v -> {
                listener.onItemLongClick(getLayoutPosition());
                return true;
            });
        }

        /**
         * Opens the row menu. Delete shows when the row's author is the profile user, when the
         * adapter's user_id is the profile user, or when ActivityHome flags the user as admin or
         * mod. Ban shows only for admin or mod and reads unban when the author is already banned.
         * Report always shows.
         */
        void deleteOnClick() {
            delete.setOnClickListener(v -> {

                PopupMenu popup = new PopupMenu(activityMain, v);
                popup.getMenuInflater().inflate(R.menu.menu, popup.getMenu());

                popup.getMenu().findItem(R.id.action_eliminar).setVisible(filteredData.get(getLayoutPosition()).getUser().equals(activityMain.prefsPerfil.getString("uid", "")) || user_id.equals(activityMain.prefsPerfil.getString("uid", "")) || ActivityHome.isAdmin || ActivityHome.isMod);
                MenuItem actionBann = popup.getMenu().findItem(R.id.action_banir);
                actionBann.setVisible(ActivityHome.isAdmin || ActivityHome.isMod);
                actionBann.setTitle(filteredData.get(getLayoutPosition()).getBanned() ? context.getString(R.string.unbann) : context.getString(R.string.bann));
                popup.getMenu().findItem(R.id.action_report).setVisible(true);

                popup.setOnMenuItemClickListener(clickItem -> {

                    switch (clickItem.getItemId()) {
                        case R.id.action_eliminar:

                            mMenuClickListener.onDelete(getLayoutPosition());
                            break;
                        case R.id.action_report:

                            activityMain.ReportUser(filteredData.get(getLayoutPosition()).getUser());
                            break;
                        case R.id.action_banir:

                            // The current banned state goes with the request, and bannCallback
                            // flips it when the response is ok.
                            mMenuClickListener.onBann(filteredData.get(getLayoutPosition()).getUser(), getLayoutPosition(), filteredData.get(getLayoutPosition()).getBanned(), bannCallback);
                            break;
                    }

                    return true;
                });

                popup.show();

            });
        }

        void ClickName() {
            // Deleted authors, whose name is the string null, open nothing. The cached photo is
            // passed along and is null if it has not loaded yet.
            clickname.setOnClickListener(v -> {
                if (!filteredData.get(getLayoutPosition()).getNome().equals("null")) {
                    activityMain.GetUserInfo(filteredData.get(getLayoutPosition()).getUser(), filteredData.get(getLayoutPosition()).getFoto(), true);
                }
            });
        }

        void ClickLikeNames() {
            // Opens ActivityLikes with the item's likers JSON under the jsonData extra.
            likeNames.setOnClickListener(v -> {

                Intent intent = new Intent(context, ActivityLikes.class);
                intent.putExtra("jsonData", filteredData.get(getLayoutPosition()).getLikedByJson());
                activityMain.GoToActivity(intent, false);
            });
        }

        void Like() {
            // Needs a profile name; without one a warning is shown and nothing changes. The item
            // is updated at once and the request is sent afterwards with likeCallback, which
            // undoes the change if it is refused. Tu is added at index 0 on a like and removed
            // from index 0 on an unlike, so the two stay paired.
            like.setOnClickListener(v -> {
                if (!activityMain.prefsPerfil.getString("nome", "").equals("")) {
                        int i = getLayoutPosition();

                        if (!filteredData.get(i).getLiked()) {
                            filteredData.get(i).setLiked(true);
                            filteredData.get(i).setLikes(filteredData.get(i).getLikes() + 1);
                            filteredData.get(i).likedArray.add(0, "Tu");
                            try {
                                JSONArray likedbyArray = new JSONArray(filteredData.get(i).getLikedByJson());
                                JSONObject json = new JSONObject();
                                json.put("uid", activityMain.prefsPerfil.getString("uid", ""));
                                json.put("nome", activityMain.prefsPerfil.getString("nome", ""));
                                likedbyArray.put(json);
                                filteredData.get(i).setLikedByJson(likedbyArray.toString());
                            } catch (final JSONException e) {
                                e.printStackTrace();
                                Log.d("fodase", "Erro: " + e.toString());
                            }

                            // The pop animation plays only when liking.
                            like.startAnimation(AnimationUtils.loadAnimation(activityMain, R.anim.popup));
                            // When topic_uid is empty, the item's own id is sent as the topic id.
                            activityMain.PostLike(filteredData.get(i).getId(), topic_uid.equals("") ? filteredData.get(i).getId() : topic_uid, filteredData.get(i).getPergunta(), "true", type, i, likeCallback);
                        } else {
                            filteredData.get(i).setLiked(false);
                            filteredData.get(i).setLikes(filteredData.get(i).getLikes() - 1);
                            filteredData.get(i).likedArray.remove(0);
                            try {
                                JSONArray likedbyArray = new JSONArray();
                                JSONArray array = new JSONArray(filteredData.get(i).getLikedByJson());

                                for (int j = 0; j < array.length(); j++) {
                                    JSONObject json = array.getJSONObject(j);
                                    if (!json.get("uid").equals(activityMain.prefsPerfil.getString("uid", ""))) {
                                        likedbyArray.put(json);
                                    }
                                }

                                filteredData.get(i).setLikedByJson(likedbyArray.toString());
                            } catch (final JSONException e) {
                                e.printStackTrace();
                                Log.d("fodase", "Erro: " + e.toString());
                            }

                            activityMain.PostLike(filteredData.get(i).getId(), topic_uid.equals("") ? filteredData.get(i).getId() : topic_uid, filteredData.get(i).getPergunta(), "false", type, i, likeCallback);
                        }

                        // Only this row is redrawn here; the failure callback redraws the whole
                        // list.
                        notifyItemChanged(getLayoutPosition());
                }else{
                    activityMain.ShowMessage(context.getString(R.string.tolikecreateprofile), R.drawable.ic_warning);
                }
            });
        }
    }

    /**
     * Footer row holding the paging spinner.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {

        ProgressBar progressBar;

        LoadingViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressBar);
        }
    }

    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        /**
         * The header is built once per holder creation, not on each bind, through mCreateHeader
         * when one was given.
         */
        HeaderViewHolder(View view) {
            super(view);

            if (mCreateHeader != null) {
                mCreateHeader.onCreate(view);
            }

        }
    }

    /**
     * Implemented by the host to fetch the next page; no further page is asked for until it calls
     * setLoaded.
     */
    interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Receives the row's position at click time.
     */
    interface OnItemClickListener {
        void onItemClick(int position);
    }

    interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }

    interface OnCreateHeader {
        void onCreate(View view);
    }

    /**
     * Delete and ban actions from the row menu. onBann gets the author id, the position, the
     * current ban state and the callback that updates the row on an ok response.
     */
    interface OnMenuClickListener {
        void onBann(String user, int position, boolean Banned, ActivityHome.BannCallback _bannCallback);

        void onDelete(int position);
    }

}
