package tdc.testesdecodigo;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab pager over fragments the screen builds itself (categories A-D, or the challenge tabs). It
 * hands back the very instances added, whose fields the screen keeps using, and the fragments get
 * setUserVisibleHint as their tab comes and goes.
 */
class ViewPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments = new ArrayList<>();
    private List<String> titles = new ArrayList<>();

    ViewPagerAdapter(FragmentManager fm) {
        // fragment 1.0.0 only has the user-visible-hint behaviour, which the fragments rely on
        super(fm);
    }

    /**
     * Adds a tab; the title shows in the TabLayout. context is not needed here.
     */
    void addFragments(Context context, Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }
}
