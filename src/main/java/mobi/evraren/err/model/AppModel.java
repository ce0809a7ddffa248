/*
 * Central data controller, kept as a lazily created singleton. It sends requests through
 * ApiClient, turns each response or failure into an event object and posts that event on an Otto
 * bus. Screens register on the bus and get their results from it rather than from callbacks.
 * Played-state reads and writes run on a single background executor and return to the main thread
 * through a Handler before posting. Podcast feed items and show media are cached per series id, so
 * the next, current and previous track requests can find the neighbouring item and pass it to the
 * download service. When a list is not yet cached, it is fetched and cached first.
 */
package mobi.evraren.err.model;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Pair;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.squareup.okhttp.Request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.log.Logger;
import mobi.evraren.err.download.DownloadService;
import mobi.evraren.err.model.data.Media;
import mobi.evraren.err.model.data.Playlist;
import mobi.evraren.err.model.data.PodcastFeedItem;
import mobi.evraren.err.model.data.Show;
import mobi.evraren.err.model.data.ShowDetails;
import mobi.evraren.err.model.data.xml.Item;
import mobi.evraren.err.model.data.xml.Rss;
import mobi.evraren.err.model.event.CurrentSongEvent;
import mobi.evraren.err.model.event.PlayedStatusEvent;
import mobi.evraren.err.model.event.PlaylistEvent;
import mobi.evraren.err.model.event.PodcastFeedDetailsEvent;
import mobi.evraren.err.model.event.PodcastFeedEvent;
import mobi.evraren.err.model.event.ScheduleDayEvent;
import mobi.evraren.err.model.event.ShowDetailsEvent;
import mobi.evraren.err.network.ApiClient;
import mobi.evraren.err.player.SwitchTrackEvent;
import mobi.evraren.err.service.AudioService;
import mobi.evraren.err.storage.DownloadStorage;
import mobi.evraren.err.util.AppUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The data controller of the app.
 */
public class AppModel {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private static volatile AppModel instance;
    /**
     * Holds the application context, so the long-lived singleton keeps no reference to the
     * Activity or Fragment that created it.
     */
    private final Context appContext;
    private final ApiClient apiClient;
    /**
     * Bound to the main looper. The executor tasks and the okhttp callbacks use it to get back
     * onto the thread the bus demands.
     */
    final Handler handler;
    /**
     * Created with ThreadEnforcer.MAIN, so register, unregister and post throw when called off the
     * main thread. Background code must go through handler or postOnMain instead.
     */
    final Bus bus;
    private final DownloadService downloadManager;
    private final DownloadStorage progressDatabase;
    /**
     * A single thread runs the database tasks one at a time in submission order, so a
     * publishPlayedState read comes after any markAsPlayed write queued before it.
     */
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Filled by cacheFeedItems and read by loadNeighbour on the podcast path. An entry is replaced
     * only when a new non-null list arrives.
     */
    private final Map<String/*seriesId*/, ArrayList<Item>/*the podcast items*/> feedItemsCache;
    /**
     * Filled by cacheMedia and read by loadNeighbour on the non-podcast path.
     */
    private final Map<String/*seriesId*/, ArrayList<Media>/*media items*/> mediaCache;

    private AppModel(Context context) {
        appContext = context.getApplicationContext();
        // bus init
        bus = new Bus(ThreadEnforcer.MAIN);
        // handler
        handler = new Handler(appContext.getMainLooper());
        // api client
        apiClient = new ApiClient(appContext, handler);
        // download manager
        downloadManager = new DownloadService(appContext);
        // download/played progress database
        progressDatabase = new DownloadStorage(appContext);

        // ConcurrentHashMap rejects null keys and values, so every caller that caches a list must
        // pass a non-null id.
        feedItemsCache = new ConcurrentHashMap<>();
        mediaCache = new ConcurrentHashMap<>();
    }

    /**
     * Flattens the music lists of all playlists into one list in response order, skipping null
     * playlists and null music lists. A null response gives an empty list, never null.
     */
    private List<Playlist.Music> toMusicList(List<Playlist> response) {
        List<Playlist.Music> result = new ArrayList<>();
        if (response != null) {
            for (Playlist item : response) {
                if (item == null) {
                    continue;
                }
                List<Playlist.Music> playlist = item.getMusicList();
                if (playlist == null) {
                    continue;
                }
                result.addAll(playlist);
            }
        }
        return result;
    }

