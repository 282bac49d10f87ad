/*
 * Adapts a list of ItemsDesafios to a RecyclerView: items flagged as header get a header row, and
 * every other item gets the one row layout picked by the type passed to the constructor. Binding
 * reads the item at each position, then colours names and photo borders from its mod and premium
 * flags. When an item has no photo yet, binding loads one from the profiles URL and stores the
 * bitmap back into that item, so later binds reuse it. Taps go to the host ActivityHome's
 * GetUserInfo or to the OnClickDesafiarListener, and both look up the item by the row's position
 * at tap time. Result rows compare both players' correct counts and use the stored "uid"
 * preference to choose win, loss or draw and which side shows the current user's own photo.
 */
package tdc.testesdecodigo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

class AdapterDesafios extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used to inflate layouts and to start image loads. Every non-header bind also goes through
     * activityMain, so in practice this must be an ActivityHome.
     */
    private Activity context;
    /**
     * Backing list, shared with the caller by reference. Binding writes downloaded photos into its
     * items through setFoto.
     */
    private List<ItemsDesafios> filteredData;
    /**
     * Receives the row position when the row's action button (challenge, accept or view test) is
     * tapped.
     */
    private OnClickDesafiarListener mOnClickDesafiarListener;
    /**
     * May be null; when it is set, the header holder hands it the freshly inflated header view.
     */
    private final OnCreateHeader mCreateHeader;
    /**
     * View type used for every non-header row: 1 active users, 2 launched challenges, 3 pending
     * challenges, 4 results.
     */
    private int type;
    /**
     * Set only when the context is an ActivityHome. It supplies colours, strings, time formatting,
     * tryParse, the profile preferences and image transitions.
     */
    private ActivityHome activityMain;
    /**
     * Current user's own picture, drawn on the current user's side of every result row.
     */
    private Bitmap myPhoto;
    /**
     * Holds only the most recent Picasso target; each target is also tagged onto its own image
     * view.
     */
    private Target target;

    AdapterDesafios(Activity context, List<ItemsDesafios> filteredData, OnClickDesafiarListener onClickDesafiarListener, OnCreateHeader mCreateHeader, int type, Bitmap myPhoto) {
        this.filteredData = filteredData;
        this.myPhoto = myPhoto;
        this.context = context;
        this.mOnClickDesafiarListener = onClickDesafiarListener;
        this.mCreateHeader = mCreateHeader;
        this.type = type;
        if (context instanceof ActivityHome) {
            this.activityMain = (ActivityHome) context;
        }
    }

    /**
     * Headers always report type 0, so the header layout works with any row type. For example,
     * with type 3 a list of [header, item, item] yields types 0, 3, 3.
     */
    @Override
    public int getItemViewType(int position) {
        if (filteredData.get(position).isHeader()) {
            return 0;
        } else {
            return type;
        }
    }

    /**
     * Maps the view type to a layout and its holder: 0 header, 1 active users, 2 launched
     * challenges, 3 pending challenges, 4 results.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_desafiosresultadosheader, parent, false);
            return new ViewHolderHeader(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_desafiosutilizadoresactivos, parent, false);
            return new ViewHolderUtilizadoresActivos(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_desafioslancados, parent, false);
            return new ViewHolderDesafiosLancados(view);
        } else if (viewType == 3) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_desafiospendentes, parent, false);
            return new ViewHolderDesafiosPendentes(view);
        } else if (viewType == 4) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_desafiosresultados, parent, false);
            return new ViewHolderDesafiosResultados(view);
        }
        return null;
    }

    /**
     * The holder's class, not the position, picks the branch. Each branch sets every view it uses
     * on both sides of each condition, so a recycled holder never keeps an earlier item's colour,
     * border or visibility.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ViewHolderUtilizadoresActivos) {
            final ViewHolderUtilizadoresActivos _holder = (ViewHolderUtilizadoresActivos) holder;
            // Listeners are set again on every bind. Each one reads getLayoutPosition when tapped,
            // so it resolves the item the row shows at that moment.
            _holder.itemClick();

            _holder.desafiarClick();

            _holder.nome.setText(filteredData.get(position).getNome());

            // The id must be in uid before LoadImage runs, because the load callback compares this
            // text with the requested id to tell whether the view still shows the same user.
            _holder.uid.setText(filteredData.get(position).getUId());

            // A null photo means none has been fetched for this item yet; a cached bitmap is drawn
            // at once with no request.
            if (filteredData.get(position).getFoto() == null) {
                LoadImage(position, _holder.image, _holder.uid, filteredData.get(position).getUId());
            } else {
                _holder.image.setImageBitmap(filteredData.get(position).getFoto());
            }

            // Premium users get a 5-pixel premium-coloured border; everyone else gets width 0,
            // which clears any border left by a recycled row.
            if (filteredData.get(position).isPremiumSender()) {
                _holder.image.setBorderColor(ContextCompat.getColor(activityMain, R.color.premium));
                _holder.image.setBorderWidth(5);
            } else {
                _holder.image.setBorderWidth(0);
            }

            // Name colour priority is mod, then premium, then black. A user who is both mod and
            // premium shows the mod colour.
            if (filteredData.get(position).isMod()){
                _holder.nome.setTextColor(ContextCompat.getColor(activityMain, R.color.mod));
            }
            else if (filteredData.get(position).isPremiumSender()){
                _holder.nome.setTextColor(ContextCompat.getColor(activityMain, R.color.premium));
            } else {
                _holder.nome.setTextColor(ContextCompat.getColor(activityMain, R.color.black));
            }

            if (filteredData.get(position).isPremiumSender()){
                _holder.premium.setVisibility(View.VISIBLE);
            } else {
                _holder.premium.setVisibility(View.GONE);
            }
        } else if (holder instanceof ViewHolderDesafiosLancados) {
            final ViewHolderDesafiosLancados _holder = (ViewHolderDesafiosLancados) holder;
            _holder.itemClick();

            _holder.vertesteClick();

            _holder.nome.setText(filteredData.get(position).getNome());

            _holder.uid.setText(filteredData.get(position).getSenderUserId());

            // The text comes from ActivityHome, which is given both the item's date and its millis
            // value.
            _holder.date.setText(activityMain.CalculateTimeExtended(filteredData.get(position).getDate(), filteredData.get(position).getMillis()));

            // tryParse turns the stored question count into a number before it is appended to the
            // label.
            _holder.questions.setText("Perguntas: " + activityMain.tryParse(filteredData.get(position).getQuestionsCount()));

            _holder.category.setText("Categoria: " + filteredData.get(position).getCategory());

            if (filteredData.get(position).getFoto() == null) {
                // Launched and pending rows show the sender, so the photo is looked up by the
                // sender id written to uid just above.
                LoadImage(position, _holder.image, _holder.uid, filteredData.get(position).getSenderUserId());
            } else {
                _holder.image.setImageBitmap(filteredData.get(position).getFoto());
            }

            if (filteredData.get(position).isPremiumSender()) {
                _holder.image.setBorderColor(ContextCompat.getColor(activityMain, R.color.premium));
                _holder.image.setBorderWidth(5);
            } else {
                _holder.image.setBorderWidth(0);
            }

            if (filteredData.get(position).isMod()){
                _holder.nome.setTextColor(ContextCompat.getColor(activityMain, R.color.mod));
            }
            else if (filteredData.get(position).isPremiumSender()){
                _holder.nome.setTextColor(ContextCompat.getColor(activityMain, R.color.premium));
            } else {
                _holder.nome.setTextColor(ContextCompat.getColor(activityMain, R.color.black));
            }

            if (filteredData.get(position).isPremiumSender()){
                _holder.premium.setVisibility(View.VISIBLE);
            } else {
                _holder.premium.setVisibility(View.GONE);
            }

            // The online marker shows when last activity plus 120 reaches the item's millis value.
            // Example: lastactive 1000 with millis 1100 gives 1120 >= 1100, so it is visible; with
            // millis 1200 it is hidden.
            if (filteredData.get(position).getLastactive() + 120 >= filteredData.get(position).getMillis()){
                _holder.online.setVisibility(View.VISIBLE);
            } else {
                _holder.online.setVisibility(View.GONE);
            }
        } else if (holder instanceof ViewHolderDesafiosPendentes) {
            final ViewHolderDesafiosPendentes _holder = (ViewHolderDesafiosPendentes) holder;
            _holder.itemClick();

            _holder.vertesteClick();

            _holder.nome.setText(filteredData.get(position).getNome());

            _holder.uid.setText(filteredData.get(position).getSenderUserId());

            _holder.date.setText(activityMain.CalculateTimeExtended(filteredData.get(position).getDate(), filteredData.get(position).getMillis()));

            _holder.questions.setText("Perguntas: " + activityMain.tryParse(filteredData.get(position).getQuestionsCount()));

            _holder.category.setText("Categoria: " + filteredData.get(position).getCategory());

            if (filteredData.get(position).getFoto() == null) {
                LoadImage(position, _holder.image, _holder.uid, filteredData.get(position).getSenderUserId());
            } else {
                _holder.image.setImageBitmap(filteredData.get(position).getFoto());
            }

            if (filteredData.get(position).isPremiumSender()) {
                _holder.image.setBorderColor(ContextCompat.getColor(activityMain, R.color.premium));
                _holder.image.setBorderWidth(5);
            } else {
                _holder.image.setBorderWidth(0);
            }

            if (filteredData.get(position).isMod()){
                _holder.nome.setTextColor(ContextCompat.getColor(activityMain, R.color.mod));
            }
            else if (filteredData.get(position).isPremiumSender()){
                _holder.nome.setTextColor(ContextCompat.getColor(activityMain, R.color.premium));
            } else {
                _holder.nome.setTextColor(ContextCompat.getColor(activityMain, R.color.black));
            }

            if (filteredData.get(position).isPremiumSender()){
                _holder.premium.setVisibility(View.VISIBLE);
            } else {
                _holder.premium.setVisibility(View.GONE);
            }

            if (filteredData.get(position).getLastactive() + 120 >= filteredData.get(position).getMillis()){
                _holder.online.setVisibility(View.VISIBLE);
            } else {
                _holder.online.setVisibility(View.GONE);
            }
        } else if (holder instanceof ViewHolderDesafiosResultados) {
            final ViewHolderDesafiosResultados _holder = (ViewHolderDesafiosResultados) holder;
            // Result rows have no itemClick here because the tap target depends on which side the
            // current user is on; it is set below once that is known.
            _holder.vertesteClick();

            _holder.nome.setText(filteredData.get(position).getNome());

            _holder.date.setText(activityMain.CalculateTimeExtended(filteredData.get(position).getDate(), filteredData.get(position).getMillis()));

            _holder.questions.setText("Perguntas: " + activityMain.tryParse(filteredData.get(position).getQuestionsCount()));

            _holder.category.setText("Categoria: " + filteredData.get(position).getCategory());

            // Both correct counts go through tryParse and are compared as numbers. The winner is
            // then read from the current user's point of view, using the "uid" preference (empty
            // string if unset). Example: receiver 7 against sender 5, viewed by the receiver,
            // shows vitoria in the correct colour; viewed by anyone else, it shows derrota.
            if (activityMain.tryParse(filteredData.get(position).getReceiverCorrects()) > activityMain.tryParse(filteredData.get(position).getSenderCorrects())) {
                if (filteredData.get(position).getReceiverUserId().equals(activityMain.prefsPerfil.getString("uid", ""))) {
                    _holder.result.setText(activityMain.getString(R.string.vitoria));
                    _holder.result.setTextColor(ContextCompat.getColor(activityMain, R.color.colorCorrect));
                } else {
                    _holder.result.setText(activityMain.getString(R.string.derrota));
                    _holder.result.setTextColor(ContextCompat.getColor(activityMain, R.color.colorWrong));
                }
            } else if (activityMain.tryParse(filteredData.get(position).getReceiverCorrects()) < activityMain.tryParse(filteredData.get(position).getSenderCorrects())) {
                if (filteredData.get(position).getReceiverUserId().equals(activityMain.prefsPerfil.getString("uid", ""))) {
                    _holder.result.setText(activityMain.getString(R.string.derrota));
                    _holder.result.setTextColor(ContextCompat.getColor(activityMain, R.color.colorWrong));
                } else {
                    _holder.result.setText(activityMain.getString(R.string.vitoria));
                    _holder.result.setTextColor(ContextCompat.getColor(activityMain, R.color.colorCorrect));
                }
            } else {
                // Equal counts, including two values that parse the same, show empate in dark grey
                // whichever side is viewing.
                _holder.result.setText(activityMain.getString(R.string.empate));
                _holder.result.setTextColor(ContextCompat.getColor(activityMain, R.color.darkGrey));
            }

            // The current user is the receiver, so the sender is the opponent. The opponent goes
            // on the left (image1/premium1/online1) and the user's own photo on the right
            // (image2).
            if (filteredData.get(position).getReceiverUserId().equals(activityMain.prefsPerfil.getString("uid", ""))) {
                // Tapping the row opens the opponent's profile, which here is the sender's.
                _holder.itemClick("sender");

                // uid holds the opponent's id, so LoadImage's callback can check the recycled row
                // still belongs to this sender.
                _holder.uid.setText(filteredData.get(position).getSenderUserId());

                _holder.image2.setImageBitmap(myPhoto);

                if (filteredData.get(position).getFoto() == null) {
                    // The item's cached photo on this side is the sender's, because that is the id
                    // it was requested with.
                    LoadImage(position, _holder.image1, _holder.uid, filteredData.get(position).getSenderUserId());
                } else {
                    _holder.image1.setImageBitmap(filteredData.get(position).getFoto());
                }

                if (filteredData.get(position).isPremiumSender()) {
                    _holder.image1.setBorderColor(ContextCompat.getColor(activityMain, R.color.premium));
                    _holder.image1.setBorderWidth(5);
                } else {
                    _holder.image1.setBorderWidth(0);
                }

                if (filteredData.get(position).isPremiumSender()) {
                    _holder.premium1.setVisibility(View.VISIBLE);
                } else {
                    _holder.premium1.setVisibility(View.GONE);
                }

                // The user's own border and badge on the right follow the receiver's premium flag,
                // because the user is the receiver.
                if (filteredData.get(position).isPremiumReceiver()) {
                    _holder.image2.setBorderColor(ContextCompat.getColor(activityMain, R.color.premium));
                    _holder.image2.setBorderWidth(5);
                } else {
                    _holder.image2.setBorderWidth(0);
                }

                if (filteredData.get(position).isPremiumReceiver()) {
                    _holder.premium2.setVisibility(View.VISIBLE);
                } else {
                    _holder.premium2.setVisibility(View.GONE);
                }

                // The name colour uses the sender's premium flag here, matching the opponent whose
                // photo is shown.
                if (filteredData.get(position).isMod()){
                    _holder.nome.setTextColor(ContextCompat.getColor(activityMain, R.color.mod));
                }
                else if (filteredData.get(position).isPremiumSender()){
                    _holder.nome.setTextColor(ContextCompat.getColor(activityMain, R.color.premium));
                } else {
                    _holder.nome.setTextColor(ContextCompat.getColor(activityMain, R.color.black));
                }

                // Only the opponent's online state is computed. The user's own marker on the right
                // is always shown, since they are the one using the app.
                if (filteredData.get(position).getLastactive() + 120 >= filteredData.get(position).getMillis()){
                    _holder.online1.setVisibility(View.VISIBLE);
                } else {
                    _holder.online1.setVisibility(View.GONE);
                }

                _holder.online2.setVisibility(View.VISIBLE);
            } else {
                _holder.itemClick("receiver");

                // The receiver's id is written before LoadImage so the callback's ownership check
                // compares against the receiver.
                _holder.uid.setText(filteredData.get(position).getReceiverUserId());

                _holder.image1.setImageBitmap(myPhoto);

                if (filteredData.get(position).getFoto() == null) {
                    // On this side the item's cached photo is the receiver's, because that is the
                    // id it was requested with.
                    LoadImage(position, _holder.image2, _holder.uid, filteredData.get(position).getReceiverUserId());
                } else {
                    _holder.image2.setImageBitmap(filteredData.get(position).getFoto());
                }

                if (filteredData.get(position).isPremiumReceiver()) {
                    _holder.image2.setBorderColor(ContextCompat.getColor(activityMain, R.color.premium));
                    _holder.image2.setBorderWidth(5);
                } else {
                    _holder.image2.setBorderWidth(0);
                }

                if (filteredData.get(position).isPremiumReceiver()) {
                    _holder.premium2.setVisibility(View.VISIBLE);
                } else {
                    _holder.premium2.setVisibility(View.GONE);
                }

                if (filteredData.get(position).isPremiumSender()) {
                    _holder.image1.setBorderColor(ContextCompat.getColor(activityMain, R.color.premium));
                    _holder.image1.setBorderWidth(5);
                } else {
                    _holder.image1.setBorderWidth(0);
                }

                if (filteredData.get(position).isPremiumSender()) {
                    _holder.premium1.setVisibility(View.VISIBLE);
                } else {
                    _holder.premium1.setVisibility(View.GONE);
                }

                if (filteredData.get(position).isMod()){
                    _holder.nome.setTextColor(ContextCompat.getColor(activityMain, R.color.mod));
                }
                else if (filteredData.get(position).isPremiumReceiver()){
                    _holder.nome.setTextColor(ContextCompat.getColor(activityMain, R.color.premium));
                } else {
                    _holder.nome.setTextColor(ContextCompat.getColor(activityMain, R.color.black));
                }

                if (filteredData.get(position).getLastactive() + 120 >= filteredData.get(position).getMillis()){
                    _holder.online2.setVisibility(View.VISIBLE);
                } else {
                    _holder.online2.setVisibility(View.GONE);
                }

                // The user's own left-side marker is always visible, mirroring online2 in the
                // branch above.
                _holder.online1.setVisibility(View.VISIBLE);
            }
        } else if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() { if (filteredData == null) { return 0; } return filteredData.size(); }

    /**
     * Loads the profile picture for user into iv. The placeholder shows while the load runs, and
     * the result is cached into the item at pos. Both callbacks run later, after the holder may
     * have been recycled for another position, which is why they check the list size and the text
     * of tv.
     */
    private void LoadImage(final int pos, final CircleImageView iv, final TextView tv, final String user) {
        target = new Target() {
            @Override
            public void onPrepareLoad(Drawable arg0) {
                // Shows the default user icon while loading, so a recycled view does not flash the
                // previous user's photo.
                iv.setImageResource(R.drawable.ic_user);
            }

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom arg1) {
                // The list may have shrunk since the request began; the size check keeps get(pos)
                // inside its bounds.
                if (filteredData.size() > pos) {
                    // The bitmap is cached into the item even if the view now shows someone else,
                    // so the next bind of pos uses it without a new request.
                    filteredData.get(pos).setFoto(bitmap);
                    // Only show the bitmap if the recycled view still belongs to this user
                    if (tv.getText().equals(user)) {
                        activityMain.ImageTransition(iv, bitmap);
                    }
                }
            }

            @Override
            public void onBitmapFailed(final Exception arg0, final Drawable arg1) {
                // On failure the placeholder is restored only if the view still shows this user;
                // otherwise the other user's image is left alone.
                if (filteredData.size() > pos) {
                    if (tv.getText().equals(user)) {
                        iv.setImageResource(R.drawable.ic_user);
                    }
                }
            }
        };
        // The address is ActivityHome.URL plus "profiles/", the id and ".jpg". For example, id abc
        // gives URL + "profiles/abc.jpg".
        try {
            PicassoTrustAll.getInstance(context)
                    .load(ActivityHome.URL + "profiles/" + user + ".jpg")
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .into(target);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("fodase", "Erro: " + e.toString());
        }

        // Picasso holds its Target only weakly. Tagging it onto the view keeps a strong reference
        // while the view lives, so the callbacks are not lost to garbage collection.
        iv.setTag(target);
    }

    /**
     * Header row. The adapter never binds anything into these fields; the header's content comes
     * from the OnCreateHeader callback when the holder is created.
     */
    private class ViewHolderHeader extends RecyclerView.ViewHolder {
        TextView points, wins, loses, draws;

        ViewHolderHeader(View view) {
            super(view);
            // Runs once per header holder, before the fields are looked up, and receives the whole
            // inflated view.
            if (mCreateHeader != null) {
                mCreateHeader.onCreate(view);
            }

            points = view.findViewById(R.id.points);
            wins = view.findViewById(R.id.wins);
            loses = view.findViewById(R.id.loses);
            draws = view.findViewById(R.id.draws);
        }
    }

    /**
     * Row for an active user, with a challenge button. The user id sits in uid so image loads can
     * check which user the row holds.
     */
    private class ViewHolderUtilizadoresActivos extends RecyclerView.ViewHolder {
        TextView nome, uid;
        CircleImageView image;
        ImageView premium;
        Button desafiar;

        ViewHolderUtilizadoresActivos(View view) {
            super(view);
            nome = view.findViewById(R.id.nome);
            uid = view.findViewById(R.id.user_id);
            image = view.findViewById(R.id.foto);
            premium = view.findViewById(R.id.premium);
            desafiar = view.findViewById(R.id.btn_desafiar);
        }

        void itemClick() {
            // Opens the tapped user's info by UId and passes the cached photo, which may still be
            // null; the final true is passed unchanged to GetUserInfo.
            itemView.setOnClickListener(v -> activityMain.GetUserInfo(filteredData.get(getLayoutPosition()).getUId(), filteredData.get(getLayoutPosition()).getFoto(), true));
        }

        void desafiarClick() {
            // Passes the row's position at tap time to the listener, so the handler can look up
            // the challenged item in the same list.
            desafiar.setOnClickListener(v -> mOnClickDesafiarListener.onClick(getLayoutPosition()));
        }
    }

    /**
     * Row for a pending challenge, with an accept button and the sender's details, category,
     * question count, time and online marker.
     */
    private class ViewHolderDesafiosPendentes extends RecyclerView.ViewHolder {
        TextView nome, uid, questions, category, date;
        CircleImageView image;
        ImageView premium, online;
        Button aceitar;

        ViewHolderDesafiosPendentes(View view) {
            super(view);
            nome = view.findViewById(R.id.nome);
            uid = view.findViewById(R.id.user_id);
            image = view.findViewById(R.id.foto);
            premium = view.findViewById(R.id.premium);
            aceitar = view.findViewById(R.id.btn_aceitar);
            questions = view.findViewById(R.id.questions);
            category = view.findViewById(R.id.category);
            date = view.findViewById(R.id.time);
            online = view.findViewById(R.id.online);
        }

        void itemClick() {
            // Opens the sender's profile, since pending rows show the challenge's sender.
            itemView.setOnClickListener(v -> activityMain.GetUserInfo(filteredData.get(getLayoutPosition()).getSenderUserId(), filteredData.get(getLayoutPosition()).getFoto(), true));
        }

        void vertesteClick() {
            // Despite the method name, this wires the accept button, reporting the current layout
            // position to the shared listener.
            aceitar.setOnClickListener(v -> mOnClickDesafiarListener.onClick(getLayoutPosition()));
        }
    }

    /**
     * Row for a launched challenge, with a view-test button and the same fields as the pending
     * row.
     */
    private class ViewHolderDesafiosLancados extends RecyclerView.ViewHolder {
        TextView nome, uid, questions, category, date;
        CircleImageView image;
        ImageView premium, online;
        Button verteste;

        ViewHolderDesafiosLancados(View view) {
            super(view);
            nome = view.findViewById(R.id.nome);
            uid = view.findViewById(R.id.user_id);
            image = view.findViewById(R.id.foto);
            premium = view.findViewById(R.id.premium);
            verteste = view.findViewById(R.id.btn_verteste);
            questions = view.findViewById(R.id.questions);
            category = view.findViewById(R.id.category);
            date = view.findViewById(R.id.time);
            online = view.findViewById(R.id.online);
        }

        void itemClick() {
            // Opens the sender's profile with whatever photo the item has cached.
            itemView.setOnClickListener(v -> activityMain.GetUserInfo(filteredData.get(getLayoutPosition()).getSenderUserId(), filteredData.get(getLayoutPosition()).getFoto(), true));
        }

        void vertesteClick() {
            verteste.setOnClickListener(v -> mOnClickDesafiarListener.onClick(getLayoutPosition()));
        }
    }

    /**
     * Result row showing both players side by side: image1, premium1 and online1 on the left and
     * image2, premium2 and online2 on the right, plus the outcome text.
     */
    private class ViewHolderDesafiosResultados extends RecyclerView.ViewHolder {
        TextView nome, uid, result, questions, category, date;
        CircleImageView image1, image2;
        ImageView premium1, premium2, online1, online2;
        Button verteste;

        ViewHolderDesafiosResultados(View view) {
            super(view);
            result = view.findViewById(R.id.result);
            questions = view.findViewById(R.id.questions);
            category = view.findViewById(R.id.category);
            nome = view.findViewById(R.id.nome);
            uid = view.findViewById(R.id.user_id);
            image1 = view.findViewById(R.id.foto1);
            premium1 = view.findViewById(R.id.premium1);
            image2 = view.findViewById(R.id.foto2);
            premium2 = view.findViewById(R.id.premium2);
            online1 = view.findViewById(R.id.online1);
            online2 = view.findViewById(R.id.online2);
            verteste = view.findViewById(R.id.btn_verteste);
            date = view.findViewById(R.id.time);
        }

        /**
         * side picks whose profile a tap opens: "receiver" or "sender". Any other value leaves the
         * listener a previous bind set on the recycled view.
         */
        void itemClick(String side) {
            if (side.equals("receiver")) {
                itemView.setOnClickListener(v -> activityMain.GetUserInfo(filteredData.get(getLayoutPosition()).getReceiverUserId(), filteredData.get(getLayoutPosition()).getFoto(), true));
            } else if (side.equals("sender")) {
                itemView.setOnClickListener(v -> activityMain.GetUserInfo(filteredData.get(getLayoutPosition()).getSenderUserId(), filteredData.get(getLayoutPosition()).getFoto(), true));
            }
        }

        void vertesteClick() {
            // Reports the row's current position when view-test is tapped, the same way as the
            // other row types.
            verteste.setOnClickListener(v -> mOnClickDesafiarListener.onClick(getLayoutPosition()));
        }
    }

    /**
     * Holds a spinner; when bound, onBindViewHolder only makes it indeterminate.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;
        LoadingViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressBar);
        }
    }

    /**
     * Gives the owner the header view once it is inflated, so the owner can fill in the header's
     * contents itself.
     */
    interface OnCreateHeader {
        void onCreate(View view);
    }

    /**
     * Receives the adapter position of the row whose action button was tapped. Which action that
     * is depends on the row type the adapter was built with.
     */
    interface OnClickDesafiarListener {
        void onClick(int position);
    }
}
