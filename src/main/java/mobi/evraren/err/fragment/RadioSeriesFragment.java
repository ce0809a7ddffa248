/*
 * Shows the episodes of one podcast series in a searchable list with expandable rows, driven by
 * bus events. onResume requests the feed. When the feed event arrives, the items are stored and
 * passed through the inherited filter, then played-state and download refreshes are requested, and
 * their events update row state. Row actions come back as events tagged with EVENT_ID, which lets
 * this screen ignore events meant for other screens. Only one row is expanded at a time; it is
 * tracked by guid, kept across re-creation, and expanding a row queues a duration lookup whose
 * answer is passed to the adapter.
 */
package mobi.evraren.err.fragment;

import app.log.Logger;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.andexert.expandablelayout.library.ExpandableLayoutItem;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import ee.err.raadio4.R;
import mobi.evraren.err.adapter.ShowDetailsAdapter;
import mobi.evraren.err.download.DownloadItem;
import mobi.evraren.err.download.DownloadListEvent;
import mobi.evraren.err.download.DownloadProgressEvent;
import mobi.evraren.err.download.DownloadStartEvent;
import mobi.evraren.err.model.AppModel;
import mobi.evraren.err.model.event.PlayedStatusEvent;
import mobi.evraren.err.model.event.PodcastFeedDetailsEvent;
import mobi.evraren.err.model.data.xml.Channel;
import mobi.evraren.err.model.data.xml.Item;
import mobi.evraren.err.player.DurationQueryEvent;
import mobi.evraren.err.player.SwitchTrackEvent;
import mobi.evraren.err.util.AppUtils;
import mobi.evraren.err.util.MediaDurationUtil;

public class RadioSeriesFragment extends SearchableListFragment {

    /**
     * Argument keys are prefixed with the class name so they do not clash with other bundle keys.
     */
    private static final String ARG_RADIO_SERIES_ID = RadioSeriesFragment.class.getName() + ".ARG_RADIO_SERIES_ID";
    private static final String ARG_RADIO_SERIES_TITLE = RadioSeriesFragment.class.getName() + ".ARG_RADIO_SERIES_TITLE";
    private static final String ARG_RADIO_SERIES_IMAGE_URL = RadioSeriesFragment.class.getName() + ".ARG_RADIO_SERIES_IMAGE_URL";
    /**
     * Tags the events this screen produces; the adapter, duration lookups, the download manager
     * and the handlers below all use it to match events to this screen.
     */
    private static final String EVENT_ID = RadioSeriesFragment.class.getName() + ".EVENT_ID";

    private static final String STATE_EXPANDED_ELEMENT_ID = RadioSeriesFragment.class.getName() + ".STATE_EXPANDED_ELEMENT_ID";

    private SuperRecyclerView recyclerView;

    private ShowDetailsAdapter podcastAdapter;

    /**
     * Guid of the only expanded row; null or empty when no row is expanded.
     */
    private String expandedElementId;

    /**
     * Full, unfiltered feed items; null until a feed with items arrives, and kept as is when a
     * later feed has none.
     */
    private ArrayList<Item> items;

    private String radioSeriesId;

    private String radioSeriesTitle;

    private String radioSeriesImageUrl;

