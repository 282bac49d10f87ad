/*
 * Adapts a list of chat messages to a RecyclerView, with three row kinds: received messages,
 * messages with an empty user (sent by the current user), and a loading footer. The constructor
 * registers a scroll listener that asks for more items when the last row comes into view, and
 * builds the like and delete callbacks that ActivityHome calls after its network requests.
 * onBindViewHolder compares each message with its neighbours at position - 1 and position + 1 to
 * choose the bubble corners, avatar, date header and spacer, and it hands the corner list to
 * ActivityHome's bubble drawing. Likes are applied to the model at once and undone in LikeCallback
 * if the server does not answer "ok"; avatar and chat-image bitmaps are loaded with Picasso and
 * stored back into the items, so later binds skip the download.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

class AdapterChatMessages extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and checked in onCreateViewHolder and
     * onBindViewHolder.
     */
    private final int VIEW_TYPE_RECEIVED = 0;
    private final int VIEW_TYPE_SENT = 1;
    private final int VIEW_TYPE_LOADING = 2;
    /**
     * isLoading blocks repeated load requests until setLoaded() clears it; cantLoad, once set by
     * cantLoad(), stops all further requests.
     */
    private boolean isLoading, cantLoad;
    private List<ItemsChat> filteredData;
    private OnLoadMoreListener mOnLoadMoreListener;
    /**
     * Used for inflating, resources and starting activities; activityMain holds the same object,
     * but only when it is an ActivityHome.
     */
    private Activity context;
    private String name, milliss, lastactive;
    // Matches messages made up only of emoji/symbol characters
    private String regex = "[\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee]+";
    /**
     * Each holds the most recent Picasso Target only; every target is also stored as the tag of
     * its image view.
     */
    private Target target, target2;
    private ActivityHome activityMain;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager linearLayoutManager;
    /**
     * Built in the constructor and passed to ActivityHome.PostLikeChat and DeleteChatMessage,
     * which call them with the server result and the row position.
     */
    private ActivityHome.LikeCallback LikeCallback;
    private ActivityHome.DeleteCommentCallback DeleteCallback;

    AdapterChatMessages(Activity context, List<ItemsChat> filteredData, OnLoadMoreListener onLoadMoreListener,
                        RecyclerView mRecyclerView, String name, String milliss, String lastactive) {
        this.filteredData = filteredData;
        mOnLoadMoreListener = onLoadMoreListener;
        this.context = context;
        this.name = name;
        this.milliss = milliss;
        this.lastactive = lastactive;
        this.mRecyclerView = mRecyclerView;
        if (context instanceof ActivityHome) activityMain = ((ActivityHome) context);

        // The cast requires the RecyclerView to have a LinearLayoutManager set before this adapter
        // is built.
        linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int totalItemCount = linearLayoutManager.getItemCount();

                // Triggers when the last visible row is the last item: with 20 items and last
                // visible index 19, 19 + 1 >= 20 holds. The non-zero check keeps an empty list
                // from asking for data.
                if (linearLayoutManager.findLastVisibleItemPosition() + 1 >= totalItemCount && totalItemCount != 0) {
                    if (!isLoading && !cantLoad) {
                        if (mOnLoadMoreListener != null) {
                            mOnLoadMoreListener.onLoadMore();
                        }
                        // Set even when no listener is registered, so no more requests are made
                        // until setLoaded() is called.
                        isLoading = true;
                    }
                }

            }
        });

        // Called after the like request. On any result other than "ok" the optimistic change made
        // by Like() is undone: a false liked flag puts the current user's like and entry back, a
        // true one removes them.
        LikeCallback = (result, liked, position) -> {
            if (!result.equals("ok")) {
                activityMain.ShowMessage(context.getString(R.string.cannotlike), R.drawable.ic_error);
                if (!liked) {
                    filteredData.get(position).setLiked(true);
                    filteredData.get(position).setLikes(filteredData.get(position).getLikes() + 1);

                    try {
                        JSONArray jsonArray = new JSONArray(filteredData.get(position).getLikedByJson());
                        JSONObject jsonObject = new JSONObject();
                        // The likedBy entry has the same uid and nome shape that Like() writes, so
                        // the filter below can find it by uid.
                        jsonObject.put("uid", activityMain.prefsPerfil.getString("uid", ""));
                        jsonObject.put("nome", activityMain.prefsPerfil.getString("nome", ""));
                        jsonArray.put(jsonObject);
                        filteredData.get(position).setLikedByJson(jsonArray.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("fodase", "Erro: " + e.toString());
                    }

                    this.notifyDataSetChanged();
                } else {
                    filteredData.get(position).setLiked(false);
                    filteredData.get(position).setLikes(filteredData.get(position).getLikes() - 1);

                    try {
                        // Rebuilds the likedBy array without every entry whose uid equals the
                        // current user's uid.
                        JSONArray jsonArray = new JSONArray();
                        JSONArray followers = new JSONArray(filteredData.get(position).getLikedByJson());
                        for (int i = 0; i < followers.length(); i++) {
                            JSONObject jsonObject = followers.getJSONObject(i);
                            if (!jsonObject.get("uid").equals(activityMain.prefsPerfil.getString("uid", "")))
                                jsonArray.put(jsonObject);
                        }
                        filteredData.get(position).setLikedByJson(jsonArray.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.d("fodase", "Erro: " + e.toString());
                    }

                    this.notifyDataSetChanged();
                }
            }
        };

        // On success the item at position - 1 is also refreshed, because the row below it in the
        // list has changed and its corners, date header and spacer depend on that neighbour.
        DeleteCallback = (result, position) -> {
            if (result.equals("ok")) {
                filteredData.remove(position);
                notifyItemRemoved(position);
                notifyItemChanged(position - 1);
            } else
                activityMain.ShowMessage(context.getString(R.string.errordeletingcomment), R.drawable.ic_error);
        };

    }

    @Override
    public int getItemViewType(int position) {
        // A footer item wins over the user check; an empty user string marks a message sent by the
        // current user.
        return filteredData.get(position).isFooter() ? VIEW_TYPE_LOADING :
                filteredData.get(position).getUser().equals("") ? VIEW_TYPE_SENT : VIEW_TYPE_RECEIVED;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_RECEIVED) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.list_message_received, parent, false);
            return new MyViewHolder(itemView);
        } else if (viewType == VIEW_TYPE_SENT) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.list_message_sent, parent, false);
            return new MyViewHolder(itemView);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.list_loading, parent, false);
            return new LoadingViewHolder(itemView);
        }

        // Reached only for a view type other than the three codes above.
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MyViewHolder) {
            // Collects the corner values from ActivityHome that generateBubble receives for this
            // message's bubble.
            List<Integer> dims = new ArrayList<>();

            final MyViewHolder vh = ((MyViewHolder) holder);
            // Listeners are set again on every bind; they read getLayoutPosition() at click time,
            // so they act on the item shown in the row at that moment.
            vh.pictureOnClick();
            vh.messageOnClick();
            vh.messageOnLongClick();
            vh.ClickLikeNames();

            // Received message: topRight and bottomRight are always listed, while bottomLeft and
            // topLeft depend on the neighbours.
            if (!filteredData.get(position).getUser().equals("")) {
                dims.add(activityMain.topRight);
                dims.add(activityMain.bottomRight);
                vh.user.setText(filteredData.get(position).getUser());

                // The avatar is shown only on the first row of a run from one user; a row whose
                // position - 1 item has the same user keeps its space but hides the image.
                if (position > 0) {
                    if (filteredData.get(position).getUser().equals(filteredData.get(position - 1).getUser()))
                        vh.image.setVisibility(View.INVISIBLE);
                    else vh.image.setVisibility(View.VISIBLE);

                    // bottomLeft is listed when the item at position - 1 is from another user, or
                    // its date is more than 3600 later and not 0. Example: dates 10000 at position
                    // - 1 and 5000 here give 5000 > 3600, so the corner is added even for the same
                    // user.
                    if (!(filteredData.get(position).getUser().equals(filteredData.get(position - 1).getUser())) ||
                            ((filteredData.get(position - 1).getDate() - filteredData.get(position).getDate() > 3600)
                                    && filteredData.get(position - 1).getDate() != 0))
                        dims.add(activityMain.bottomLeft);
                } else {
                    vh.image.setVisibility(View.VISIBLE);
                    dims.add(activityMain.bottomLeft);
                }

                // Same rule toward position + 1 for topLeft; the last item in the list always gets
                // it.
                if (filteredData.size() - 1 > position) {
                    if (!(filteredData.get(position).getUser().equals(filteredData.get(position + 1).getUser())) ||
                            ((filteredData.get(position).getDate() - filteredData.get(position + 1).getDate() > 3600)
                                    && filteredData.get(position + 1).getDate() != 0))
                        dims.add(activityMain.topLeft);
                } else dims.add(activityMain.topLeft);

                // Avatar, premium badge and online dot are filled only when the avatar is visible;
                // otherwise both badges are hidden so a recycled row shows nothing stale.
                if (vh.image.getVisibility() == View.VISIBLE) {
                    // A bitmap cached in the item is used directly; otherwise LoadImage downloads
                    // it and caches it into the item.
                    if (filteredData.get(position).getFoto() == null)
                        LoadImage(position, vh.image, vh.user, filteredData.get(position).getUser());
                    else vh.image.setImageBitmap(filteredData.get(position).getFoto());

                    if (filteredData.get(position).getPremium()) vh.premium.setVisibility(View.VISIBLE);
                    else vh.premium.setVisibility(View.GONE);

                    // Online when lastActive is at most 120 behind millis: lastActive 1000 and
                    // millis 1100 give 1120 >= 1100, so the dot is shown.
                    if (filteredData.get(position).getLastActive() + 120 >= filteredData.get(position).getMillis())
                        vh.online.setVisibility(View.VISIBLE);
                    else vh.online.setVisibility(View.GONE);
                } else {
                    vh.premium.setVisibility(View.GONE);
                    vh.online.setVisibility(View.GONE);
                }

                if (filteredData.get(position).getPremium()) {
                    vh.image.setBorderColor(ContextCompat.getColor(context, R.color.premium));
                    vh.image.setBorderWidth(5);
                } else vh.image.setBorderWidth(0);
            } else {
                // Own message: the mirror of the received case, always listing the left corners
                // and deciding bottomRight and topRight from the neighbours.
                dims.add(activityMain.topLeft);
                dims.add(activityMain.bottomLeft);

                if (position > 0) {
                    if (!(filteredData.get(position).getUser().equals(filteredData.get(position - 1).getUser())) ||
                            ((filteredData.get(position - 1).getDate() - filteredData.get(position).getDate() > 3600)
                                    && filteredData.get(position - 1).getDate() != 0))
                        dims.add(activityMain.bottomRight);
                } else dims.add(activityMain.bottomRight);

                if (filteredData.size() - 1 > position) {
                    if (!(filteredData.get(position).getUser().equals(filteredData.get(position + 1).getUser())) ||
                            ((filteredData.get(position).getDate() - filteredData.get(position + 1).getDate() > 3600)
                                    && filteredData.get(position + 1).getDate() != 0))
                        dims.add(activityMain.topRight);
                } else dims.add(activityMain.topRight);
            }

            // The date header is shown when this item is more than 3600 later than the item at
            // position + 1 (whose date must not be 0), and always on the last item. When the next
            // item's date is -1 the header's visibility and alpha are left unchanged.
            if (position < filteredData.size() - 1) {
                if (filteredData.get(position + 1).getDate() != -1) {
                    if (activityMain.tryParse(filteredData.get(position).getDate()) - activityMain.tryParse(filteredData.get(position + 1).getDate()) > 3600
                            && filteredData.get(position + 1).getDate() != 0) {
                        vh.date.setVisibility(View.VISIBLE);
                        vh.date.setAlpha(1f);
                    } else {
                        vh.date.setVisibility(View.GONE);
                        vh.date.setAlpha(0);
                    }
                }
            } else {
                vh.date.setVisibility(View.VISIBLE);
                vh.date.setAlpha(1f);
            }

            // A spacer separates this row from the next when the item at position + 1 is from a
            // different user; the last item never gets one.
            if (filteredData.size() - 1 > position) {
                if (!(filteredData.get(position).getUser().equals(filteredData.get(position + 1).getUser())))
                    vh.spacer.setVisibility(View.VISIBLE);
                else vh.spacer.setVisibility(View.GONE);
            } else vh.spacer.setVisibility(View.GONE);

            // The seen line belongs only to the own message at position 0, and appears only if it
            // has a non-zero read date.
            if (position == 0 && filteredData.get(position).getUser().equals("")) {
                if (filteredData.get(position).getReadDate() != 0) {
                    vh.seenpannel.setVisibility(View.VISIBLE);
                    vh.seen.setText(String.format(context.getString(R.string.seenby),
                            activityMain.CalculateTimeExtended(filteredData.get(position).getReadDate(), filteredData.get(position).getMillis())));
                } else vh.seenpannel.setVisibility(View.GONE);
            } else {
                // The null check covers layouts without a seenpannel view, for which findViewById
                // returns null.
                if (vh.seenpannel != null)
                    vh.seenpannel.setVisibility(View.GONE);
            }

            // An empty message text hides the bubble, leaving only the image panel, if any, for
            // the row.
            if (filteredData.get(position).getMessage().equals("")) vh.messageBubble.setVisibility(View.GONE);
            else vh.messageBubble.setVisibility(View.VISIBLE);

            // The id view's text is set before LoadImage2 runs below, because that loader compares
            // it with the message id to detect a recycled row.
            vh.id.setText(filteredData.get(position).getId());
            vh.message.setText(filteredData.get(position).getMessage());
            vh.likes.setText(String.valueOf(filteredData.get(position).getLikes()));

            if (filteredData.get(position).getLikes() > 0) vh.likepannel.setVisibility(View.VISIBLE);
            else vh.likepannel.setVisibility(View.GONE);

            // Messages matching the emoji pattern are drawn without a bubble or padding, at the
            // emoji text size.
            if (filteredData.get(position).getMessage().matches(regex)) {
                vh.messageBubble.setBackground(null);
                vh.message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDimen(R.dimen.emojiSize));
                vh.messageBubble.setPadding(0, 0, 0, 0);
            } else {
                // Bubble style 3 is used for unsent messages, 2 for sent ones and 1 for received
                // ones, each shaped by the dims corners.
                if (filteredData.get(position).notSent())
                    vh.messageBubble.setBackground(activityMain.generateBubble(3, dims));
                else if (holder.getItemViewType() == VIEW_TYPE_SENT)
                    vh.messageBubble.setBackground(activityMain.generateBubble(2, dims));
                else vh.messageBubble.setBackground(activityMain.generateBubble(1, dims));

                vh.message.setTextSize(TypedValue.COMPLEX_UNIT_PX, getDimen(R.dimen.textNormalSize));
                vh.messageBubble.setPadding(getDimen(R.dimen.marginMessage), getDimen(R.dimen.marginSize),
                        getDimen(R.dimen.marginMessage), getDimen(R.dimen.marginSize));
            }

            vh.date.setText(activityMain.CalculateTimeExtended(filteredData.get(position).getDate(), filteredData.get(position).getMillis()));
            // The exact time line starts hidden on every bind and is toggled only by tapping the
            // bubble.
            vh.date2.setVisibility(View.GONE);

            if (filteredData.get(position).hasImage()) {
                vh.imagepannel.setVisibility(View.VISIBLE);
                // Without a cached image a loading panel covers the image view until LoadImage2
                // hides it on success or failure.
                if (filteredData.get(position).getImg() == null) {
                    vh.loadingPannel.setVisibility(View.VISIBLE);
                    LoadImage2(position, vh.img, vh.id, filteredData.get(position).getId(),
                            filteredData.get(position).getImageUrl(), vh.loadingPannel);
                    vh.loadingPannel.setBackground(activityMain.generateBubble(2, dims));
                } else {
                    vh.img.setImageBitmap(activityMain.createScaledBitmap(filteredData.get(position).getImg()));
                    vh.loadingPannel.setVisibility(View.GONE);
                }
                // The image view is also given the dims corner shape.
                activityMain.generateBubble(vh.img, dims);
            } else vh.imagepannel.setVisibility(View.GONE);

        } else if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    /**
     * Converts a dimension resource to whole pixels for setTextSize and setPadding.
     */
    int getDimen(int id) {
        return context.getResources().getDimensionPixelSize(id);
    }

    @Override
    public int getItemCount() {
        return filteredData == null ? 0 : filteredData.size();
    }

    /**
     * Called when a load triggered by scrolling has finished, so the next scroll to the end can
     * request again.
     */
    void setLoaded() {
        isLoading = false;
    }

    /**
     * Permanently stops further load requests from this adapter.
     */
    void cantLoad() {
        cantLoad = true;
    }

    /**
     * Holds the views of both message layouts; fields whose view is absent from the inflated
     * layout stay null.
     */
    private class MyViewHolder extends RecyclerView.ViewHolder {
        TextView id, user, message, date, date2, seen, likes, spacer;
        LinearLayout messageBubble, likepannel, seenpannel;
        CircleImageView image;
        RelativeLayout imagepannel, loadingPannel;
        SelectableRoundedImageView img;
        CardView youtubePannel;
        ImageView premium, online;

        MyViewHolder(View view) {
            super(view);

            id = view.findViewById(R.id.uid);
            user = view.findViewById(R.id.user);
            message = view.findViewById(R.id.message);
            messageBubble = view.findViewById(R.id.messageBubble);
            date = view.findViewById(R.id.date);
            date2 = view.findViewById(R.id.date2);
            seen = view.findViewById(R.id.seen);
            image = view.findViewById(R.id.image);
            likes = view.findViewById(R.id.likes);
            likepannel = view.findViewById(R.id.likepannel);
            seenpannel = view.findViewById(R.id.seenpannel);
            imagepannel = view.findViewById(R.id.imagepannel);
            loadingPannel = view.findViewById(R.id.loadingPanel);
            img = view.findViewById(R.id.img);
            spacer = view.findViewById(R.id.spacer);
            youtubePannel = view.findViewById(R.id.youtube_pannel);
            online = view.findViewById(R.id.online);
            premium = view.findViewById(R.id.premiumbadge);
        }

        /**
         * Tapping the bubble toggles either the exact time line or the seen panel, then animates
         * the resulting layout change of the list.
         */
        void messageOnClick() {
            messageBubble.setOnClickListener(v -> {
                int position = getLayoutPosition();

                // The exact time is toggled for sent messages, except the own message at position
                // 0 with a read date; that one and every unsent message toggle the seen panel
                // instead.
                if (!filteredData.get(position).notSent() && (filteredData.get(position).getReadDate() == 0 ||
                        !filteredData.get(position).getUser().equals("") || position != 0)) {
                    if (filteredData.get(position).getDate() != 0) {
                        // The current time is taken in seconds and truncated to an int before it
                        // is passed with the message date.
                        Long nowMillis = (Calendar.getInstance(Locale.getDefault()).getTimeInMillis() / 1000);
                        date2.setText(activityMain.CalculateTimeExact(filteredData.get(position).getDate(), nowMillis.intValue()));
                        if (date2.getVisibility() == View.GONE) {
                            date2.setVisibility(View.VISIBLE);
                            // Fades the line in over 500 ms; hiding resets alpha to 0 so the next
                            // show fades in again.
                            date2.animate().alpha(1).setDuration(500);
                        } else {
                            date2.setVisibility(View.GONE);
                            date2.setAlpha(0);
                        }
                    }
                } else  {
                    // An unsent message reuses the seen panel to show the sending text.
                    if (filteredData.get(position).notSent()) seen.setText(context.getString(R.string.sending));
                    if (seenpannel.getVisibility() == View.GONE) seenpannel.setVisibility(View.VISIBLE);
                    else seenpannel.setVisibility(View.GONE);
                }

                Transition changeBounds = new ChangeBounds();
                changeBounds.setDuration(200);
                changeBounds.setInterpolator(new AccelerateDecelerateInterpolator());
                // Animates the rows' bounds changes in the RecyclerView with a 200 ms
                // accelerate-decelerate ChangeBounds transition.
                TransitionManager.beginDelayedTransition(mRecyclerView, changeBounds);
            });
        }

        void pictureOnClick() {
            img.setOnClickListener(v -> {
                // Opens the photo only after its bitmap has been downloaded and cached in the
                // item.
                if (filteredData.get(getLayoutPosition()).getImg() != null) {
                    // The bitmap is passed through a static field of ActivityOpenPhoto rather than
                    // in the intent, which carries only the chat name, millis and last-active
                    // strings.
                    ActivityOpenPhoto.bitmap = filteredData.get(getLayoutPosition()).getImg();

                    Intent i = new Intent(context, ActivityOpenPhoto.class);
                    i.putExtra("name", name);
                    i.putExtra("millis", milliss);
                    i.putExtra("lastactive", lastactive);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    // A shared-element transition that uses the image view's transition name
                    // animates the photo into the new activity.
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activityMain, img,
                            ViewCompat.getTransitionName(img));
                    context.startActivity(i, options.toBundle());
                }
            });
        }

        void ClickLikeNames() {
            likepannel.setOnClickListener(v -> {
                Intent intent = new Intent(context, ActivityLikes.class);
                // The likes screen receives the item's likedBy JSON array as it is stored in the
                // model.
                intent.putExtra("jsonData", filteredData.get(getLayoutPosition()).getLikedByJson());
                activityMain.GoToActivity(intent, false);
            });
        }

        void messageOnLongClick() {
            messageBubble.setOnLongClickListener(v -> {
                // Only the text bubble passes copy = true; the image's long press shows the menu
                // without the copy entry.
                LongClickHandler(v, true);
                return true;
            });

            img.setOnLongClickListener(v -> {
                LongClickHandler(v, false);
                return true;
            });
        }

        void LongClickHandler(View v, boolean copy) {
            PopupMenu popup = new PopupMenu(activityMain, v);
            popup.getMenuInflater().inflate(R.menu.menu, popup.getMenu());

            MenuItem copyBtn = popup.getMenu().findItem(R.id.copy);
            MenuItem likeBtn = popup.getMenu().findItem(R.id.like);
            MenuItem deleteBtn = popup.getMenu().findItem(R.id.delete);

            copyBtn.setVisible(copy);
            likeBtn.setVisible(true);
            // The like entry reads as an unlike action when the current user already likes the
            // message.
            likeBtn.setTitle(filteredData.get(getLayoutPosition()).getLiked() ?
                    activityMain.getString(R.string.notlike) : activityMain.getString(R.string.like));
            // Delete is offered only for messages that were sent.
            deleteBtn.setVisible(!filteredData.get(getLayoutPosition()).notSent());

            popup.setOnMenuItemClickListener(item -> {
                // The position is read again when a menu item is chosen, since rows may have moved
                // while the menu was open.
                final int position = getLayoutPosition();
                switch (item.getItemId()) {
                    case R.id.copy:
                        ClipboardManager clipboard = (ClipboardManager) activityMain.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(activityMain.getString(R.string.copied),
                                filteredData.get(position).getMessage());
                        clipboard.setPrimaryClip(clip);
                        break;
                    case R.id.like:
                        Like();
                        break;
                    case R.id.delete:
                        // A loading window is shown while ActivityHome deletes the message;
                        // DeleteCallback removes the row or shows an error.
                        activityMain.LoadingWindow();
                        activityMain.DeleteChatMessage(position, filteredData.get(position).getId(), DeleteCallback);
                        break;
                }

                return true;
            });

            popup.show();
        }

        /**
         * Applies the like or unlike to the model before the request returns: flips the flag,
         * moves the count by one and adds or removes the current user's entry in likedBy JSON,
         * then sends "true" or "false" to the server. LikeCallback undoes the change if the server
         * does not answer "ok".
         */
        void Like() {
            int position = getLayoutPosition();

            if (!filteredData.get(position).getLiked()) {
                filteredData.get(position).setLiked(true);
                filteredData.get(position).setLikes(filteredData.get(position).getLikes() + 1);

                try {
                    JSONArray jsonArray = new JSONArray(filteredData.get(position).getLikedByJson());
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("uid", activityMain.prefsPerfil.getString("uid", ""));
                    jsonObject.put("nome", activityMain.prefsPerfil.getString("nome", ""));
                    jsonArray.put(jsonObject);
                    filteredData.get(position).setLikedByJson(jsonArray.toString());
                } catch (JSONException e) {
                    // A JSON error is only logged; the flag and the count have already changed,
                    // and the request is still sent.
                    e.printStackTrace();
                    Log.d("fodase", "Erro: " + e.toString());
                }

                activityMain.PostLikeChat(filteredData.get(position).getId(), "true", "chat", position, LikeCallback);
            } else {
                filteredData.get(position).setLiked(false);
                filteredData.get(position).setLikes(filteredData.get(position).getLikes() - 1);

                try {
                    JSONArray jsonArray = new JSONArray();
                    JSONArray followers = new JSONArray(filteredData.get(position).getLikedByJson());
                    for (int i = 0; i < followers.length(); i++) {
                        JSONObject jsonObject = followers.getJSONObject(i);
                        if (!jsonObject.get("uid").equals(activityMain.prefsPerfil.getString("uid", "")))
                            jsonArray.put(jsonObject);
                    }
                    filteredData.get(position).setLikedByJson(jsonArray.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d("fodase", "Erro: " + e.toString());
                }

                activityMain.PostLikeChat(filteredData.get(position).getId(), "false", "chat", position, LikeCallback);
            }

            // Redraws the row so the new like count and like panel show right away.
            notifyItemChanged(position);
        }
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        LoadingViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressBar);
        }
    }

    /**
     * Implemented by the owner to fetch older messages; it is called at most once until
     * setLoaded() is called.
     */
    interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Loads a profile picture by user id into the avatar and caches the bitmap into the item at
     * pos. The Target is kept in a field and as the view's tag because Picasso holds targets only
     * weakly and would otherwise let it be collected before the load finishes.
     */
    private void LoadImage(final int pos, final CircleImageView iv, final TextView tv, final String uid) {
        target = new Target() {
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                iv.setImageResource(R.drawable.ic_user);
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // The size check covers items removed while the download ran; the text check skips
                // the view if the row has since been rebound to another user.
                if (filteredData.size() > pos) {
                    filteredData.get(pos).setFoto(bitmap);
                    if (tv.getText().equals(uid)) iv.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                if (filteredData.size() > pos && tv.getText().equals(uid)) iv.setImageResource(R.drawable.ic_user);
            }
        };
        // Any exception from starting the load is ignored, leaving the placeholder avatar shown.
        try { PicassoTrustAll.getInstance(context).load(ActivityHome.URL + "profiles/" + uid + ".jpg").into(target);
        } catch (Exception ignored) { }
        iv.setTag(target);
    }

    /**
     * Loads a message's picture, caches it into the item at pos and swaps it in with
     * ActivityHome's image transition. The message id shown in the row's id view tells whether the
     * row still shows the same message when the load ends.
     */
    private void LoadImage2(final int pos, final ImageView iv, final TextView tv, final String messageId, final String imageUrl, final RelativeLayout loadingPanel) {
        target2 = new Target() {
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) { }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                if (filteredData.size() > pos) {
                    filteredData.get(pos).setImg(bitmap);
                    if (tv.getText().equals(messageId)) {
                        activityMain.ImageTransition(iv, activityMain.createScaledBitmap(bitmap));
                        loadingPanel.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                // On failure only the loading panel is hidden; the item keeps no image, so the
                // next bind tries again.
                if (tv.getText().equals(messageId)) loadingPanel.setVisibility(View.GONE);
            }
        };

        try {
            // An empty imageUrl makes the message id the picture's file name; otherwise imageUrl
            // names the file under chatpics.
            if (imageUrl.equals("")) PicassoTrustAll.getInstance(context).load(ActivityHome.URL + "chatpics/" + messageId + ".jpg").into(target2);
            else PicassoTrustAll.getInstance(context).load(ActivityHome.URL + "chatpics/" + imageUrl + ".jpg").into(target2);
        } catch (Exception ignored) { }
        iv.setTag(target2);
    }
}
