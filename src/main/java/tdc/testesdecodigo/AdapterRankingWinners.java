/*
 * Builds the rows of a ListView of ItemsRankingWinners entries, each showing a user's id, name,
 * aprovados text, month, year, photo and status marks. Row views are recycled through a ViewHolder
 * kept in each view's tag, and every getView call restyles the row. That covers the photo border
 * for the signed-in user (colorCode) or premium users, the name colour for mods or premium users,
 * the online dot, the premium badge, and a line view coloured with colorCode. When an item has no
 * bitmap, LoadImage fetches it through Picasso and writes it back to the item for later rows.
 */
package tdc.testesdecodigo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

class AdapterRankingWinners extends BaseAdapter {

    /**
     * Shared with the caller; the photo callbacks store bitmaps into its items by position.
     */
    private List<ItemsRankingWinners> filteredData;
    private LayoutInflater mInflater;
    /**
     * The application context, used for inflation, most colour lookups and Picasso; the line
     * colour is looked up through activityMain instead.
     */
    private Context ctx;
    private ActivityHome activityMain;
    /**
     * Overwritten by each LoadImage call, so only the latest request is referenced here; the photo
     * views' tags hold the rest.
     */
    private Target target;
    private int colorCode;

    /**
     * activityMain is set only when activity is an ActivityHome, and getView reads prefsPerfil and
     * the line colour through it for every row.
     */
    AdapterRankingWinners(Activity activity, List<ItemsRankingWinners> filteredData, int colorCode) {
        this.filteredData = filteredData;
        this.colorCode=colorCode;
        this.ctx=activity.getApplicationContext();
        if(activity instanceof ActivityHome){
            activityMain = (ActivityHome) activity;
        }
        mInflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        // Calls size() directly, so filteredData must not be null.
        return filteredData.size();
    }

    @Override
    public Object getItem(int i) {
        return filteredData.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Returns the position itself, so ids change when the list order changes.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Without a recycled view a new row is inflated from list_rankingpremium and its children
        // are looked up once. The holder is then stored in the tag, which the else branch reads
        // back on reuse.
        if(convertView == null){
            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.list_rankingpremium, parent, false);

            holder.line = convertView.findViewById(R.id.line);
            holder.main = convertView.findViewById(R.id.main);
            holder.id = convertView.findViewById(R.id.id);
            holder.nome = convertView.findViewById(R.id.nome);
            holder.mes = convertView.findViewById(R.id.mes);
            holder.ano = convertView.findViewById(R.id.ano);
            holder.aprovados = convertView.findViewById(R.id.aprovados);
            holder.foto = convertView.findViewById(R.id.foto);
            holder.online = convertView.findViewById(R.id.online);
            holder.premium = convertView.findViewById(R.id.premium);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The signed-in user's row takes the colorCode border even if the user is also premium.
        // Premium comes second, and all others get no border.
        if(filteredData.get(position).getId().equals(activityMain.prefsPerfil.getString("uid",""))){
            final int color = ContextCompat.getColor(ctx, colorCode);
            holder.foto.setBorderColor(color);
            holder.foto.setBorderWidth(5);
        } else if (filteredData.get(position).isPremium()) {
            final int color = ContextCompat.getColor(ctx, R.color.premium);
            holder.foto.setBorderColor(color);
            holder.foto.setBorderWidth(5);
        } else {
            // Zero width is set explicitly because the recycled view may still carry a border from
            // its previous row.
            holder.foto.setBorderWidth(0);
        }

        // online if last active within 120 of the current time
        if(filteredData.get(position).getLastactive() + 120 >= filteredData.get(position).getMillis()){
            holder.online.setVisibility(View.VISIBLE);
        } else {
            holder.online.setVisibility(View.GONE);
        }

        // Name colour priority is mod, then premium, then black. Each branch sets a colour so
        // reused rows lose their old one.
        if(filteredData.get(position).isMod()){
            final int color = ContextCompat.getColor(ctx, R.color.mod);
            holder.nome.setTextColor(color);
        } else if (filteredData.get(position).isPremium()) {
            final int color = ContextCompat.getColor(ctx, R.color.premium);
            holder.nome.setTextColor(color);
        } else {
            final int color = ContextCompat.getColor(ctx, R.color.black);
            holder.nome.setTextColor(color);
        }

        if(filteredData.get(position).isPremium()){
            holder.premium.setVisibility(View.VISIBLE);
        } else {
            holder.premium.setVisibility(View.GONE);
        }

        // Uses the same colorCode as the signed-in user's border for every row's line, whatever
        // the item.
        final int color = ContextCompat.getColor(activityMain, colorCode);
        holder.line.setBackgroundColor(color);

        holder.id.setText(filteredData.get(position).getId());
        holder.nome.setText(filteredData.get(position).getNome());
        holder.aprovados.setText(filteredData.get(position).getAprovados());
        holder.mes.setText(filteredData.get(position).getMes());
        holder.ano.setText(filteredData.get(position).getAno());

        if(filteredData.get(position).getFoto() == null){
            // The placeholder goes in first so a reused row does not show the previous user's
            // photo while the new one downloads.
            holder.foto.setImageResource(R.drawable.ic_user);
            LoadImage(position,holder.foto, holder.id,filteredData.get(position).getId());
        } else {
            holder.foto.setImageBitmap(filteredData.get(position).getFoto());
        }

        return convertView;
    }

    private static class ViewHolder {

        TextView line;
        LinearLayout main;
        TextView id;
        TextView nome;
        TextView mes;
        TextView ano;
        TextView aprovados;
        CircleImageView foto;
        ImageView premium;
        ImageView online;
    }

    /**
     * pos and the id field tv are captured for later callbacks. The id text must still equal user
     * when a callback runs, otherwise the row has been rebound and is left alone.
     */
    private void LoadImage ( final int pos, final CircleImageView iv, final TextView tv, final String user) {

        target = new Target() {
            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                iv.setImageResource(R.drawable.ic_user);
            }
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from){

                // Guards against the list having shrunk since the request; for example, pos 6 with
                // size 2 is ignored.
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
                // Nothing is stored on failure, so a later getView for the row tries the download
                // again.
                if(filteredData.size() > pos) {
                    if(tv.getText().equals(user)) {
                        iv.setImageResource(R.drawable.ic_user);
                    }
                }
            }
        };

        try {
            // For an id such as u1, the URL is ActivityHome.URL + "profiles/u1.jpg". NO_CACHE
            // skips Picasso's memory cache, leaving the item's stored bitmap as the reused copy.
            PicassoTrustAll.getInstance(ctx).load(ActivityHome.URL+ "profiles/"+user+".jpg").memoryPolicy(MemoryPolicy.NO_CACHE).into(target);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("fodase", "Erro: "+e.toString());
        }

        // keep a strong reference to the target so it isn't garbage collected
        iv.setTag(target);
    }
}
