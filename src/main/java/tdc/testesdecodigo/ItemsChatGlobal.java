/*
 * Holds one public chat message, with the same like handling as ItemsChat plus a display name, a
 * deleted marker, a banned flag and an optional native ad slot. The main constructor turns an
 * empty or "null" likedby into "[]". It then counts the entries as likes and sets liked if any
 * entry's "uid" equals the "uid" in the given preferences. The boolean constructor makes a footer
 * item whose other fields keep their defaults. Ad fields are set only through their setters.
 */
package tdc.testesdecodigo;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.android.gms.ads.nativead.NativeAd;

import org.json.JSONArray;
import org.json.JSONException;

class ItemsChatGlobal {

    private boolean isFooter;

    private String id;
    private String imageurl;
    private String user;
    private String name;
    private Bitmap image;
    private int date;
    private int millis;
    private int lastactive;
    private boolean premium;
    private String message;
    /**
     * Kept as a string and replaceable through setDeleted, unlike the boolean flags.
     */
    private String deleted;
    private boolean hasImage;
    private Bitmap img;
    private boolean notSent;
    private boolean banned;

    private int likes;
    private boolean liked;
    private String likedbyJson;

    /**
     * Native ad for this item, null until setUnifiedNativeAd is called. adLoaded is a separate
     * flag and is not derived from whether ad is set.
     */
    private NativeAd ad;
    private boolean adLoaded;

    ItemsChatGlobal(String id, String imageurl, String user, String name, int date, int millis, int lastactive, boolean premium, String message, String deleted, boolean hasImage, boolean notSent, boolean banned, String likedby, SharedPreferences prefsPerfil) {
        this.id = id;
        this.imageurl = imageurl;
        this.user = user;
        this.name = name;
        this.date = date;
        this.millis = millis;
        this.lastactive = lastactive;
        this.premium = premium;
        this.message = message;
        this.deleted = deleted;
        this.hasImage = hasImage;
        this.notSent = notSent;
        this.banned = banned;

        // For example, "null" becomes "[]", giving likes 0 and liked false.
        likedbyJson = (likedby.equals("") || likedby.equals("null")) ? "[]" : likedby;

        try {
            JSONArray jsonArray = new JSONArray(likedbyJson);
            // Counted before the loop, so a failure on a later entry keeps the full count.
            likes = jsonArray.length();

            for(int i=0; i<jsonArray.length(); i++) {
                if(jsonArray.getJSONObject(i).getString("uid").equals(prefsPerfil.getString("uid","null"))) {
                    liked = true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("fodase","Erro: " + e.toString());
        }
    }

    /**
     * Footer items have no message data; all other fields stay null, 0 or false.
     */
    ItemsChatGlobal(boolean isFooter){
        this.isFooter = isFooter;
    }

    boolean isFooter() {
        return isFooter;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageurl;
    }

    public String getUser() {
        return user;
    }

    public String getName() {
        return name;
    }

    public Bitmap getFoto(){
        return image;
    }

    public int getDate(){
        return date;
    }

    public int getMillis(){
        return millis;
    }

    public int getLastActive(){
        return lastactive;
    }

    public boolean getPremium() { return premium; }

    public String getMessage(){
        return message;
    }

    public String getDeleted() {
        return deleted;
    }

    Bitmap getImg() {
        return img;
    }

    boolean hasImage(){
        return hasImage;
    }

    boolean notSent(){
        return notSent;
    }

    boolean getBanned(){
        return banned;
    }

    Integer getLikes() {
        return likes;
    }

    boolean getLiked() {
        return liked;
    }

    String getLikedByJson(){
        return likedbyJson;
    }

    /**
     * Replaces only the stored JSON; likes and liked keep their values until setLikes or setLiked
     * is called.
     */
    public void setLikedByJson(String likedbyJson){
        this.likedbyJson = likedbyJson;
    }

    public void setDate(int date){
        this.date = date;
    }

    public void setMillis(int millis){
        this.millis = millis;
    }

    public void setId(String id){
        this.id = id;
    }

    public void setImageUrl(String imageurl){
        this.imageurl = imageurl;
    }

    void setImg(Bitmap img){
        this.img = img;
    }

    void setFoto(Bitmap image){
        this.image = image;
    }

    void setNotSent(boolean notSent){ this.notSent = notSent; }

    void setMessage(String message){
        this.message = message;
    }

    void setDeleted(String deleted){
        this.deleted = deleted;
    }

    void setBanned(boolean banned){
        this.banned = banned;
    }

    void setLikes(int likes) {
        this.likes = likes;
    }

    void setLiked(boolean liked) {
        this.liked = liked;
    }

    /**
     * False until setAdLoaded(true) is called; nothing in this class sets it.
     */
    boolean adLoaded(){
        return adLoaded;
    }

    public void setAdLoaded(boolean adLoaded){
        this.adLoaded = adLoaded;
    }

    NativeAd unifiedNativeAd(){
        return ad;
    }

    public void setUnifiedNativeAd(NativeAd ad){
        this.ad = ad;
    }

}
