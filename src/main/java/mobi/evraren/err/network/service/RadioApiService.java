/*
 * Declares the current-song request, whose XML text response is read into StringWrapper.
 */
package mobi.evraren.err.network.service;

import mobi.evraren.err.model.data.xml.StringWrapper;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.Query;

public interface RadioApiService {

    /**
     * max-age=0 asks for a fresh response instead of a cached one, so the current song is not
     * stale.
     */
    @Headers({"Accept: application/xml", "Cache-Control: max-age=0", "Cookie: app=1"})
    @GET("/api/Radio/getcontent")
    void getCurrentSong(@Query("type") String type, Callback<StringWrapper> callback);
}
