package mobi.evraren.err.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import mobi.evraren.err.ErrApplication;
import mobi.evraren.err.fragment.PlayerFragment.Track;
import mobi.evraren.err.model.AppModel;
import mobi.evraren.err.model.data.Media;
import mobi.evraren.err.model.data.xml.Item;
import mobi.evraren.err.util.AppUtils;

/**
 * Base for all screens. It sets the theme and layout and the optional toolbar, registers with
 * AppModel while resumed and with the application while started, and offers helpers for adding
 * fragments and opening media.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private Toolbar toolbar;

    private Toolbar activeToolbar;

    /**
     * Base implementation of media opening behavior.
     */
    public void openMedia(int position, String guid, String enclosureUrl,
                          String enclosureType, String title, String description,
                          String imageUrl,
                          String podcast, long timePlayed, boolean autoResume, View transitionView,
                          boolean isAudio) {
        Track track = new Track(position, guid, enclosureUrl, enclosureType, title, description,
                imageUrl, podcast, timePlayed, autoResume, isAudio);

        // Inside MainActivity the player is switched in place, with no new activity.
        if (this instanceof MainActivity) {
            // let's just start playing the media here
            ((MainActivity) this).onSwitchMediaFragmentEvent(
                    new MainActivity.MediaSwitchEvent(track));

            return;
        }

        Intent startIntent = new Intent(this, MainActivity.class);
        // REORDER_TO_FRONT brings an existing MainActivity forward. Its onNewIntent and onResume
        // then read EXTRA_PODCAST_TRACK.
        startIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startIntent.putExtra(MainActivity.EXTRA_PODCAST_TRACK, track);
        this.startActivityWithTransition(this, startIntent, transitionView);

        this.finish();
    }

    /**
     * Shows either the base toolbar or the given custom toolbar and sets the shown one as the
     * action bar.
     */
    public void setupToolbar(android.support.v7.widget.Toolbar customToolbar,
                             boolean useBaseToolbar) {

        if (this.usesToolbar()) {

            // A custom toolbar takes over only when both toolbars exist, and it copies the base
            // navigation icon.
            if (!useBaseToolbar && this.toolbar != null && customToolbar != null) {
                this.toolbar.setVisibility(View.GONE);
                customToolbar.setVisibility(View.VISIBLE);
                customToolbar.setNavigationIcon(toolbar.getNavigationIcon());
            } else if (useBaseToolbar && this.toolbar != null) {
                if (customToolbar != null) {
                    customToolbar.setVisibility(View.GONE);
                    this.toolbar.setTitle("");
                }
                this.toolbar.setVisibility(View.VISIBLE);
            }

            // Falls back to the base toolbar whenever no custom one is given.
            this.activeToolbar = useBaseToolbar || customToolbar == null ? this.toolbar
                    : customToolbar;

            this.setSupportActionBar(activeToolbar);
            if (this.getSupportActionBar() != null) {
                this.getSupportActionBar().setDisplayHomeAsUpEnabled(this.showsHomeAsUp());
                this.getSupportActionBar().setHomeButtonEnabled(this.showsHomeAsUp());
            }
        }
    }

    /**
     * Sets the title of current activity to {@link #activeToolbar}.
     */
    public void setToolbarTitle(String title) {

        if (this.activeToolbar != null) {
            this.activeToolbar.setTitle(title);
        }
    }

    /**
     * Adds fragment to specified container id if none exist with same tag yet.
     */
    protected void addFragment(String tag, int container, Fragment fragment) {
        FragmentManager fragMan = this.getSupportFragmentManager();

        Fragment fragmentToShow = fragMan.findFragmentByTag(tag);
        if (fragmentToShow == null) {
            FragmentTransaction trans = fragMan.beginTransaction();
            trans.add(container, fragment, tag);
            trans.commit();
        }
    }

    public void startActivityWithTransition(BaseActivity activity, Intent startIntent,
                                            View transitionView) {
        if (startIntent == null) {
            return;
        }

        // Without a view, or without an activity, the start has no scale animation.
        if (transitionView == null || activity == null) {
            //start activity with no options
            this.startActivity(startIntent);
        } else {
            //start activity with an animation from the given view
            ActivityOptionsCompat opts = ActivityOptionsCompat.makeScaleUpAnimation(transitionView, 0, 0,
                    transitionView.getWidth(), transitionView.getHeight());
            ActivityCompat.startActivity(activity, startIntent, opts.toBundle());
        }
    }

    /**
     * Abstract method that gives an id for layout resource that should be used for activity.
     *
     * @return id for layout resource to be used as base layout for activity
     */
    protected abstract int getLayoutResId();

    /**
     * Abstract method that identifies whether the activity uses a toolbar or not.
     *
     * @return <code>true</code> if activity uses a toolbar; <code>false</code> otherwise.
     */
    protected abstract boolean usesToolbar();

    /**
     * Abstract method that gives an id for toolbar resource that should be used for activity.
     *
     * @return id for toolbar resource to be used as toolbar for activity
     */
    protected abstract int getToolbarResId();

    /**
     * Abstract method that gives information whether activity shows the home button as up
     * in the toolbar.
     *
     * @return <code>true</code> if the toolbar home button is shown as "home as up" button;
     * <code>false</code> otherwise.
     */
    protected abstract boolean showsHomeAsUp();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The condition is always true, so the locale is always applied. It must run before
        // super.onCreate and setContentView to affect the inflated views.
        if ("r4".equals("r4")) {
            AppUtils.setAppLocale(this);
        }

        super.onCreate(savedInstanceState);

        this.setContentView(getLayoutResId());

        if (this.usesToolbar()) {
            this.toolbar = (Toolbar) this.findViewById(this.getToolbarResId());

            this.setupToolbar(null, true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ErrApplication.getPicasso(this).watch(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppModel.getInstance(this).unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppModel.getInstance(this).register(this);
    }

    @Override
    protected void onStart() {
        // Registration comes before super.onStart, and unregistration in onStop comes before
        // super.onStop.
        if (this.getApplication() instanceof ErrApplication) {
            ((ErrApplication) this.getApplication()).registerActivity(this);
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Skipped during a configuration change, so a recreated activity is not counted as
        // leaving.
        if (!this.isChangingConfigurations()) {
            if (this.getApplication() instanceof ErrApplication) {
                ((ErrApplication) this.getApplication()).unregisterActivity(this);
            }
        }
        super.onStop();
    }

    /**
     * Tracks the given media item.
     */
    public void cacheMedia(Media media, String category, String action, String callbackLabel,
                           long callbackValue) {
        // media.getId() is dereferenced before the null checks that follow, so a null media fails
        // here. An empty podcast is sent as null.
        AppModel.getInstance(this).getDownloadManager().startDownload(
                category, action, callbackLabel,
                media.getId(),
                (media == null || media.getPodcast() == null || media.getPodcast().isEmpty()) ?
                        null :
                        media.getPodcast(),
                media == null ? null : media.getType(),
                media == null ? null : media.getCaption(),
                media == null ? null : media.getLead(),
                callbackValue);
    }

    /**
     * Tracks the given feed item.
     */
    public void cacheItem(Item feedItem, String category, String action, String callbackLabel) {

        // feedItem must not be null. Only a missing enclosure is tolerated.
        AppModel.getInstance(this).getDownloadManager().startDownload(
                category, action, callbackLabel,
                feedItem.getGuid(),
                feedItem.getEnclosure() == null ? null : feedItem.getEnclosure().getUrl(),
                feedItem.getEnclosure() == null ? null : feedItem.getEnclosure().getType(),
                feedItem.getTitle(),
                feedItem.getDescription(),
                feedItem.getPubDateInMillis());
    }

    /**
     * Sets the subtitle of the current activity to {@link #activeToolbar}.
     */
    public void setToolbarSubtitle(String title) {

        if (this.activeToolbar != null) {
            this.activeToolbar.setSubtitle(title);
        }
    }
}