    public static RadioSeriesFragment newInstance(String podcastId, String podcastTitle, String podcastImageUrl) {
        final RadioSeriesFragment fragment = new RadioSeriesFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_RADIO_SERIES_ID, podcastId);
        args.putString(ARG_RADIO_SERIES_TITLE, podcastTitle);
        args.putString(ARG_RADIO_SERIES_IMAGE_URL, podcastImageUrl);
        fragment.setArguments(args);
        return fragment;
    }

    public RadioSeriesFragment() {
        // A fragment must always have an empty constructor.
    }

    /**
     * The title from the arguments wins over the channel title, and the text is cut at the first
     * ". ", so "Show. Extra text" becomes "Show"; an empty result leaves the current title
     * unchanged.
     */
    private void updateTitle(Channel channel) {
        String title = null;

        if (!TextUtils.isEmpty(getArguments().getString(ARG_RADIO_SERIES_TITLE))) {
            title = getArguments().getString(ARG_RADIO_SERIES_TITLE);
        } else if (channel != null) {
            title = channel.getTitle();
        }

        if (!TextUtils.isEmpty(title)) {
            final int index = title.indexOf(". ");
            if (index != -1) {
                title = title.substring(0, index);
            }

            setTitle(title);
        }
    }

    /**
     * Three cases: nothing expanded, so expand the clicked row; the clicked row already expanded,
     * so collapse it; another row expanded, so collapse that row first and then expand the clicked
     * one.
     */
    private void toggleItemExpanded(Item item) {
        if (TextUtils.isEmpty(expandedElementId)) {
            // No items are currently expanded, expand the one that has been clicked
            expandedElementId = item.getGuid();
            // The row view can be null when that row is not laid out; the adapter gets the guid
            // either way.
            podcastAdapter.expandItem(expandedElementId, findExpandableLayoutItem(expandedElementId));
            // The lookup is keyed by EVENT_ID so onDurationQueryEvent picks up the answer; an item
            // without an enclosure passes a null URL.
            MediaDurationUtil.queueDuration(EVENT_ID, item.getEnclosure() == null ? null : item.getEnclosure().getUrl(), getActivity());
        } else if (expandedElementId.equals(item.getGuid())) {
            // the item that's clicked is already expanded, collapse it
            podcastAdapter.collapseItem(expandedElementId, findExpandableLayoutItem(expandedElementId));
            expandedElementId = null;
        } else {
            // An item is already expanded, but it's not the one that's clicked
            podcastAdapter.collapseItem(expandedElementId, findExpandableLayoutItem(expandedElementId));

            expandedElementId = item.getGuid();
            podcastAdapter.expandItem(expandedElementId, findExpandableLayoutItem(expandedElementId));
            MediaDurationUtil.queueDuration(EVENT_ID, item.getEnclosure() == null ? null : item.getEnclosure().getUrl(), getActivity());
        }
    }

    private ExpandableLayoutItem findExpandableLayoutItem(String id) {
        // Rows are tagged with their guid, so the view is found by searching the recycler for that
        // tag.
        final View view = AppUtils.findViewByTag(recyclerView, id);
        if (view instanceof ExpandableLayoutItem) {
            return (ExpandableLayoutItem) view;
        }

        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View fragmentView = inflater.inflate(R.layout.recycler_view_fragment, container, false);

        recyclerView = (SuperRecyclerView) fragmentView.findViewById(R.id.recycler_view);
        recyclerView.getRecyclerView().setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        return fragmentView;
    }

    /**
     * Called with the filtered list. After the data is replaced, the duration of the expanded row
     * is queued again so its details refill.
     */
    @Override
    protected void displayList(ArrayList items) {
        if (podcastAdapter != null) {
            podcastAdapter.setXmlItems(items);

            if (!TextUtils.isEmpty(expandedElementId)) {
                // a position is expanded
                final Item xmlItem = podcastAdapter.getXmlItem(expandedElementId);
                if (xmlItem != null) {
                    MediaDurationUtil.queueDuration(EVENT_ID, xmlItem.getEnclosure() == null ? null : xmlItem.getEnclosure().getUrl(), getActivity());
                }
            }
        }
    }

    @Override
    protected ArrayList getAllItems() {
        return items;
    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        return podcastAdapter;
    }

    @Override
    protected SuperRecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Case-insensitive substring match on title or description. With no feed loaded the result is
     * null, and an empty query returns the full list itself. For example, the query "Jazz" matches
     * the title "Evening jazz".
     */
    @Override
    protected ArrayList filterItems(String query) {
        final ArrayList<Item> newList;

        if (items == null) {
            newList = null;
        } else if (TextUtils.isEmpty(query)) {
            newList = items;
        } else {
            newList = new ArrayList<>();
            for (Item item : items) {
                if ((!TextUtils.isEmpty(item.getTitle()) && item.getTitle().toLowerCase().contains(query.toLowerCase()))
                        || !TextUtils.isEmpty(item.getDescription()) && item.getDescription().toLowerCase().contains(query.toLowerCase())) {
                    newList.add(item);
                }
            }
        }

        return newList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once here; the id, title and image URL are reused for playback, downloads and the
        // page view.
        radioSeriesId = getArguments().getString(ARG_RADIO_SERIES_ID);
        radioSeriesTitle = getArguments().getString(ARG_RADIO_SERIES_TITLE);
        radioSeriesImageUrl = getArguments().getString(ARG_RADIO_SERIES_IMAGE_URL);
        podcastAdapter = new ShowDetailsAdapter(getActivity(), radioSeriesId, EVENT_ID);

        setHasOptionsMenu(true);

        // The restored guid is also given to the adapter so that row is drawn expanded after
        // re-creation.
        if (savedInstanceState != null) {
            expandedElementId = savedInstanceState.getString(STATE_EXPANDED_ELEMENT_ID, null);
            podcastAdapter.setSelectedGuid(expandedElementId);
        }

        // A page view is recorded only when a series id was supplied.
        if (!TextUtils.isEmpty(radioSeriesId)) {
            recordPageView(AppUtils.joinPath("r4", "app", "podcastid", radioSeriesId, "android"), false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(STATE_EXPANDED_ELEMENT_ID, expandedElementId);
    }

    @Subscribe
    public void onClick(ShowDetailsAdapter.PodcastActionEvent event) {
        if (!EVENT_ID.equals(event.getSourceName())) {
            Logger.log("onClick(): the event is not for this subscriber, ignoring it");
            return;
        }

        // Action 1 toggles the row, action 2 passes the item and series details to
        // notifyItemSelected, and action 3 enqueues the episode for download.
        switch (event.getAction()) {
            case 1: {
                toggleItemExpanded(event.getItem());
                break;
            }
            case 2: {
                notifyItemSelected(event.getItem(), radioSeriesId, radioSeriesTitle, radioSeriesImageUrl);
                break;
            }
            case 3: {
                final Item xmlItem = event.getItem();
                // The full unfiltered item list goes to the download manager along with the chosen
                // item.
                AppModel.getInstance(getActivity()).getDownloadManager().enqueueEpisode(EVENT_ID, radioSeriesId, radioSeriesTitle, radioSeriesImageUrl, xmlItem, items, false);
                break;
            }
            default: {
                Logger.log("onClick(): unknown action, doing nothing");
            }
        }
    }

    @Subscribe
    public void onDownloadProgressEvent(DownloadProgressEvent event) {
        // Status 2 is passed to the adapter as finished; any other status as not finished.
        final boolean finished = event.getStatus() == 2;

        podcastAdapter.updateItemState(event.getGuid(), event.getProgress(), finished);
    }

    @Subscribe
    public void onDownloadQueryEvent(DownloadListEvent event) {
        // Each row is matched by guid against the download list. A match with status 1 or 2
        // disables the row, and a match with any other status, or no match at all, enables it.
        for (ShowDetailsAdapter.PodcastEntry entry : podcastAdapter.getItems()) {
            boolean found = false;

            for (DownloadItem download : event.getDownloads()) {
                if (download.getGuid().equals(entry.getGuid())) {
                    podcastAdapter.setItemEnabled(entry, download.getStatus() != 1 && download.getStatus() != 2);
                    found = true;

                    break;
                }
            }

            // entries without a matching download stay enabled
            if (!found) {
                podcastAdapter.setItemEnabled(entry, true);
            }
        }
    }

    @Subscribe
    public void onDownloadStartEvent(DownloadStartEvent event) {
        final String message;

        // Result code 0 shows the started toast; any other code shows the failure toast.
        if (event.getResultCode() == 0) {
            message = getString(R.string.toast_downloading_started);
        } else {
            message = getString(R.string.toast_starting_downloading_failed);
        }

        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    @Subscribe
    public void onDurationQueryEvent(DurationQueryEvent event) {
        if (EVENT_ID.equals(event.getEventId())) {
            Logger.log("onDurationQueryEvent(): " + event);

            if (podcastAdapter != null) {
                podcastAdapter.onPlaybackUpdate(event);
            }
        }
    }

    @Subscribe
    public void onOnActionExpandEvent(ActionExpandListener.ExpandEvent event) {
        // When the search view closes, the list goes back to the full item set.
        if (!event.getOpen()) {
            updateList(getAllItems(), true);
        }
    }

    @Subscribe
    public void onOnQueryTextEvent(QueryTextListener.QueryEvent event) {
        searchFor(event.getQuery());
    }

    @Subscribe
    public void onPlayedStatusEvent(PlayedStatusEvent event) {
        Logger.log("onPlayedStatusEvent()");

        if (podcastAdapter != null) {
            podcastAdapter.setSubscriptions(event.getStatuses());
        }
    }

    @Subscribe
    public void onPodcastFeedItemDetailsEvent(PodcastFeedDetailsEvent event) {
        if (event.isSuccess()) {
            // A success with no items shows a toast and keeps the previous items.
            if (event.getFeed() == null || event.getFeed().getChannel() == null || event.getFeed().getChannel().getItems() == null || event.getFeed().getChannel().getItems().isEmpty()) {
                Toast.makeText(getActivity(), R.string.toast_podcast_feed_details_no_items, Toast.LENGTH_SHORT).show();
            } else if (podcastAdapter != null) {
                items = event.getFeed().getChannel().getItems();

                applyFilter(items);
                // These requests make the model publish played state and the download list, which
                // reach onPlayedStatusEvent and onDownloadQueryEvent.
                AppModel.getInstance(this).publishPlayedState();
                AppModel.getInstance(this).getDownloadManager().refreshDownloads();
            } else {
                Logger.log("onPodcastFeedItemDetailsEvent(): the adapter has not been created, ignoring event");
            }
        } else {
            Toast.makeText(getActivity(), R.string.toast_podcast_feed_details_error_general, Toast.LENGTH_SHORT).show();
        }

        // The adapter is attached once, on the first feed response, whether it succeeded or
        // failed.
        if (podcastAdapter != null && recyclerView != null && recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(podcastAdapter);
        }

        // The title is updated even on failure, so a title passed in the arguments still shows.
        updateTitle(event.getFeed() == null || event.getFeed().getChannel() == null ? null : event.getFeed().getChannel());
    }

    @Subscribe
    public void onSwitchTrackEvent(SwitchTrackEvent event) {
        // Only track switches started from this screen lead to playback notification.
        if (EVENT_ID.equals(event.getEventId())) {
            notifyPlayback(event.getPlayerType(),
                    event.getSource(),
                    event.getAlbumId(),
                    event.getAlbumTitle(),
                    event.getAlbumCover(),
                    event.getSongId(),
                    event.getSongTitle(),
                    event.getSongArtist(),
                    event.getPublishedDate(),
                    true,
                    recyclerView,
                    true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The feed is requested on every resume, so coming back to the screen reloads it.
        AppModel.getInstance(this).requestPodcastFeedItemDetails(radioSeriesId);
    }
}
