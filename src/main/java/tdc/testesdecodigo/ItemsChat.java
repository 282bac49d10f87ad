/*
 * Holds one chat message: sender, timestamps, text, attachment and send flags, plus like data. The
 * main constructor normalizes the likedby JSON, counts its entries as likes and sets liked when an
 * entry's "uid" matches the "uid" stored in the given preferences. The boolean constructor builds
 * a footer placeholder whose other fields stay at their defaults. Later setters change likes,
 * liked and likedbyJson independently; none of them recounts from the JSON.
 */
package tdc.testesdecodigo;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

class ItemsChat {

    private boolean isFooter;

    private String id;
    private String imageurl;
    private String user;
    /**
     * Exposed through getFoto and setFoto, while img below is exposed through getImg and setImg;
     * hasImage is set only by the constructor.
     */
    private Bitmap image;
    private int date;
    private int millis;
    private int lastactive;
    private boolean premium;
    private String message;
    private boolean hasImage;
    private int readDate;
    private Bitmap img;
    private boolean notSent;

    private int likes;
    private boolean liked;
    private String likedbyJson;

    ItemsChat(String id, String imageurl, String user, int date, int millis, String message, int readDate, boolean hasImage, boolean notSent, int lastactive, boolean premium, String likedby, SharedPreferences prefsPerfil) {
        this.id = id;
        this.imageurl = imageurl;
        this.user = user;
        this.date = date;
        this.millis = millis;
        this.message = message;
        this.hasImage = hasImage;
        this.readDate = readDate;
        this.notSent = notSent;
        this.premium = premium;
        this.lastactive = lastactive;

        // An empty string or "null" becomes "[]", so such a message parses to 0 likes and not
        // liked.
        likedbyJson = (likedby.equals("") || likedby.equals("null")) ? "[]" : likedby;

        try {
            JSONArray jsonArray = new JSONArray(likedbyJson);
            // likes is set before the loop, so a bad entry later in the array still leaves the
            // full count.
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
     * Footer rows carry no message, so getId, getMessage and the other getters return null, 0 or
     * false.
     */
    ItemsChat(boolean isFooter){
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

    public Bitmap getFoto(){
        return image;
    }

    public int getDate(){
        return date;
    }

    public int getMillis(){
        return millis;
    }

    public boolean getPremium() { return premium; }

    public int getLastActive(){
        return lastactive;
    }

    public String getMessage(){
        return message;
    }

    int getReadDate(){
        return readDate;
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

    /**
     * Returns the count boxed as an Integer.
     */
    Integer getLikes() {
        return likes;
    }

    boolean getLiked() {
        return liked;
    }

    String getLikedByJson(){
        return likedbyJson;
    }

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

    void setNotSent(boolean notSent) {
        this.notSent = notSent;
    }

    void setLikes(int likes) {
        this.likes = likes;
    }

    void setLiked(boolean liked) {
        this.liked = liked;
    }
}
