/*
 * Hosts a two-page tab pager. Page 0 holds the podcast list and page 1 the downloads list, and a
 * TabLayout is bound to the pager. The adapter is built in onCreate and keeps a map of its live
 * child pages. The page-change listener and back handling read that map to switch swipe on for the
 * visible page and to pass back presses to the downloads page. Each page selection records a page
 * view for that tab, activity results go to every child fragment, and a bus subscriber lets other
 * code select a tab by index.
 */
package mobi.evraren.err.fragment;

import app.log.Logger;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;

import java.util.List;

import ee.err.raadio4.R;
import mobi.evraren.err.util.AppUtils;
import mobi.evraren.err.view.CustomViewPager;

public class PodcastTabFragment extends BaseFragment {

    /**
     * Bus event naming a tab index; onSwitchTabEvent selects that tab, and an index with no tab is
     * ignored because getTabAt then returns null.
     */
    public static class SwitchTabEvent {
        private final int tab;

        public SwitchTabEvent(int tab) {
            this.tab = tab;
        }

        public int getTab() {
            return tab;
        }

        @Override
        public String toString() {
            return "SwitchTabEvent{" +
                    "tab=" + tab +
                    '}';
        }
    }

    /**
     * Created in onCreate rather than onCreateView, so one adapter and its map of pages outlive
     * re-creation of the view.
     */
    private TabPagerAdapter pagerAdapter;
    /**
     * Pager whose swiping can be turned on and off through setSwipeEnabled.
     */
    private CustomViewPager viewPager;
    private TabLayout tabLayout;

    public static PodcastTabFragment newInstance() {
        return new PodcastTabFragment();
    }

    public PodcastTabFragment() {
        /* nothing to do */
    }

    /**
     * Page-view path recorded when the all-podcasts tab is shown.
     */
    private static String getAllPodcastsUrl() {
        return AppUtils.joinPath("r4", "podcasts", "all", "app", "android");

    }

    /**
     * Page-view path recorded when the downloads tab is shown.
     */
    private static String getDownloadedPodcastsUrl() {
        return AppUtils.joinPath("r4", "podcasts", "downloaded", "app", "android");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View fragmentView = inflater.inflate(R.layout.tab_fragment, container, false);

        viewPager = (CustomViewPager) fragmentView.findViewById(R.id.pager);
        tabLayout = (TabLayout) fragmentView.findViewById(R.id.tabs);

        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // The adapter already exists here because onCreate runs before onCreateView.
        viewPager.setAdapter(pagerAdapter);
        // Tabs are built from the adapter's page titles, so the adapter must be set on the pager
        // before this call.
        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                /* nothing to do */
            }

