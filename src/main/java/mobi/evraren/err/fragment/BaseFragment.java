/*
 * Base class for the app's fragments. It forwards toolbar, playback, selection and transition
 * requests to the host activity when that host is a BaseActivity, and otherwise does nothing. It
 * records at most one page view per instance unless forced, and keeps that flag across recreation
 * through instance state. While resumed it is registered with AppModel for events and sets the
 * toolbar title from getPageName() when shouldTrackPageView() allows. It also holds at most one
 * support action mode, which subclasses start, finish or forget.
 */
package mobi.evraren.err.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import mobi.evraren.err.ErrApplication;
import mobi.evraren.err.activity.BaseActivity;
import mobi.evraren.err.activity.MainActivity;
import mobi.evraren.err.model.AppModel;
import mobi.evraren.err.model.data.Media;
import mobi.evraren.err.model.data.xml.Item;

public class BaseFragment extends Fragment {

    /**
     * Bundle key for pageViewRecorded, prefixed with the class name so subclass keys in the same
     * Bundle do not clash.
     */
    private static final String STATE_PAGE_VIEW_KEY = BaseFragment.class.getName() +
            ".STATE_PAGE_VIEW";

    /**
     * Set only after trackPageview has actually run; restored in onCreate so a recreated fragment
     * does not record the same page again.
     */
    private boolean pageViewRecorded = false;

    /**
     * The single action mode this fragment started, or null. stopActionMode finishes it, while
     * clearActionMode only forgets it.
     */
    private android.support.v7.view.ActionMode actionMode;

    /**
     * Subclasses return true when they consume the back press; the base never does.
     */
    public boolean handlesBackPress() {
        return false;
    }

    /**
     * force skips the once-only check. An empty path or a detached fragment records nothing and
     * leaves the flag false, so a later call can still record. Example: a first call with "/home"
     * records and sets the flag, and a second non-forced call returns at once.
     */
    protected void recordPageView(String path, boolean force) {
        if (!force && pageViewRecorded) {
            return;
        }
        if (!TextUtils.isEmpty(path)) {
            Activity activity = getActivity();
            if (activity != null) {
                ((ErrApplication) activity.getApplication())
                        .getComponent()
                        .trackPageview(path);
                pageViewRecorded = true;
            }
        }
    }

    /**
     * Null by default; onResume() passes it to setTitle when shouldTrackPageView() is true.
     */
    public String getPageName() {
        return null;
    }

    /**
     * Gates only the title update in onResume(); recordPageView does not consult it.
     */
    protected boolean shouldTrackPageView() {
        return true;
    }

    protected void setTitle(String title) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setToolbarTitle(title);
        }
    }

    protected void setSubtitle(String subtitle) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setToolbarSubtitle(subtitle);
        }
    }

    protected void setupToolbar(Toolbar toolbar, boolean attachToMainActivity) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).setupToolbar(toolbar, attachToMainActivity);
        }
    }

    protected void notifyPlayback(int player, String id, String url, String title,
                                  String subtitle, String category, String imageUrl,
                                  String description, long publishedDate, boolean autoPlaying,
                                  View view, boolean autoPlay) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).openMedia(player, id, url, title, subtitle, category,
                    imageUrl, description, publishedDate, autoPlaying, view, autoPlay);
        }
    }

    protected void notifyMediaSelected(Media selection, String id, String playlistId,
                                       String category, long counter) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).cacheMedia(selection, id, playlistId, category, counter);
        }
    }

    protected void notifyItemSelected(Item item, String category, String tag, String feed) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).cacheItem(item, category, tag, feed);
        }
    }

    /**
     * A call made while a mode is already held is ignored. If startSupportActionMode returns null,
     * no mode is held afterwards.
     */
    protected void startActionMode(android.support.v7.view.ActionMode.Callback callback) {
        android.support.v4.app.FragmentActivity activity = getActivity();
        if (activity instanceof android.support.v7.app.AppCompatActivity) {
            if (actionMode == null) {
                actionMode = ((android.support.v7.app.AppCompatActivity) activity).startSupportActionMode(callback);
            }
        }
    }

    /**
     * Ends the mode and drops the reference. When the mode has already ended on its own,
     * clearActionMode is the call to use, so it is not finished twice.
     */
    protected void stopActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * Forgets the mode without finishing it, for a mode that was closed by other means.
     */
    protected void clearActionMode() {
        actionMode = null;
    }

    protected boolean isActionModeActive() {
        return actionMode != null;
    }

    protected android.support.v7.view.ActionMode getActionMode() {
        return actionMode;
    }

    protected void startActivityWithTransition(BaseActivity activity, Intent intent, View anchor) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).startActivityWithTransition(activity, intent, anchor);
        }
    }

    // Restores whether the page view was already recorded and enables the options menu.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            pageViewRecorded = savedInstanceState.getBoolean(STATE_PAGE_VIEW_KEY, false);
        }
        // Turns on options-menu callbacks for every subclass.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean(STATE_PAGE_VIEW_KEY, pageViewRecorded);
    }

    // Registers for model events and updates the host activity.
    @Override
    public void onResume() {
        super.onResume();
        // Registration happens in onResume() and is undone in onPause(), so events arrive only
        // while the fragment is in that state.
        AppModel.getInstance(this).register(this);
        // The drawer toggle is refreshed only when the host is a MainActivity.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).refreshDrawerToggle();
        }
        if (shouldTrackPageView()) {
            setTitle(getPageName());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Undoes the registration made in onResume().
        AppModel.getInstance(this).unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A destroyed fragment is handed to the leak watcher.
        ErrApplication.getPicasso(getActivity()).watch(this);
    }
}
