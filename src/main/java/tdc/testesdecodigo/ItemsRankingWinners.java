package tdc.testesdecodigo;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * One past winner of the premium ranking: the user, the month and year won, the approved-exam
 * count and, once loaded, the avatar.
 */
class ItemsRankingWinners {
    private String nome;
    private String mes;
    private String ano;
    private String id;
    private String aprovados;
    private int lastactive;
    private int millis;
    private String mod;
    private String premium;
    private Bitmap foto;

    /**
     * gender and ctx are accepted to match the caller; the row does not show them.
     */
    ItemsRankingWinners(String nome, String gender, String mes, String ano, String id, String aprovados, int lastactive, int millis, String mod, String premium, Context ctx) {
        this.nome = nome;
        this.mes = mes;
        this.ano = ano;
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

    public String getMes() {
        return mes;
    }

    public String getAno() {
        return ano;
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
