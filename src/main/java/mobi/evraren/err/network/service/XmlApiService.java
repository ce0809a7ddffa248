/*
 * Declares the podcast RSS request for one radio series, parsed into Rss.
 */
package mobi.evraren.err.network.service;

import mobi.evraren.err.model.data.xml.Rss;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

public interface XmlApiService {
    /**
     * encode = false inserts the id into the path without URL encoding.
     */
    @GET("/podcast/series/{radioSeriesId}.xml")
    void getPodcastsForShow(@Path(value = "radioSeriesId", encode = false) String radioSeriesId, Callback<Rss> rss);
}
