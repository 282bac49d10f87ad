/*
 * Shows the sign catalogue as read-only rows, binding each ItemsSinais item's title, description
 * and optional picture into a RecyclerView row. No click handling is attached, and the list is
 * used as given.
 */
package tdc.testesdecodigo;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Rows of the sign catalogue: picture, title and description. The rows are read-only.
 */
class AdapterSinais extends RecyclerView.Adapter<AdapterSinais.MyViewHolder> {

    /**
     * The caller's list object, not a copy.
     */
    private List<ItemsSinais> filteredData;
    private Activity context;

    AdapterSinais(Activity context, List<ItemsSinais> filteredData) {
        this.context = context;
        this.filteredData = filteredData;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_sinais, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        ItemsSinais item = filteredData.get(position);

        holder.titulo.setText(item.getTitulo());
        holder.descricao.setText(item.getDescricao());

        // A sign whose picture is missing from the assets shows its texts only
        if (item.getImagem() != null) {
            holder.imagem.setImageDrawable(item.getImagem());
            holder.imagem.setVisibility(View.VISIBLE);
        } else {
            // Clears the drawable as well as hiding the view, so a recycled row that showed a
            // picture does not keep it.
            holder.imagem.setImageDrawable(null);
            holder.imagem.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty instead of failing.
        return (null == filteredData) ? 0 : filteredData.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView imagem;
        TextView titulo;
        TextView descricao;

        MyViewHolder(View itemView) {
            super(itemView);

            imagem = itemView.findViewById(R.id.sinal_imagem);
            titulo = itemView.findViewById(R.id.sinal_titulo);
            descricao = itemView.findViewById(R.id.sinal_descricao);
        }
    }
}
