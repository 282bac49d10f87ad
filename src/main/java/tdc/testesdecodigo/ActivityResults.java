/*
 * Shows results for categories A to D as four FragmentResults tabs in a ViewPager, opening on
 * category B. While swiping, the action bar, status bar and tab strip colors blend between
 * neighboring categories. On each page change, ChangeColor recolors the drawer. The shared menu's
 * action_repor item calls ReporResults on the fragment of the current page.
 */
package tdc.testesdecodigo;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class ActivityResults extends ActivityHome {

    TabLayout tabLayout;
    ViewPager viewPager;
    ViewPagerAdapter viewPagerAdapter;
    /**
     * Each fragment is created here with its categoria set before it is added. Keeping the
     * references lets the menu call them directly by page index.
     */
    FragmentResults res1 = new FragmentResults(), res2 = new FragmentResults(), res3 = new FragmentResults(), res4 = new FragmentResults();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    InflateLayout(R.layout.activity_tablayout, getString(R.string.resultados), true);
    tabLayout = findViewById(R.id.tabLayout);
    viewPager = findViewById(R.id.viewPager);

    viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
    res1.categoria = "A";
        res2.categoria = "B";
        res3.categoria = "C";
        res4.categoria = "D";
    viewPagerAdapter.addFragments(ActivityResults.this, res1, "CAT. A");
    viewPagerAdapter.addFragments(ActivityResults.this, res2, "CAT. B");
    viewPagerAdapter.addFragments(ActivityResults.this, res3, "CAT. C");
        viewPagerAdapter.addFragments(ActivityResults.this, res4, "CAT. D");
    viewPager.setAdapter(viewPagerAdapter);

    tabLayout.setupWithViewPager(viewPager);

    tabLayout.getTabAt(0).setIcon(R.drawable.ic_bike);
    tabLayout.getTabAt(1).setIcon(R.drawable.ic_car);
        tabLayout.getTabAt(2).setIcon(R.drawable.ic_truck);
        tabLayout.getTabAt(3).setIcon(R.drawable.ic_bus);

        // The page change listener is attached only after this, so ChangeColor is called by hand
        // for the starting page.
        viewPager.setCurrentItem(1);
        ChangeColor(viewPager.getCurrentItem());

    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            // position is the page on the left and positionOffset the fraction moved toward the
            // next page. For example, position 1 with offset 0.5 gives the color halfway between
            // catB and catC. Position 3 has no case because there is no page to its right.
            switch (position) {
                case 0:
                    ActivityResults.this.SetActionBarColorInt(R.color.catA, R.color.catB, positionOffset);
                    ActivityResults.this.SetStatusBarColorInt(R.color.catASecondary, R.color.catBSecondary, positionOffset);
                    tabLayout.setBackgroundColor(ActivityResults.this.blendColors(R.color.catA, R.color.catB, positionOffset));
                    break;
                case 1:
                    ActivityResults.this.SetActionBarColorInt(R.color.catB, R.color.catC, positionOffset);
                    ActivityResults.this.SetStatusBarColorInt(R.color.catBSecondary, R.color.catCSecondary, positionOffset);
                    tabLayout.setBackgroundColor(ActivityResults.this.blendColors(R.color.catB, R.color.catC, positionOffset));
                    break;
                case 2:
                    ActivityResults.this.SetActionBarColorInt(R.color.catC, R.color.catD, positionOffset);
                    ActivityResults.this.SetStatusBarColorInt(R.color.catCSecondary, R.color.catDSecondary, positionOffset);
                    tabLayout.setBackgroundColor(ActivityResults.this.blendColors(R.color.catC, R.color.catD, positionOffset));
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
     * Also sets removeElevation on every call. Positions outside 0 to 3 change only that flag.
     */
    void ChangeColor(int position) {
        removeElevation = true;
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

        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawers();
        } else {
            CloseActivity();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Activate the navigation drawer toggle
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Handle the other action bar items
        switch (item.getItemId()) {
            case R.id.action_repor:
                // Maps the current page index to its fragment: 0 to A, 1 to B, 2 to C, 3 to D.
                if (viewPager.getCurrentItem() == 0) {
                    res1.ReporResults();
                } else if (viewPager.getCurrentItem() == 1) {
                    res2.ReporResults();
                } else if (viewPager.getCurrentItem() == 2) {
                    res3.ReporResults();
                } else if (viewPager.getCurrentItem() == 3) {
                    res4.ReporResults();
                }
                break;
        }
        // Every item counts as handled, including ones with no case here.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        // The item is made visible here because onOptionsItemSelected routes it to the current
        // tab's fragment.
        menu.findItem(R.id.action_repor).setVisible(true);
        return true;
    }
}
