/*
 * Shows the podcast feed as a two-column searchable grid. Each onResume() requests the feed from
 * AppModel. A successful PodcastFeedEvent stores the full list and reapplies the current filter,
 * and a failed one shows a toast. The search box filters by show name only, and collapsing it
 * restores the full list.
 */
package mobi.evraren.err.fragment;

import app.log.Logger;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.malinskiy.superrecyclerview.SuperRecyclerView;

import java.util.ArrayList;

import ee.err.raadio4.R;
import mobi.evraren.err.adapter.PodcastFeedAdapter;
import mobi.evraren.err.decor.SpacingItemDecoration;
import mobi.evraren.err.model.AppModel;
import mobi.evraren.err.model.data.PodcastFeedItem;
import mobi.evraren.err.model.event.PodcastFeedEvent;
import mobi.evraren.err.util.AppUtils;

/**
 * Fragment, which lists the podcast feed items in a grid.
 */
public class PodcastListFragment extends SearchableListFragment {

    /**
     * Full feed from the last successful event; null before one arrives, and left unchanged by
     * failed events.
     */
    private ArrayList<PodcastFeedItem> items;

    private SuperRecyclerView recyclerView;

    private PodcastFeedAdapter adapter;

    public static PodcastListFragment newInstance() {
        return new PodcastListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.recycler_view_fragment, container, false);
        recyclerView = (SuperRecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.getRecyclerView().setHasFixedSize(true);
        // Two columns; the spacing decoration uses the podcast-and-schedule margin dimension,
        // doubled for its third argument.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        int margin = AppUtils.getDimensionPixels(getActivity(), R.dimen.podcast_and_schedule_item_margin);
        recyclerView.addItemDecoration(new SpacingItemDecoration(margin, margin, 2 * margin, 0));
        return view;
    }

    @Override
    protected void displayList(ArrayList items) {
        if (adapter != null) {
            adapter.setItems(items);
        }
    }

    @Override
    protected ArrayList<PodcastFeedItem> getAllItems() {
        return items;
    }

    @Override
    protected android.support.v7.widget.RecyclerView.Adapter getAdapter() {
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
    protected ArrayList<PodcastFeedItem> filterItems(String query) {
        // An empty query returns the full list object itself, which may be null.
        if (TextUtils.isEmpty(query)) {
            return items;
        }
        // Otherwise a new list is returned, empty when nothing has loaded. Matching is a
        // case-insensitive substring test on show name, so query "Jazz" matches the show "Late
        // jazz".
        ArrayList<PodcastFeedItem> result = new ArrayList<>();
        if (items != null) {
            for (PodcastFeedItem item : items) {
                if (!TextUtils.isEmpty(item.getShowName()) &&
                        item.getShowName().toLowerCase().contains(query.toLowerCase())) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    // Creates the adapter for the feed items.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the view so that feed events arriving after onResume() always find an
        // adapter; it is attached to the RecyclerView only in onPodcastFeedEvent.
        adapter = new PodcastFeedAdapter(getActivity());
    }

    @com.squareup.otto.Subscribe
    public void onOnActionExpandEvent(ActionExpandListener.ExpandEvent event) {
        if (!event.getOpen()) {
            // When the search view collapses, the full list is shown again.
            updateList(getAllItems(), true);
        }
    }

    @com.squareup.otto.Subscribe
    public void onOnQueryTextEvent(QueryTextListener.QueryEvent event) {
        // Passes the typed query to the inherited search, which uses filterItems and displayList.
        searchFor(event.getQuery());
    }

    @com.squareup.otto.Subscribe
    public void onPodcastFeedEvent(PodcastFeedEvent event) {
        // On failure the stored items keep their previous value and only a toast is shown.
        if (event.isSuccess()) {
            if (adapter != null) {
                items = event.getItems();
                applyFilter(items);
            } else {
                Logger.log("onPodcastFeedEvent(): the adapter doesn't exist, " +
                        "thus we cannot update its content");
            }
        } else {
            Toast.makeText(getActivity(),
                    R.string.toast_podcast_feed_error_general, Toast.LENGTH_SHORT).show();
        }
        // Runs on success and failure alike, so the first event of either kind attaches the
        // adapter; after a failure the grid shows whatever the adapter already holds.
        if (adapter != null && recyclerView != null && recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(adapter);
        }
    }

    // Requests the podcast feed after the fragment has registered for events.
    @Override
    public void onResume() {
        super.onResume();
        // Runs after super.onResume(), which registers this fragment for events, so the feed reply cannot
        // arrive unheard.
        AppModel.getInstance(this).requestPodcastFeed();
    }
}
