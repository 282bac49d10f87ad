package tdc.testesdecodigo;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * One row of a ranking: the user, their 1-based place and approved-exam count, and, once loaded,
 * the avatar.
 */
class ItemsRanking {
    private String nome;
    private String posicao;
    private String id;
    private String aprovados;
    private int lastactive;
    private int millis;
    private String mod;
    private String premium;
    private Bitmap foto;

    /**
     * gender and ctx are accepted to match the callers; the row does not show them.
     */
    ItemsRanking(String nome, String gender, String posicao, String id, String aprovados, int lastactive, int millis, String mod, String premium, Context ctx) {
        this.nome = nome;
        this.posicao = posicao;
        this.id = id;
        this.aprovados = aprovados;
        this.lastactive = lastactive;
        this.millis = millis;
        this.mod = mod;
        this.premium = premium;
    }

    public String getNome() {
        return nome;
    }

    public String getPosicao() {
        return posicao;
    }

    public String getId() {
        return id;
    }

    public String getAprovados() {
        return aprovados;
    }

    public int getLastactive() {
        return lastactive;
    }

    public int getMillis() {
        return millis;
    }

    /**
     * Flags arrive as strings; only the exact "true" counts.
     */
    public boolean isMod() {
        return mod.equals("true");
    }

    public boolean isPremium() {
        return premium.equals("true");
    }

    /**
     * Null until the avatar has been loaded.
     */
    public Bitmap getFoto() {
        return foto;
    }

    public void setFoto(Bitmap foto) {
        this.foto = foto;
    }
}
