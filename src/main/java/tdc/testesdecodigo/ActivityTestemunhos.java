/*
 * Shows a paged list of testimonies fetched from the server, and lets the user write one, attach a
 * cropped image, delete posts and ban or unban authors. Each server call runs in an AsyncTask
 * whose onPostExecute edits mProductList, the list shared with AdapterTestemunhos, and then sends
 * the matching notify call so the adapter stays in step. GetPerguntas either reloads from the
 * start or, through the adapter's load-more callback, appends a page after a temporary loading row
 * that SetList then removes. The draft text and image live in prefsPerfil, so they outlast the
 * dialog. alreadyPosted is set from the loaded list and from sends and deletes, and it decides
 * whether the new-post button opens the dialog.
 */
package tdc.testesdecodigo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTestemunhos extends ActivityHome
{
    /**
     * Rows shown by the adapter. The same list object is passed to each new AdapterTestemunhos, so
     * every change here must be followed by a notify call. While more items load, its last entry
     * is a placeholder made with ItemsTopics(false,true).
     */
    private List<ItemsTopics> mProductList = new ArrayList<>();
    private RecyclerView lvProduct;
    /**
     * Called by the adapter when the end of the list is reached. It is set in onCreate before any
     * adapter is built.
     */
    private AdapterTestemunhos.OnLoadMoreListener onLoad;
    private AdapterTestemunhos adapter;
    private LinearLayoutManager mLayoutManager;
    private LinearLayout loadingPannel;
    TextView nocontent;
    private LinearLayout noMessages;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The request now pending or last run, kept so that a new request can cancel it first.
     */
    GetPerguntas getPerguntas;
    Button novapergunta;
    ArrayAdapter<String> dataAdapter;
    /**
     * Image attached to the draft. It is shared by the dialog, onActivityResult and SendQuestion,
     * which reads it on its background thread. Null means no image.
     */
    Bitmap bitmap;
    /**
     * This field and the two below hold views of the open dialog, so that onActivityResult can
     * show the cropped image in them.
     */
    TextView adicionar;
    RelativeLayout imagepannel;
    ImageView image;
    /**
     * Tracks whether the new-post button has been slid off screen, so each scroll direction starts
     * the animation only once.
     */
    boolean buttonHiden = false;
    /**
     * True when the list holds a post by this user or one was just sent. While it is true, the
     * button shows a message instead of opening the dialog.
     */
    boolean alreadyPosted = false;
    private AdapterTestemunhos.OnMenuClickListener onMenuClickListener;

    @Override
    @SuppressLint("UseCompatLoadingForDrawables")
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //Infla o layout para esta Activity
        InflateLayout(R.layout.activity_forum,getString(R.string.testemunhos),true);
        //Set swipe refresh layout
        mSwipeRefreshLayout=findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary);
        //Prepara a lista
        lvProduct = findViewById(R.id.listview);
        lvProduct.setHasFixedSize(true);
        lvProduct.addItemDecoration(new SimpleItemDecoration(getResources().getDimension(R.dimen.itemDividerSize), true));
        //Define o layout manager
        mLayoutManager = new LinearLayoutManager(getApplicationContext());
        lvProduct.setLayoutManager(mLayoutManager);
        loadingPannel=findViewById(R.id.loadingPanel);
        nocontent=findViewById(R.id.nocontent);
        noMessages=findViewById(R.id.noMessages);
        novapergunta=findViewById(R.id.novapergunta);
        novapergunta.setVisibility(View.GONE);
        novapergunta.setText(getString(R.string.novotestemunho));
        nocontent.setText(getString(R.string.notestemunhos));
        lvProduct.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);
                // A downward scroll (positive dy) hides the button. Any other value, zero
                // included, shows it again. The flag checks stop the animation from restarting on
                // every scroll event.
                if (dy>0)
                {
                    if (!buttonHiden)ButtonAnimation(true);
                }
                else
                {
                    if (buttonHiden)ButtonAnimation(false);
                }
            }
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
        // Pull to refresh reloads from the start with no delay.
        mSwipeRefreshLayout.setOnRefreshListener(() -> GetPerguntas(0,0));

        // The value sent as the page is the count of real items, taken after the placeholder is
        // appended. With 20 posts loaded, the list grows to 21 and page 20 is requested.
        onLoad = () ->
        {
            //Adiciona um item de carregamento para o adapter mostrar a progress bar no fim
            mProductList.add(new ItemsTopics(false,true));
            adapter.notifyItemInserted(mProductList.size() - 1);
            //Mostra mais items
            GetPerguntas(mProductList.size()-1,0);
        };
        onMenuClickListener = new AdapterTestemunhos.OnMenuClickListener()
        {
            @Override
            public void onDelete(int position)
            {
                // Only the author, an admin or a moderator may delete. For anyone else the tap
                // does nothing.
                if (mProductList.get(position).getUser().equals(prefsPerfil.getString("uid",""))||isAdmin||isMod)
                {
                    LoadingWindow();
                    // The post's image url is sent along with its id. DeleteReply cancels
                    // progressDialog when the reply comes back.
                    new DeleteReply(mProductList.get(position).getId(),mProductList.get(position).getImageUrl()).execute();
                }
            }
            @Override
            public void onBann(String uid, int position, boolean banned, ActivityHome.BannCallback callback)
            {
                // banned is the author's current state, and Bann sends the opposite one to the
                // server.
                new Bann(uid,position,banned,callback).execute();
            }
        };
        // First load. The new-post button stays hidden until SetList builds the adapter.
        GetPerguntas(0,0);
        novapergunta.setOnClickListener(view ->
        {
            // Allows one testimony per user: while one of theirs is listed or was just sent, only
            // an error message is shown.
            if (alreadyPosted) ShowMessage(getString(R.string.tocreatenewtestemunho),R.drawable.ic_error);
            else
            {
                // A profile name is required because SendQuestion sends it as the author name.
                if (!prefsPerfil.getString("nome","").equals("")) NovaPergunta();
                else ShowMessage(getString(R.string.toocreatetestemunho),R.drawable.ic_error);
            }
        });
    }

    /**
     * Slides the new-post button down by a distance worked out from the screen, or back to its
     * place.
     */
    void ButtonAnimation(boolean hide)
    {
        buttonHiden=hide;
        float fromY;
        float toY;
        //Get screen density to convert dp to pixel
        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        //Perform normal animation
        int distance= Math.round((dm.xdpi/DisplayMetrics.DENSITY_DEFAULT)*100);
        // A view animation moves only the drawing, not where taps land. The button is therefore
        // disabled while hidden, which stops taps at its old place.
        if (hide){fromY=0;toY=distance;novapergunta.setEnabled(false);novapergunta.setClickable(false);}
        else {fromY=distance;toY=0;novapergunta.setEnabled(true);novapergunta.setClickable(true);}
        Animation animation = new TranslateAnimation(0, 0,fromY, toY);
        animation.setDuration(300);
        // Keeps the button at its end position after the 300 ms run instead of letting it snap
        // back.
        animation.setFillAfter(true);
        novapergunta.startAnimation(animation);
    }
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onBackPressed()
    {
        // Back first closes the drawer. Next, it scrolls to the top when the first fully visible
        // row is past index 2. Only otherwise does it close the activity, which includes the case
        // where no row is fully visible and the position is -1.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) mDrawerLayout.closeDrawers();
        else if (mLayoutManager.findFirstCompletelyVisibleItemPosition()>2) lvProduct.smoothScrollToPosition(0);
        else CloseActivity();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu, menu);
        //Obtem o botao para mostrar a informacao
        MenuItem item = menu.findItem(R.id.action_info);
        //Muda o titulo
        item.setVisible(true);item.setTitle(getString(R.string.info));
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The drawer toggle gets the first look, so the home button opens the drawer.
        if (mDrawerToggle.onOptionsItemSelected(item)) return true;
        // Any item other than info closes the activity.
        if (item.getItemId()==R.id.action_info)ShowMessage(getString(R.string.info),getString(R.string.info_testemunhos));
        else CloseActivity();
        return true;
    }




    /**
     * Starts a fetch after secondsDelayed seconds. With 0 it is posted to the main loop with no
     * wait, and with 5 it waits 5000 ms. The loading panel is shown only when the list is empty,
     * since a load-more already shows its placeholder row.
     */
    void GetPerguntas(int position,int secondsDelayed)
    {
        if (mProductList.size()==0)loadingPannel.setVisibility(View.VISIBLE);
        new Handler().postDelayed(() ->
        {
            if (getPerguntas!=null)
            {
                // Cancelling keeps the old task's onPostExecute from running, so only the newest
                // request fills the list.
                getPerguntas.cancel(true);
                getPerguntas=null;
            }
            getPerguntas=new GetPerguntas(position);
            getPerguntas.execute();
        }, secondsDelayed * 1000);
    }
    /**
     * Fetches one page in the background and hands the raw reply to SetList, along with the
     * position it was asked for.
     */
    private class GetPerguntas extends AsyncTask<String, Void, String>
    {
        RequestHandler rh = new RequestHandler();
        int page;
        GetPerguntas(int page)
        {
            this.page=page;
        }

        @Override
        protected String doInBackground(String... arg0)
        {
            HashMap<String, String> data = new HashMap<>();
            data.put("page",page+"");
            // Credentials come from the saved profile; empty strings are sent when none are
            // stored.
            data.put("id",prefsPerfil.getString("uid",""));
            data.put("pass",prefsPerfil.getString("pass",""));
            return rh.sendPostRequest(getApplicationContext(),URL+"t78f54y/v1/tdc_testemunhos.php", data);
        }

        @Override
        protected void onPostExecute(String result)
        {
            if (getApplicationContext()!=null) SetList(result, page);
        }
    }
    /**
     * Builds and shows the dialog for writing a testimony, restoring any saved draft and wiring
     * its buttons. The text is saved on each change and the image in onActivityResult, so closing
     * the dialog or the app keeps the draft.
     */
    void NovaPergunta()
    {
        //Cria a vista para mostrar
        View view = getLayoutInflater().inflate(R.layout.dialog_createtestemunho, null);
        //Cria o buildder do alerta e adiciona-lhe a vista
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //Obtem os elementos necessarios para os dados do utilizador
        EditText pergunta = view.findViewById(R.id.pergunta);
        TextView contador = view.findViewById(R.id.contador);
        adicionar = view.findViewById(R.id.adicionar);
        imagepannel = view.findViewById(R.id.imagepannel);
        image = view.findViewById(R.id.image);
        ImageButton del = view.findViewById(R.id.del);
        Button enviar = view.findViewById(R.id.enviar);
        Button cancelar = view.findViewById(R.id.cancelar);
        Spinner spinner = view.findViewById(R.id.spinner);
        TextView name = view.findViewById(R.id.name);
        name.setText(prefsPerfil.getString("nome",""));
        // The topics come from a string array resource, and the chosen one is sent as the title.
        List<String> list = Arrays.asList(getResources().getStringArray(R.array.testemunhos));
        dataAdapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item, list);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(dataAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int i, long l)
            {
                TextView spinnerText = (TextView) adapter.getChildAt(0);
                // The selected item's view is turned black each time a choice is made. It may be
                // null before it is laid out.
                if (spinnerText!=null)spinnerText.setTextColor(ContextCompat.getColor(ActivityTestemunhos.this, R.color.black));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapter) {}
        });
        //Mostra o texto que estiver guardado
        pergunta.setText(prefsPerfil.getString("testemunhotext",""));
        // A saved image is a Base64 string. It is decoded back to a bitmap so it can be shown and
        // sent again.
        if (!prefsPerfil.getString("testemunhoimage","").equals(""))
        {
            byte[] decodedString = Base64.decode(prefsPerfil.getString("testemunhoimage",""), Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            adicionar.setVisibility(View.GONE);
            imagepannel.setVisibility(View.VISIBLE);
            image.setImageBitmap(bitmap);
            ImageTransition(image,bitmap);
        }
        pergunta.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {
                // Shows the typed length over 750, so 12 characters give "12/750". It also saves
                // the text with apply, which writes without blocking the UI.
                contador.setText(charSequence.length()+"/750");
                SharedPreferences.Editor prefsEditor = prefsPerfil.edit();
                prefsEditor.putString("testemunhotext", pergunta.getText().toString());
                prefsEditor.apply();
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });


        builder.setView(view);
        builder.setCancelable(true);
        //Cria e mostra o alerta
        AlertDialog alert = builder.create();
        alert.getWindow().getAttributes().windowAnimations = R.style.WindowAnimation;
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        //Adiciona imagem
        adicionar.setOnClickListener(v -> LoadImage());
        //Mostra a imagem
        imagepannel.setOnClickListener(v ->
        {
            // The bitmap is handed over through ActivityOpenPhoto's static field, not through the
            // intent.
            ActivityOpenPhoto.bitmap=bitmap;
            startActivity(new Intent(getApplicationContext(),ActivityOpenPhoto.class));
        });
        //Apaga a imagem
        del.setOnClickListener(v ->
        {
            // Clears both the shared bitmap and the saved draft image, so a later send carries no
            // image.
            bitmap=null;
            adicionar.setVisibility(View.VISIBLE);
            imagepannel.setVisibility(View.GONE);
            SharedPreferences.Editor prefsEditor = prefsPerfil.edit();
            prefsEditor.putString("testemunhoimage","");
            prefsEditor.apply();
        });
        //Envia comentario
        enviar.setOnClickListener(v ->
        {
            // Blank or whitespace-only text is ignored without a message.
            if (!pergunta.getText().toString().trim().equals(""))
            {
                LoadingWindow();
                // The dialog and its EditText are passed in so the task can clear and close them
                // only after the server accepts the post.
                new SendQuestion(prefsPerfil.getString("uid",""),pergunta,alert,spinner.getSelectedItem().toString()).execute();
            }
        });
        //Cancela o comenatrio
        cancelar.setOnClickListener(v ->
        {
            HideKeyboard(getWindow().getDecorView());
            alert.cancel();
        });
        //Cria uma acao no cancelar
        alert.setOnCancelListener(dialogInterface ->
        {
            // The text is already saved by the watcher, so Yes needs no action, while No clears
            // both draft keys. With no text and no image the dialog just closes.
            if (!pergunta.getText().toString().equals("")||bitmap!=null)ShowMessage(getString(R.string.save),getString(R.string.savetopicasdraft),R.drawable.ic_warning,new DialogButtons(getString(R.string.yes),v ->
            {

            }),new DialogButtons(getString(R.string.no),v ->
            {
                SharedPreferences.Editor prefsEditor = prefsPerfil.edit();
                prefsEditor.putString("testemunhotext", "");
                prefsEditor.putString("testemunhoimage", "");
                prefsEditor.apply();
            }));
        });
        pergunta.requestFocus();
        // Opens the keyboard together with the dialog, since the text field already has focus.
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alert.show();
    }
    /**
     * Asks for read access to images when it is missing, or else opens the gallery picker. Above
     * S_V2 READ_MEDIA_IMAGES is needed, and older versions use READ_EXTERNAL_STORAGE. Request code
     * 1 serves both the permission and the picker.
     */
    void LoadImage()
    {
        if (android.os.Build.VERSION.SDK_INT>android.os.Build.VERSION_CODES.S_V2)
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)!= PackageManager.PERMISSION_GRANTED)ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_MEDIA_IMAGES},1);
            else startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
        }
        else
        {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},1);
            else startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result)
    {
        super.onActivityResult(requestCode, resultCode, result);
        // A result that is not OK with data shows an error unless the user cancelled. An OK result
        // with a null intent also ends in that error.
        if (resultCode == RESULT_OK&&result!=null)
        {
            if (requestCode == 1)
            {
                if (result.getData()!=null)
                {
                    // The picked image goes to the crop screen, whose result comes back with
                    // request code 2.
                    Intent intent = new Intent(getBaseContext(), ActivityCropPhoto.class);
                    intent.putExtra("uri", result.getData().toString());
                    intent.putExtra("code", 2);
                    startActivityForResult(intent, 2);
                }
            }
            else if (requestCode == 2)
            {
                //Obtem a imagem
                String value = result.getStringExtra("image");
                //Obtem um bitmap da imagem
                try (FileInputStream fileInputStream = openFileInput(value))
                {
                    bitmap = BitmapFactory.decodeStream(fileInputStream);
                    bitmap = CompressBitmap(bitmap,1024);
                } catch (Exception e){e.printStackTrace();ShowMessage(getString(R.string.cannotopenphoto),R.drawable.ic_error);return;}
                //Atualiza
                adicionar.setVisibility(View.GONE);imagepannel.setVisibility(View.VISIBLE);
                image.setImageBitmap(bitmap);
                SharedPreferences.Editor prefsEditor = prefsPerfil.edit();
                // Saved as Base64 so the draft image survives the dialog being closed.
                prefsEditor.putString("testemunhoimage",getStringImage(bitmap));
                prefsEditor.apply();
                ImageTransition(image,bitmap);
            }
        }
        else if (resultCode!=RESULT_CANCELED) ShowMessage(getString(R.string.cannotopenphoto),R.drawable.ic_error);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once access is granted, LoadImage runs again so the picker opens without a second tap. A
        // denial does nothing.
        if (requestCode==1&&grantResults.length>0&&grantResults[0]==PackageManager.PERMISSION_GRANTED)LoadImage();
    }
    /**
     * Parses a page reply and merges it into the list. Position 0 replaces everything and builds a
     * new adapter; any other position replaces the loading row with the new items. On a JSON error
     * the same request is retried after 5 seconds.
     */
    void SetList(String result, int position)
    {
        //Esconde a mensagem caso haja perguntas
        // only a full reload tells whether the user's post is gone; a later page may just not hold it
        noMessages.setVisibility(View.GONE);if (position==0) alreadyPosted=false;
        //Obtem a resposta
        try
        {
            //Cria um Jsonobjeto directamente da resposta
            JSONObject messages = new JSONObject(result);
            //Obtem o Jsonarray
            JSONArray array = messages.getJSONArray("result");
            //Obtem o tamanho anterior da lista
            int oldSize=mProductList.size();
            //Verifica se esta a carregar mais items
            if (position>0)
            {
                //Remove o ultimo, que e o item de carregamento adicionado para mostrar a progress bar
                mProductList.remove(mProductList.size()-1);
                // After the remove, size() is the index the placeholder had.
                adapter.notifyItemRemoved(mProductList.size());
            }
            else if (adapter!=null)
            {
                //Remove tudo para poder atualizar a lista
                mProductList.clear();
                adapter.notifyItemRangeRemoved(0, oldSize);
            }
            //Percorre a lista
            for (int i =0;i < array.length(); i++)
            {
                //Verifica se o contexto ainda existe
                if (getApplicationContext()!=null)
                {
                    //Cria o objecto json
                    JSONObject object = array.getJSONObject(i);
                    // The subtitle is set from each item's total, so the last item's value is the
                    // one that stays. An empty page leaves it unchanged.
                    SetSubtitle(object.getString("total")+" testemunhos");
                    //Adiciona o objecto a lista
                    mProductList.add(new ItemsTopics(
                            object.getString("uid"),
                            object.getString("imageurl"),
                            object.getString("userid"),
                            object.getString("nome"),
                            object.getString("texto"),
                            tryParse(object.getString("date")),
                            tryParse(object.getString("millis")),
                            tryParse(object.getString("lastactive")),
                            object.getString("image"),
                            object.getString("titulo"),
                            object.getString("banned"),
                            object.getString("premium")));
                    //Verifica se ele ja enviou a pergunta
                    if (object.getString("userid").equals(prefsPerfil.getString("uid","")))alreadyPosted=true;
                }
            }
            if (position>0)
            {
                // The new rows start where the placeholder was. With 20 posts plus the placeholder
                // (oldSize 21) and 10 new posts, the size becomes 30 and 10 rows are inserted from
                // index 20.
                adapter.notifyItemRangeInserted(oldSize - 1, mProductList.size() - (oldSize - 1));
            }
            else
            {
                //Get adapter for the list
                adapter = new AdapterTestemunhos(ActivityTestemunhos.this,mProductList,onLoad,onMenuClickListener,lvProduct);
                lvProduct.setAdapter(adapter);
                novapergunta.setVisibility(View.VISIBLE);
            }
            //Indica que terminou de carregar
            adapter.setLoaded();
            //Verifica se a array esta vazia
            if (array.length()==0) adapter.cantLoad();
            //Se a lista estiver vazia
            if (mProductList.size()==0) noMessages.setVisibility(View.VISIBLE);
            //Esconde o loading bar
            loadingPannel.setVisibility(View.GONE);
            //Para a animacao
            mSwipeRefreshLayout.setRefreshing(false);
        }
        catch (JSONException e)
        {
            // The same position is asked for again after 5 seconds. At that point it also cancels
            // any other fetch still pending.
            GetPerguntas(position,5);
            e.printStackTrace();
            //Se ocorrer algum erro a obter a lista
            Log.d("fodase", "Erro: "+e.toString());
        }
    }
    /**
     * Sends a new testimony with the chosen topic and, if one is set, the Base64 image. On success
     * the post is put at the top of the list and the draft is cleared.
     */
    private class SendQuestion extends AsyncTask<String, Void, String>
    {
        RequestHandler rh = new RequestHandler();
        EditText editText;
        AlertDialog alert;
        String title,id,message;
        SendQuestion(String id, EditText editText, AlertDialog alert,String title)
        {
            this.id=id;
            this.editText=editText;
            // The text is read here on the UI thread, because doInBackground must not touch the
            // view.
            this.message=editText.getText().toString();
            this.alert=alert;
            this.title=title;
        }
        @Override
        protected String doInBackground(String... arg0)
        {
            HashMap<String, String> data = new HashMap<>();
            data.put("id",id);
            data.put("pass",prefsPerfil.getString("pass",""));
            data.put("name",prefsPerfil.getString("nome",""));
            data.put("message",message.trim());
            data.put("title",title.trim());
            // bitmap is read when the task runs, so the image sent is whatever is attached at that
            // moment.
            if (bitmap!=null)data.put("image",getStringImage(bitmap));
            return rh.sendPostRequest(getApplicationContext(),URL+"t78f54y/v1/tdc_testemunho.php", data);
        }

        @Override
        protected void onPostExecute(String result)
        {
            progressDialog.cancel();
            try
            {
                // The reply is a JSON array whose first two entries fill the new item's id and
                // image url. Any other reply lands in the catch.
                JSONArray array = new JSONArray(result);
                //Adiciona a pergunta
                mProductList.add(0,new ItemsTopics(array.get(0).toString(),array.get(1).toString(),id,prefsPerfil.getString("nome",""),message,0,0,0,bitmap==null?"":"true",title.trim(),"false", isPremium+""));
                adapter.notifyItemInserted(0);
                lvProduct.smoothScrollToPosition(0);
                noMessages.setVisibility(View.GONE);
                HideKeyboard(editText);
                //Limpa a imagem
                bitmap=null;
                editText.setText("");
                alert.cancel();
                SharedPreferences.Editor prefsEditor = prefsPerfil.edit();
                prefsEditor.putString("testemunhoimage", "");
                prefsEditor.putString("testemunhotext", "");
                prefsEditor.apply();
                // Blocks a second post until this one is deleted.
                alreadyPosted=true;
                //Mostra que foi enviado com sucesso
                ShowMessage(getString(R.string.testemunhoreatedsuccessfully),R.drawable.ic_verified);
            }
            catch (JSONException e)
            {
                // On failure the dialog stays open and the draft is kept, so the user can try
                // again.
                ShowMessage(getString(R.string.cannotpublishtestemunho),R.drawable.ic_error);
                e.printStackTrace();
            }
        }
    }
    /**
     * Bans or unbans a user. ban holds the user's current state, so true sends an empty bann value
     * and false sends "true".
     */
    private class Bann extends AsyncTask<String, Void, String>
    {
        RequestHandler rh = new RequestHandler();
        String uid;
        int position;
        boolean ban;
        BannCallback bannCallback;
        Bann(String uid,int position,boolean ban, BannCallback bannCallback)
        {
            this.uid=uid;
            this.position=position;
            this.ban=ban;
            this.bannCallback=bannCallback;
        }
        @Override
        protected String doInBackground(String... arg0)
        {
            HashMap<String, String> data = new HashMap<>();
            data.put("id",uid);
            data.put("uid",prefsPerfil.getString("uid",""));
            data.put("pass",prefsPerfil.getString("pass",""));
            data.put("bann",!ban?"true":"");
            return rh.sendPostRequest(getApplicationContext(),URL+"t78f54y/v1/tdc_bann.php", data);
        }

        @Override
        protected void onPostExecute(String result)
        {
            // Only the exact reply "ok" counts as success. Anything else shows an error and leaves
            // the list untouched.
            if (result.equals("ok"))
            {
                ShowMessage(getString(ban?R.string.unbannresult:R.string.bannresult),R.drawable.ic_verified);
                // The callback gets the reply, position, uid and old state before the list rows
                // are updated.
                if (bannCallback!=null)bannCallback.onBann(result,position,uid,ban);
                for (int i =0; i<mProductList.size(); i++)
                {
                    // Every post by that user in the list is updated with the new state; the list has no header row.
                    if (uid.equals(mProductList.get(i).getUser()))mProductList.get(i).setBann(!ban);
                }
                // A full refresh is used because the changed rows may be anywhere in the list.
                adapter.notifyDataSetChanged();
            }
            else ShowMessage(getString(R.string.errorblockinguser),R.drawable.ic_error);
        }
    }
    /**
     * Deletes one post by id, sending its image url too, and on "ok" removes the rows with that
     * id.
     */
    private class DeleteReply extends AsyncTask<String, Void, String>
    {
        RequestHandler rh = new RequestHandler();
        String uid,imageurl;
        DeleteReply(String uid,String imageurl)
        {
            this.uid=uid;
            this.imageurl=imageurl;
        }
        @Override
        protected String doInBackground(String... arg0)
        {
            HashMap<String, String> data = new HashMap<>();
            data.put("id",uid);
            data.put("imageurl",imageurl);
            data.put("uid",prefsPerfil.getString("uid",""));
            data.put("pass",prefsPerfil.getString("pass",""));
            return rh.sendPostRequest(getApplicationContext(),URL+"t78f54y/v1/tdc_apagartestemunho.php", data);
        }

        @Override
        protected void onPostExecute(String result)
        {
            progressDialog.cancel();
            if (result.equals("ok"))
            {
                for (int i = 0; i<mProductList.size(); i++)
                {
                    // Rows with a null id are skipped before the comparison.
                    if (mProductList.get(i).getId()!=null)
                        if (mProductList.get(i).getId().equals(uid))
                        {
                            // Once the user's own post is deleted, the user may post again.
                            if (mProductList.get(i).getUser().equals(prefsPerfil.getString("uid",""))) alreadyPosted=false;
                            mProductList.remove(i);
                            adapter.notifyItemRemoved(i);
                        }
                }
                ShowMessage(getString(R.string.testmentdeleted),R.drawable.ic_verified);
            }
            else ShowMessage(getString(R.string.cannotdeletereply),R.drawable.ic_error);
        }
    }
}
