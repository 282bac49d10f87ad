/*
 * Drives a chat list in a RecyclerView from a shared list of ItemsChatGlobal items. Each item
 * becomes a received, sent or loading row, and each bubble's corners and visibility depend on the
 * items at position-1 and position+1. A scroll listener asks the OnLoadMoreListener for more items
 * once the last row is visible, and the owner re-arms it through setLoaded or stops it for good
 * through cantLoad. Long-press menu items and like taps call ActivityHome methods with callbacks
 * held in fields. A like is applied to the item before its request and undone on failure, while
 * delete and ban change items only once their callback reports "ok". Profile pictures and message
 * images load through Picasso targets and are cached back onto the items, so later binds skip the
 * download.
 */
package tdc.testesdecodigo;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.transition.ChangeBounds;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.joooonho.SelectableRoundedImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are bound by index into filteredData, and most rules compare an item with its neighbours at
 * position-1 and position+1. The date comparisons treat the lower index as the newer message, and
 * a gap of more than 3600 breaks a run of messages into separate groups.
 */
class AdapterChatMessagesGlobal extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Holds only the most recent profile-picture Target; each earlier Target stays reachable
     * through the tag of the view it was loaded for.
     */
    private Target target;
    /**
     * Same role as target, for message images loaded by LoadImage2.
     */
    private Target target2;
    private Activity context;
    /**
     * Set after onLoadMore is requested and cleared only by setLoaded, so the scroll listener
     * fires at most once per load.
     */
    private boolean isLoading;
    /**
     * Once set by cantLoad, it stops paging for the lifetime of this adapter; no shown code clears
     * it.
     */
    private boolean cantLoad;
    private List<ItemsChatGlobal> filteredData;
    private LinearLayoutManager linearLayoutManager;
    private OnLoadMoreListener mOnLoadMoreListener;
    private final int VIEW_TYPE_RECEIVED = 0;
    private final int VIEW_TYPE_SENT = 1;
    private final int VIEW_TYPE_LOADING = 2;
    /**
     * Stays null unless the constructor receives an ActivityHome, yet binding, menus and callbacks
     * all call into it, so the adapter expects an ActivityHome context.
     */
    private ActivityHome activityMain;
    private RecyclerView mRecyclerView;
    /**
     * A message whose entire text matches this pattern is drawn with no bubble background, no
     * padding and the emojiSize text size. An empty message never matches because of the trailing
     * +, so it keeps a normal bubble.
     */
    private String regex = "[\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee]+";
    private ActivityHome.LikeCallback likeCallback;
    private ActivityHome.DeleteCommentCallback deleteCallback;
    private ActivityHome.BannCallback bannCallBack;
    /**
     * Kept so onDetachedFromRecyclerView can remove exactly the listener this adapter added.
     */
    private RecyclerView.OnScrollListener pager;

    /**
     * Implemented by the owner to fetch the next page of items; the owner must later call
     * setLoaded, or cantLoad when nothing remains.
     */
    interface OnLoadMoreListener{
        void onLoadMore();
    }

    AdapterChatMessagesGlobal(Activity context, List<ItemsChatGlobal> filteredData, OnLoadMoreListener onLoadMoreListener, RecyclerView mRecyclerView){
        this.filteredData = filteredData;
        this.mOnLoadMoreListener = onLoadMoreListener;
        this.context = context;
        this.mRecyclerView = mRecyclerView;
        if(context instanceof ActivityHome){
            activityMain = (ActivityHome) context;
        }

        // The RecyclerView must already have a LinearLayoutManager set before this constructor
        // runs, since the cast and the scroll listener depend on it.
        linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();

        mRecyclerView.addOnScrollListener(pager = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int totalItemCount = linearLayoutManager.getItemCount();

                // Fires when the last row is on screen. For example, with 20 items and
                // findLastVisibleItemPosition returning 19, 19+1 >= 20 triggers a load. An empty
                // list never triggers.
                if ((linearLayoutManager.findLastVisibleItemPosition() + 1) >= totalItemCount && totalItemCount != 0 && !isLoading && !cantLoad) {
                    if (mOnLoadMoreListener != null) {
                        mOnLoadMoreListener.onLoadMore();
                    }
                    // isLoading becomes true only after onLoadMore returns, so a call to setLoaded
                    // made synchronously inside onLoadMore would be overwritten. setLoaded has to
                    // come after this returns.
                    isLoading = true;
                }
            }
        });

        // Runs after PostLikeChat. On "ok" the like already applied by Like() stands, and
        // otherwise this block undoes it.
        likeCallback = (result, liked, position) -> {
            if(result.equals("ok")){

            }
            else{
                activityMain.ShowMessage(context.getString(R.string.cannotlike), R.drawable.ic_error);
                // With liked false, it sets liked back to true, adds one to the count and
                // re-appends this user's uid and name entry. With liked true, it does the reverse,
                // mirroring the two branches of Like().
                if(!liked){
                    filteredData.get(position).setLiked(true);
                    filteredData.get(position).setLikes(filteredData.get(position).getLikes()+1);
                    try {
                        JSONArray array = new JSONArray(filteredData.get(position).getLikedByJson());
                        JSONObject newObj = new JSONObject();
                        newObj.put("uid", activityMain.prefsPerfil.getString("uid",""));
                        newObj.put("nome", activityMain.prefsPerfil.getString("nome", ""));
                        array.put(newObj);
                        filteredData.get(position).setLikedByJson(array.toString());

                    } catch (JSONException e){
                        e.printStackTrace();
                        Log.d("fodase", "Erro: "+e.toString());
                    }
                    // Refreshes every row rather than one, because position may no longer map to
                    // the same row if the list changed while the request was pending.
                    this.notifyDataSetChanged();
                }
                else{
                    filteredData.get(position).setLiked(false);
                    filteredData.get(position).setLikes(filteredData.get(position).getLikes()-1);
                    try {
                        JSONArray array = new JSONArray();
                        JSONArray array2 = new JSONArray(filteredData.get(position).getLikedByJson());
                        for(int x=0; x<array2.length(); x++){
                            JSONObject newObj = array2.getJSONObject(x);
                            if(!newObj.get("uid").equals(activityMain.prefsPerfil.getString("uid", ""))){
                                array.put(newObj);
                            }
                        }
                        filteredData.get(position).setLikedByJson(array.toString());
                    } catch (JSONException e){
                        e.printStackTrace();
                        Log.d("fodase", "Erro: "+e.toString());
                    }
                    this.notifyDataSetChanged();
                }
            }
        };

        // Called by DeleteChatGlobalMessage. On "ok" the item keeps its slot but its text becomes
        // the deleted label and its deleted flag becomes "true", which onBindViewHolder checks to
        // hide the image panel.
        deleteCallback = (result, position) -> {
            if(result.equals("ok")){
                filteredData.get(position).setMessage(context.getString(R.string.messagedeleted));
                filteredData.get(position).setDeleted("true");
                notifyItemChanged(position);
            }
            else{
                activityMain.ShowMessage(context.getString(R.string.errordeletingcomment), R.drawable.ic_error);
            }
        };

        // On "ok", flips the banned flag on every item from that user, not just the pressed one.
        // No notify is made because the flag is only read when the long-press menu is built.
        bannCallBack = (result, position, user, banned) -> {
            if(result.equals("ok")){
                for (int i = 0; i<filteredData.size(); i++){
                    if(filteredData.get(i).getUser().equals(user)){
                        filteredData.get(i).setBanned(!banned);
                    }
                }
            }
        };
    }

    // Every 5-s refresh sets a new adapter on the same list; this one's paging listener must go with it
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // Without this, the anonymous scroll listener would keep calling this adapter's
        // OnLoadMoreListener after the adapter is replaced.
        recyclerView.removeOnScrollListener(pager);
    }

    @Override
    public int getItemViewType(int position) {
        // The footer check comes first, so a footer item's user is never read. An empty user
        // string marks the current user's own message.
        if(filteredData.get(position).isFooter()){
            return VIEW_TYPE_LOADING;
        }
        else if(filteredData.get(position).getUser().equals("")){
            return VIEW_TYPE_SENT;
        }
        else{
            return VIEW_TYPE_RECEIVED;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == VIEW_TYPE_RECEIVED){
            View itemView = LayoutInflater.from(context).inflate(R.layout.list_message_received, parent, false);
            return new MyViewHolder(itemView);
        }
        else if(viewType == VIEW_TYPE_SENT){
            View itemView = LayoutInflater.from(context).inflate(R.layout.list_message_sent, parent, false);
            return new MyViewHolder(itemView);
        }
        else if(viewType == VIEW_TYPE_LOADING){
            View itemView = LayoutInflater.from(context).inflate(R.layout.list_loading, parent, false);
            return new LoadingViewHolder(itemView);
        }
        // Only the three declared view types are produced by getItemViewType, so this line is
        // reached only for another value.
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // MyViewHolder serves both the sent and the received layout. Every view state below is set
        // on both branches of its condition, because recycled holders keep whatever state the
        // previous item left.
        if (holder instanceof MyViewHolder){
            // Collects corner identifiers from activityMain for this row. The list is filled by
            // the received or sent branch and then passed to generateBubble for the message
            // bubble, the image and the loading panel.
            List<Integer> edges = new ArrayList<>();
            ((MyViewHolder) holder).pictureOnClick();
            ((MyViewHolder) holder).messageOnClick();
            ((MyViewHolder) holder).messageOnLongClick();
            ((MyViewHolder) holder).ClickLikeNames();
            // The profile-picture listener is attached only for received rows, and it checks the
            // name string "null" again at click time.
            if(!filteredData.get(position).getUser().equals("")){
                ((MyViewHolder) holder).profilePictureOnClick();
            }

            // Received rows always include topRight and bottomRight. bottomLeft and topLeft depend
            // on whether the neighbouring rows continue the same user's run.
            if(!filteredData.get(position).getUser().equals("")){
                edges.add(activityMain.topRight);
                edges.add(activityMain.bottomRight);
                ((MyViewHolder) holder).user.setText(filteredData.get(position).getUser());
                String firstName;
                // The name field holds the literal string "null" for a removed account. Other
                // names show only their first word, so "Ana Maria" shows "Ana".
                if(filteredData.get(position).getName().equals("null")){
                    ((MyViewHolder) holder).name.setText(context.getString(R.string.utilizadoreliminado));
                }
                else{
                    firstName = filteredData.get(position).getName().split(" ")[0].trim();
                    ((MyViewHolder) holder).name.setText(firstName);
                }
                if(position > 0){
                    if(filteredData.get(position).getUser().equals(filteredData.get(position-1).getUser())){
                        //If the same user, hide profile picture
                        //If differnt user, show profile picture
                        ((MyViewHolder) holder).image.setVisibility(View.INVISIBLE);
                    }
                    else{
                        ((MyViewHolder) holder).image.setVisibility(View.VISIBLE);
                    }

                    // Example: position 5 by user u1 dated 1000 and position 4 by u1 dated 4000
                    // give 4000-1000 = 3000 <= 3600, so no bottomLeft is added. A dated 0 at
                    // position 4 also counts as continuous.
                    if(filteredData.get(position).getUser().equals(filteredData.get(position-1).getUser()) && (filteredData.get(position-1).getDate() - filteredData.get(position).getDate() <= 3600 || filteredData.get(position-1).getDate() == 0)){
                        //If same user and date being compared is below one hour, keep calm
                    }
                    else{
                        //If using different users or date comparison above 1h, show tail
                        edges.add(activityMain.bottomLeft);
                    }
                }
                else{
                    //Upon first message, show tail
                    ((MyViewHolder) holder).image.setVisibility(View.VISIBLE);
                    ((MyViewHolder) holder).name.setVisibility(View.VISIBLE);
                    edges.add(activityMain.bottomLeft);
                }

                // The position+1 neighbour is the older message. The name appears on the row whose
                // older neighbour is a different user, which means on the oldest row of a run.
                if(filteredData.size()-1 > position){
                    //If using different users, then show name
                    if(!filteredData.get(position).getUser().equals(filteredData.get(position+1).getUser())){
                        ((MyViewHolder) holder).name.setVisibility(View.VISIBLE);
                    }
                    else{
                        ((MyViewHolder) holder).name.setVisibility(View.GONE);
                    }

                    // Mirror of the check above with the older neighbour. Example: dates 9000 at
                    // position and 5000 at position+1 give 4000 > 3600, so topLeft is added even
                    // for the same user.
                    if(filteredData.get(position).getUser().equals(filteredData.get(position+1).getUser()) && (filteredData.get(position).getDate() - filteredData.get(position+1).getDate() <= 3600 || filteredData.get(position+1).getDate() == 0)){
                        //If same user and date being compared is below one hour, keep calm
                    }
                    else{
                        //If using different users or date comparison above 1h, show tail
                        edges.add(activityMain.topLeft);
                    }
                }
                else{
                    //Upon last item of the list, show tail and name
                    edges.add(activityMain.topLeft);
                    ((MyViewHolder) holder).name.setVisibility(View.VISIBLE);
                }

                // Avatar, premium badge and online dot are filled only when the avatar is visible.
                // A hidden avatar also hides both badges.
                if(((MyViewHolder) holder).image.getVisibility() == View.VISIBLE){
                    // A null getFoto means the picture has never been downloaded. LoadImage stores
                    // the bitmap on the item, so the next bind takes the else branch.
                    if(filteredData.get(position).getFoto() == null){
                        LoadImage(position, ((MyViewHolder) holder).image, ((MyViewHolder) holder).user, filteredData.get(position).getUser());
                    }
                    else{
                        ((MyViewHolder) holder).image.setImageBitmap(filteredData.get(position).getFoto());
                    }

                    if(filteredData.get(position).getPremium()){
                        ((MyViewHolder) holder).premium.setVisibility(View.VISIBLE);
                    }
                    else{
                        ((MyViewHolder) holder).premium.setVisibility(View.GONE);
                    }

                    // The online dot shows when lastActive plus 120 reaches getMillis. For
                    // example, lastActive 1000 and millis 1100 show it, while millis 1121 hides
                    // it.
                    if(filteredData.get(position).getLastActive()+ 60*2 >= filteredData.get(position).getMillis()){
                        ((MyViewHolder) holder).online.setVisibility(View.VISIBLE);
                    }
                    else{
                        ((MyViewHolder) holder).online.setVisibility(View.GONE);
                    }
                }
                else{
                    ((MyViewHolder) holder).premium.setVisibility(View.GONE);
                    ((MyViewHolder) holder).online.setVisibility(View.GONE);
                }

                // The border width is reset to 0 in the else branch so a recycled premium row does
                // not leave its border on a normal one.
                if(filteredData.get(position).getPremium()){
                    ((MyViewHolder) holder).image.setBorderColor(ContextCompat.getColor(context, R.color.premium));
                    ((MyViewHolder) holder).image.setBorderWidth(5);
                }
                else{
                    ((MyViewHolder) holder).image.setBorderWidth(0);
                }
            }
            else{
                // Sent rows skip the name, avatar and badge logic entirely and only compute their
                // corners.
                setBasicParamsBubblesSent(holder, edges, position);
            }

            // The timestamp shows when more than 3600 separates this row from the older one. A
            // next date of -1 leaves the recycled state untouched, and the last row always shows
            // its date.
            if(position < filteredData.size()-1){
                if(filteredData.get(position+1).getDate() != -1){
                    if(activityMain.tryParse(filteredData.get(position).getDate()) - activityMain.tryParse(filteredData.get(position+1).getDate()) > 3600 && filteredData.get(position+1).getDate() != 0){
                        ((MyViewHolder) holder).date.setVisibility(View.VISIBLE);
                        ((MyViewHolder) holder).date.setAlpha(1.0f);
                    }
                    else{
                        ((MyViewHolder) holder).date.setVisibility(View.GONE);
                        ((MyViewHolder) holder).date.setAlpha(0.0f);
                    }
                }
            }
            else{
                ((MyViewHolder) holder).date.setVisibility(View.VISIBLE);
                ((MyViewHolder) holder).date.setAlpha(1.0f);
            }

            // The spacer separates runs: it is visible when the older neighbour is from a
            // different user and hidden on the last row.
            if(filteredData.size()-1 > position){
                if(!filteredData.get(position).getUser().equals(filteredData.get(position+1).getUser())){
                    ((MyViewHolder) holder).spacer.setVisibility(View.VISIBLE);
                }
                else{
                    ((MyViewHolder) holder).spacer.setVisibility(View.GONE);
                }
            }
            else{
                //Last item of the list
                ((MyViewHolder) holder).spacer.setVisibility(View.GONE);
            }

            ((MyViewHolder) holder).id.setText(filteredData.get(position).getId());
            ((MyViewHolder) holder).likes.setText(""+filteredData.get(position).getLikes());

            // The like panel appears only for a count above zero, so a freshly unliked message at
            // 1 like drops back to hidden.
            if(filteredData.get(position).getLikes()>0){
                ((MyViewHolder) holder).likepannel.setVisibility(View.VISIBLE);
            }
            else{
                ((MyViewHolder) holder).likepannel.setVisibility(View.GONE);
            }

            // Deleted messages keep their original text in the item only until deleteCallback
            // replaces it. This branch still shows the deleted label and hides the image panel
            // whenever the flag is "true".
            if(filteredData.get(position).getDeleted().equals("true")){
                ((MyViewHolder) holder).message.setText(context.getString(R.string.messagedeleted));
                ((MyViewHolder) holder).imagepannel.setVisibility(View.GONE);
            }
            else{
                if(!filteredData.get(position).getMessage().equals("")){
                    ((MyViewHolder) holder).messageBubble.setVisibility(View.VISIBLE);
                }
                else{
                    ((MyViewHolder) holder).messageBubble.setVisibility(View.GONE);
                }

                ((MyViewHolder) holder).message.setText(filteredData.get(position).getMessage());
                if(filteredData.get(position).hasImage()){
                    ((MyViewHolder) holder).imagepannel.setVisibility(View.VISIBLE);
                    // Without a cached bitmap, the loading panel is shown with a type 2 bubble
                    // background until LoadImage2 hides it on success or failure.
                    if(filteredData.get(position).getImg() == null){
                        ((MyViewHolder) holder).loadingPannel.setVisibility(View.VISIBLE);
                        LoadImage2(position, ((MyViewHolder) holder).img, ((MyViewHolder) holder).id, filteredData.get(position).getId(), filteredData.get(position).getImageUrl(), ((MyViewHolder) holder).loadingPannel);

                        ((MyViewHolder) holder).loadingPannel.setBackground(activityMain.generateBubble(2, edges));
                    }
                    else{
                        ((MyViewHolder) holder).img.setImageBitmap(activityMain.createScaledBitmap(filteredData.get(position).getImg()));
                        ((MyViewHolder) holder).loadingPannel.setVisibility(View.GONE);
                    }

                    //Generate image bubble
                    activityMain.generateBubble(((MyViewHolder) holder).img, edges);
                }
                else{
                    ((MyViewHolder) holder).imagepannel.setVisibility(View.GONE);
                }
            }

            // The style branch runs for deleted rows too, and uses the item's stored message text
            // rather than the label shown.
            if(filteredData.get(position).getMessage().matches(regex)){
                ((MyViewHolder) holder).messageBubble.setBackground(null);
                ((MyViewHolder) holder).message.setTextSize(TypedValue.COMPLEX_UNIT_PX, activityMain.getDimen(R.dimen.emojiSize));
                ((MyViewHolder) holder).messageBubble.setPadding(0, 0, 0, 0);

            }
            else{
                // Bubble style codes passed to generateBubble are 3 while the message is not yet
                // sent, 2 for a sent row (view type 1) and 1 for a received row.
                if(filteredData.get(position).notSent()){
                    //Sending
                    ((MyViewHolder) holder).messageBubble.setBackground(activityMain.generateBubble(3, edges));
                }
                else{
                    if(holder.getItemViewType() == 1){
                        //Sent
                        ((MyViewHolder) holder).messageBubble.setBackground(activityMain.generateBubble(2, edges));
                    }
                    else{
                        //Received
                        ((MyViewHolder) holder).messageBubble.setBackground(activityMain.generateBubble(1, edges));
                    }
                }
                ((MyViewHolder) holder).message.setTextSize(TypedValue.COMPLEX_UNIT_PX, activityMain.getDimen(R.dimen.textNormalSize));
                ((MyViewHolder) holder).messageBubble.setPadding(activityMain.getDimen(R.dimen.marginMessage), activityMain.getDimen(R.dimen.marginSize), activityMain.getDimen(R.dimen.marginMessage), activityMain.getDimen(R.dimen.marginSize));
            }
            ((MyViewHolder) holder).date.setText(activityMain.CalculateTimeExtended(filteredData.get(position).getDate(), filteredData.get(position).getMillis()));
            ((MyViewHolder) holder).date2.setVisibility(View.GONE);
        }
        else if(holder instanceof LoadingViewHolder){
            ((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    /**
     * Sent-row version of the corner rules. Note that && binds tighter than ||, so each test reads
     * as "different user, OR more than 3600 apart with a non-zero neighbour date". topLeft and
     * bottomLeft are always added.
     */
    private void setBasicParamsBubblesSent(RecyclerView.ViewHolder holder, List<Integer> edges, int position){
        edges.add(activityMain.topLeft);
        edges.add(activityMain.bottomLeft);

        if(position > 0){
            // Example: same user, previous date 8000 and this one 4000 give 4000 > 3600 with a
            // non-zero date, so bottomRight is added.
            if(!filteredData.get(position).getUser().equals(filteredData.get(position-1).getUser()) || filteredData.get(position-1).getDate() - filteredData.get(position).getDate() > 3600 && filteredData.get(position-1).getDate() != 0){
                //If using different users or more than 1 hour apart, show tail
                edges.add(activityMain.bottomRight);
            }
        }
        else{
            //Upon first message, show tail
            edges.add(activityMain.bottomRight);
        }

        if(filteredData.size()-1 > position){
            // Same rule against the older neighbour at position+1; the last row always gets
            // topRight.
            if(!filteredData.get(position).getUser().equals(filteredData.get(position+1).getUser()) || filteredData.get(position).getDate() - filteredData.get(position+1).getDate() > 3600 && filteredData.get(position+1).getDate() != 0){
                //If using different users or 1 hour time difference
                edges.add(activityMain.topRight);
            }
        }
        else{
            //Upon last item of the list, show tail
            edges.add(activityMain.topRight);
        }
    }

    /**
     * Marks the item adLoaded before the request is sent. When an ad arrives, it is stored on the
     * item at that position, mapped into v, and only then made visible.
     */
    void LoadAd(NativeAdView v, int position){
        filteredData.get(position).setAdLoaded(true);
        AdLoader.Builder builder = new AdLoader.Builder(activityMain, "");
        builder.forNativeAd(
                nativeAd -> {
                    filteredData.get(position).setUnifiedNativeAd(nativeAd);
                    mapUnifiedNativeAdToLayout(nativeAd, v);
                    v.setVisibility(View.VISIBLE);
                });

        AdLoader adLoader = builder.build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }
    /**
     * Registers each asset view with the NativeAdView, fills or hides it, and registers the ad
     * last with setNativeAd.
     */
    void mapUnifiedNativeAdToLayout(NativeAd adFromGoogle, NativeAdView adView) {
        // Set the media view. Media content will be automatically populated in the media view once
        // adView.setNativeAd() is called.
        adView.setMediaView(adView.findViewById(R.id.ad_media));

        // Set other ad assets.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        // Each of these ids must exist in the ad layout, since the branches below call methods on
        // the returned views without null checks.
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

        // Unlike the other optional assets, a missing icon leaves the icon view visible with
        // whatever it last showed.
        if (adFromGoogle.getIcon() != null) {
            ((ImageView) adView.getIconView()).setImageDrawable(
                    adFromGoogle.getIcon().getDrawable());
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

    @Override
    public int getItemCount() {
        // A null list is treated as empty rather than failing.
        if(filteredData == null){
            return 0;
        }
        else {
            return filteredData.size();
        }
    }

    /**
     * The owner calls this after a page has been added, so the next scroll to the end can request
     * another.
     */
    void setLoaded(){
        isLoading = false;
    }

    void cantLoad(){
        cantLoad = true;
    }

    //Holds the progress bar shown while more messages are loading
    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        /**
         * Only the spinner is looked up; onBindViewHolder just sets it indeterminate.
         */
        LoadingViewHolder(View v) {
            super(v);
            progressBar = v.findViewById(R.id.progressBar);
        }
    }

    /**
     * Both message layouts use this holder. Click handlers are re-attached on every bind and read
     * getLayoutPosition at click time, so they act on the item currently shown rather than the one
     * bound first.
     */
    private class MyViewHolder extends RecyclerView.ViewHolder {
        TextView user, message, date, spacer, date2, name, id, seen, likes;
        CircleImageView image;
        LinearLayout messageBubble, likepannel;
        CardView youtubePannel;
        SelectableRoundedImageView img;
        RelativeLayout imagepannel, loadingPannel;
        NativeAdView ad;
        ImageView online, premium;

        MyViewHolder(View view){
            super(view);

            id = view.findViewById(R.id.uid);
            user = view.findViewById(R.id.user);
            message = view.findViewById(R.id.message);
            messageBubble = view.findViewById(R.id.messageBubble);
            date = view.findViewById(R.id.date);
            date2 = view.findViewById(R.id.date2);
            seen = view.findViewById(R.id.seen);
            image = view.findViewById(R.id.image);
            imagepannel = view.findViewById(R.id.imagepannel);
            loadingPannel = view.findViewById(R.id.loadingPanel);
            likes = view.findViewById(R.id.likes);
            likepannel = view.findViewById(R.id.likepannel);
            img = view.findViewById(R.id.img);
            ad = view.findViewById(R.id.ad);
            spacer = view.findViewById(R.id.spacer);
            name = view.findViewById(R.id.name);
            youtubePannel = view.findViewById(R.id.youtube_pannel);
            online = view.findViewById(R.id.online);
            premium = view.findViewById(R.id.premiumbadge);
        }

        void messageOnClick(){
            messageBubble.setOnClickListener(view -> {
                // Unsent messages get the sending label in seen. Sent messages toggle date2 with
                // their exact time, computed against the current time in seconds.
                int position = getLayoutPosition();
                if(filteredData.get(position).notSent()){
                    if(filteredData.get(position).notSent()) {
                        seen.setText(context.getString(R.string.sending));
                    }
                }
                else {
                    // Messages dated 0 have no exact time to show, so the toggle does nothing for
                    // them.
                    if (filteredData.get(position).getDate() != 0) {
                        Long tsLong = Calendar.getInstance(Locale.getDefault()).getTimeInMillis() / 1000;
                        date2.setText(activityMain.CalculateTimeExact(filteredData.get(position).getDate(), tsLong.intValue()));
                        if (date2.getVisibility() == View.GONE) {
                            date2.setVisibility(View.VISIBLE);
                            date2.animate().alpha(1.0f).setDuration(500);
                        } else {
                            date2.setVisibility(View.GONE);
                            date2.setAlpha(0.0f);
                        }
                    }
                }

                //Smooth Animation layout change
                Transition transition = new ChangeBounds();
                transition.setDuration(200);
                transition.setInterpolator(new AccelerateDecelerateInterpolator());
                // Animates the height change of date2 across the whole RecyclerView so
                // neighbouring rows slide instead of jumping.
                TransitionManager.beginDelayedTransition(mRecyclerView, transition);
            });
        }

        void pictureOnClick(){
            img.setOnClickListener(view -> {
                int position = getLayoutPosition();
                // Opens only once the image bitmap is cached on the item. The bitmap is handed
                // over through the static ActivityOpenPhoto.bitmap field rather than the intent,
                // and the shared-element transition uses img's transition name.
                if(filteredData.get(position).getImg() != null){
                    ActivityOpenPhoto.bitmap = filteredData.get(position).getImg();
                    Intent intent = new Intent(context, ActivityOpenPhoto.class);
                    intent.putExtra("name", filteredData.get(position).getName());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ActivityOptionsCompat optionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(activityMain, img, ViewCompat.getTransitionName(img));
                    context.startActivity(intent, optionsCompat.toBundle());
                }
            });
        }

        void profilePictureOnClick(){
            image.setOnClickListener(view -> {
                int position = getLayoutPosition();

                // Rows of removed accounts carry the name "null" and open no profile.
                if(!filteredData.get(position).getName().equals("null")){
                    activityMain.GetUserInfo(filteredData.get(position).getUser(), filteredData.get(position).getFoto(), true);
                }
            });
        }

        void ClickLikeNames(){
            likepannel.setOnClickListener(view -> {
                int position = getLayoutPosition();
                Intent intent = new Intent(context, ActivityLikes.class);
                intent.putExtra("jsonData", filteredData.get(position).getLikedByJson());
                // The viewer receives the item's likedByJson list of uid and name entries as-is.
                activityMain.GoToActivity(intent, false);
            });
        }

        void messageOnLongClick(){
            messageBubble.setOnLongClickListener(view -> {
                // Long-pressing the text offers copy, while long-pressing an image hides the copy
                // item.
                LongClickHandler(view, true);
                return true;
            });

            img.setOnLongClickListener(view -> {
                LongClickHandler(view, false);
                return true;
            });
        }

        void LongClickHandler(View view, boolean copy){
            PopupMenu popupMenu = new PopupMenu(activityMain, view);
            popupMenu.getMenuInflater().inflate(R.menu.menu, popupMenu.getMenu());

            MenuItem menuItemCopy = popupMenu.getMenu().findItem(R.id.copy);
            MenuItem menuItemLike = popupMenu.getMenu().findItem(R.id.like);
            MenuItem menuItemDelete = popupMenu.getMenu().findItem(R.id.delete);
            MenuItem menuItemBann = popupMenu.getMenu().findItem(R.id.bann);
            MenuItem menuItemReport = popupMenu.getMenu().findItem(R.id.report);

            menuItemCopy.setVisible(copy);
            menuItemLike.setVisible(true);

            if(filteredData.get(getLayoutPosition()).getLiked()){
                menuItemLike.setTitle(activityMain.getString(R.string.notlike));
            }
            else{
                menuItemLike.setTitle(activityMain.getString(R.string.like));
            }

            //Allow admins to delete any text comment
            //Allow users to delete their own comments
            menuItemDelete.setVisible(!filteredData.get(getLayoutPosition()).notSent() && !filteredData.get(getLayoutPosition()).getDeleted().equals("true") && (filteredData.get(getLayoutPosition()).getUser().equals("") || (ActivityHome.isAdmin || ActivityHome.isMod)));
            // Ban is offered only to admins and moderators, and only on other users' rows whose
            // user is not the string "null".
            menuItemBann.setVisible((ActivityHome.isAdmin || ActivityHome.isMod) && !filteredData.get(getLayoutPosition()).getUser().equals("") && !filteredData.get(getLayoutPosition()).getUser().equals("null"));

            if(filteredData.get(getLayoutPosition()).getBanned()){
                menuItemBann.setTitle(activityMain.getString(R.string.unbann));
            }
            else{
                menuItemBann.setTitle(activityMain.getString(R.string.bann));
            }

            //Not allow to report when not logged in
            menuItemReport.setVisible(!activityMain.prefsPerfil.getString("uid", "").equals(""));

            popupMenu.setOnMenuItemClickListener(menuItem -> {
                // The position is read again when the item is chosen, because the list may have
                // shifted while the menu was open.
                int position = getLayoutPosition();
                switch (menuItem.getItemId()){
                    case R.id.bann:
                        // Ban and delete show the loading window first and finish in bannCallBack
                        // or deleteCallback.
                        activityMain.LoadingWindow();
                        activityMain.BannUser(filteredData.get(position).getUser(), position, filteredData.get(position).getBanned(), bannCallBack);
                        break;
                    case R.id.copy:
                        ClipboardManager clipboard = (ClipboardManager) activityMain.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip;
                        // A deleted message copies the deleted label, not its original text.
                        if(filteredData.get(position).getDeleted().equals("true")){
                            clip = ClipData.newPlainText(activityMain.getString(R.string.copied), context.getString(R.string.messagedeleted));
                        }
                        else{
                            clip = ClipData.newPlainText(activityMain.getString(R.string.copied), filteredData.get(position).getMessage());
                        }
                        clipboard.setPrimaryClip(clip);
                        break;
                    case R.id.delete:
                        activityMain.LoadingWindow();
                        activityMain.DeleteChatGlobalMessage(position, filteredData.get(position).getId(), deleteCallback);
                        break;
                    case R.id.like:
                        Like();
                        break;
                    case R.id.report:
                        activityMain.ReportUser(filteredData.get(position).getUser());
                        break;
                }
                return true;
            });
            popupMenu.show();
        }

        /**
         * Applies the like or unlike to the item before the server call, so the count and menu
         * title change at once. likeCallback undoes it if the request does not return "ok".
         */
        void Like(){
            int position = getLayoutPosition();
            if(!filteredData.get(position).getLiked()){
                //Like this post
                filteredData.get(position).setLiked(true);
                filteredData.get(position).setLikes(filteredData.get(position).getLikes()+1);
                try {
                    // Appends an entry with this user's uid and name from prefsPerfil. A
                    // likedByJson that fails to parse is logged and left unchanged, while liked
                    // and the count are already updated.
                    JSONArray array = new JSONArray(filteredData.get(position).getLikedByJson());
                    JSONObject newObj = new JSONObject();
                    newObj.put("uid", activityMain.prefsPerfil.getString("uid",""));
                    newObj.put("nome", activityMain.prefsPerfil.getString("nome", ""));
                    array.put(newObj);
                    filteredData.get(position).setLikedByJson(array.toString());

                } catch (JSONException e){
                    e.printStackTrace();
                    Log.d("fodase", "Erro: "+e.toString());
                }
                activityMain.PostLikeChat(filteredData.get(position).getId(), "true", "chatglobal", position, likeCallback);
            }
            else{
                filteredData.get(position).setLiked(false);
                filteredData.get(position).setLikes(filteredData.get(position).getLikes()-1);
                try {
                    JSONArray array = new JSONArray();
                    JSONArray array2 = new JSONArray(filteredData.get(position).getLikedByJson());
                    // Rebuilds the array without any entry whose uid equals this user's uid, so
                    // duplicates from that user are all removed.
                    for(int x=0; x<array2.length(); x++){
                        JSONObject newObj = array2.getJSONObject(x);
                        if(!newObj.get("uid").equals(activityMain.prefsPerfil.getString("uid", ""))){
                            array.put(newObj);
                        }
                    }
                    filteredData.get(position).setLikedByJson(array.toString());
                } catch (JSONException e){
                    e.printStackTrace();
                    Log.d("fodase", "Erro: "+e.toString());
                }
                activityMain.PostLikeChat(filteredData.get(position).getId(), "false", "chatglobal", position, likeCallback);
            }
            //Allow this item to update dynamically
            notifyItemChanged(position);
        }
    }

    /**
     * Loads a profile picture into img and caches the bitmap on the item at pos. The uid TextView
     * is re-checked against userId so a holder recycled for another user is not overwritten.
     */
    private void LoadImage(final int pos, final CircleImageView img, final TextView uid, final String userId) {
        target = new Target() {
            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                // The size check guards against pos falling outside a list that shrank while the
                // download was pending.
                if(filteredData.size() > pos && uid.getText().equals(userId)) {
                    img.setImageResource(R.drawable.ic_user);
                }
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                if(filteredData.size() > pos) {
                    filteredData.get(pos).setFoto(bitmap);
                    if(uid.getText().equals(userId)) {
                        img.setImageBitmap(bitmap);
                    }
                }
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                // Shows the default icon while the download is pending, replacing any picture a
                // recycled view still shows.
                img.setImageResource(R.drawable.ic_user);
            }
        };

        try {
            PicassoTrustAll.getInstance(this.context)
                    .load(ActivityHome.URL + "profiles/" + userId + ".jpg")
                    .into(target);
        } catch (Exception e) {

        }
        // Picasso keeps only a weak reference to a Target, and target is overwritten by the next
        // call. The view tag keeps this Target alive until it is replaced.
        img.setTag(target);
    }

    /**
     * Loads a message image and caches the original bitmap on the item. The displayed copy is
     * scaled and shown through ImageTransition only if the row still shows messageId.
     */
    private void LoadImage2(final int pos, final ImageView img, final TextView id, final String messageId, final String imageUrl, RelativeLayout loadingPanel) {
        target2 = new Target() {
            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                // A failed download just hides the spinner; nothing is cached, so the next bind
                // tries again.
                if(id.getText().equals(messageId)) loadingPanel.setVisibility(View.GONE);
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                if(filteredData.size() > pos) {
                    filteredData.get(pos).setImg(bitmap);
                    if(id.getText().equals(messageId)) {
                        activityMain.ImageTransition(img, activityMain.createScaledBitmap(bitmap));
                        loadingPanel.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }

        };

        try {
            // An empty imageUrl falls back to the message id as the file name, so both cases load
            // from the chatglobalpics path.
            if (imageUrl.equals("")) {
                PicassoTrustAll.getInstance(this.context)
                        .load(ActivityHome.URL + "chatglobalpics/" + messageId + ".jpg")
                        .into(target2);
            } else {
                PicassoTrustAll.getInstance(this.context)
                        .load(ActivityHome.URL + "chatglobalpics/" + imageUrl + ".jpg")
                        .into(target2);
            }
        } catch (Exception e) {

        }
        // As in LoadImage, the tag keeps the Target strongly reachable while target2 is
        // overwritten by later binds.
        img.setTag(target2);
    }
}
