/*
 * Lists the signs of one category, read from assets in a folder named by the "type" extra.
 * titulo.txt and texto.txt give one title and one description per line, and numbered PNG files
 * give the pictures. onCreate pairs these line by line into ItemsSinais and hands them to
 * AdapterSinais inside a vertical RecyclerView. The menu shows the info item only when content >
 * 0.
 */
package tdc.testesdecodigo;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class ActivityMaterialEstudoSinais extends ActivityHome {

    private String type = "", title = "";
    public int content = 0;

    private LinearLayoutManager mLayoutManager;
    private RecyclerView lvProduct;
    private List<ItemsSinais> mProductList = new ArrayList<>();

    private String[] titles;
    private String[] descriptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // type must be present, because it builds every asset path and is lowercased for the
        // picture names.
        type = getIntent().getStringExtra("type");
        title = getIntent().getStringExtra("title");
        content = getIntent().getIntExtra("content", 0);

        InflateLayout(R.layout.activity_likes, title, false);

        lvProduct = findViewById(R.id.listview);
        mLayoutManager = new LinearLayoutManager(ActivityMaterialEstudoSinais.this);
        lvProduct.setLayoutManager(mLayoutManager);

        titles = GetTexts("titulo");
        descriptions = GetTexts("texto");

        // Entry i pairs line i of both files with picture number i + 1, zero-padded. For type
        // Perigo and i = 0, the picture is sinais/Perigo/perigo_01.png. texto.txt needs at least
        // as many lines as titulo.txt.
        for (int i = 0; i < titles.length; i++) { //Aqui é gerado a lista
            mProductList.add(new ItemsSinais("", titles[i], descriptions[i], getDrawableFromAsset("sinais/" + type + "/" + type.toLowerCase() + "_" + String.format("%02d", i + 1) + ".png"), this));
        }

        //Define o Adapter
        lvProduct.setAdapter(new AdapterSinais(this, mProductList));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_info) {
            // content is read as a string resource. This item is made visible only when content >
            // 0.
            ShowMessage(title, getString(content));
        } else {
            // Any other item, such as the home button, closes the screen.
            CloseActivity();
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);

        if (content > 0) {
            menu.findItem(R.id.action_info).setVisible(true);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        CloseActivity();
    }

    String[] GetTexts(String text) {
        String myString;

        List<String> wordList = new ArrayList<String>();

        // If the file cannot be read, this returns an empty array, which gives an empty list. The
        // reader, and the asset stream under it, close when the block ends.
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(getAssets().open("sinais/" + type + "/" + text + ".txt"), Charset.forName("UTF-8")))) {

            while ((myString = bufferedReader.readLine()) != null) {
                // Strips the byte order mark a UTF-8 file may begin with, so the first entry does
                // not carry an invisible character.
                myString = myString.replace("\uFEFF", "");
                wordList.add(myString);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("fodase", "Erro: " + e.toString());
            return new String[0];
        }

        return wordList.toArray(new String[wordList.size()]);
    }
}
