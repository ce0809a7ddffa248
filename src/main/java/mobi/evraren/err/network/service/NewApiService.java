/*
 * Declares a second schedule API. It differs from ApiService by passing a channel with the day
 * query, and it looks up show details by guid query instead of by path.
 */
package mobi.evraren.err.network.service;

import java.util.ArrayList;

import mobi.evraren.err.model.data.Show;
import mobi.evraren.err.model.data.ShowDetails;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Query;

public interface NewApiService {
    @GET("/api/schedule/GetTimelineDay?returnplaylist=true")
    void getScheduleForDay(@Query("day") int day, @Query("month") int month, @Query("year") int year, @Query("channel") String channel, Callback<ArrayList<Show>> callback);

    @GET("/api/_content/getForRadioApp")
    void getScheduleShowDetails(@Query("guid") String guid, Callback<ShowDetails> callback);
}
