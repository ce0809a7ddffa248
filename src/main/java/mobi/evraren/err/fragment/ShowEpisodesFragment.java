/*
 * Shows one radio show's page: a header, up to five playlist tracks and one list of episodes,
 * taken from the show's media files or else from up to five podcast feed items. onResume sends
 * three requests to AppModel, and the answers come back as Otto bus events. Each handler first
 * checks that the event belongs to this show, by show id, series id or eventId. It then sets its
 * loaded flag and calls updateViews, which renders nothing until all three flags are set. The guid
 * of the single expanded episode is saved across recreation, and download and played-state events
 * update each episode row.
 */
package mobi.evraren.err.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.andexert.expandablelayout.library.ExpandableLayoutItem;
import com.malinskiy.superrecyclerview.SuperRecyclerView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ee.err.raadio4.R;
import app.log.Logger;
import mobi.evraren.err.activity.PlaylistDisplayActivity;
import mobi.evraren.err.activity.PodcastFeedItemDetailsActivity;
import mobi.evraren.err.adapter.ShowDetailsAdapter;
import mobi.evraren.err.download.DownloadItem;
import mobi.evraren.err.download.DownloadListEvent;
import mobi.evraren.err.download.DownloadProgressEvent;
import mobi.evraren.err.download.DownloadStartEvent;
import mobi.evraren.err.model.AppModel;
import mobi.evraren.err.model.event.PlayedStatusEvent;
import mobi.evraren.err.model.event.PlaylistEvent;
import mobi.evraren.err.model.event.PodcastFeedDetailsEvent;
import mobi.evraren.err.model.event.ShowDetailsEvent;
import mobi.evraren.err.model.data.Media;
import mobi.evraren.err.model.data.Playlist;
import mobi.evraren.err.model.data.Show;
import mobi.evraren.err.model.data.ShowDetails;
import mobi.evraren.err.model.data.xml.Item;
import mobi.evraren.err.player.DurationQueryEvent;
import mobi.evraren.err.player.SwitchTrackEvent;
import mobi.evraren.err.util.AppUtils;
import mobi.evraren.err.util.MediaDurationUtil;

/**
 * A fragment that can be used to show episodes from a podcast.
 */
public class ShowEpisodesFragment extends BaseFragment {
	/**
	 * Bundle key for the serialized Show that newInstance stores and onCreate reads back.
	 */
	private static final String SHOW_ARG_KEY = ShowEpisodesFragment.class.getName() + ".ARG_SHOW";
	private static final String EXPANDED_ELEMENT_STATE_KEY = ShowEpisodesFragment.class.getName() + ".STATE_EXPANDED_ELEMENT_ID";

	/**
	 * Built in onCreate from the class name plus "_" and the radio series id, so series "abc"
	 * gives "...ShowEpisodesFragment.EVENT_ID_abc", and an empty id adds no suffix; the bus
	 * handlers ignore events carrying any other id.
	 */
	private String eventId;

	private SuperRecyclerView recyclerView;

	private ShowDetailsAdapter adapter;

	/**
	 * Created in onCreateView; toggleEpisode uses it to scroll when the last row is expanded.
	 */
	LinearLayoutManager layoutManager;

	private ShowDetails showDetails;
	private Show show;

	/**
	 * Each loaded flag is set when its answer arrives, even a failed or empty one, so a failing
	 * source does not block rendering.
	 */
	private boolean showDetailsLoaded = false;

	/**
	 * Stays null unless a non-empty playlist was received.
	 */
	private ArrayList<Playlist.Music> playlistMusic;
	private boolean playlistLoaded = false;

	private ArrayList<Item> podcastItems;
	private boolean podcastLoaded = false;
	private String podcastTitle;

	/**
	 * Guid of the expanded row, or null; at most one row is expanded at a time.
	 */
	private String expandedElementId;

