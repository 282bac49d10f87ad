/*
 * Feeds a RecyclerView with a list of ItemsLike entries, showing each one's name, id and round
 * profile photo. Each bind fills a MyViewHolder. When the item has no bitmap yet, LoadImage asks
 * Picasso for the photo at ActivityHome.URL plus profiles/<id>.jpg and stores the result back on
 * the item, so later binds reuse it. Tapping a row passes that row's id and photo to the hosting
 * ActivityHome, whose ImageTransition also draws each freshly loaded photo.
 */
package tdc.testesdecodigo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

class AdapterLikes extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list is shared with the caller and indexed by adapter position, and LoadImage writes
     * downloaded bitmaps into its items.
     */
    private List<ItemsLike> filteredData;
    private Activity context;
    private ActivityHome activityMain;
    /**
     * Holds only the most recent Picasso target, since each LoadImage call replaces it; earlier
     * requests stay referenced through the ImageView tags instead.
     */
    private Target target;

    /**
     * activityMain stays null unless the context is an ActivityHome, yet item clicks and photo
     * transitions both call into it.
     */
    AdapterLikes(Activity context, List<ItemsLike> filteredData) {
        this.filteredData = filteredData;
        this.context=context;
        if(context instanceof ActivityHome){
            activityMain = (ActivityHome) context;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_likes,parent,false);
        // Every view type gets a MyViewHolder inflated from list_likes.
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof MyViewHolder) {
            MyViewHolder myViewHolder = (MyViewHolder) holder;

            // The listener is set again on each bind and reads getLayoutPosition only when tapped,
            // so it uses the row's position at click time rather than at bind time.
            myViewHolder.itemClick();

            myViewHolder.nome.setText(filteredData.get(position).getNome());
            // The id text doubles as the row's identity: LoadImage's callbacks compare it with the
            // requested id to notice that a recycled holder has since been bound to another user.
            myViewHolder.uid.setText(filteredData.get(position).getId());

            // A null bitmap means the photo has not been fetched for this item yet. Once LoadImage
            // succeeds, setFoto fills it and later binds take the else branch without another
            // request.
            if (filteredData.get(position).getFoto() == null) {
                LoadImage(position, myViewHolder.image, myViewHolder.uid,filteredData.get(position).getId());
            } else {
                myViewHolder.image.setImageBitmap(filteredData.get(position).getFoto());
            }

        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }


    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows zero rows.
        return (null==filteredData) ? 0 : filteredData.size();
    }

    private class MyViewHolder extends RecyclerView.ViewHolder {

        TextView nome;
        TextView uid;
        CircleImageView image;

        MyViewHolder(View itemView) {
            super(itemView);

            nome = itemView.findViewById(R.id.nome);
            uid = itemView.findViewById(R.id.user_id);
            image = itemView.findViewById(R.id.foto);
        }

        void itemClick() {
            // The photo passed along is still null if its download has not finished or has failed.
            itemView.setOnClickListener(view -> activityMain.GetUserInfo(filteredData.get(getLayoutPosition()).getId(),filteredData.get(getLayoutPosition()).getFoto(),true));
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
     * pos is the adapter position when the request starts. The callbacks run later, after the list
     * may have shrunk or the views may have been rebound.
     */
    private void LoadImage (final int pos, final CircleImageView iv, final TextView tv, final String user) {

        target = new Target() {
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                iv.setImageResource(R.drawable.ic_user);
            }
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from){

                // Drops the bitmap if the list has shrunk since the request started; for example,
                // pos 5 with size 3 does nothing instead of throwing.
                if(filteredData.size() > pos){
                    filteredData.get(pos).setFoto(bitmap);
                    // only update the view if it still shows this user
                    if(tv.getText().equals(user)) {
                        activityMain.ImageTransition(iv,bitmap);
                    }
                }
            }
            @Override
            public void onBitmapFailed(Exception e, Drawable placeHolderDrawable) {
                // On failure the item keeps a null bitmap, so the next bind of that row retries
                // the download.
                if(filteredData.size() > pos) {
                    if(tv.getText().equals(user)) {
                        iv.setImageResource(R.drawable.ic_user);
                    }
                }
            }
        };

        try {
            // NO_CACHE makes Picasso skip its memory cache, so the bitmap stored on the item is
            // the only in-memory copy this adapter reuses.
            PicassoTrustAll.getInstance(context).load(ActivityHome.URL+ "profiles/"+user+".jpg").memoryPolicy(MemoryPolicy.NO_CACHE).into(target);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("fodase", "Erro: "+e.toString());
        }

        // keep a strong reference to the target so it isn't garbage collected
        iv.setTag(target);
    }
}
