/*
 * Builds a per-theme summary table from data passed in the launching Intent. onCreate copies theme
 * names and their two counts (temasCer and temasErr) into parallel lists, drops themes whose
 * counts sum to zero, and tints the status and action bars by category. It then adds a divider and
 * a row for each remaining theme showing its name, both counts and their sum. Index 0 is never
 * pruned and never shown. Any menu item or the back button closes the screen through
 * CloseActivity.
 */
package tdc.testesdecodigo;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class ActivityReviewThemes extends ActivityHome {

    String currentCategory;
    int numeroDePerguntas, respostasErradas;
    /**
     * temas, temasErr and temasCer are parallel lists where one index means one theme, so any
     * removal must hit all three at the same index.
     */
    ArrayList<String> temas = new ArrayList<>();
    ArrayList<Integer> temasErr = new ArrayList<>();
    ArrayList<Integer> temasCer = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InflateLayout(R.layout.activity_reviewthemes, getString(R.string.revertemas), false);

        // Switching on a null String throws NullPointerException, so the switch below needs a
        // non-null "cat" extra.
        currentCategory = this.getIntent().getStringExtra("cat");
        numeroDePerguntas = this.getIntent().getIntExtra("numeroDePerguntas", 0);
        respostasErradas = this.getIntent().getIntExtra("erradas", 0);

        //Passagem de dados
        for (String s : getIntent().getStringArrayExtra("temas"))
            temas.add(s);
        // Both count arrays must be at least as long as temas, or the get calls in the pruning
        // loop throw IndexOutOfBoundsException.
        for (int i : getIntent().getIntArrayExtra("temasErr"))
            temasErr.add(i);
        for (int i : getIntent().getIntArrayExtra("temasCer"))
            temasCer.add(i);
        //Remove temas que não apareceram
        for (int i = temas.size()-1; i>=1; i--){
            if (temasCer.get(i) + temasErr.get(i) == 0){
                temas.remove(i);
                temasErr.remove(i);
                temasCer.remove(i);
            }
        }

        TableLayout tl = findViewById(R.id.table);
        float textNormalSize = getResources().getDimension(R.dimen.textNormalSize);
        // getDimension returns pixels, and dividing by scaledDensity gives sp for the SP
        // setTextSize calls. For example, 32 px at a scaledDensity of 2 becomes 16 sp, which
        // renders as 32 px again.
        float fScale = getResources().getDisplayMetrics().scaledDensity;
        TableRow.LayoutParams params;

        // Update the bar colors based on category
        switch (currentCategory){
            case "A":
                SetStatusBarColor(R.color.catASecondary);
                SetActionBarColor(R.color.catA);
                break;
            case "B":
                SetStatusBarColor(R.color.catBSecondary);
                SetActionBarColor(R.color.catB);
                break;
            case "C":
                SetStatusBarColor(R.color.catCSecondary);
                SetActionBarColor(R.color.catC);
                break;
            case "D":
                SetStatusBarColor(R.color.catDSecondary);
                SetActionBarColor(R.color.catD);
                break;
            case "A+B":
                SetStatusBarColor(R.color.catABSecondary);
                SetActionBarColor(R.color.catAB);
                break;
        }

        // Starts at 1 to match the pruning loop, so the entry at index 0 gets no row.
        for (int i = 1; i < temas.size() ; i++){
            //Set line
            View line = new View(ActivityReviewThemes.this);
            // A full-width divider 1 pixel high goes above each row.
            line.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1));
            line.setBackgroundColor(ContextCompat.getColor(this, R.color.darkGrey));
            tl.addView(line);

            //Set row
            TableRow tr = new TableRow(ActivityReviewThemes.this);
            tr.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
            // This params object is shared by all four cells of the row.
            params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
            params.setMargins(10, 5, 10, 5);

            //Set theme name
            TextView t = new TextView(ActivityReviewThemes.this);
            t.setLayoutParams(params);
            t.setText(temas.get(i));
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, textNormalSize / fScale);
            t.setTextColor(ContextCompat.getColor(this, R.color.black));
            tr.addView(t);

            //Set corretas & erradas
            t = new TextView(ActivityReviewThemes.this);
            t.setLayoutParams(params);
            t.setText(temasCer.get(i) + "");
            t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, textNormalSize / fScale);
            t.setTextColor(Color.GRAY);
            tr.addView(t);

            t = new TextView(ActivityReviewThemes.this);
            t.setLayoutParams(params);
            t.setText(temasErr.get(i) + "");
            t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, textNormalSize / fScale);
            t.setTextColor(Color.GRAY);
            tr.addView(t);

            //Set quantas Vezes
            t = new TextView(ActivityReviewThemes.this);
            t.setLayoutParams(params);
            // The total column is the sum of the two counts, which is never zero here because of
            // the pruning for indices 1 and up.
            t.setText((temasCer.get(i) + temasErr.get(i)) + "");
            t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
            t.setTextSize(TypedValue.COMPLEX_UNIT_SP, textNormalSize / fScale);
            t.setTextColor(Color.GRAY);
            tr.addView(t);

            //Add row
            tl.addView(tr);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, so each menu selection closes the activity.
        CloseActivity();
        return true;
    }

    @Override
    public void onBackPressed() {
        CloseActivity();
    }
}
