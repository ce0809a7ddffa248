/*
 * Declares the Retrofit calls for podcast feeds, the daily schedule, show details and playlists.
 * Each method returns void and takes a Callback, so Retrofit runs it asynchronously and delivers
 * the parsed result or the error-handler's exception.
 */
package mobi.evraren.err.network.service;

import java.util.ArrayList;
import java.util.List;

import mobi.evraren.err.model.data.Playlist;
import mobi.evraren.err.model.data.PodcastFeedItem;
import mobi.evraren.err.model.data.Show;
import mobi.evraren.err.model.data.ShowDetails;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public interface ApiService {
    @GET("/feeds/GetRadioPodcastFeeds")
    void getPodcastFeed(@Query("portalName") String portalName, Callback<ArrayList<PodcastFeedItem>> callback);

    /**
     * The fixed returnplaylist=true query is sent along with the day, month and year query values.
     */
    @GET("/api/schedule/GetTimelineDay?returnplaylist=true")
    void getScheduleForDay(@Query("day") int day, @Query("month") int month, @Query("year") int year, Callback<ArrayList<Show>> callback);

    @GET("/api/loader/gettimelinecontent/{showId}")
    void getScheduleShowDetails(@Path("showId") String showId, Callback<ShowDetails> callback);

    /**
     * radioSeriesId is placed into the path, while channel and the date are sent as query
     * parameters.
     */
    @GET("/api/loader/playlistforprogram/{radioSeriesId}")
    void getPlaylist(@Path("radioSeriesId") String radioSeriesId,
                     @Query("channel") String channel,
                     @Query("day") int day ,
                     @Query("month") int month,
                     @Query("year") int year,
                     Callback<List<Playlist>> callback);


}
