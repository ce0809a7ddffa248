/*
 * Lists downloaded items in a searchable RecyclerView, with at most one row expanded and a
 * multi-select action mode for deletion. Each onResume() asks the download manager to refresh; the
 * resulting DownloadListEvent replaces items and reapplies the current filter, while progress and
 * status events go to the adapter keyed by guid and enqueue id. Long clicks open or update the
 * action mode. Its callback holds only the application context and sends delete and close back as
 * ActionModeEvent posts through AppModel. The open action mode and the expanded row id are kept
 * across pause and recreation.
 */
package mobi.evraren.err.fragment;

import app.log.Logger;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.andexert.expandablelayout.library.ExpandableLayoutItem;
import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.util.ArrayList;

import ee.err.raadio4.R;
import mobi.evraren.err.activity.MainActivity;
import mobi.evraren.err.adapter.DownloadAdapter;
import mobi.evraren.err.decor.DividerItemDecoration;
import mobi.evraren.err.download.DownloadItem;
import mobi.evraren.err.download.DownloadListEvent;
import mobi.evraren.err.download.DownloadProgressEvent;
import mobi.evraren.err.download.DownloadStatusEvent;
import mobi.evraren.err.model.AppModel;
import mobi.evraren.err.util.AppUtils;

public class DownloadsFragment extends SearchableListFragment {

    /**
     * Bundle key for whether the action mode was open, prefixed with the class name.
     */
    private static final String STATE_IN_ACTION_MODE_KEY = DownloadsFragment.class.getName() +
            ".STATE_IN_ACTION_MODE";

    /**
     * Full, unfiltered list from the last DownloadListEvent; null until the first one arrives.
     * Deletes remove entries from it directly.
     */
    private ArrayList<DownloadItem> items;

    private SuperRecyclerView recyclerView;

    private DownloadAdapter adapter;

    /**
     * Download id of the expanded row, or null when no row is expanded.
     */
    private String selectedItemId;

    private android.support.v7.view.ActionMode.Callback actionModeCallback;

    /**
     * Set in onPause() and from saved state so the action mode comes back when the fragment
     * returns.
     */
    private boolean restoreActionMode = false;

    public static DownloadsFragment newInstance() {
        return new DownloadsFragment();
    }

    /**
     * Static and holding only a Context, so it keeps no reference to the fragment; its results
     * reach the fragment only as posted events.
     */
    private static class DownloadActionModeCallback implements
            android.support.v7.view.ActionMode.Callback {

        private final Context context;

        private DownloadActionModeCallback(Context context) {
            this.context = context;
        }

        @Override
        public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            mode.getMenuInflater()
                    .inflate(R.menu.menu_delete, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.menu_btn_delete:
                    AppModel.getInstance(context)
                            .post(new ActionModeEvent(ActionModeEvent.ACTION_DELETE));
                    return true;
            }
            // Any other menu id is left unhandled.
            return false;
        }

