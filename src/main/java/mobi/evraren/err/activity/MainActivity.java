/*
 * Hosts the app's main screen: a drawer menu beside one content fragment at a time, chosen by a
 * string tag among five (live radio, schedule, podcasts, player, settings). Drawer picks and media
 * switches arrive as bus events, which BaseActivity subscribes to only between onResume and
 * onPause, and each ends in showFragment, which replaces the content fragment and marks the
 * matching drawer item. The current tag is kept in instance state and in preferences, so a
 * recreated activity returns to the same fragment and a fresh launch returns to the last one used.
 * Other activities hand over a track through EXTRA_PODCAST_TRACK, which onNewIntent and onResume
 * pick up and play.
 */
package mobi.evraren.err.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;

import com.squareup.otto.Subscribe;

import ee.err.raadio4.R;

import java.util.Calendar;
import java.util.HashMap;

import app.log.Logger;
import mobi.evraren.err.fragment.BaseFragment;
import mobi.evraren.err.fragment.DrawerMenuFragment;
import mobi.evraren.err.fragment.LiveRadioFragment;
import mobi.evraren.err.fragment.PlayerFragment;
import mobi.evraren.err.fragment.PlayerFragment.Track;
import mobi.evraren.err.fragment.PodcastTabFragment;
import mobi.evraren.err.fragment.ScheduleFragment;
import mobi.evraren.err.fragment.SettingsFragment;
import mobi.evraren.err.model.event.DrawerMenuEvent;
import mobi.evraren.err.model.event.SaveStateEvent;
import mobi.evraren.err.util.AppPreferences;

public class MainActivity extends BaseActivity {

    /**
     * Bus event that carries the track to play; posted events and direct calls from
     * BaseActivity.openMedia both end in onSwitchMediaFragmentEvent.
     */
    public static class MediaSwitchEvent {
        private final Track media;

        public MediaSwitchEvent(Track media) {
            this.media = media;
        }

        public Track getMedia() {
            return this.media;
        }
    }

    /**
     * Prefix for every tag and key below, so each is unique to this class in fragment managers,
     * bundles and intents.
     */
    private static final String CLASS_PREFIX = MainActivity.class.getCanonicalName();

    private static final String DRAWER_MENU_TAG = CLASS_PREFIX + ".FRAGMENT_TAG_DRAWER_MENU";
    private static final String LIVE_RADIO_TAG = CLASS_PREFIX + ".FRAGMENT_TAG_LIVE_RADIO";
    private static final String SCHEDULE_TAG = CLASS_PREFIX + ".FRAGMENT_TAG_SCHEDULE";
    private static final String PODCASTS_TAG = CLASS_PREFIX + ".FRAGMENT_TAG_PODCASTS";
    private static final String PLAYER_TAG = CLASS_PREFIX + ".FRAGMENT_TAG_PLAYER";
    private static final String SETTINGS_TAG = CLASS_PREFIX + ".FRAGMENT_TAG_SETTINGS";

    /**
     * Key under which onSaveInstanceState stores currentTag and onCreate reads it back.
     */
    private static final String STATE_INITIAL_FRAGMENT_KEY = CLASS_PREFIX
            + ".STATE_INITIAL_FRAGMENT";
    private static final String STATE_MEMORY_CACHE_KEY = CLASS_PREFIX + ".STATE_MEMORY_CACHE";

    /**
     * Intent extra holding a serializable Track; onResume removes it after reading, so it starts
     * playback only once.
     */
    public static final String EXTRA_PODCAST_TRACK = CLASS_PREFIX + ".EXTRA_PODCAST_TRACK";

    /**
     * Extra holding the tag of the fragment to show when the activity resumes.
     */
    public static final String EXTRA_SELECTED_FRAGMENT = CLASS_PREFIX + ".EXTRA_SELECTED_FRAGMENT";

    /**
     * Track handed to the next PlayerFragment built by createFragmentForTag; it stays null until a
     * media switch, so a player opened from the drawer before that gets null.
     */
    private Track pendingMedia;

    private DrawerLayout drawerLayout;

    private ActionBarDrawerToggle drawerToggle;

    /**
     * Tag of the fragment last shown in the content area; it starts as live radio and onCreate may
     * replace it from saved state or preferences.
     */
    private String currentTag = LIVE_RADIO_TAG;

    /**
     * State that fragments post through SaveStateEvent, keyed by the event key, each value a map
     * of named values; it survives recreation through the instance state and feeds
     * createFragmentForTag, such as the schedule's selected date.
     */
    private HashMap<String, HashMap<String, Object>> cachedStates
            = new HashMap<>();

    private void setPendingMedia(Track pendingMedia) {
        this.pendingMedia = pendingMedia;
    }

