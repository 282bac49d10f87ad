/*
 * Holds one row of a challenge list: either a header placeholder or a challenge between a sender
 * and a receiver. Each side has its own premium flag, chosen answers and correct counts, all kept
 * as the strings they arrive in. The three constructors fill different subsets of fields, and any
 * field a constructor leaves unset keeps its Java default. Boolean-like fields stay as text and
 * become booleans only when their getters are called. The photo is attached afterwards through
 * setFoto.
 */
package tdc.testesdecodigo;

import android.graphics.Bitmap;

import org.json.JSONArray;
import org.json.JSONException;

class ItemsDesafios {
    private String nome;
    private String uid;
    private String sender_premium, receiver_premium;
    private String mod;
    private String nodesafio;
    private String sender_user_id, receiver_user_id;
    private int lastactive;
    private int millis;
    private int date;
    private Bitmap foto;
    private String sender_chosen;
    private String receiver_chosen;
    private String desafiopoints;
    private String category;
    private String questions;
    private String sender_corrects, receiver_corrects;
    private int questionsCount;
    private boolean isHeader;

    /**
     * A header row carries no data, so every other field stays null, zero or false.
     */
    ItemsDesafios(boolean isHeader) {
        this.isHeader = isHeader;
    }

    /**
     * Sets only the name, sender premium flag, mod, nodesafio, the two times and uid. Receiver
     * fields, questions and questionsCount keep their defaults.
     */
    ItemsDesafios(String nome, String premium, String mod, String nodesafio, int lastactive, int millis, String uid) {
        this.uid = uid;
        this.nome = nome;
        sender_premium = premium;
        this.mod = mod;
        this.nodesafio = nodesafio;
        this.lastactive = lastactive;
        this.millis = millis;
    }

    ItemsDesafios(String id, String nome, String premium_sender, String premium_receiver, String mod, int lastactive, int millis, String senderUserId, String receiverUserId, int date, String category, String questions, String chosensender, String chosenreceiver, String desafiopoints, String corrects_sender, String corrects_receiver) {
        sender_user_id = senderUserId;
        receiver_user_id = receiverUserId;

        uid = id;
        this.nome = nome;
        sender_premium = premium_sender;
        receiver_premium = premium_receiver;
        this.mod = mod;
        this.lastactive = lastactive;
        this.category = category;
        this.date = date;
        this.questions = questions;
        receiver_chosen = chosenreceiver;
        sender_chosen = chosensender;
        this.desafiopoints = desafiopoints;
        this.millis = millis;
        sender_corrects = corrects_sender;
        receiver_corrects = corrects_receiver;

        // questionsCount is the number of top-level JSON array entries, so "[{...},{...},{...}]"
        // gives 3. Text that is not a JSON array is logged and leaves the count at 0.
        try {
            questionsCount = new JSONArray(questions).length();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    boolean isHeader() {
        return isHeader;
    }

    public String getNome() {
        return nome;
    }

    public String getSenderCorrects() {
        return sender_corrects;
    }

    public String getReceiverCorrects() {
        return receiver_corrects;
    }

    public String getSenderUserId() {
        return sender_user_id;
    }

    public String getReceiverUserId() {
        return receiver_user_id;
    }

    public String getUId() {
        return uid;
    }

    public String getCategory() {
        return category;
    }

    public String getQuestions() {
        return questions;
    }

    public int getQuestionsCount() {
        return questionsCount;
    }

    public String getSenderChosen() {
        return sender_chosen;
    }

    public String getReceiverChosen() {
        return receiver_chosen;
    }

    /**
     * Only the exact, case-sensitive text "true" counts as premium, so "True" or "1" gives false.
     * The same rule holds for isPremiumReceiver, isMod and noDesafio.
     */
    public boolean isPremiumSender() {
        return sender_premium.equals("true");
    }

    public boolean isPremiumReceiver() {
        return receiver_premium.equals("true");
    }

    public boolean isMod() {
        return mod.equals("true");
    }

    public boolean noDesafio() {
        return nodesafio.equals("true");
    }

    public int getLastactive() {
        return lastactive;
    }

    public int getMillis() {
        return millis;
    }

    public int getDate() {
        return date;
    }

    public Bitmap getFoto() {
        return foto;
    }

    public String getPontos() {
        return desafiopoints;
    }

    public void setFoto(Bitmap foto) {
        this.foto = foto;
    }
}
