/*
 * Builds the app's HTTP stack. One OkHttpClient with a disk cache is wrapped in a single OkClient,
 * and four Retrofit RestAdapters share it along with one NetworkErrorHandler. So every service
 * call uses the same connection pool and cache, and sends its failures to the same toast logic.
 * The two XML-based services use SimpleXMLConverter, and the other two keep Retrofit's default
 * converter. enqueue skips Retrofit and sends a plain GET through the static httpClient, so its
 * failures reach the OkHttp Callback and never pass through the error handler.
 */
package mobi.evraren.err.network;

import android.content.Context;
import android.os.Handler;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.File;

import mobi.evraren.err.network.service.ApiService;
import mobi.evraren.err.network.service.NewApiService;
import mobi.evraren.err.network.service.RadioApiService;
import mobi.evraren.err.network.service.XmlApiService;

import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.SimpleXMLConverter;

public class ApiClient {

    private final ApiService apiService;

    private final NewApiService newApiService;

    private final RadioApiService radioApiService;

    private final XmlApiService xmlApiService;

    /**
     * Static and overwritten by each new ApiClient, so enqueue always uses the client from the
     * most recent construction.
     */
    private static OkHttpClient httpClient;

    public ApiClient(Context context, Handler handler) {
        NetworkErrorHandler errorHandler = new NetworkErrorHandler(context, handler);


        // Replaces the static client, so any ApiClient's enqueue from now on uses this instance's
        // cache.
        httpClient = new OkHttpClient();
        File cacheDir = new File(context.getCacheDir(), "http_cache");
        Cache cache = new Cache(cacheDir, 10 * 1024 * 1024); // 10 MiB
        httpClient.setCache(cache);

        // Wrapping the one client here lets all four adapters share its cache and connections.
        OkClient client = new OkClient(httpClient);

        apiService = new RestAdapter.Builder().setLogLevel(RestAdapter.LogLevel.NONE).setEndpoint("http://radio.example")
                .setClient(client)
                .setErrorHandler(errorHandler)
                .build().create(ApiService.class);

        newApiService = new RestAdapter.Builder().setLogLevel(RestAdapter.LogLevel.NONE).setEndpoint("http://api.example")
                .setClient(client)
                .setErrorHandler(errorHandler)
                .build().create(NewApiService.class);

        // Needed because the podcast feeds are RSS, which is deserialized into Rss, Channel and
        // Item.
        xmlApiService = new RestAdapter.Builder().setLogLevel(RestAdapter.LogLevel.NONE).setEndpoint("https://feeds.example")
                .setClient(client)
                .setConverter(new SimpleXMLConverter())
                .setErrorHandler(errorHandler)
                .build().create(XmlApiService.class);

        // Uses the same endpoint as apiService, but parses responses as XML into StringWrapper.
        radioApiService = new RestAdapter.Builder().setLogLevel(RestAdapter.LogLevel.NONE).setEndpoint("http://radio.example")
            .setClient(client)
            .setConverter(new SimpleXMLConverter())
            .setErrorHandler(errorHandler)
                .build().create(RadioApiService.class);
    }

    public ApiService getApiService() {
        return apiService;
    }

    /**
     * Needs an ApiClient to have been constructed first, since it reads the static httpClient. The
     * response is delivered asynchronously to the OkHttp callback.
     */
    public void enqueue(String url, Callback callback) {
        Request request = new Request.Builder()
                .url(url)
                .build();
        httpClient.newCall(request).enqueue(callback);
    }

    public NewApiService getNewApiService() {
        return newApiService;
    }

    public XmlApiService getXmlApiService() {
        return xmlApiService;
    }


}
