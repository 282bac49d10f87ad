/*
 * Holds one forum row: a header or footer placeholder, a topic summary, or a full post or reply
 * with author flags, like data and an optional native ad slot. The full constructor turns "true"
 * strings into booleans. It also parses the liked-by JSON into a like count, a liked-by-me flag
 * and a list of display names, matching each entry against the "uid" stored in the given
 * SharedPreferences. Bitmaps, ad state, likes, block, ban, highlight and expansion can be changed
 * later through setters, and these setters do not update the related like fields.
 */
package tdc.testesdecodigo;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.android.gms.ads.nativead.NativeAd;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ItemsTopics {
    private String id;
    private String imageurl;
    private String userid;
    private String nome;
    private String pergunta;
    private String respostas, views;
    private int date;
    private int millis;
    private int lastactive;
    private boolean liked;
    private String likedbyJson;
    private int likes;
    private boolean adLoaded;
    private boolean image;
    private boolean admin, mod;
    private boolean premium;
    private boolean bloqueado;
    private boolean bloqueado_mod;
    private boolean bann;
    private Bitmap img;
    private Bitmap foto;
    private String titulo;
    private String gender;
    private boolean expanded;
    private boolean isreply;
    private String parentid;
    private boolean isHeader;
    private boolean isFooter;
    private boolean highlighted;
    private int forumrank;
    private NativeAd ad;
    /**
     * Names of the users who liked the post, in array order, with "Tu" at index 0 when the current
     * user is among them. Only the full constructor fills it.
     */
    public List<String> likedArray = new ArrayList<>();

    ItemsTopics(boolean isHeader, boolean isFooter) {
        this.isHeader = isHeader;
        this.isFooter = isFooter;
    }

    /**
     * Summary constructor. hasImage, bann and premium become true only for the exact text "true",
     * while admin, mod, the block flags and the like data keep their defaults.
     */
    ItemsTopics(String uid, String image, String user_uid, String nome, String pergunta, int date, int millis, int lastactive, String hasImage, String titulo, String bann, String premium) {
        this.id = uid;
        this.imageurl = image;
        this.userid = user_uid;
        this.nome = nome;
        this.pergunta = pergunta;
        this.date = date;
        this.millis = millis;
        this.lastactive = lastactive;
        this.image = hasImage.equals("true");
        this.titulo = titulo;
        this.bann = bann.equals("true");
        this.premium = premium.equals("true");
    }

    ItemsTopics(String id, String image, String userid, String nome, String admin, String mod, String bann, String gender, String premium, String pergunta, int date, String bloqueado, String bloqueado_mod, int millis, int lastactive, String likedby, String respostas, String img, String views, int forumrank, SharedPreferences prefs, String isreply, String parentid, boolean highlighted) {
        this.id = id;
        this.imageurl = image;
        this.userid = userid;
        this.nome = nome;
        this.pergunta = pergunta;
        this.date = date;
        this.millis = millis;
        this.lastactive = lastactive;
        this.bloqueado = bloqueado.equals("true");
        this.bloqueado_mod = bloqueado_mod.equals("true");
        this.admin = admin.equals("true");
        this.mod = mod.equals("true");
        this.bann = bann.equals("true");
        this.gender = gender;
        this.premium = premium.equals("true");
        // isreply arrives as a string; an empty one marks a nested reply.
        this.isreply = isreply.equals("");
        this.parentid = parentid;
        this.highlighted = highlighted;

        this.respostas = respostas;
        this.image = img.equals("true");
        this.views = views;
        this.forumrank = forumrank;

        // An empty string is replaced by "[]" so the parse below succeeds with zero likes, and
        // getLikedByJson then returns "[]" rather than "".
        if (likedby.equals(""))
            likedby = "[]";

        this.likedbyJson = likedby;

        try {
            JSONArray array = new JSONArray(likedby);
            // likes is set from the array length before the loop, so it still holds the full count
            // if a later entry fails to parse.
            likes = array.length();

            for (int f = 0; f < array.length(); f++) {
                JSONObject obj = array.getJSONObject(f);
                // With the default "null", an entry matches only when prefs has no uid stored and
                // the entry's uid is the literal text "null". Example: with stored uid "u2" and
                // entries for "u1" (nome "N1") and "u2", liked becomes true and likedArray ends as
                // ["Tu", "N1"].
                if (obj.getString("uid").equals(prefs.getString("uid", "null"))) {
                    liked = true;
                    likedArray.add(0, "Tu");
                } else {
                    likedArray.add(obj.getString("nome"));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("fodase", "Erro: " + e.toString());
        }
    }

    boolean isHeader() {
        return isHeader;
    }

    public boolean isFooter() {
        return isFooter;
    }

    boolean adLoaded() {
        return adLoaded;
    }

    public void setAdLoaded(boolean adLoaded) {
        this.adLoaded = adLoaded;
    }

    NativeAd unifiedNativeAd() {
        return ad;
    }

    public void setUnifiedNativeAd(NativeAd ad) {
        this.ad = ad;
    }

    public String getId() {
        return id;
    }

    public String getImageUrl() {
        return imageurl;
    }

    String getUser() {
        return userid;
    }

    public String getNome() {
        return nome;
    }

    public String getPergunta() {
        return pergunta;
    }

    public int getDate() {
        return date;
    }

    /**
     * Reports blocked when either the user-level or the moderator-level flag is set. setBloqueado
     * changes only the user-level flag, so a moderator block still shows.
     */
    public boolean getBloqueado() {
        return bloqueado_mod || bloqueado;
    }

    boolean getBloqueadomod() {
        return bloqueado_mod;
    }

    public boolean getBanned() {
        return bann;
    }

    boolean getAdmin() {
        return admin;
    }

    boolean getMod() {
        return mod;
    }

    int getMillis() {
        return millis;
    }

    int getLastactive() {
        return lastactive;
    }

    public Bitmap getFoto() {
        return foto;
    }

    public Bitmap getImg() {
        return img;
    }

    Integer getLikes() {
        return likes;
    }

    boolean getLiked() {
        return liked;
    }

    String getViews() {
        return views;
    }

    public String getRespostas() {
        return respostas;
    }

    boolean getImage() {
        return image;
    }

    String getGender() {
        return gender;
    }

    int getForumRank() {
        return forumrank;
    }

    boolean getPremium() {
        return premium;
    }

    public void setFoto(Bitmap foto) {
        this.foto = foto;
    }

    public void setImg(Bitmap img) {
        this.img = img;
    }

    public void setBloqueado(boolean bloqueado) {
        this.bloqueado = bloqueado;
    }

    /**
     * Updates the count alone; liked, likedArray and the stored JSON are not recomputed.
     */
    void setLikes(int likes) {
        this.likes = likes;
    }

    void setLiked(boolean liked) {
        this.liked = liked;
    }

    public void setBann(boolean bann) {
        this.bann = bann;
    }

    String getLikedByJson() {
        return this.likedbyJson;
    }

    /**
     * Replaces only the stored text; likes, liked and likedArray keep their values.
     */
    public void setLikedByJson(String s) {
        this.likedbyJson = s;
    }

    String getTitulo() {
        return titulo;
    }

    boolean getExpanded() {
        return expanded;
    }

    /**
     * Flips the flag on each call rather than setting it.
     */
    void setExpanded() {
        expanded = !expanded;
    }

    boolean isReply() {
        return isreply;
    }

    String getParentid() {
        return parentid;
    }

    boolean getHighlighted() {
        return highlighted;
    }

    void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }
}