	public static ShowEpisodesFragment newInstance(Show show) {
		ShowEpisodesFragment fragment = new ShowEpisodesFragment();
		Bundle args = new Bundle();
		args.putSerializable(SHOW_ARG_KEY, show);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The guid comes from the feed item, or from the media when the item is null. The playback
	 * source is chosen in order: enclosure URL, then the media's podcast URL when non-empty, then
	 * the media source.
	 */
	private void toggleEpisode(Item item, Media media) {

		String itemGuid = null;
		if (item != null) {
			itemGuid = item.getGuid();
		} else {
			itemGuid = media.getId();
		}

		String playbackSource = null;
		if (item != null && item.getEnclosure() != null) {
			playbackSource = item.getEnclosure().getUrl();
		} else if (media != null) {
			if (media.getPodcast() != null && !media.getPodcast().isEmpty()) {
				playbackSource = media.getPodcast();
			} else {
				playbackSource = media.getSource();
			}
		}

		// Nothing is expanded yet, so this row is opened. If the adapter's last entry is the
		// selected one, the list scrolls to the end, offset by the row's height, so the opened
		// last row can be seen.
		if (TextUtils.isEmpty(expandedElementId)) {
			expandedElementId = itemGuid;
			if (adapter != null) {
				adapter.expandItem(expandedElementId, findExpandableItem(expandedElementId));
				View view = findExpandableItem(expandedElementId);
				ShowDetailsAdapter.PodcastEntry lastItem = adapter.getItems().get(adapter.getItems().size() - 1);
				if (lastItem.getGuid().equals(adapter.getSelectedGuid())) {
					layoutManager.scrollToPositionWithOffset(adapter.getItems().size(), -view.getHeight());
				}
			}
		} else if (expandedElementId.equals(itemGuid)) {
			if (adapter != null) {
				adapter.collapseItem(expandedElementId, findExpandableItem(expandedElementId));
			}
			expandedElementId = null;
			return;
		} else {
			if (adapter != null) {
				adapter.collapseItem(expandedElementId, findExpandableItem(expandedElementId));
			}
			expandedElementId = itemGuid;
			adapter.expandItem(expandedElementId, findExpandableItem(expandedElementId));
		}

		// The result comes back as a DurationQueryEvent tagged with eventId and is passed to the
		// adapter in onDurationQueryEvent.
		MediaDurationUtil.queueDuration(eventId, playbackSource, getActivity());
	}

	private void updateViews() {
		// Every answer handler calls this, so only the last of the three answers renders the page;
		// answers after that render it again.
		if (show == null || adapter == null || !showDetailsLoaded || !playlistLoaded || !podcastLoaded) {
			return;
		}

		// The description is the joined lead and body from the show details, falling back to the
		// show's own lead when the join is empty or the details are missing.
		String leadAndBody = null;
		if (showDetails != null) {
			leadAndBody = AppUtils.joinDescriptions(showDetails.getLead(), showDetails.getBody());
		}
		if (TextUtils.isEmpty(leadAndBody)) {
			leadAndBody = show.getLead();
		}
		adapter.setHeader(show.getHeader(), AppUtils.getShowImageUrl(show, -1, -1), leadAndBody);

		// At most five tracks are shown, and the whole-list button appears only beyond five: 8
		// tracks show 5 with the button, 3 tracks show 3 without it.
		if (playlistMusic != null) {
			List<Playlist.Music> showMusic = new ArrayList<Playlist.Music>();
			for (int i = 0; i < 5 && i < playlistMusic.size(); i++) {
				showMusic.add(playlistMusic.get(i));
			}
			adapter.setPlaylist(showMusic, !showMusic.isEmpty());
			adapter.setWholeListButtonVisible(playlistMusic.size() > 5);
		}

		ArrayList<Media> mediaFiles = null;
		if (showDetails != null) {
			mediaFiles = showDetails.getMediaFiles();
		}

		// Media files from the details take precedence; feed items are used only when there are
		// none. Either path refreshes download and played state.
		boolean isSet = false;
		// we will populate only one podcast section
		if (mediaFiles != null && !mediaFiles.isEmpty()) {
			Date showDate = show.getUpdatedDate();
			adapter.setPodcastsLabelVisible(true);
			adapter.setMediaItems(mediaFiles, showDate != null ? showDate.getTime() : 0);
			adapter.setEmptyPodcastsVisible(false);
			isSet = true;
			updateDownloadState();
		}

		if (!isSet && podcastItems != null && !podcastItems.isEmpty()) {
			adapter.setPodcastsLabelVisible(true);
			adapter.setXmlItems(podcastItems);
			adapter.setWatchAllVisible(true);
			isSet = true;
			adapter.setEmptyPodcastsVisible(false);
			updateDownloadState();
		}

		// With no episodes, the whole page shows the empty state only if there is also no
		// description and no playlist; otherwise just the podcasts section shows its empty
		// message.
		if (!isSet) {
			if (TextUtils.isEmpty(leadAndBody) && (playlistMusic == null || playlistMusic.isEmpty())) {
				adapter.setPodcastsLabelVisible(false);
				adapter.setEmptyContentVisible(true);
				adapter.setEmptyPodcastsVisible(false);
			} else {
				adapter.setPodcastsLabelVisible(true);
				adapter.setEmptyContentVisible(false);
				adapter.setEmptyPodcastsVisible(true);
			}
		}

		// The adapter is attached once, on the first full render, so the list never shows a
		// half-filled adapter.
		if (recyclerView != null && recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(adapter);
		}
	}

	/**
	 * The feed channel title is preferred over the show header; an empty string means neither is
	 * known.
	 */
	private String getHeaderTitle() {
		if (!TextUtils.isEmpty(podcastTitle)) {
			return podcastTitle;
		}
		if (show != null) {
			return show.getHeader();
		}
		return "";
	}

	/**
	 * Looks up the row view tagged with the guid; returns null when no matching
	 * ExpandableLayoutItem is found.
	 */
	private ExpandableLayoutItem findExpandableItem(String guid) {
		View view = AppUtils.findViewByTag(recyclerView, guid);
		if (view instanceof ExpandableLayoutItem) {
			return (ExpandableLayoutItem)view;
		}
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.recycler_view_fragment, container, false);
		recyclerView = (SuperRecyclerView) root.findViewById(R.id.recycler_view);

		// Row changes do not alter the list's own size, so fixed size is declared.
		recyclerView.getRecyclerView().setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(getActivity());
		recyclerView.setLayoutManager(layoutManager);

		return root;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		// When the argument is missing, show stays null and eventId and adapter are never created,
		// so the handlers that check them do nothing.
		show = (Show) arguments.getSerializable(SHOW_ARG_KEY);

		if (show != null) {
			String seriesId = !TextUtils.isEmpty(show.getRadioSeriesId()) ? "_" + show.getRadioSeriesId() : "";
			eventId = ShowEpisodesFragment.class.getName() + ".EVENT_ID" + seriesId;
			adapter = new ShowDetailsAdapter(getActivity(), show.getRadioSeriesId(), eventId);
			if (savedInstanceState != null) {
				// The restored guid is given to the adapter as its selected guid.
				expandedElementId = savedInstanceState.getString(EXPANDED_ELEMENT_STATE_KEY, null);
				adapter.setSelectedGuid(expandedElementId);
			}
		}
	}