            @Override
            public void onPageSelected(int position) {
                switch (position) {
                    case 0:
                        // Posted to the pager's queue so the toggle runs after this callback
                        // returns; either map slot may still be empty, hence the null checks.
                        viewPager.post(new Runnable() {
                            @Override
                            public void run() {
                                // Swiping is enabled in the page now shown and disabled in the
                                // other page; case 1 below is the mirror image.
                                if (pagerAdapter.fragments.get(0) != null) {
                                    ((PodcastListFragment) pagerAdapter.fragments.get(0)).setSwipeEnabled(true);
                                }

                                if (pagerAdapter.fragments.get(1) != null) {
                                    ((DownloadsFragment) pagerAdapter.fragments.get(1)).setSwipeEnabled(false);
                                }
                            }
                        });
                        // Records the tab change as a page view with true; the first view recorded
                        // in onCreateView passes false.
                        PodcastTabFragment.this.recordPageView(getAllPodcastsUrl(), true);
                        break;
                    case 1:
                        viewPager.post(new Runnable() {
                            @Override
                            public void run() {
                                if (pagerAdapter.fragments.get(1) != null) {
                                    ((DownloadsFragment) pagerAdapter.fragments.get(1)).setSwipeEnabled(true);
                                }

                                if (pagerAdapter.fragments.get(0) != null) {
                                    ((PodcastListFragment) pagerAdapter.fragments.get(0)).setSwipeEnabled(false);
                                }
                            }
                        });
                        PodcastTabFragment.this.recordPageView(getDownloadedPodcastsUrl(), true);
                        break;
                    default:
					/* nothing to do */
                }

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Records the page shown first, because onPageSelected does not fire for the page already
        // current when the listener is added.
        recordPageView(viewPager.getCurrentItem() == 0 ? getAllPodcastsUrl() : getDownloadedPodcastsUrl(), false);

        return fragmentView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every child fragment gets the result, since either pager page may have started the
        // activity; a null list skips forwarding.
        final List<Fragment> fragments = getChildFragmentManager().getFragments();
        if (fragments != null) {
            for (Fragment fragment : fragments) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    public boolean handlesBackPress() {
        // On the downloads tab the back press goes to DownloadsFragment; on any other tab, or
        // before the view and adapter exist, the base handling applies.
        if (viewPager != null && pagerAdapter != null && viewPager.getCurrentItem() == 1) {
            return ((DownloadsFragment) pagerAdapter.fragments.get(1)).handlesBackPress();
        }

        return super.handlesBackPress();
    }

    public void showTabs() {
        if (tabLayout != null) {
            tabLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hideTabs() {
        if (tabLayout != null) {
            tabLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public String getPageName() {
        return getString(R.string.title_podcasts);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The child fragment manager nests the pager pages in this fragment, so they are saved and
        // restored with it.
        pagerAdapter = new TabPagerAdapter(getChildFragmentManager());
    }

    public void setSwipeEnabled(boolean enabled) {
        if (viewPager != null) {
            viewPager.setSwipeEnabled(enabled);
        }
    }

    @Subscribe
    public void onSwitchTabEvent(SwitchTabEvent event) {
        Logger.log("onSwitchTabEVent(): " + event);

        if (tabLayout != null) {
            final TabLayout.Tab tab = tabLayout.getTabAt(event.getTab());
            if (tab != null) {
                tab.select();
            }
        }
    }

    @Override
    public void onResume() {
        // The secondary toolbar is set up before the base resume runs; onPause calls the same
        // method with true.
        final Toolbar toolbar = ((Toolbar) getView().findViewById(R.id.toolbar_2));
        setupToolbar(toolbar, false);

        super.onResume();
    }

    @Override
    public void onPause() {
        final Toolbar toolbar = ((Toolbar) getView().findViewById(R.id.toolbar_2));
        setupToolbar(toolbar, true);

        super.onPause();
    }

    /**
     * FragmentStatePagerAdapter creates pages through getItem and may destroy them off screen; the
     * fragments map holds only the positions that currently have a live instance.
     */
    private class TabPagerAdapter extends FragmentStatePagerAdapter {

        private final SparseArray<Fragment> fragments = new SparseArray<>();

        private TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            final Fragment fragment;

            switch (position) {
                case 0: {
                    fragment = PodcastListFragment.newInstance();
                    break;
                }
                case 1: {
                    fragment = DownloadsFragment.newInstance();
                    break;
                }
                default: {
                    // Not reached in practice, because getCount limits positions to 0 and 1.
                    fragment = null;
                }
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns either a fragment restored from saved state or a new one from getItem,
            // so caching here also catches restored pages that getItem never creates.
            final Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removed before super tears the page down, so map lookups stop seeing the fragment
            // being destroyed.
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            final String title;

            switch (position) {
                case 0: {
                    title = getString(R.string.tab_label_all_podcasts);
                    break;
                }
                case 1: {
                    title = getString(R.string.tab_label_downloaded_podcasts);
                    break;
                }
                default: {
                    // Positions outside the two tabs get an empty title.
                    title = "";
                    break;
                }
            }

            return title;
        }
    }
}
