package tdc.testesdecodigo;

import android.content.Context;

/**
 * One past winner of the premium ranking: a ranking row with the month and year won instead of a place.
 */
class ItemsRankingWinners extends ItemsRanking {
    private String mes;
    private String ano;

    ItemsRankingWinners(String nome, String gender, String mes, String ano, String id, String aprovados, int lastactive, int millis, String mod, String premium, Context ctx) {
        super(nome, gender, "", id, aprovados, lastactive, millis, mod, premium, ctx);
        this.mes = mes;
        this.ano = ano;
    }

    public String getMes() {
        return mes;
    }

    public String getAno() {
        return ano;
    }
}