    /**
     * Builds and shows the fragment for tag only when the manager holds none with that tag, so
     * asking for the fragment already shown does nothing and leaves currentTag as it was.
     */
    private void showFragment(String tag) {
        FragmentManager fragMan = getSupportFragmentManager();

        Fragment fragmentToShow = fragMan.findFragmentByTag(tag);
        if (fragmentToShow == null) {
            FragmentTransaction trans = fragMan.beginTransaction();
            trans.setCustomAnimations(R.anim.abc_fade_in, R.anim.abc_fade_out);
            // replace drops whatever fragment is in main_content, so one content fragment is
            // attached at a time; commit schedules the change rather than running it at once.
            trans.replace(R.id.main_content, createFragmentForTag(tag), tag);
            trans.commit();
            currentTag = tag;

            DrawerMenuFragment drawerMenuFragment = (DrawerMenuFragment) fragMan
                    .findFragmentByTag(DRAWER_MENU_TAG);
            if (drawerMenuFragment != null) {

                // -9901 marks that no drawer item matches; the numbers 1 to 5 must agree with the
                // cases in onDrawerMenuEvent, e.g. SCHEDULE_TAG gives 2 both ways.
                int toItem = -9901;
                if (LIVE_RADIO_TAG.equals(tag)) {
                    toItem = 1;
                } else if (PLAYER_TAG.equals(tag)) {
                    toItem = 4;
                } else if (PODCASTS_TAG.equals(tag)) {
                    toItem = 3;
                } else if (SCHEDULE_TAG.equals(tag)) {
                    toItem = 2;
                } else if (SETTINGS_TAG.equals(tag)) {
                    toItem = 5;
                }

                if (toItem != -9901) {
                    drawerMenuFragment.setActiveItem(toItem);
                }
            } else {
                Logger.log("drawerMenuFragment == null");
            }
        }
    }

    /**
     * Builds a new fragment for one of the five tags; any other tag, such as an unexpected value
     * from preferences or an intent extra, throws IllegalArgumentException.
     */
    private Fragment createFragmentForTag(String tag) {
        if (LIVE_RADIO_TAG.equals(tag)) {
            return LiveRadioFragment.newInstance();
        }

        if (SCHEDULE_TAG.equals(tag)) {
            // The schedule reopens on the date stored under ScheduleFragment.TAG through
            // SaveStateEvent; with nothing stored it gets null.
            return ScheduleFragment.newInstance(
                    this.cachedStates.get(ScheduleFragment.TAG) != null ?
                            (Calendar) this.cachedStates.get(ScheduleFragment.TAG)
                                    .get(ScheduleFragment.ARG_SELECTED_DATE) : null);
        }

        if (PODCASTS_TAG.equals(tag)) {
            return PodcastTabFragment.newInstance();
        }

        if (PLAYER_TAG.equals(tag)) {
            return PlayerFragment.newInstance(pendingMedia);
        }

        if (SETTINGS_TAG.equals(tag)) {
            return SettingsFragment.newInstance();
        }

        throw new IllegalArgumentException(
                "createFragmentForTag(): invalid tag(" + tag + ") passed into method");
    }

    /**
     * Expose two of the private tags so other code can name these fragments, for example in
     * EXTRA_SELECTED_FRAGMENT.
     */
    public static String getLiveRadioTag() {
        return LIVE_RADIO_TAG;
    }

    public static String getPlayerTag() {
        return PLAYER_TAG;
    }

