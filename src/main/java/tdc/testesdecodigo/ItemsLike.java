package tdc.testesdecodigo;

import android.app.Activity;
import android.graphics.Bitmap;

/**
 * One user in a likes list: name, uid and, once loaded, the avatar.
 */
class ItemsLike {
    private String nome;
    private String uid;
    private Bitmap foto;

    /**
     * ctx is accepted to match the callers; nothing here needs it.
     */
    ItemsLike(String nome, String uid, Activity ctx) {
        this.nome = nome;
        this.uid = uid;
    }

    public String getNome() {
        return nome;
    }

    public String getId() {
        return uid;
    }

    /**
     * Null until the adapter has loaded the avatar.
     */
    public Bitmap getFoto() {
        return foto;
    }

    public void setFoto(Bitmap foto) {
        this.foto = foto;
    }
}