    /**
     * Initializes and/or returns the instance of the AppModel if available.
     *
     * @return AppModel
     */
    public static AppModel getInstance(Context context) {
        // The first check without the lock keeps later calls cheap. The second check inside the
        // lock stops two threads that both saw null from each building an instance. Only the first
        // caller's context is used; later contexts are ignored.
        if (instance == null) {
            synchronized (AppModel.class) {
                if (instance == null) {
                    instance = new AppModel(context);
                }
            }
        }
        return instance;
    }

    public static AppModel getInstance(Fragment fragment) {
        // The fragment must be attached while the model is still uncreated. Otherwise
        // getActivity() is null and the constructor fails on getApplicationContext.
        return getInstance(fragment.getActivity());
    }

    public Bus getBus() {
        return this.bus;
    }

    public void register(Object subscriber) {
        Logger.debug("register: " + subscriber);
        // Null subscribers are ignored. Non-null ones must still be registered from the main
        // thread because of the MAIN enforcer.
        if (subscriber == null) {
            return;
        }
        bus.register(subscriber);
    }

    public void unregister(Object subscriber) {
        Logger.debug("unregister: " + subscriber);
        if (subscriber == null) {
            return;
        }
        bus.unregister(subscriber);
    }

    /**
     * Posts an event on the bus.
     */
    public void post(Object event) {
        // Otto delivers synchronously on the calling thread, so this must run on the main thread.
        // Background code uses postOnMain.
        bus.post(event);
    }