    /**
     * false locks the drawer closed so swipes cannot open it; true lets the user open it again.
     */
    public void setDrawerUnlocked(boolean isUnlocked) {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(
                    isUnlocked ? DrawerLayout.LOCK_MODE_UNLOCKED :
                            DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.main_activity;
    }

    @Override
    protected boolean usesToolbar() {
        return true;
    }

    @Override
    protected int getToolbarResId() {
        return R.id.toolbar;
    }

    @Override
    protected boolean showsHomeAsUp() {
        return true;
    }

    /**
     * Turning the indicator off and on again before syncState makes the toggle set its drawer icon
     * on the toolbar anew.
     */
    public void refreshDrawerToggle() {
        if (this.drawerToggle != null) {
            this.drawerToggle.setDrawerIndicatorEnabled(false);
            this.drawerToggle.setDrawerIndicatorEnabled(true);
            this.drawerToggle.syncState();
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(
                currentTag);

        // The default back action runs only when the current fragment is a BaseFragment that
        // reports it did not handle the press; if it did, or no BaseFragment is found under
        // currentTag, the press ends here.
        if (fragment instanceof BaseFragment && !((BaseFragment) fragment).handlesBackPress()) {
            super.onBackPressed();
            return;
        }

    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseActivity.onCreate sets the content view and toolbar first, so the drawer views and
        // the support action bar exist for the toggle below.
        super.onCreate(savedInstanceState);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout_main);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.text_open_menu,
                R.string.text_close_menu);
        drawerLayout.setDrawerListener(drawerToggle);

        // addFragment skips this when the drawer menu already exists, as after recreation when the
        // fragment manager restores it.
        addFragment(DRAWER_MENU_TAG, R.id.main_menu, DrawerMenuFragment.newInstance());

        // Saved state wins over the preference: a recreated activity keeps its own tag and cache,
        // while a fresh start resumes the tag stored in onPause.
        if (savedInstanceState != null) {
            currentTag = savedInstanceState.getString(STATE_INITIAL_FRAGMENT_KEY, LIVE_RADIO_TAG);
            // Unchecked cast of the map stored by onSaveInstanceState; a missing entry yields
            // null, which is replaced by an empty map.
            this.cachedStates =
                    (HashMap<String, HashMap<String, Object>>) savedInstanceState
                            .getSerializable(STATE_MEMORY_CACHE_KEY);
            if (this.cachedStates == null) {
                this.cachedStates = new HashMap<>();
            }
        } else {
            final String appCurrentTag = AppPreferences.getLastMainFragment(this);
            if (!TextUtils.isEmpty(appCurrentTag)) {
                currentTag = appCurrentTag;
            }
        }

        // show the fragment once the drawer layout has been set up
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                showFragment(currentTag);
            }
        });

    }

    @Subscribe
    public void onDrawerMenuEvent(DrawerMenuEvent event) {
        // Menu numbers map to tags as in showFragment; the drawer closes in every case, unknown
        // numbers included.
        switch (event.getMenuItem()) {
            case 1:
                showFragment(LIVE_RADIO_TAG);
                break;
            case 2:
                showFragment(SCHEDULE_TAG);
                break;
            case 3:
                showFragment(PODCASTS_TAG);
                break;
            case 4:
                showFragment(PLAYER_TAG);
                break;
            case 5:
                showFragment(SETTINGS_TAG);
                break;
            default:
                Logger.log(
                        "onDrawerMenuEvent() called with an unknown event, doing nothing");
                break;
        }

        drawerLayout.closeDrawer(Gravity.START);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so onResume, which follows when the activity is brought to
        // front, reads the new intent's extras instead of the first one's.
        setIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle gets the item first; when it takes the home press to open or close the
        // drawer, BaseActivity's handler, which finishes the activity on home, is not reached.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(
                item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists the tag for the next fresh start, read back in onCreate.
        AppPreferences.setLastMainFragment(this, currentTag);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Brings the indicator in line with the drawer state after any restoration of that state.
        drawerToggle.syncState();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A handed-over track takes precedence; while one is present, a selected-fragment extra in
        // the same intent stays for a later resume.
        Track mediaOnResume = (Track) getIntent()
                .getSerializableExtra(EXTRA_PODCAST_TRACK);
        if (mediaOnResume != null) {
            // Removing the extra keeps a later onResume with the same intent from restarting the
            // track.
            getIntent().removeExtra(EXTRA_PODCAST_TRACK);
            onSwitchMediaFragmentEvent(new MediaSwitchEvent(mediaOnResume));
            return;
        }

        // Expects one of this class's tags; removing the extra shows that fragment only once.
        final String toFragmentTag = getIntent().getStringExtra(EXTRA_SELECTED_FRAGMENT);
        if (!TextUtils.isEmpty(toFragmentTag)) {
            getIntent().removeExtra(EXTRA_SELECTED_FRAGMENT);
            showFragment(toFragmentTag);
            return;
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, which restores the tag and the cache after recreation.
        outState.putString(STATE_INITIAL_FRAGMENT_KEY, currentTag);
        outState.putSerializable(STATE_MEMORY_CACHE_KEY, this.cachedStates);
    }

    @Subscribe
    public void onSaveStateEvent(SaveStateEvent event) {
        Logger.log("onSaveStateEvent(): " + event.getKey());
        // A repeated key overwrites the earlier map, so each key keeps only its latest state.
        cachedStates.put(event.getKey(), event.getValue());
    }

    @Subscribe
    public void onSwitchMediaFragmentEvent(MediaSwitchEvent event) {
        // Stored before showFragment, which passes it to the new PlayerFragment.
        setPendingMedia(event.getMedia());
        // A player already shown is removed first, so showFragment creates one for the new track.
        Fragment shownPlayer = getSupportFragmentManager().findFragmentByTag(PLAYER_TAG);
        if (shownPlayer != null) {
            // commitNow runs the removal at once, so showFragment's lookup by PLAYER_TAG finds
            // nothing and builds a player for the new track.
            getSupportFragmentManager().beginTransaction().remove(shownPlayer).commitNow();
        }
        showFragment(PLAYER_TAG);
    }
}
