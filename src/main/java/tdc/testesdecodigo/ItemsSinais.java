package tdc.testesdecodigo;

import android.app.Activity;
import android.graphics.drawable.Drawable;

/**
 * One traffic sign of the study catalogue: its title, its description and its picture, which is
 * null when the asset is missing.
 */
class ItemsSinais {
    private String titulo;
    private String descricao;
    private Drawable imagem;

    /**
     * id (always "") and ctx are accepted to match the caller; nothing here needs them.
     */
    ItemsSinais(String id, String titulo, String descricao, Drawable imagem, Activity ctx) {
        this.titulo = titulo;
        this.descricao = descricao;
        this.imagem = imagem;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getDescricao() {
        return descricao;
    }

    public Drawable getImagem() {
        return imagem;
    }
}
