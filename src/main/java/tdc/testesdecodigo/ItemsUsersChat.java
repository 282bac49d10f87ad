package tdc.testesdecodigo;

import android.graphics.Bitmap;

/**
 * One conversation of the chat list: the partner, the last message (already prefixed "Tu: " or
 * shown as "Imagem") and its times, all in epoch seconds.
 */
class ItemsUsersChat {
    private String uid;
    private String name;
    private String gender;
    private String message;
    private int millis;
    private int lastactive;
    private String readDate;
    private int messageDate;
    private boolean mySelf;
    private boolean admin;
    private boolean mod;
    private boolean premium;
    private Bitmap foto;

    /**
     * uid, name, gender, lastactive and the flags are the partner's. millis is the server's time
     * when the list was read; readDate "0" means the last message is unread; mySelf says the last
     * message was mine.
     */
    ItemsUsersChat(String uid, String name, String gender, String message, int millis, int lastactive, String readDate, int messageDate, boolean mySelf, boolean isAdmin, boolean isMod, boolean isPremium) {
        this.uid = uid;
        this.name = name;
        this.gender = gender;
        this.message = message;
        this.millis = millis;
        this.lastactive = lastactive;
        this.readDate = readDate;
        this.messageDate = messageDate;
        this.mySelf = mySelf;
        admin = isAdmin;
        mod = isMod;
        premium = isPremium;
    }

    public String getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGender() {
        return gender;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getMillis() {
        return millis;
    }

    public void setMillis(int millis) {
        this.millis = millis;
    }

    public int getLastactive() {
        return lastactive;
    }

    public void setLastactive(int lastactive) {
        this.lastactive = lastactive;
    }

    public String getReadDate() {
        return readDate;
    }

    public void setReadDate(String readDate) {
        this.readDate = readDate;
    }

    public int getMessageDate() {
        return messageDate;
    }

    public void setMessageDate(int messageDate) {
        this.messageDate = messageDate;
    }

    public boolean isMySelf() {
        return mySelf;
    }

    public void setMySelf(boolean mySelf) {
        this.mySelf = mySelf;
    }

    public boolean isAdmin() {
        return admin;
    }

    public boolean isMod() {
        return mod;
    }

    public boolean isPremium() {
        return premium;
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