    /**
     * Post an event on the bus, but wrapped in a runnable. The runnable will be executed on the
     * main thread.
     */
    private void postOnMain(final Object event) {
        // Queues the post on the main looper, so it runs after the current main-thread message
        // even when called from the main thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                post(event);
            }
        });
    }

    public void requestShowDetails(String showId) {
        // An empty id posts a ShowDetailsEvent with code 1 and sends no request. A failed request
        // posts code 2, and success posts the details; each event carries showId so the receiver
        // can match it.
        if (TextUtils.isEmpty(showId)) {
            Logger.debug("getScheduleShowDetails(): the showId parameter was null");
            post(new ShowDetailsEvent(showId, 1));
            return;
        }

        fetchShowDetails(showId, new Callback<ShowDetails>() {

            @Override
            public void success(ShowDetails details, Response response) {
                // wrap the details in an event
                post(new ShowDetailsEvent(showId, details));
            }

            @Override
            public void failure(RetrofitError error) {
                // send an event regardless of the error in the server response
                post(new ShowDetailsEvent(showId, 2));
            }
        });
    }

    public void requestScheduleForDay(final Calendar day) {
        if (day == null) {
            Logger.debug("getScheduleForDay(): the day parameter was null");
            return;
        }

        // Calendar.MONTH counts from 0, hence the +1. A MONTH value of 2 is sent as 3, alongside
        // the day of month and the four-digit year.
        this.apiClient.getNewApiService()
                .getScheduleForDay(day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH) + 1,
                        day.get(Calendar.YEAR), "r4", new Callback<ArrayList<Show>>() {

                    @Override
                    public void success(final ArrayList<Show> data, Response response) {
                        // calculate current Show
                        // create final object for inner thread execution
                        final Show show = AppUtils.findCurrentShow(data);
                        // The event reaches the main thread only after passing through the
                        // single-thread executor. It is therefore queued behind any played-state
                        // task already submitted there.
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        bus.post(
                                                new ScheduleDayEvent(day, data, show, true));
                                    }
                                });
                            }
                        });
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A failure still reports the requested day, with null data, a null
                        // current show and false, so the receiver knows which day failed.
                        post(new ScheduleDayEvent(day, null, null, false));
                    }
                });
    }

    public void requestPodcastFeed() {
        if (TextUtils.isEmpty("r4")) {
            Logger.debug("getPodcastFeed(): the portal name is empty and thus we cannot retrieve the podcast list");
            post(new PodcastFeedEvent(1));
            return;
        }

        this.apiClient.getApiService()
                .getPodcastFeed("r4",
                        new Callback<ArrayList<PodcastFeedItem>>() {

                            @Override
                            public void success(ArrayList<PodcastFeedItem> result, Response r) {
                                // The list is wrapped as received, including null. A failed
                                // request posts code 2 instead.
                                post(new PodcastFeedEvent(result));
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                post(new PodcastFeedEvent(2));
                            }
                        });
    }

    public void requestPodcastFeedItemDetails(final String radioSeriesId) {
        // An empty id posts code 1 without any request. Every event carries radioSeriesId so
        // listeners can tell which series it answers.
        if (TextUtils.isEmpty(radioSeriesId)) {
            Logger.debug("getPodcastFeedItemDetails(): the provided radioSeriesId was empty, cannot query for details");
            post(new PodcastFeedDetailsEvent(radioSeriesId, 1));
            return;
        }

        // The fetched Rss is only forwarded here and not cached; only loadNeighbour fills
        // feedItemsCache.
        fetchPodcastFeed(radioSeriesId, new Callback<Rss>() {

            @Override
            public void success(Rss result, Response r) {
                // prepare an event for the result
                post(new PodcastFeedDetailsEvent(radioSeriesId, result));
            }

            @Override
            public void failure(RetrofitError error) {
                // prepare an event for the error
                post(new PodcastFeedDetailsEvent(radioSeriesId, 2));
            }
        });
    }

    /**
     * Marks as played the episode indicated by radioSeriesId and the podcastId.
     */
    public void markAsPlayed(final String radioSeriesId, final String podcastId,
            final boolean isPlayed) {
        // The two ids together identify the episode, so when either is empty nothing is written
        // and the call is only logged.
        if (TextUtils.isEmpty(radioSeriesId) || TextUtils.isEmpty(podcastId)) {
            Logger.debug("markAsPlayed(): one of the ID arguments is empty, will do nothing. " +
                    "radioSeriesId(" + radioSeriesId + "), podcastId(" + podcastId + ")");
            return;
        }

        // The write runs on the executor thread, off the main thread. Its boolean result is only
        // logged, so callers are not told whether it failed.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean result =
                        progressDatabase.saveOrUpdatePlayedState(radioSeriesId, podcastId,
                                isPlayed);
                Logger.debug("markAsPlayed(" + radioSeriesId + ", " + podcastId + ", " +
                        isPlayed + "): save/update succeeded(" + result + ")");
            }
        });
    }

    public void publishPlayedState() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Reads every stored played flag in one call, as a map keyed by the pair of series
                // id and podcast id.
                Map<Pair<String, String>, Boolean> map = progressDatabase.getAllPlayed();
                // post the result on the main thread
                postOnMain(new PlayedStatusEvent(map));
            }
        });
    }

    public void cacheFeedItems(ArrayList<Item> result, String rssId) {
        // A null list leaves any earlier entry for rssId in place; a non-null list replaces it.
        if (result != null) {
            this.feedItemsCache.put(rssId, result);
        }
    }

    public void cacheMedia(ArrayList<Media> result, String showId) {
        // A null list is ignored and any earlier entry for showId stays. Otherwise the entry for
        // showId is replaced with the given list.
        if (result == null) {
            return;
        }

        ArrayList<Media> copy = new ArrayList<>();
        for (Media item : result) {
            copy.add(item);
        }

        this.mediaCache.put(showId, result);
    }

    public void requestPlaylist(final String requestId, final String showId, final Date date) {
        // Invalid input produces the same event shape as a failure or a not-yet-archived playlist:
        // no list and false, tagged with requestId.
        if (TextUtils.isEmpty(showId) || date == null) {
            post(new PlaylistEvent(requestId, null, false));
            return;
        }

        // Only the day, month and year of date are sent. The month gets +1 because Calendar.MONTH
        // counts from 0.
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        apiClient.getApiService().getPlaylist(showId, "raadio4",
                day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH) + 1,
                day.get(Calendar.YEAR), new Callback<List<Playlist>>() {
                    @Override
                    public void success(List<Playlist> response, Response r) {
                        boolean isArchived;
                        // Only the end time of the last playlist decides the outcome. For example,
                        // if it ended an hour ago, the flattened music list is posted with true.
                        // If it ends later, equals now, is missing, or the response is empty or
                        // null, a null list is posted with false.
                        Playlist playlist = (response != null && !response.isEmpty() ?
                                response.get(response.size() - 1) : null);
                        Date date = (playlist != null ? playlist.getParsedEndTime() : null);
                        Calendar calendar = Calendar.getInstance();
                        if (date == null || date.getTime() >= calendar.getTimeInMillis()) {
                            // live show
                            isArchived = false;
                        } else {
                            // if the end date of the last item in the playlist is before now then
                            // means that the show is archived, so we won't have a current song
                            isArchived = true;
                        }

                        if (isArchived) {
                            post(new PlaylistEvent(requestId, toMusicList(response), true));
                        } else {
                            // the playlist is not yet ready
                            post(new PlaylistEvent(requestId, null, false));
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        post(new PlaylistEvent(requestId, null, false));
                    }
                });
    }

    /**
     * Show details come from getNewApiService. Both requestShowDetails and the media path of
     * loadNeighbour use this helper.
     */
    private void fetchShowDetails(String showId, Callback<ShowDetails> callback) {
        apiClient.getNewApiService().getScheduleShowDetails(showId, callback);
    }

    /**
     * Podcast feeds come from the XML service as Rss. Both requestPodcastFeedItemDetails and the
     * podcast path of loadNeighbour use this helper.
     */
    private void fetchPodcastFeed(String showId, Callback<Rss> callback) {
        apiClient.getXmlApiService().getPodcastsForShow(showId, callback);
    }

    public DownloadService getDownloadManager() {
        return downloadManager;
    }

    public void playNext(String eventId, String seriesId, String originTitle, String imageUrl,
            String itemId, boolean isPodcast) {
        // Direction 1 asks for the next item; playCurrent passes 2 and playPrevious passes 3, and
        // playNeighbour turns these into list positions.
        loadNeighbour(eventId, 1, seriesId, originTitle, imageUrl, itemId, isPodcast);
    }

    public void playCurrent(String eventId, String seriesId, String originTitle, String imageUrl,
            String itemId, boolean isPodcast) {
        loadNeighbour(eventId, 2, seriesId, originTitle, imageUrl, itemId, isPodcast);
    }

    public void playPrevious(String eventId, String seriesId, String originTitle, String imageUrl,
            String itemId, boolean isPodcast) {
        loadNeighbour(eventId, 3, seriesId, originTitle, imageUrl, itemId, isPodcast);
    }

    private void loadNeighbour(String eventId, int direction, String seriesId, String originTitle,
            String imageUrl, String itemId, boolean isPodcast) {
        // The event id is read from AudioService at call time. Every SwitchTrackEvent from this
        // request carries that captured value.
        String originalEventId = AudioService.getEventId();

        // Only the cache for the requested kind is consulted; the other list stays null.
        ArrayList<Item> feedItems = (isPodcast ? feedItemsCache.get(seriesId) : null);
        ArrayList<Media> medias = (!isPodcast ? mediaCache.get(seriesId) : null);

        // On a cache miss the list is fetched, cached and searched inside the callback. A miss
        // with an empty series id returns without posting any SwitchTrackEvent.
        if (feedItems == null && medias == null) {
            if (TextUtils.isEmpty(seriesId)) {
                return;
            }

            if (isPodcast) {
                fetchPodcastFeed(seriesId, new Callback<Rss>() {
                    @Override
                    public void success(Rss rss, Response response) {
                        Logger.debug("getNextOrPreviousPodcast()->getPodcastFeedItemDetails()->success()");

                        // A null Rss or channel leaves the cache unchanged. The lookup below may
                        // then find null, playNeighbour returns false and a failed
                        // SwitchTrackEvent is posted.
                        cacheFeedItems((rss != null && rss.getChannel() != null ?
                                rss.getChannel().getItems() : null), seriesId);

                        if (!playNeighbour(originalEventId, direction, feedItemsCache.get(seriesId),
                                null, seriesId, originTitle, imageUrl, itemId, true)) {
                            post(new SwitchTrackEvent(originalEventId, false));
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Logger.debug("getNextOrPreviousPodcast()->getPodcastFeedItemDetails()->failure()");
                        post(new SwitchTrackEvent(originalEventId, false));
                    }
                });
            } else {
                fetchShowDetails(seriesId, new Callback<ShowDetails>() {
                    @Override
                    public void success(ShowDetails details, Response response) {
                        Logger.debug("getNextOrPreviousPodcast()->getScheduleShowDetails()->success()");

                        // When the details body is null, nothing is cached and no event is posted.
                        if (details != null) {
                            cacheMedia(details.getMediaFiles(), seriesId);
                            if (!playNeighbour(originalEventId, direction, null,
                                    mediaCache.get(seriesId), seriesId, originTitle, imageUrl, itemId,
                                    false)) {
                                post(new SwitchTrackEvent(originalEventId, false));
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Logger.debug("getNextOrPreviousPodcast()->getScheduleShowDetails()->failure()");
                        post(new SwitchTrackEvent(originalEventId, false));
                    }
                });
            }

            return;
        }

        // On a cache hit the search runs at once on the caller's thread. A false result posts a
        // failed SwitchTrackEvent.
        if (!playNeighbour(originalEventId, direction, feedItems, medias, seriesId, originTitle,
                imageUrl, itemId, isPodcast)) {
            post(new SwitchTrackEvent(originalEventId, false));
        }
    }

    /**
     * Looks for itemId by guid for podcasts or by id for media, picks its neighbour with
     * wrap-around, and passes it with the whole list to the download service. Returns false when
     * the list is null or does not contain itemId.
     */
    private boolean playNeighbour(String originalEventId, int direction, ArrayList<Item> feedItems,
            ArrayList<Media> medias, String seriesId, String originTitle, String imageUrl,
            String itemId, boolean isPodcast) {
        // The condition picks the list by isPodcast and ends the loop immediately when that list
        // is null.
        for (int i = 0;
             (isPodcast && feedItems != null ? i < feedItems.size() : (!isPodcast &&
                     medias != null ? i < medias.size() : false)); i++) {
            String id =
                    (isPodcast && feedItems != null ? feedItems.get(i).getGuid() : (!isPodcast &&
                            medias != null ? medias.get(i).getId() : null));
            // Only the first item whose id matches is used; a null id never matches.
            if (id != null && id.equals(itemId)) {
                Item podcastNeighbour = null;
                Media neighbourMedia = null;

                switch (direction) {
                    case 1:
                        // podcast items move forward in the list, media items move backward
                        if (isPodcast) {
                            // Wrap-around example: with 5 podcast items and the current one at
                            // index 4, next gives index 0. For media at index 0, next gives index
                            // 4.
                            podcastNeighbour = (i == feedItems.size() - 1 ? feedItems.get(0) :
                                    feedItems.get(i + 1));
                        } else {
                            neighbourMedia = (i == 0 ? medias.get(medias.size() - 1) :
                                    medias.get(i - 1));
                        }
                        break;
                    case 2:
                        // current episode
                        if (isPodcast) {
                            podcastNeighbour = feedItems.get(i);
                        } else {
                            neighbourMedia = medias.get(i);
                        }
                        break;
                    case 3:
                        // podcast items move backward in the list, media items move forward
                        if (isPodcast) {
                            // Example with 5 items: podcast index 0 wraps to index 4, and media
                            // index 4 wraps to index 0.
                            podcastNeighbour = (i == 0 ? feedItems.get(feedItems.size() - 1) :
                                    feedItems.get(i - 1));
                        } else {
                            neighbourMedia = (i == medias.size() - 1 ? medias.get(0) :
                                    medias.get(i + 1));
                        }
                        break;
                    // Not reached through the three play methods, which only pass 1, 2 or 3.
                    default:
                        break;
                }

                // The final argument is true only for direction 2, the request for the current
                // item.
                if (isPodcast) {
                    downloadManager.enqueueEpisode(originalEventId, seriesId, originTitle, imageUrl,
                            podcastNeighbour, feedItems, 2 == direction);
                } else {
                    // The neighbour's duration is passed along, or -1 when no neighbour was
                    // chosen.
                    downloadManager.enqueueMedia(appContext, originalEventId, neighbourMedia, medias,
                            seriesId, originTitle, (neighbourMedia != null ?
                                    neighbourMedia.getDuration() : -1L), 2 == direction);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Fetches raw current-content text through okhttp's asynchronous call. Both outcomes are moved
     * to the main thread through handler before the CurrentSongEvent is posted.
     */
    public void requestRadioContent() {
        apiClient.enqueue("http://r4.broadcaster.example/api/Radio/getcontent?type=r4",
                new com.squareup.okhttp.Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // A failed request posts an empty string with false.
                        post(new CurrentSongEvent("", false));
                    }
                };
                handler.post(runnable);
            }

            @Override
            public void onResponse(final com.squareup.okhttp.Response response) {
                // The body is read here, off the main thread. An empty body or a read error posts
                // a false event.
                String body = "";
                try {
                    body = response.body().string();
                } catch (IOException e) {
                }
                final String result = body;
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Any non-empty body counts as success; its contents are not checked here.
                        if (result.isEmpty()) {
                            post(new CurrentSongEvent(result, false));
                        } else {
                            post(new CurrentSongEvent(result, true));
                        }
                    }
                };
                handler.post(runnable);
            }
        });
    }
}