	@Override
	public String getPageName() {
		// Falls back to the app name when no title is known yet.
		String headerTitle = getHeaderTitle();
		if (!TextUtils.isEmpty(headerTitle)) {
			return headerTitle;
		}
		return getString(R.string.app_name);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The requests are sent again on every resume, and the loaded flags are not reset, so each
		// new answer renders the page again directly.
		if (show != null) {
			AppModel.getInstance(this).requestShowDetails(show.getId());
			AppModel.getInstance(this).requestPlaylist(eventId, show.getRadioSeriesId(), show.getPublishedDate());
			AppModel.getInstance(this).requestPodcastFeedItemDetails(show.getRadioSeriesId());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(EXPANDED_ELEMENT_STATE_KEY, expandedElementId);
	}

	@Subscribe
    public void onShowDetailsEvent(ShowDetailsEvent event) {
        // A failed answer still sets the flag, with showDetails null, so the page can render from
        // the Show alone.
        if (show == null || !show.getId().equals(event.getShowId())) {
            return;
        }
		showDetailsLoaded = true;

		if (event.isSuccessful()) {
			showDetails = event.getShowDetails();
			if (showDetails != null && !TextUtils.isEmpty(showDetails.getEmorPathFromPrimaryCategory())) {
				// The page view path is joined from the category path, "app" and "android".
				recordPageView(AppUtils.joinPath(new String[]{showDetails.getEmorPathFromPrimaryCategory(), "app", "android"}), false);
			}
		} else {
			showDetails = null;
		}
		updateViews();
    }

    @Subscribe
    public void onPodcastFeedItemDetailsEvent(PodcastFeedDetailsEvent event) {
        // Without a series id the model answers with an empty feed for that empty id, which
        // matches here, so the page still renders.
        if (show == null || !TextUtils.equals(show.getRadioSeriesId(), event.getRadioSeriesId())) {
            return;
        }
        podcastLoaded = true;
		// Only the first five feed items are kept; a missing feed or channel leaves an empty list
		// but still marks the podcast as loaded.
		if (event.getFeed() != null && event.getFeed().getChannel() != null) {
			podcastTitle = event.getFeed().getChannel().getTitle();
		}
		ArrayList<Item> items = new ArrayList<Item>();
		if (event.getFeed() != null && event.getFeed().getChannel() != null && event.getFeed().getChannel().getItems() != null) {
			for (int i = 0; i < event.getFeed().getChannel().getItems().size() && i < 5; i++) {
				items.add(event.getFeed().getChannel().getItems().get(i));
			}
		}
		podcastItems = items;
        updateViews();
    }

    @Subscribe
    public void onPlaylistEvent(PlaylistEvent event) {
        if (TextUtils.isEmpty(eventId) || !eventId.equals(event.getEventId())) {
            return;
        }
        playlistLoaded = true;
		// An empty answer keeps any playlist already held rather than clearing it.
		if (event.getItems() != null && !event.getItems().isEmpty()) {
			playlistMusic = new ArrayList<Playlist.Music>();
			playlistMusic.addAll(event.getItems());
		}
		updateViews();
    }

	@Subscribe
    public void onButtonClickEvent(ShowDetailsAdapter.ShowButtonEvent event) {
        if (TextUtils.isEmpty(eventId) || !eventId.equals(event.getSourceName())) {
            return;
        }
        if (show == null) {
            Logger.log("onButtonClickEvent(): the show is null, do nothing");
            return;
        }
        Intent intent = null;
        // Action 1 opens the full playlist and action 2 opens the feed details; any other action
        // is ignored.
        if (event.getAction() == 1) {
            intent = new Intent(getActivity(), PlaylistDisplayActivity.class);
            intent.putExtra(PlaylistDisplayActivity.EXTRA_RADIO_SERIES_ID, show.getRadioSeriesId());
            intent.putExtra(PlaylistDisplayActivity.EXTRA_RADIO_SERIES_TITLE, getHeaderTitle());
            intent.putExtra(PlaylistDisplayActivity.EXTRA_SHOW_DATE, show.getPublishedDate());
        } else if (event.getAction() == 2) {
            intent = new Intent(getActivity(), PodcastFeedItemDetailsActivity.class);
            intent.putExtra(PodcastFeedItemDetailsActivity.EXTRA_RADIO_SERIES_ID, show.getRadioSeriesId());
            intent.putExtra(PodcastFeedItemDetailsActivity.EXTRA_RADIO_SERIES_TITLE, getHeaderTitle());
            intent.putExtra(PodcastFeedItemDetailsActivity.EXTRA_RADIO_SERIES_IMAGE_URL, AppUtils.getShowImageUrl(show, -1, -1));
		} else {
			return;
		}
		getActivity().startActivity(intent);
	}

	@Subscribe
    public void onSwitchTrackEvent(SwitchTrackEvent event) {
        if (TextUtils.isEmpty(eventId) || !eventId.equals(event.getEventId())) {
            return;
        }
		// All track fields go to notifyPlayback together with the list view, so the playing row
		// can be updated.
		notifyPlayback(event.getPlayerType(), event.getSource(), event.getAlbumId(), event.getAlbumTitle(), event.getAlbumCover(), event.getSongId(), event.getSongTitle(), event.getSongArtist(), event.getPublishedDate(), true, recyclerView, event.hasSeekPosition());
	}

    @Subscribe
    public void onDurationQueryEvent(DurationQueryEvent event) {
        if (TextUtils.isEmpty(eventId) || !eventId.equals(event.getEventId())) {
            return;
        }
        Logger.log("onDurationQueryEvent(): " + event);
        if (adapter != null) {
            adapter.onPlaybackUpdate(event);
        }
    }

	@Subscribe
	public void onClickEvent(ShowDetailsAdapter.PodcastActionEvent event) {
		if (TextUtils.isEmpty(eventId) || !eventId.equals(event.getSourceName())) {
			Logger.log("onClickEvent(): the event is not for this subscriber, ignoring it");
			return;
		}

		// Action 2 selects the feed item, or else the media, passing -1 when the show has no
		// updated date. Action 1 toggles the row, and action 3 enqueues a download: a feed item
		// through enqueueEpisode, a media file through enqueueMedia with the adapter's full media
		// list.
		switch (event.getAction()) {
			case 2:
				if (event.getItem() != null) {
					if (show != null) {
						notifyItemSelected(event.getItem(), show.getRadioSeriesId(), getHeaderTitle(), AppUtils.getShowImageUrl(show, -1, -1));
					}
				} else if (event.getMedia() != null && show != null) {
					notifyMediaSelected(event.getMedia(), show.getId(), getHeaderTitle(), AppUtils.getShowImageUrl(show, -1, -1), show.getUpdatedDate() != null ? show.getUpdatedDate().getTime() :  -1);
				}
				break;
			case 1:
				toggleEpisode(event.getItem(), event.getMedia());
				break;
			case 3:
				if (event.getItem() != null) {
					if (show != null) {
						Item item = event.getItem();
						AppModel.getInstance(getActivity()).getDownloadManager().enqueueEpisode(eventId, show.getRadioSeriesId(), getHeaderTitle(), AppUtils.getShowDetailsImageUrl(showDetails), item, null, false);
					}
				} else if (event.getMedia() != null && show != null && adapter != null) {
					Media media = event.getMedia();
					AppModel.getInstance(getActivity()).getDownloadManager().enqueueMedia(getActivity(), eventId, media, adapter.getMedia(), show.getId(), show.getPrimaryCategory(), showDetails != null ? showDetails.getUpdatedTimestamp() : -1,false);
				}
				break;
			default:
				Logger.log("onClick(): unknown action, doing nothing");
		}
	}

	private void updateDownloadState() {
		// The answers come back as PlayedStatusEvent and DownloadListEvent, which are handled
		// below.
		AppModel.getInstance(this).publishPlayedState();
		AppModel.getInstance(this).getDownloadManager().refreshDownloads();
	}

	@Subscribe
	public void onDownloadQueryEvent(DownloadListEvent event) {
		if (adapter == null) {
			Logger.log("onDownloadQueryEvent(): ignoring the event as the adapter is null");
			return;
		}

		// Each row is disabled only when a download with its guid has status 1 or 2; rows with
		// another status or no matching download are enabled. An entry whose download has status 2
		// becomes disabled.
		for (ShowDetailsAdapter.PodcastEntry podcastEntry : adapter.getItems()) {
			boolean matched = false;
			for (DownloadItem download : event.getDownloads()) {
				if (download.getGuid().equals(podcastEntry.getGuid())){
					boolean enabled = download.getStatus() != 1 && download.getStatus() != 2;
					adapter.setItemEnabled(podcastEntry, enabled);
					matched = true;
					break;
				}
			}
			if (!matched) {
				adapter.setItemEnabled(podcastEntry, true);
			}
		}
	}

	@Subscribe
	public void onDownloadProgressEvent(DownloadProgressEvent event) {
		if (adapter == null) {
			Logger.log("onDownloadProgressEvent(): ignoring the event as the adapter is null");
			return;
		}

		// Status 2 is treated as completed; every other status passes only the progress.
		boolean isCompleted = event.getStatus() == 2;
		adapter.updateItemState(event.getGuid(), event.getProgress(), isCompleted);
	}

	@Subscribe
	public void onDownloadStartEvent(DownloadStartEvent event) {
		// Not filtered by eventId, so any download start on the bus shows a toast; result code 0
		// counts as started and any other code as failed.
		if (event.getResultCode() == 0) {
			Toast.makeText(getActivity(), getString(R.string.toast_downloading_started), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getActivity(), getString(R.string.toast_starting_downloading_failed), Toast.LENGTH_SHORT).show();
		}
	}

	@Subscribe
	public void onPlayedStatusEvent(PlayedStatusEvent event) {
		Logger.log("onPlayedStatusEvent()");
		if (adapter != null) {
			// The statuses are handed to the adapter unchanged.
			adapter.setSubscriptions(event.getStatuses());
		}
	}

}