        @Override
        public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
            // The fragment receives this only while it is registered, which BaseFragment limits to
            // the span between onResume() and onPause().
            AppModel.getInstance(context)
                    .post(new ActionModeEvent(ActionModeEvent.ACTION_CLOSE));
        }

        private static class ActionModeEvent {

            private static final int ACTION_DELETE = 1;

            private static final int ACTION_CLOSE = 2;

            private final int type;

            private ActionModeEvent(int type) {
                this.type = type;
            }

            private int getType() {
                return type;
            }
        }
    }

    /**
     * Run when the mode opens: setToolbarVisible(true) locks the drawer through
     * setDrawerUnlocked(false), and the parent's tabs are hidden and its swiping disabled.
     */
    private void exitActionMode() {
        setToolbarVisible(true);
        setPlaybackControlsVisible(false);
        setPlayerVisible(false);
    }

    /**
     * Reverse of exitActionMode: unlocks the drawer, shows the parent's tabs and re-enables
     * swiping; run whenever the mode closes.
     */
    private void enterActionMode() {
        setToolbarVisible(false);
        setPlaybackControlsVisible(true);
        setPlayerVisible(true);
    }

    /**
     * The title is the selection count, for example "3". startActionMode may have left no mode,
     * hence the null check.
     */
    private void showActionMode() {
        startActionMode(actionModeCallback);
        android.support.v7.view.ActionMode actionMode = getActionMode();
        if (actionMode != null) {
            actionMode.setTitle(Integer.toString(adapter.getSelectedCount()));
        }
        exitActionMode();
    }

    /**
     * Rows are tagged with their download id; the result is null when no matching view is found or
     * it is not an ExpandableLayoutItem.
     */
    private ExpandableLayoutItem findItemView(String downloadId) {
        View view = AppUtils.findViewByTag(recyclerView, downloadId);
        if (view instanceof ExpandableLayoutItem) {
            return (ExpandableLayoutItem) view;
        } else {
            return null;
        }
    }

    private void setToolbarVisible(boolean visible) {
        android.support.v4.app.FragmentActivity activity = getActivity();
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).setDrawerUnlocked(!visible);
        }
    }

    /**
     * Acts only when nested in a PodcastTabFragment; with any other parent, this and
     * setPlayerVisible do nothing.
     */
    private void setPlaybackControlsVisible(boolean visible) {
        Fragment fragment = getParentFragment();
        if (fragment instanceof PodcastTabFragment) {
            if (visible) {
                ((PodcastTabFragment) fragment).showTabs();
            } else {
                ((PodcastTabFragment) fragment).hideTabs();
            }
        }
    }

    private void setPlayerVisible(boolean visible) {
        Fragment fragment = getParentFragment();
        if (fragment instanceof PodcastTabFragment) {
            ((PodcastTabFragment) fragment).setSwipeEnabled(visible);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.downloads_fragment, container, false);
        recyclerView = (SuperRecyclerView) view.findViewById(R.id.recycler_view);
        // A fixed size lets the RecyclerView skip re-measuring itself when the adapter contents
        // change.
        recyclerView.getRecyclerView().setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        View emptyView = recyclerView.getEmptyView();
        if (emptyView != null) {
            View goButton = emptyView.findViewById(R.id.text_go);
            if (goButton != null) {
                // The empty-state button posts a SwitchTabEvent for tab 0 rather than calling the
                // parent directly.
                goButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        AppModel.getInstance(DownloadsFragment.this)
                                .post(new PodcastTabFragment.SwitchTabEvent(0));
                    }
                });
            }
        }
        recyclerView.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.white_1));
        return view;
    }

    @Override
    protected void displayList(ArrayList items) {
        if (adapter != null) {
            adapter.setDownloads(items);
            if (getView() != null) {
                View emptyView = getView().findViewById(R.id.container_empty_downloads);
                if (emptyView != null) {
                    // The empty message shows only when the full list object itself is displayed
                    // and is empty; a filtered result, even an empty one, hides it. Example:
                    // passing items with size 0 gives VISIBLE, while a filter that returns a new
                    // empty list gives GONE.
                    emptyView.setVisibility(items == this.items && this.items.size() < 1 ? View.VISIBLE : View.GONE);
                }
            }
        }
    }

    @Override
    protected ArrayList<DownloadItem> getAllItems() {
        return items;
    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    @Override
    protected SuperRecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    protected boolean shouldTrackPageView() {
        return false;
    }

    @Override
    protected ArrayList<DownloadItem> filterItems(String query) {
        // Null when no list has loaded yet.
        if (items == null) {
            return null;
        }
        // An empty query returns the full list object itself, which lets displayList recognise the
        // unfiltered case by identity.
        if (TextUtils.isEmpty(query)) {
            return items;
        }
        // Otherwise a new list is built by a case-insensitive substring match on title, series
        // title or description. For example, query "news" matches the title "Morning News".
        ArrayList<DownloadItem> result = new ArrayList<>();
        for (DownloadItem item : items) {
            if ((!TextUtils.isEmpty(item.getTitle()) &&
                    item.getTitle().toLowerCase().contains(query.toLowerCase())) ||
                    (!TextUtils.isEmpty(item.getSeriesTitle()) &&
                    item.getSeriesTitle().toLowerCase().contains(query.toLowerCase())) ||
                    (!TextUtils.isEmpty(item.getDescription()) &&
                    item.getDescription().toLowerCase().contains(query.toLowerCase()))) {
                result.add(item);
            }
        }
        return result;
    }

    // Creates the adapter and restores the expanded item and action mode state.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any view exists so that saved selection and expansion can be restored
        // into it; it is attached to the RecyclerView only when the first DownloadListEvent
        // arrives.
        adapter = new DownloadAdapter(getActivity());
        actionModeCallback = new DownloadActionModeCallback(getActivity()
                .getApplicationContext());
        if (savedInstanceState != null) {
            adapter.restoreState(savedInstanceState);
            selectedItemId = savedInstanceState.getString(DownloadAdapter.STATE_EXPANDED_DOWNLOAD);
            adapter.setExpandedDownload(selectedItemId);
            // Applied in onResume(), once the fragment is showing again.
            restoreActionMode = savedInstanceState.getBoolean(STATE_IN_ACTION_MODE_KEY, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Records whether a mode is held at the moment of saving.
        savedInstanceState.putBoolean(STATE_IN_ACTION_MODE_KEY, isActionModeActive());
        savedInstanceState.putString(DownloadAdapter.STATE_EXPANDED_DOWNLOAD, selectedItemId);
        if (adapter != null) {
            adapter.saveState(savedInstanceState);
        }
    }

    @com.squareup.otto.Subscribe
    public void onActionModeEvent(DownloadActionModeCallback.ActionModeEvent event) {
        switch (event.getType()) {
            case DownloadActionModeCallback.ActionModeEvent.ACTION_CLOSE:
                // The mode is already ending when this arrives, so it is only forgotten, not
                // finished again.
                clearActionMode();
                adapter.clearSelection();
                enterActionMode();
                break;
            case DownloadActionModeCallback.ActionModeEvent.ACTION_DELETE:
                if (adapter != null) {
                    // The extracted selection is removed both from the full list and from the
                    // download manager before the mode is finished.
                    ArrayList<DownloadItem> items = adapter.extractSelectedDownloads();
                    this.items.removeAll(items);
                    AppModel.getInstance(getActivity())
                            .getDownloadManager()
                            .removeDownloads(items);
                    stopActionMode();
                    enterActionMode();
                    // When the adapter is left empty, the full list is displayed again so the
                    // empty-state check runs.
                    if (adapter.getItemCount() < 1 && recyclerView != null) {
                        displayList(this.items);
                    }
                }
                break;
        }
    }

    @com.squareup.otto.Subscribe
    public void onClickEvent(DownloadAdapter.DownloadIdEvent event) {
        // Tapping the expanded row collapses it and clears the id; tapping another row collapses
        // the old one first, so at most one row stays expanded. Example: with "a" expanded,
        // tapping "b" collapses a, expands b and sets the id to "b".
        if (!TextUtils.isEmpty(selectedItemId)) {
            // check whether we're opening/closing same item or others
            if (selectedItemId.equals(event.getDownloadId())) {
                adapter.collapse(findItemView(selectedItemId));
                selectedItemId = null;
                return;
            } else {
                adapter.collapse(findItemView(selectedItemId));
            }
        }
        // set the new item to be expanded
        selectedItemId = event.getDownloadId();
        adapter.expand(selectedItemId, findItemView(selectedItemId));
    }

    @com.squareup.otto.Subscribe
    public void onDownloadProgressEvent(DownloadProgressEvent event) {
        if (adapter != null) {
            adapter.updateState(event.getGuid(), event.getEnqueueId(), event.getProgress());
        }
    }

    @com.squareup.otto.Subscribe
    public void onDownloadQueryEvent(DownloadListEvent event) {
        if (adapter != null) {
            // Stores the new full list and reruns the current filter over it.
            items = event.getDownloads();
            applyFilter(items);
        } else {
            Logger.log("onDownloadQueryEvent(): the adapter is null, " +
                    "cannot show the query result");
        }
        // The adapter is attached only once, on the first result, so the list stays without an
        // adapter until data arrives.
        if (adapter != null && recyclerView != null && recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(adapter);
        }
    }

    @com.squareup.otto.Subscribe
    public void onDownloadStatusUpdateEvent(DownloadStatusEvent event) {
        if (adapter != null) {
            adapter.updateProgress(event.getGuid(), event.getEnqueueId(), event.getStatus());
        }
    }

    @com.squareup.otto.Subscribe
    public void onLongClickEvent(DownloadAdapter.SelectionChangedEvent event) {
        Logger.log("onLongClickEvent(" + event + ")");
        // With no mode open, a long click opens one. With a mode open, an empty selection closes
        // it and restores the UI; otherwise the title is updated to the new count.
        if (!isActionModeActive()) {
            showActionMode();
        } else {
            if (adapter.getSelectedCount() == 0) {
                stopActionMode();
                enterActionMode();
            } else {
                android.support.v7.view.ActionMode actionMode = getActionMode();
                if (actionMode != null) {
                    actionMode.setTitle(Integer.toString(adapter.getSelectedCount()));
                }
            }
        }
    }

    @com.squareup.otto.Subscribe
    public void onOnActionExpandEvent(ActionExpandListener.ExpandEvent event) {
        // When the search view collapses, the full list is shown again.
        if (!event.getOpen()) {
            updateList(getAllItems(), true);
        }
    }

    @com.squareup.otto.Subscribe
    public void onOnQueryTextEvent(QueryTextListener.QueryEvent event) {
        // Passes the typed query to the inherited search, which fills the list through filterItems
        // and displayList.
        searchFor(event.getQuery());
    }

    // Queries the downloads and brings back the action mode if it was active.
    @Override
    public void onResume() {
        super.onResume();
        // The query runs after super.onResume() has registered for events, so its result event is
        // received.
        AppModel.getInstance(this)
                .getDownloadManager()
                .refreshDownloads();
        // Brings back the mode recorded by onPause() or by saved state, unless one is already
        // held.
        if (restoreActionMode && !isActionModeActive()) {
            showActionMode();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on pause so onResume() can bring back the mode.
        restoreActionMode = isActionModeActive();
    }

    // Closes the action mode unless the activity is only being recreated.
    @Override
    public void onStop() {
        super.onStop();
        Activity activity = getActivity();
        // On a real stop the mode is finished, forgotten and the UI restored; on a configuration
        // change it is left open.
        if (activity != null && !activity.isChangingConfigurations()) {
            android.support.v7.view.ActionMode actionMode = getActionMode();
            if (actionMode != null) {
                actionMode.finish();
                clearActionMode();
                enterActionMode();
            }
        }
    }
}
