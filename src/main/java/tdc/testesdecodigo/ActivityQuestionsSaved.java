/*
 * Shows one list of saved questions, split into four tabs with one FragmentQuestionsSaved per
 * category A to D. The "index" intent extra chooses the list: 1, 2 or 3 select the title, and each
 * fragment receives the same value. Swiping between tabs blends the action bar, status bar and tab
 * strip between adjacent category colours. Selecting a page sets the drawer header and the drawer
 * to that category's colour. The delete menu item is created hidden; when chosen, it asks the
 * fragment on screen to remove its question.
 */
package tdc.testesdecodigo;

import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class ActivityQuestionsSaved extends ActivityHome {

    TabLayout tabLayout;
    ViewPager viewPager;
    ViewPagerAdapter viewPagerAdapter;
    /**
     * The four fragments are created with the activity and kept as fields, so
     * onOptionsItemSelected can reach each tab's fragment directly.
     */
    FragmentQuestionsSaved res1 = new FragmentQuestionsSaved();
    FragmentQuestionsSaved res2 = new FragmentQuestionsSaved();
    FragmentQuestionsSaved res3 = new FragmentQuestionsSaved();
    FragmentQuestionsSaved res4 = new FragmentQuestionsSaved();
    private int index = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to 0 when the extra is absent.
        index = getIntent().getIntExtra("index", 0);

        if (index == 1) {
            InflateLayout(R.layout.activity_tablayout, getString(R.string.questoesfavoritas), true);
        } else if (index == 2) {
            InflateLayout(R.layout.activity_tablayout, getString(R.string.questerrfreq), true);
        } else if (index == 3) {
            InflateLayout(R.layout.activity_tablayout, getString(R.string.questionscommented), true);
        }

        tabLayout = findViewById(R.id.tabLayout);
        viewPager = findViewById(R.id.viewPager);

        viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());

        res1.categoria = "A";
        res2.categoria = "B";
        res3.categoria = "C";
        res4.categoria = "D";

        res1.index = index;
        res2.index = index;
        res3.index = index;
        res4.index = index;

        // Tab order matters: positions 0 to 3 stand for categories A to D. This order must match
        // the icons set below and the colour switches in onPageScrolled and ChangeColor.
        viewPagerAdapter.addFragments(this, res1, "CAT. A");
        viewPagerAdapter.addFragments(this, res2, "CAT. B");
        viewPagerAdapter.addFragments(this, res3, "CAT. C");
        viewPagerAdapter.addFragments(this, res4, "CAT. D");

        viewPager.setAdapter(viewPagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        tabLayout.getTabAt(0).setIcon(R.drawable.ic_bike);
        tabLayout.getTabAt(1).setIcon(R.drawable.ic_car);
        tabLayout.getTabAt(2).setIcon(R.drawable.ic_truck);
        tabLayout.getTabAt(3).setIcon(R.drawable.ic_bus);

        // The screen opens on category B. ChangeColor is called by hand because the page listener
        // is attached only afterwards, so this first selection raises no onPageSelected.
        viewPager.setCurrentItem(1);
        ChangeColor(viewPager.getCurrentItem());

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // position is the left page of the pair being crossed, and positionOffset runs
                // from 0 to 1 toward the next page. Halfway from A to B gives position 0 and
                // offset 0.5, an even mix of the A and B colours. Position 3 needs no case because
                // there is no page after D.
                switch (position) {
                    case 0:
                        SetActionBarColorInt(R.color.catA, R.color.catB, positionOffset);
                        SetStatusBarColorInt(R.color.catASecondary, R.color.catBSecondary, positionOffset);
                        tabLayout.setBackgroundColor(blendColors(R.color.catA, R.color.catB, positionOffset));
                        break;
                    case 1:
                        SetActionBarColorInt(R.color.catB, R.color.catC, positionOffset);
                        SetStatusBarColorInt(R.color.catBSecondary, R.color.catCSecondary, positionOffset);
                        tabLayout.setBackgroundColor(blendColors(R.color.catB, R.color.catC, positionOffset));
                        break;
                    case 2:
                        SetActionBarColorInt(R.color.catC, R.color.catD, positionOffset);
                        SetStatusBarColorInt(R.color.catCSecondary, R.color.catDSecondary, positionOffset);
                        tabLayout.setBackgroundColor(blendColors(R.color.catC, R.color.catD, positionOffset));
                        break;
                }

            }

            @Override
            public void onPageSelected(int position) {
                ChangeColor(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Resets the title for the current index, then gives the drawer header and the drawer the
     * solid colour of the category at position.
     */
    void ChangeColor(int position){
        removeElevation = true;
        if (index == 1) {
            SetTitle(getResources().getString(R.string.questoesfavoritas));
        } else if (index == 2) {
            SetTitle(getResources().getString(R.string.questerrfreq));
        } else if (index == 3) {
            SetTitle(getResources().getString(R.string.questionscommented));
        }

        switch (position) {
            case 0:
                drawerHeader.setBackgroundColor(ContextCompat.getColor(this, R.color.catA));
                SetDrawerColor(ContextCompat.getColor(this, R.color.catA));
                break;
            case 1:
                drawerHeader.setBackgroundColor(ContextCompat.getColor(this, R.color.catB));
                SetDrawerColor(ContextCompat.getColor(this, R.color.catB));
                break;
            case 2:
                drawerHeader.setBackgroundColor(ContextCompat.getColor(this, R.color.catC));
                SetDrawerColor(ContextCompat.getColor(this, R.color.catC));
                break;
            case 3:
                drawerHeader.setBackgroundColor(ContextCompat.getColor(this, R.color.catD));
                SetDrawerColor(ContextCompat.getColor(this, R.color.catD));
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            CloseActivity();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        } else if (item.getItemId() == R.id.action_eliminar) {
            // A fragment deletes only when it is added, visible and flagged as visible to the
            // user. Together these checks pick out the fragment on the current tab.
            if (res1.isAdded() && res1.isVisible() && res1.getUserVisibleHint()) {
                res1.EliminarPergunta();
            }
            if (res2.isAdded() && res2.isVisible() && res2.getUserVisibleHint()) {
                res2.EliminarPergunta();
            }
            if (res3.isAdded() && res3.isVisible() && res3.getUserVisibleHint()) {
                res3.EliminarPergunta();
            }
            if (res4.isAdded() && res4.isVisible() && res4.getUserVisibleHint()) {
                res4.EliminarPergunta();
            }
        } else {
            // Other items, such as the home arrow when the drawer toggle does not consume it,
            // close the activity.
            CloseActivity();
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        // The public item field keeps this menu item after the menu is built. The item starts
        // hidden.
        item = menu.findItem(R.id.action_eliminar);
        item.setIcon(R.drawable.ic_delete_white);
        item.setTitle(getString(R.string.removequestion));
        item.setVisible(false);
        return true;
    }

    public MenuItem item;
}
