/*
 * Supplies the home pager's pages from a HomeTab: each tab item gets a WebViewFragment that loads
 * the item's url. Fragments are cached in a map keyed by the item, so later requests for the same
 * item return the same fragment. setHomeTab swaps the tab list, empties the cache and asks the
 * pager to rebuild. getFragment only reads that cache.
 */
package im.maka.smc.home;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import im.maka.smc.app.BaseFragment;
import im.maka.smc.web.WebViewFragment;

import java.util.HashMap;
import java.util.Map;

public class HomePageAdapter extends FragmentStatePagerAdapter {

    public static final String SEGMENT_HOME = "home";
    public static final String SEGMENT_CREATION = "creation";
    public static final String SEGMENT_PERSONAL = "personal";

    private HomeTab mHomeTab;
    private Map<HomeTab.Item, BaseFragment> mFragments = new HashMap<>();

    public HomePageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        HomeTab.Item tabItem = getTabItem(position);
        BaseFragment fragment = mFragments.get(tabItem);
        // On a cache hit the item's url is pushed to the fragment again before it is returned.
        if (fragment != null) {
            ((WebViewFragment) fragment).setUrl(tabItem.url);
            return fragment;
        }

        // Only the first page (position 0) gets false as the second argument; every later page
        // gets true.
        fragment = WebViewFragment.newInstance(tabItem.url, position > 0);
        mFragments.put(tabItem, fragment);
        return fragment;
    }

    @Override
    public int getCount() {
        if (mHomeTab != null && mHomeTab.tabs != null) {
            return mHomeTab.tabs.size();
        }
        return 0;
    }

    HomeTab.Item getTabItem(int position) {
        if (position >= 0 && position < getCount()) {
            return mHomeTab.tabs.get(position);
        }
        return null;
    }

    public void setHomeTab(HomeTab homeTab) {
        mHomeTab = homeTab;
        mFragments.clear();
        notifyDataSetChanged();
    }

    public void onPageSelected(int position) {
    }

    /**
     * Returns null until getItem has built the fragment for this position.
     */
    public BaseFragment getFragment(int position) {
        HomeTab.Item item = getTabItem(position);
        return mFragments.get(item);
    }
}
