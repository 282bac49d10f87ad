/*
 * Shows a paged list of chat partners in a RecyclerView, where each element of the caller's list
 * becomes either a conversation row or, when it is null, a spinner row. A scroll listener added in
 * the constructor calls onLoadMore once the last row is visible, then stays quiet until setLoaded
 * is called, or for good after cantLoad. Binding fills each row from its item: role and premium
 * styling, an online dot, unread styling, and the avatar. The avatar comes from the item's stored
 * bitmap or from a download whose result is written back into the item and shown only if the row
 * still belongs to that user.
 */
package tdc.testesdecodigo;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * Conversation list: one row per chat partner with avatar, name and role, online dot, last message
 * and its time. A null element is the loading row at the end; reaching the end asks for the next
 * page.
 */
class AdapterChatUsers extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types returned by getItemViewType and checked in onCreateViewHolder.
     */
    private final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    /**
     * isLoading blocks repeat requests while a page is pending; cantLoad blocks all further
     * requests for this adapter.
     */
    private boolean isLoading, cantLoad;
    /**
     * The caller's own list object, not a copy, so rows added or removed through it appear here
     * once the adapter is notified.
     */
    private List<ItemsUsersChat> filteredData;
    private Activity context;
    private ActivityHome activityMain;
    private final OnItemClickListener mClickListener;
    private final OnItemLongClickListener mLongClickListener;
    private final OnLoadMoreListener mOnLoadMoreListener;
    private RecyclerView.OnScrollListener scrollListener;

    AdapterChatUsers(Activity context, List<ItemsUsersChat> filteredData, OnItemClickListener listener,
                     OnItemLongClickListener longListener, OnLoadMoreListener onLoadMoreListener, RecyclerView mRecyclerView) {
        this.context = context;
        this.filteredData = filteredData;
        mClickListener = listener;
        mLongClickListener = longListener;
        mOnLoadMoreListener = onLoadMoreListener;
        // activityMain is set only for an ActivityHome host; binding uses it for the date text and
        // the avatar transition.
        if (context instanceof ActivityHome) {
            activityMain = (ActivityHome) context;
        }

        //Paginação:

        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int totalItemCount = linearLayoutManager.getItemCount();

                // Fires when the row after the last visible one would be past the end. With 20
                // rows and index 19 visible, 19 + 1 >= 20 is true. The non-zero check matters on
                // an empty list, where the last visible position is -1 and -1 + 1 >= 0 would
                // otherwise start a load.
                if (linearLayoutManager.findLastVisibleItemPosition() + 1 >= totalItemCount && totalItemCount != 0) {
                    if (!isLoading && !cantLoad) {
                        if (mOnLoadMoreListener != null) {
                            mOnLoadMoreListener.onLoadMore();
                        }
                        // Set after each request so further scroll events do nothing until
                        // setLoaded clears it.
                        isLoading = true;
                    }
                }
            }
        };
        mRecyclerView.addOnScrollListener(scrollListener);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Each reload sets a new adapter; the old one's listener must not keep paging
        recyclerView.removeOnScrollListener(scrollListener);
    }

    @Override
    public int getItemViewType(int position) {
        // A null element in the list marks the loading row.
        return filteredData.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_loading, parent, false);
            return new LoadingViewHolder(view);
        }
        View view = LayoutInflater.from(context).inflate(R.layout.list_chatusers, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MyViewHolder) {
            MyViewHolder myViewHolder = (MyViewHolder) holder;
            ItemsUsersChat item = filteredData.get(position);

            // Click handlers are attached again on every bind. They read the holder's position at
            // click time, so they still report the right row after inserts or removals.
            myViewHolder.itemClick();

            myViewHolder.nome.setText(item.getName());
            // The hidden uid text lets LoadImage's callbacks tell whether this recycled row still
            // shows the user whose picture was requested.
            myViewHolder.uid.setText(item.getUid());
            myViewHolder.message.setText(item.getMessage());
            myViewHolder.date.setText(activityMain.CalculateTimeExtended(item.getMessageDate(), item.getMillis()));

            //Cargos:

            if (item.isAdmin()) {
                myViewHolder.nome.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                myViewHolder.cargo.setText(context.getString(R.string.administrador));
                myViewHolder.cargo.setVisibility(View.VISIBLE);
            } else if (item.isMod()) {
                myViewHolder.nome.setTextColor(ContextCompat.getColor(context, R.color.mod));
                // Calling equals on the literal means a null gender falls through to the neutral
                // title.
                if ("Feminino".equals(item.getGender())) {
                    myViewHolder.cargo.setText(context.getString(R.string.moderador_f));
                } else if ("Masculino".equals(item.getGender())) {
                    myViewHolder.cargo.setText(context.getString(R.string.moderador_m));
                } else {
                    myViewHolder.cargo.setText(context.getString(R.string.moderador));
                }
                myViewHolder.cargo.setVisibility(View.VISIBLE);
            } else if (item.isPremium()) {
                myViewHolder.nome.setTextColor(ContextCompat.getColor(context, R.color.premium));
                myViewHolder.cargo.setVisibility(View.GONE);
            } else {
                // Restores the layout's colour, because a recycled row may still carry an admin,
                // mod or premium colour.
                myViewHolder.nome.setTextColor(myViewHolder.nomeColor);
                myViewHolder.cargo.setVisibility(View.GONE);
            }

            // Premium is checked separately from the role chain, so an admin or mod who is also
            // premium gets the badge and border too.
            if (item.isPremium()) {
                myViewHolder.premiumbadge.setVisibility(View.VISIBLE);
                myViewHolder.foto.setBorderColor(ContextCompat.getColor(context, R.color.premium));
                myViewHolder.foto.setBorderWidth(5);
            } else {
                myViewHolder.premiumbadge.setVisibility(View.GONE);
                myViewHolder.foto.setBorderWidth(0);
            }

            // Online means the last activity is within 120 units of the item's millis value. For
            // example, lastactive 1000 and millis 1100 give 1120 >= 1100, so the dot shows; with
            // millis 1200 it hides.
            if (item.getLastactive() + 120 >= item.getMillis()) {
                myViewHolder.online.setVisibility(View.VISIBLE);
            } else {
                myViewHolder.online.setVisibility(View.GONE);
            }

            // A message from the partner that I have not read yet stands out
            if (!item.isMySelf() && "0".equals(item.getReadDate())) {
                myViewHolder.message.setTypeface(null, Typeface.BOLD);
                myViewHolder.message.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                myViewHolder.date.setTypeface(null, Typeface.BOLD);
            } else {
                myViewHolder.message.setTypeface(null, Typeface.NORMAL);
                myViewHolder.message.setTextColor(myViewHolder.messageColor);
                myViewHolder.date.setTypeface(null, Typeface.NORMAL);
            }

            // A null bitmap means no picture is stored in the item yet, so one is fetched. Once
            // the download succeeds, onBitmapLoaded stores it, and later binds take the else
            // branch.
            if (item.getFoto() == null) {
                LoadImage(position, myViewHolder.foto, myViewHolder.uid, item.getUid());
            } else {
                myViewHolder.foto.setImageBitmap(item.getFoto());
            }

        } else if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of failing.
        return filteredData == null ? 0 : filteredData.size();
    }

    /**
     * The requested page has arrived; reaching the end may ask for another.
     */
    void setLoaded() {
        isLoading = false;
    }

    /**
     * The last page was empty: stop asking.
     */
    void cantLoad() {
        cantLoad = true;
    }

    /**
     * pos and user are captured when the request starts, and tv is the row's uid label. The
     * callbacks compare against them because the row may be recycled, or the list changed, before
     * the download finishes.
     */
    private void LoadImage(final int pos, final CircleImageView iv, final TextView tv, final String user) {

        Target target = new Target() {
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                // Shows the default icon while loading, so a recycled row does not keep showing
                // the previous user's picture.
                iv.setImageResource(R.drawable.ic_user);
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // Stores the bitmap only if the same user is still at pos. The list may have
                // shrunk, gained a loading row, or been reordered in the meantime.
                if (filteredData.size() > pos && filteredData.get(pos) != null && user.equals(filteredData.get(pos).getUid())) {
                    filteredData.get(pos).setFoto(bitmap);
                }
                // only update the view if it still shows this user
                if (tv.getText().toString().equals(user)) {
                    activityMain.ImageTransition(iv, bitmap);
                }
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                // On failure the default icon is shown, again only if the row still shows this
                // user.
                if (tv.getText().toString().equals(user)) {
                    iv.setImageResource(R.drawable.ic_user);
                }
            }
        };

        try {
            // NO_CACHE skips the in-memory cache, so the bitmap kept in the item is the only copy
            // reused across binds.
            PicassoTrustAll.getInstance(context).load(ActivityHome.URL + "profiles/" + user + ".jpg").memoryPolicy(MemoryPolicy.NO_CACHE).into(target);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("fodase", "Erro: " + e.toString());
        }

        // keep a strong reference to the target so it isn't garbage collected
        iv.setTag(target);
    }

    /**
     * Holds a conversation row's views, and the layout's default text colours captured once at
     * creation.
     */
    private class MyViewHolder extends RecyclerView.ViewHolder {
        CircleImageView foto;
        TextView nome, uid, cargo, message, date;
        ImageView online, premiumbadge;
        // The layout's own colours, restored on rows that lose a role or the unread style
        ColorStateList nomeColor, messageColor;

        MyViewHolder(View itemView) {
            super(itemView);

            foto = itemView.findViewById(R.id.foto);
            nome = itemView.findViewById(R.id.nome);
            uid = itemView.findViewById(R.id.user_id);
            cargo = itemView.findViewById(R.id.cargo);
            message = itemView.findViewById(R.id.message);
            date = itemView.findViewById(R.id.date);
            online = itemView.findViewById(R.id.online);
            premiumbadge = itemView.findViewById(R.id.premiumbadge);
            nomeColor = nome.getTextColors();
            messageColor = message.getTextColors();
        }

        /**
         * Handlers ignore NO_POSITION, which a row has while it is being removed or before the
         * layout is updated.
         */
        void itemClick() {
            itemView.setOnClickListener(view -> {
                int position = getAdapterPosition();
                if (mClickListener != null && position != RecyclerView.NO_POSITION) {
                    mClickListener.onItemClick(position);
                }
            });
            itemView.setOnLongClickListener(view -> {
                int position = getAdapterPosition();
                if (mLongClickListener != null && position != RecyclerView.NO_POSITION) {
                    mLongClickListener.onItemLongClick(position);
                }
                // Returning true consumes the long press, so a plain click does not also fire.
                return true;
            });
        }
    }

    /**
     * Row for the null element: only an indeterminate progress bar.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        LoadingViewHolder(View itemView) {
            super(itemView);

            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }

    /**
     * Implemented by the caller, which is expected to fetch the next page and then call setLoaded,
     * or cantLoad when nothing is left.
     */
    interface OnLoadMoreListener {
        void onLoadMore();
    }

    interface OnItemClickListener {
        void onItemClick(int position);
    }

    interface OnItemLongClickListener {
        void onItemLongClick(int position);
    }
}
