/*
 * A RecyclerView adapter that shows a list of ItemsTopics posts as cards, with footer items shown
 * as a loading spinner row. A scroll listener registered in the constructor calls
 * OnLoadMoreListener when the last row is reached. The isLoading flag then blocks further calls
 * until the owner calls setLoaded, and cantLoad stops them for good. Binding fills each card from
 * its item and lazily fetches the profile picture and any attached picture through Picasso,
 * caching the bitmaps back into the items so later binds skip the download. Delete and ban choices
 * go out through OnMenuClickListener, and ban results come back through bannCallback, which flips
 * the item's banned flag and redraws.
 */
package tdc.testesdecodigo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * Keeps the list it is given by reference, so changes the owner makes to that list appear here
 * after a notify call.
 */
class AdapterTestemunhos extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    //Variables
    private List<ItemsTopics> filteredData;

    // Interfaces
    private OnLoadMoreListener mOnLoadMoreListener;
    /**
     * May be null; in that case onBindViewHolder hides the delete view, and the popup that calls
     * this listener without a null check can't be opened.
     */
    private final OnMenuClickListener mMenuClickListener;

    /**
     * Used to inflate rows and read resources. activityMain is set only when this is an
     * ActivityHome, and binding an item row calls activityMain directly, so item rows depend on
     * that.
     */
    private Activity context;

    // Etc
    private ActivityHome activityMain;
    /**
     * isLoading goes true when a load-more fires and goes false only in setLoaded. cantLoad goes
     * true in cantLoad() and is never reset here.
     */
    private boolean isLoading, cantLoad;
    private final int VIEW_TYPE_ITEM = 0, VIEW_TYPE_LOADING = 1;
    /**
     * Picasso keeps only a weak reference to a Target, so these fields and the view tags set in
     * LoadImage and LoadImage2 keep pending targets reachable until they fire. Each field holds
     * only the latest target.
     */
    private Target target, target2;

    /**
     * Handed to onBann with each ban request and built once in the constructor.
     */
    private ActivityHome.BannCallback bannCallback;

    // Interfaces
    interface OnMenuClickListener
    {
        /**
         * The caller gets the item's current banned state and is expected to report back through
         * the given callback with the same Position and banned values.
         */
        void onBann(String userid, int Position, boolean banned, ActivityHome.BannCallback bannTestemunhoCallback);
        void onDelete(int Position);
    }

    interface OnLoadMoreListener {
        /**
         * Fired at most once per page, because isLoading blocks repeats until setLoaded.
         */
        void onLoadMore();
    }

    // ViewHolder
    private class MyViewHolder extends RecyclerView.ViewHolder {

        // Etc
        LinearLayout main;
        /**
         * The tappable area that opens the poster's profile through ClickName.
         */
        RelativeLayout clickname;
        // Views
        TextView nome, uid, userid, pergunta, date, delete, cargo, seemore;
        CircleImageView image;
        RelativeLayout imagePannel, loadingPannel;
        ImageView img, premium, online;

        /**
         * Looks up every view once per holder, so the list_testemunhos layout must contain all
         * these ids.
         */
        MyViewHolder(View itemView) {
            super(itemView);

            // Etc
            main = itemView.findViewById(R.id.main);
            clickname = itemView.findViewById(R.id.clickname);
            // Views
            nome = itemView.findViewById(R.id.nome);
            uid = itemView.findViewById(R.id.uid);
            userid = itemView.findViewById(R.id.userid);
            pergunta = itemView.findViewById(R.id.pergunta);
            date = itemView.findViewById(R.id.date);
            delete = itemView.findViewById(R.id.delete);
            image = itemView.findViewById(R.id.image);
            imagePannel = itemView.findViewById(R.id.imagepannel);
            img = itemView.findViewById(R.id.img);
            loadingPannel = itemView.findViewById(R.id.loadingPanel);
            online = itemView.findViewById(R.id.online);
            premium = itemView.findViewById(R.id.premium);
            cargo = itemView.findViewById(R.id.cargo);
            seemore = itemView.findViewById(R.id.seemore);
        }

        // Seemore
        void seemoreOnClick()
        {
            // The position is read when the click happens, not when the row is bound, so the
            // listener follows the holder if rows move. Rebinding the row makes onBindViewHolder
            // switch the text between 5 and 100 lines and show or hide the image panel.
            seemore.setOnClickListener(v ->
            {
                filteredData.get(getLayoutPosition()).setExpanded();
                notifyItemChanged(getLayoutPosition());
            });
        }

        // Delete Testemunho
        void deleteOnClick()
        {
            delete.setOnClickListener(v ->
            {
                // Builds a fresh popup on each tap. Delete is always offered, and ban is offered
                // only to admins and mods.
                PopupMenu popup = new PopupMenu(activityMain, v);
                popup.getMenuInflater().inflate(R.menu.menu, popup.getMenu());
                popup.getMenu().findItem(R.id.action_eliminar).setVisible(true);
                MenuItem item = popup.getMenu().findItem(R.id.action_banir);
                item.setVisible(ActivityHome.isAdmin || ActivityHome.isMod);
                // The ban entry's title follows the item's current state, so a banned poster shows
                // the unban label.
                item.setTitle(filteredData.get(getLayoutPosition()).getBanned() ? context.getString(R.string.unbann) : context.getString(R.string.bann));
                popup.setOnMenuItemClickListener(clickItem -> {
                    switch (clickItem.getItemId()) {
                        case R.id.action_banir:
                            // Passes the banned state as it was before the change; bannCallback
                            // later sets the item to the opposite value.
                            mMenuClickListener.onBann(filteredData.get(getLayoutPosition()).getUser(), getLayoutPosition(), filteredData.get(getLayoutPosition()).getBanned(), bannCallback);
                            break;
                        case R.id.action_eliminar:
                            mMenuClickListener.onDelete(getLayoutPosition());
                            break;
                    }
                    // Returning true marks any menu click as handled.
                    return true;
                });
                popup.show();
            });
        }

        // Click Name
        void ClickName()
        {
            clickname.setOnClickListener(v ->
                    {
                        // A name equal to the string "null" marks a deleted user; tapping it does
                        // nothing, matching the deleted-user label set in onBindViewHolder.
                        if (!filteredData.get(getLayoutPosition()).getNome().equals("null"))
                        {
                            // The cached profile bitmap is passed along and is still null if
                            // LoadImage hasn't finished.
                            activityMain.GetUserInfo(filteredData.get(getLayoutPosition()).getUser(), filteredData.get(getLayoutPosition()).getFoto(), true);
                        }
                    }
            );
        }


        // Click Picture
        void ClickPicture() {
            imagePannel.setOnClickListener(v -> {

                // getImg is filled only after LoadImage2 succeeds, so taps before the attachment
                // has loaded are ignored.
                if(filteredData.get(getLayoutPosition()).getImg() != null)
                {
                    // The bitmap travels through the static ActivityOpenPhoto.bitmap field; only
                    // the poster's name goes into the Intent.
                    ActivityOpenPhoto.bitmap = filteredData.get(getLayoutPosition()).getImg();

                    Intent intent = new Intent(context, ActivityOpenPhoto.class);
                    intent.putExtra("name", filteredData.get(getLayoutPosition()).getNome());
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The shared-element transition uses img's own transition name.
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activityMain, img, ViewCompat.getTransitionName(img));
                    activityMain.startActivity(intent, options.toBundle());
                }
            });
        }
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {

        ProgressBar progressBar;

        LoadingViewHolder(View itemView) {
            super(itemView);

            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }

    /**
     * The RecyclerView's layout manager must be a LinearLayoutManager, because it is cast here and
     * queried on every scroll.
     */
    AdapterTestemunhos(Activity context, List<ItemsTopics> filteredData, OnLoadMoreListener onLoadMoreListener, OnMenuClickListener menuClickListener, RecyclerView recyclerView)
    {
        this.filteredData = filteredData;
        this.mOnLoadMoreListener = onLoadMoreListener;
        this.mMenuClickListener = menuClickListener;
        this.context = context;

        if(context instanceof ActivityHome)
        {
            activityMain = (ActivityHome)  context;
        }

        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager)recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int totalItemCount = linearLayoutManager.getItemCount();
                int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // Example: with 20 items and last visible position 19, 19 + 1 >= 20 and 20 % 10 ==
                // 0, so a load fires. With 25 items the count isn't a multiple of 10, so nothing
                // fires, which treats a short page as the end.
                if (lastVisibleItem + 1 >= totalItemCount) {
                    if(totalItemCount % 10 == 0 && totalItemCount != 0) {
                        if (!isLoading && !cantLoad) {
                            if (mOnLoadMoreListener != null) {
                                mOnLoadMoreListener.onLoadMore();
                            }
                            // Set even when no listener exists, so no later scroll fires until
                            // setLoaded is called.
                            isLoading = true;
                        }
                    }
                }
            }
        });

        // Runs only on status "ok". Position must still index the same item, and
        // notifyDataSetChanged rebinds every visible row so the name styling and menu title
        // update.
        bannCallback = (status, Position, userid, banned) ->
        {
            if(status.equals("ok"))
            {
                filteredData.get(Position).setBann(!banned);
                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemViewType(int position) {
        // Footer items get the spinner layout and all others get a card.
        return filteredData.get(position).isFooter() ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if (viewType == VIEW_TYPE_ITEM)
        {
            View view = LayoutInflater.from(context).inflate(R.layout.list_testemunhos, parent, false);
            return new MyViewHolder(view);
        }

        if (viewType == VIEW_TYPE_LOADING) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_loading, parent, false);
            return new LoadingViewHolder(view);
        }

        // getItemViewType only returns 0 or 1, so this line is reached only for other view types.
        return null;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {

        // Click listeners are reattached on every bind, which is harmless because each one reads
        // the position when clicked.
        if (holder instanceof MyViewHolder) {
            MyViewHolder myViewHolder = (MyViewHolder) holder;

            //Functions
            myViewHolder.deleteOnClick();
            myViewHolder.seemoreOnClick();
            myViewHolder.ClickName();
            myViewHolder.ClickPicture();

            // Show adminstration pannel
            if((filteredData.get(position).getUser().equals(activityMain.prefsPerfil.getString("uid", "")) || ActivityHome.isAdmin || ActivityHome.isMod) && mMenuClickListener != null)
            {
                myViewHolder.delete.setVisibility(View.VISIBLE);
            }
            else
            {
                myViewHolder.delete.setVisibility(View.GONE);
            }

            // Banned account
            if(filteredData.get(position).getBanned())
            {
                myViewHolder.nome.setTextColor(ContextCompat.getColor(context, R.color.banned));
                myViewHolder.nome.setPaintFlags(myViewHolder.nome.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            else if(filteredData.get(position).getPremium())
            {
                myViewHolder.nome.setPaintFlags(myViewHolder.nome.getPaintFlags() &  ~Paint.STRIKE_THRU_TEXT_FLAG);
                myViewHolder.nome.setTextColor(ContextCompat.getColor(context, R.color.premium));
            }
            else
            {
                myViewHolder.nome.setPaintFlags(myViewHolder.nome.getPaintFlags() &  ~Paint.STRIKE_THRU_TEXT_FLAG);
                myViewHolder.nome.setTextColor(ContextCompat.getColor(context, R.color.black));
            }

            // Premium account
            if(filteredData.get(position).getPremium())
            {
                myViewHolder.premium.setVisibility(View.VISIBLE);
            }
            else
            {
                myViewHolder.premium.setVisibility(View.GONE);
            }

            // Name
            if(!filteredData.get(position).getNome().equals("null"))
            {
                myViewHolder.nome.setText(filteredData.get(position).getNome());
            }
            else
            {
                myViewHolder.nome.setText(activityMain.getString(R.string.utilizadoreliminado));
            }

            myViewHolder.cargo.setText(filteredData.get(position).getTitulo());

            // UserID
            myViewHolder.userid.setText(filteredData.get(position).getUser());

            // Testemunho ID
            myViewHolder.uid.setText(filteredData.get(position).getId());

            // Pergunta
            myViewHolder.pergunta.setText(activityMain.ReplaceText(filteredData.get(position).getPergunta(), "#a40b0b"));

            // Last Update
            myViewHolder.date.setText(activityMain.CalculateTime(filteredData.get(position).getMillis(), filteredData.get(position).getDate()));

            // See more
            if(filteredData.get(position).getExpanded())
            {
                myViewHolder.seemore.setVisibility(View.VISIBLE);
                myViewHolder.seemore.setText(activityMain.getString(R.string.seeless));
                myViewHolder.pergunta.setMaxLines(100);
            }
            else
            {
                myViewHolder.seemore.setText(activityMain.getString(R.string.seemore));
                if(filteredData.get(position).getPergunta().length() > 200 || filteredData.get(position).getImage())
                {
                    myViewHolder.seemore.setVisibility(View.VISIBLE);
                    myViewHolder.pergunta.setMaxLines(5);
                }
                else
                {
                    myViewHolder.seemore.setVisibility(View.GONE);
                    myViewHolder.pergunta.setMaxLines(100);
                }
            }

            // Perfil Picture
            if (filteredData.get(position).getFoto() == null)
            {
                LoadImage(position, myViewHolder.image, myViewHolder.userid, filteredData.get(position).getUser());
            }
            else
            {
                myViewHolder.image.setImageBitmap(filteredData.get(position).getFoto());
            }

            // Premium account outline
            if(filteredData.get(position).getPremium())
            {
                myViewHolder.image.setBorderColor(ContextCompat.getColor(context, R.color.premium));
                // Premium posters get a 10-pixel border in the premium colour, and others get a
                // width of 0 so recycled views lose it.
                myViewHolder.image.setBorderWidth(10);
            }
            else
            {
                myViewHolder.image.setBorderWidth(0);
            }

            // Online
            if((filteredData.get(position).getLastactive() + 120 >= filteredData.get(position).getMillis()))
            {
                myViewHolder.online.setVisibility(View.VISIBLE);
            }
            else
            {
                myViewHolder.online.setVisibility(View.GONE);
            }

            // Own testemunho color
            if(filteredData.get(position).getUser().equals(activityMain.prefsPerfil.getString("uid", "")))
            {
                myViewHolder.online.setImageDrawable(activityMain.getDrawable(R.drawable.shape_online_favorite));
                myViewHolder.main.setBackgroundResource(R.drawable.button_radius_fav_normal);
                myViewHolder.main.setBackgroundResource(R.drawable.button_radius_fav);
            }
            else
            {
                myViewHolder.online.setImageDrawable(activityMain.getDrawable(R.drawable.shape_online));
                myViewHolder.main.setBackgroundResource(R.drawable.button_noradius_normal);
            }

            // Image Attachment


            if(filteredData.get(position).getImage())
            {
                // The attachment panel is visible only while the post is expanded, but the
                // download starts even while the panel is hidden.
                myViewHolder.imagePannel.setVisibility(filteredData.get(position).getExpanded() ? View.VISIBLE : View.GONE);

                if(filteredData.get(position).getImg() == null)
                {
                    myViewHolder.loadingPannel.setVisibility(View.VISIBLE);
                    // The spinner stays up until LoadImage2 hides it on success.
                    LoadImage2(position, myViewHolder.img, myViewHolder.uid, filteredData.get(position).getId(), filteredData.get(position).getImageUrl(), myViewHolder.loadingPannel);
                }
                else
                {
                    myViewHolder.img.setImageBitmap(filteredData.get(position).getImg());
                    myViewHolder.loadingPannel.setVisibility(View.GONE);
                }

            }
            else
            {
                myViewHolder.imagePannel.setVisibility(View.GONE);
            }

        }
        else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            // The footer row only shows an indeterminate spinner.
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (filteredData == null) ? 0 : filteredData.size();
    }

    /**
     * The owner must call this once a page has been added, or the scroll listener never requests
     * another page.
     */
    void setLoaded() {
        isLoading = false;
    }

    /**
     * There is no reset here, so once called no further pages are requested by this adapter.
     */
    void cantLoad() { cantLoad = true; }

    // Load User Picture
    private void LoadImage(final int pos, final CircleImageView iv, final TextView tv, final String user)
    {
        target = new Target() {
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

                // Shows the default user icon while the download is pending.
                iv.setImageResource(R.drawable.ic_user);
            }

            @Override
            public void onBitmapLoaded(Bitmap bm, Picasso.LoadedFrom from) {

                // Guards against a position past the end if the list shrank while loading; the
                // bitmap is cached at pos even when the row has since been recycled.
                if (filteredData.size() > pos)
                {
                    filteredData.get(pos).setFoto(bm);
                    // Applies the picture only if the holder still shows this user's id, so a
                    // recycled row doesn't get another user's photo.
                    if (tv.getText().equals(user))
                    {
                        activityMain.ImageTransition(iv, bm);
                    }
                }
            }
            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                if (filteredData.size() > pos)
                {
                    if (tv.getText().equals(user))
                    {
                        iv.setImageResource(R.drawable.ic_user);
                    }
                }
            }
        };

        try {
            // NO_CACHE makes Picasso skip its memory cache, so the bitmap kept in the item serves
            // as the cache instead.
            PicassoTrustAll.getInstance(context)
                    .load(ActivityHome.URL + "profiles/" + user + ".jpg")
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(target);
        } catch (Exception e)
        {
            e.printStackTrace();
            Log.d("fodase", "Erro: " + e.toString());
        }

        // The view tag keeps this target referenced for as long as the view holds it.
        iv.setTag(target);
    }

    // Load Testemunho Picture
    private void LoadImage2(final int pos, final ImageView iv, final TextView tv, final String id, final String url, final RelativeLayout loadingPannel) {

        target2 = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bm, Picasso.LoadedFrom from) {

                // Both caching and display require the holder to still show this post's id, unlike
                // LoadImage, which caches regardless.
                if (filteredData.size() > pos && tv.getText().equals(id))
                {
                    filteredData.get(pos).setImg(bm);
                    activityMain.ImageTransition(iv, bm);
                    loadingPannel.setVisibility(View.GONE);
                }
            }
            // On failure nothing changes, so the loading spinner stays visible.
            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            }
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

            }
        };

        try {
            // An empty url means the file is named after the post id; otherwise the url value is
            // used as the file name.
            if (url.equals(""))
            {
                PicassoTrustAll.getInstance(context)
                        .load(ActivityHome.URL + "testemunhospics/" + id + ".jpg")
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(target2);
            }
            else
            {
                PicassoTrustAll.getInstance(context)
                        .load(ActivityHome.URL + "testemunhospics/" + url + ".jpg")
                        .memoryPolicy(MemoryPolicy.NO_CACHE)
                        .into(target2);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            Log.d("fodase", "Erro: " + e.toString());
        }

        // Keeps the target referenced through the view, as in LoadImage.
        iv.setTag(target2);
    }
}
