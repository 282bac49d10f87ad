/*
 * Builds one user-profile page per JSONArray for a ViewPager, inflating the profile dialog layout
 * and filling it from the first JSON object of that page's array. instantiateItem reads the
 * category first, which fixes the exam size and tint colours. It then reads the profile and
 * counters, totals the exam history, and passes the numbers to ActivityHome helpers for the
 * percentages and the preparation bar. Several fields are overwritten on each instantiateItem call
 * and read later by the message and report button listeners. The activity is expected to be an
 * ActivityHome, since strings, parsing, rates and navigation go through activityMain.
 */
package tdc.testesdecodigo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ViewPagerAdapterUserInfo extends PagerAdapter{
    /**
     * Exam-history totals for the page being built; the inner try of instantiateItem sets them
     * again for each page before they are used.
     */
    private int totalExams;
    private int lastAproved;
    private int lastWrongQuestions;
    private Activity activity;
    /**
     * One array per page; only element 0 of each array is read, and it holds the profile fields as
     * strings.
     */
    private JSONArray[] arr;
    /**
     * Shared by all pages; when null, the layout's own image stays.
     */
    private Bitmap foto;
    private ActivityHome activityMain;
    /**
     * Used when "categoria" cannot be read: that page then falls back to "B".
     */
    private String categoria = "B";
    /**
     * Starts from the constructor flag. A page whose profile has "nochat" set to "true" sets it to
     * false, and nothing sets it back to true afterwards.
     */
    private boolean showChaticon;
    /**
     * Profile values of the most recently built page, written in instantiateItem and read when the
     * message or report button is clicked.
     */
    private String s_nome = "";
    private String s_uid = "";
    private String s_lastactive = "";
    private String s_millis = "";
    private boolean s_isMod = false;
    private String s_gender = "";
    private boolean s_premium = false;

    ViewPagerAdapterUserInfo(Activity activity, JSONArray[] arr, Bitmap foto, boolean showChaticon) {
        this.activity = activity;
        this.arr = arr;
        this.foto = foto;
        this.showChaticon = showChaticon;
    }

    @Override
    public int getCount() {
        // One page per array; an empty array gives an empty pager.
        return arr.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the inflated layout itself as the key, so an identity comparison
        // matches a page to its view.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // These counters are assigned and used only inside the outer try, so they need no
        // defaults; lastactive and millis are read after that block and start at 0.
        int erradas;
        int aprovados;
        int reprovados;
        int time;
        int certas;
        int vistas;
        int perguntas;
        // number of questions in an exam of this category
        int perguntasExame;
        int lastactive = 0;
        int millis = 0;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.dialog_userprofile, container, false);

        // Set here rather than in the constructor; every helper call below goes through it.
        if(activity instanceof ActivityHome) activityMain = (ActivityHome) activity;
        try {
            categoria = arr[position].getJSONObject(0).getString("categoria");
        } catch (JSONException e) {
            // not the previous page's category
            categoria = "B";
            e.printStackTrace();
            Log.d("fodase", "Erro :" + e.toString());
        }

        final TextView categoria_text = layout.findViewById(R.id.categoria);
        CircleImageView imgvw = layout.findViewById(R.id.foto);
        ImageView online = layout.findViewById(R.id.online);
        final TextView nome = layout.findViewById(R.id.nome);
        final TextView cargo = layout.findViewById(R.id.cargo);
        final TextView premium = layout.findViewById(R.id.premium);
        ImageView premiumBadge = layout.findViewById(R.id.premiumbadge);
        final TextView distrito = layout.findViewById(R.id.distrito);
        final TextView vistas_text = layout.findViewById(R.id.vistas);
        final TextView certas_text = layout.findViewById(R.id.certas);
        final TextView aprovados_text = layout.findViewById(R.id.aprovados);
        final TextView tempo_text = layout.findViewById(R.id.tempo);
        final TextView preparacao_text = layout.findViewById(R.id.preparacaoTxt);
        final ProgressBar preparacao = layout.findViewById(R.id.preparacao);
        CircularProgressBar progressBar1 = layout.findViewById(R.id.progressBar1);
        CircularProgressBar progressBar2 = layout.findViewById(R.id.progressBar2);
        CircularProgressBar progressBar3 = layout.findViewById(R.id.progressBar3);
        CircularProgressBar progressBar4 = layout.findViewById(R.id.progressBar4);
        final TextView text1 = layout.findViewById(R.id.text1);
        final TextView text2 = layout.findViewById(R.id.text2);
        final TextView text3 = layout.findViewById(R.id.text3);
        final TextView text4 = layout.findViewById(R.id.text4);
        ImageButton enviarmsg_btn = layout.findViewById(R.id.message);
        ImageButton reportuser_btn = layout.findViewById(R.id.report);

        // Exam size and colours depend on the category, so this switch must run after the category
        // has been read. A to D set 20, 40, 50 and 50 questions and tint the bar and the four
        // rings with the category colour; any other value uses 40 and keeps the layout's colours.
        categoria_text.setVisibility(View.VISIBLE);
        switch (categoria) {
            case "A":
                perguntasExame = 20;
                preparacao.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(activityMain, R.color.catA)));
                progressBar1.setProgressColor(ContextCompat.getColor(activityMain, R.color.catA));
                progressBar2.setProgressColor(ContextCompat.getColor(activityMain, R.color.catA));
                progressBar3.setProgressColor(ContextCompat.getColor(activityMain, R.color.catA));
                progressBar4.setProgressColor(ContextCompat.getColor(activityMain, R.color.catA));
                break;
            case "B":
                perguntasExame = 40;
                preparacao.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(activityMain, R.color.catB)));
                progressBar1.setProgressColor(ContextCompat.getColor(activityMain, R.color.catB));
                progressBar2.setProgressColor(ContextCompat.getColor(activityMain, R.color.catB));
                progressBar3.setProgressColor(ContextCompat.getColor(activityMain, R.color.catB));
                progressBar4.setProgressColor(ContextCompat.getColor(activityMain, R.color.catB));
                break;
            case "C":
                perguntasExame = 50;
                preparacao.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(activityMain, R.color.catC)));
                progressBar1.setProgressColor(ContextCompat.getColor(activityMain, R.color.catC));
                progressBar2.setProgressColor(ContextCompat.getColor(activityMain, R.color.catC));
                progressBar3.setProgressColor(ContextCompat.getColor(activityMain, R.color.catC));
                progressBar4.setProgressColor(ContextCompat.getColor(activityMain, R.color.catC));
                break;
            case "D":
                perguntasExame = 50;
                preparacao.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(activityMain, R.color.catD)));
                progressBar1.setProgressColor(ContextCompat.getColor(activityMain, R.color.catD));
                progressBar2.setProgressColor(ContextCompat.getColor(activityMain, R.color.catD));
                progressBar3.setProgressColor(ContextCompat.getColor(activityMain, R.color.catD));
                progressBar4.setProgressColor(ContextCompat.getColor(activityMain, R.color.catD));
                break;
            default:
                perguntasExame = 40;
                break;
        }

        // Any missing key stops the rest of this block and leaves later views unfilled; the photo,
        // online dot, category label and buttons below are still set.
        try {
            s_nome = arr[position].getJSONObject(0).getString("nome");
            s_uid = arr[position].getJSONObject(0).getString("id");
            s_lastactive = arr[position].getJSONObject(0).getString("lastactive");
            s_millis = arr[position].getJSONObject(0).getString("millis");
            s_isMod = arr[position].getJSONObject(0).getString("mod").equals("true");
            s_gender = arr[position].getJSONObject(0).getString("gender");
            s_premium = arr[position].getJSONObject(0).getString("premium").equals("true");

            // Only disables chat; any value other than "true" leaves the current flag as it is.
            if(arr[position].getJSONObject(0).getString("nochat").equals("true")) showChaticon = false;

            nome.setText(arr[position].getJSONObject(0).getString("nome"));
            distrito.setText(new StringBuilder().append(arr[position].getJSONObject(0).getString("distrito")).append(", ").append(activityMain.getString(R.string.country)).toString());
            // Counters arrive as strings and go through tryParse on activityMain.
            certas = activityMain.tryParse(arr[position].getJSONObject(0).getString("certas"));
            time = activityMain.tryParse(arr[position].getJSONObject(0).getString("time"));
            erradas = activityMain.tryParse(arr[position].getJSONObject(0).getString("erradas"));
            aprovados = activityMain.tryParse(arr[position].getJSONObject(0).getString("aprovados"));
            reprovados = activityMain.tryParse(arr[position].getJSONObject(0).getString("reprovados"));
            vistas = activityMain.tryParse(arr[position].getJSONObject(0).getString("vistas"));
            // Size of the category's question set in the current language, used below as the total
            // against which seen questions are rated.
            perguntas = activityMain.GetQuestion("perguntas_"+activityMain.getLanguage(), categoria).length;

            lastactive = activityMain.tryParse(arr[position].getJSONObject(0).getString("lastactive"));
            millis = activityMain.tryParse(arr[position].getJSONObject(0).getString("millis"));

            // The order sets priority: the "Administrador" name first, then moderator with a label
            // chosen by gender, then premium, then the plain black name. Only the premium branch
            // shows the premium text.
            if(s_nome.equals("Administrador")) {
                nome.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));
                cargo.setVisibility(View.GONE);
                premium.setVisibility(View.GONE);
            } else if(s_isMod) {
                premium.setVisibility(View.GONE);
                if(s_gender.equals("Feminino")) {
                    nome.setTextColor(ContextCompat.getColor(activity, R.color.mod));
                    cargo.setVisibility(View.VISIBLE);
                    cargo.setText(" · " + activityMain.getString(R.string.moderador_f));
                } else if(s_gender.equals("Masculino")) {
                    nome.setTextColor(ContextCompat.getColor(activity, R.color.mod));
                    cargo.setVisibility(View.VISIBLE);
                    cargo.setText(" · " + activityMain.getString(R.string.moderador_m));
                } else {
                    nome.setTextColor(ContextCompat.getColor(activity, R.color.mod));
                    cargo.setVisibility(View.VISIBLE);
                    cargo.setText(" · " + activityMain.getString(R.string.moderador));
                }
            } else if(s_premium) {
                nome.setTextColor(ContextCompat.getColor(activity, R.color.premium));
                cargo.setVisibility(View.GONE);
                premium.setVisibility(View.VISIBLE);
            } else {
                nome.setTextColor(ContextCompat.getColor(activity, R.color.black));
                cargo.setVisibility(View.GONE);
                premium.setVisibility(View.GONE);
            }
            // The badge follows the premium flag alone, so an admin or moderator who is also
            // premium still gets it.
            if(!s_premium) premiumBadge.setVisibility(View.GONE);
            else premiumBadge.setVisibility(View.VISIBLE);

            // Inner try: a malformed or missing exam history counts as none and does not abort the
            // rest of the page.
            try {
                // Example: "[{aprovacao:true,erradas:3},{aprovacao:false,erradas:7}]" gives 2
                // exams, 1 approved and 10 wrong answers. An empty string becomes "[]", so it
                // yields zeros without an exception.
                String exames = arr[position].getJSONObject(0).getString("exames");
                if(exames.equals("")) exames = "[]";
                JSONArray examsResult = new JSONArray(exames);
                totalExams = examsResult.length();
                lastAproved = 0;
                lastWrongQuestions = 0;
                for(int j = 0; j < examsResult.length(); j++) {
                    JSONObject obj = examsResult.getJSONObject(j);
                    if(obj.getString("aprovacao").equals("true")) lastAproved = lastAproved + 1;
                    lastWrongQuestions = lastWrongQuestions + activityMain.tryParse(obj.getString("erradas"));
                }
            } catch (JSONException e) {
                // neither the previous page's totals nor part of this history
                totalExams = 0;
                lastAproved = 0;
                lastWrongQuestions = 0;
                e.printStackTrace();
                Log.d("fodase", "Erro: " + e.toString());
            }

            certas_text.setText(""+certas);
            // Each rate is the GetTaxa result rendered as HTML with a smaller percent sign; seen
            // questions are rated against the unseen remainder perguntas - vistas.
            text2.setText(Html.fromHtml(activityMain.GetTaxa(certas, erradas)+"<small>%</small>"));
            aprovados_text.setText(""+aprovados);
            text3.setText(Html.fromHtml(activityMain.GetTaxa(aprovados, reprovados)+"<small>%</small>"));
            vistas_text.setText(""+vistas);
            text1.setText(Html.fromHtml(activityMain.GetTaxa(vistas, perguntas-vistas)+"<small>%</small>"));
            // Appends to the label already in the layout, so the text shows that label followed by
            // the value and a percent sign.
            preparacao_text.setText(preparacao_text.getText()+" "+activityMain.GetTaxaPreparacao(vistas, perguntas, lastAproved, lastWrongQuestions, perguntasExame, totalExams)+"%");
            // Integer division shows time in whole hours, so 7199 shows as 1.
            text4.setText(Html.fromHtml(time/3600+"<small>h</small>"));
            tempo_text.setText(activityMain.getString(R.string.hr));

            // Uses the same arguments as the text above; the result is truncated with intValue and
            // animated from 0 over 1000 ms, slowing toward the end.
            ProgressBarAnimation anim = new ProgressBarAnimation(preparacao, 0, activityMain.GetTaxaPreparacao(vistas, perguntas, lastAproved, lastWrongQuestions, perguntasExame, totalExams).intValue());
            anim.setDuration(1000);
            anim.setInterpolator(new DecelerateInterpolator());
            preparacao.startAnimation(anim);

            // Each ring uses a 0 to 100 scale and a width of 10, and gets the same rate as its
            // text.
            progressBar1.setMax(100);
            progressBar1.setWidth(10);
            progressBar1.setProgress(activityMain.GetTaxa(vistas, perguntas-vistas));
            progressBar2.setMax(100);
            progressBar2.setWidth(10);
            progressBar2.setProgress(activityMain.GetTaxa(certas, erradas));
            progressBar3.setMax(100);
            progressBar3.setWidth(10);
            progressBar3.setProgress(activityMain.GetTaxa(aprovados, reprovados));
            progressBar4.setMax(100);
            progressBar4.setWidth(10);
            // Time is rated against the rest of 360000, which is 100 times the 3600 used for whole
            // hours above.
            progressBar4.setProgress(activityMain.GetTaxa(time, 360000-time));
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("fodase", "Erro: " + e.toString());
        }

        if(foto != null) imgvw.setImageBitmap(foto);

        // Online when lastactive is at most 120 behind millis: 1000 against 1100 shows the dot,
        // and 1000 against 1200 hides it. If parsing stopped before these were read, both are 0
        // and the dot shows.
        if(lastactive+120 >= millis) online.setVisibility(View.VISIBLE);
        else online.setVisibility(View.GONE);

        // Uses the fallback "B" when the category could not be read.
        categoria_text.setText("Categoria " + categoria);

        // Hidden on the user's own profile, when the stored profile name is empty, or when chat is
        // turned off. Otherwise a click opens ActivityChat with the name, uid, activity times,
        // moderator flag and gender as extras.
        if(activityMain.prefsPerfil.getString("uid", "").equals(s_uid) || activityMain.prefsPerfil.getString("nome", "").equals("") || !showChaticon) enviarmsg_btn.setVisibility(View.GONE);
        enviarmsg_btn.setOnClickListener(view -> {
            Intent it = new Intent(activity, ActivityChat.class);
            it.putExtra("name", s_nome);
            it.putExtra("uid", s_uid);
            it.putExtra("lastactive", s_lastactive);
            it.putExtra("millis", s_millis);
            it.putExtra("isMod", s_isMod);
            it.putExtra("gender", s_gender);
            activityMain.GoToActivity(it, false);
        });
        // Reports the user by uid through activityMain.
        reportuser_btn.setOnClickListener(view -> activityMain.ReportUser(s_uid));

        // PagerAdapter expects the adapter to add the page to the container itself; the returned
        // view is the key checked in isViewFromObject.
        container.addView(layout);
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view added in instantiateItem, since the object is that view.
        container.removeView((View) object);
    }
}
