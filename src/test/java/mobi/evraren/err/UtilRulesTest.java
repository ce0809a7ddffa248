/*
 * Checks AppUtils' pure helpers and NetworkErrorHandler under Robolectric, without AppTest's
 * setup: picking the current show from a list built relative to the real clock, date parsing and
 * comparison, duration, URL and text formatting, and the messages and toasts the error handler
 * gives for a refused connection, a missing network and an HTTP 404. Toasts are posted to the main
 * looper, so each error test idles it before reading ShadowToast.
 */
package mobi.evraren.err;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ee.err.raadio4.R;
import mobi.evraren.err.model.data.Show;
import mobi.evraren.err.network.NetworkErrorHandler;
import mobi.evraren.err.util.AppUtils;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AppUtils' current show and date rules, and the network error handler's messages. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    /**
     * Writes times with a numeric zone offset such as +0200, the form that the parseDate test
     * below expects to be accepted.
     */
    private static final SimpleDateFormat ISO = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    /**
     * Makes a show whose published time is now plus the start offset and whose updated time is now
     * plus the end offset, each offset in minutes times 60000 ms; the tests treat published as the
     * start and updated as the end.
     */
    private static Show show(String header, long startOffsetMinutes, long endOffsetMinutes) {
        // Now is read on every call, so shows built in one test differ by the milliseconds between
        // calls; the hour-wide offsets leave room for that.
        long now = System.currentTimeMillis();
        String json = "{\"header\":\"" + header + "\",\"published\":\"" + ISO.format(new Date(now + startOffsetMinutes * 60000))
                + "\",\"updated\":\"" + ISO.format(new Date(now + endOffsetMinutes * 60000)) + "\"}";
        // Gson fills Show by field name, so these keys must match Show's fields or their
        // serialized names.
        return new com.google.gson.Gson().fromJson(json, Show.class);
    }

    /**
     * With shows running 2 h to 1 h ago, 1 h ago to 1 h ahead, and 1 h to 2 h ahead, the running
     * one must win whether or not a later show follows it.
     */
    @Test
    public void currentShowIsTheLastStartedOneWhileTheDayLasts() {
        Show first = show("first", -120, -60);
        Show second = show("second", -60, 60);
        Show third = show("third", 60, 120);
        assertSame(second, AppUtils.findCurrentShow(java.util.Arrays.asList(first, second, third)));
        assertSame(second, AppUtils.findCurrentShow(java.util.Arrays.asList(first, second)));
        // A list holding only a future show has no current one.
        assertNull(AppUtils.findCurrentShow(java.util.Arrays.asList(third)));
        // the last show of the day counts only until its end
        assertNull(AppUtils.findCurrentShow(java.util.Arrays.asList(show("over", -120, -60))));
        // Null and empty lists give null rather than an exception.
        assertNull(AppUtils.findCurrentShow(null));
        assertNull(AppUtils.findCurrentShow(Collections.<Show>emptyList()));
    }

    @Test
    public void datesParseOnlyWithANumericOffset() {
        // 10:00 at +0200 is 08:00 UTC on 1 March 2015: the 1425168000 seconds at that midnight
        // plus 28800 give 1425196800000 ms.
        assertEquals(1425196800000L, AppUtils.parseDate("2015-03-01T10:00:00+0200").getTime());
        // A literal Z zone and an empty string are both refused with null, not an exception.
        assertNull(AppUtils.parseDate("2015-03-01T10:00:00Z"));
        assertNull(AppUtils.parseDate(""));
        Calendar a = Calendar.getInstance();
        Calendar b = (Calendar) a.clone();
        // Moves b to hour 23 when a is at hour 0 and to hour 0 otherwise, so the hour always
        // differs while the date stays the same.
        b.set(Calendar.HOUR_OF_DAY, a.get(Calendar.HOUR_OF_DAY) == 0 ? 23 : 0);
        assertTrue(AppUtils.isSameDay(a, b));
        // One year later the day and month still match but the year does not, so isSameDay must
        // compare the year too.
        b.add(Calendar.YEAR, 1);
        assertFalse(AppUtils.isSameDay(a, b));
        // A null second calendar gives false.
        assertFalse(AppUtils.isSameDay(a, null));
        Date d = new Date(1000);
        // isBetween(date, start, end) includes both ends: 1000 and 2000 lie within [1000, 2000],
        // but 2001 does not.
        assertTrue(AppUtils.isBetween(d, d, new Date(2000)));
        assertTrue(AppUtils.isBetween(new Date(2000), d, new Date(2000)));
        assertFalse(AppUtils.isBetween(new Date(2001), d, new Date(2000)));
    }

    @Test
    public void textsAndUrlsAreBuiltAsTheScreensNeedThem() {
        // 125000 ms is 125 s, printed as 02:05; 3725000 ms is 62 min 5 s, so minutes do not roll
        // over into hours; a negative time prints as 00:00.
        assertEquals("02:05", AppUtils.formatDuration(125000));
        assertEquals("62:05", AppUtils.formatDuration(3725000));
        assertEquals("00:00", AppUtils.formatDuration(-5));
        // A side given as -1 leaves its query parameter out, and with both sides -1 the url comes
        // back unchanged.
        assertEquals("u?width=300&height=200", AppUtils.buildImageUrlWithSize("u", 300, 200));
        assertEquals("u?height=200", AppUtils.buildImageUrlWithSize("u", -1, 200));
        assertEquals("u", AppUtils.buildImageUrlWithSize("u", -1, -1));
        // A bare file name gets the image host's gridfs path and only a width parameter.
        assertEquals("http://static.broadcaster.example/gridfs/a.png?width=10", AppUtils.buildImageUrl("a.png", 10));
        // Descriptions join with a blank line, a null part is skipped, and two empty parts give
        // null.
        assertEquals("A\n\nB", AppUtils.joinDescriptions("A", "B"));
        assertEquals("B", AppUtils.joinDescriptions(null, "B"));
        assertNull(AppUtils.joinDescriptions("", ""));
        // Gives the part after the last slash; a url that ends in a slash has no such part and
        // gives null.
        assertEquals("c.mp3", AppUtils.getLastSegment("http://a/b/c.mp3"));
        assertNull(AppUtils.getLastSegment("http://a/b/"));
        // Parts are joined with single slashes.
        assertEquals("r4/podcasts/all", AppUtils.joinPath("r4", "podcasts", "all"));
    }

    /**
     * Builds a new handler on every call; it posts to the main looper, which is where its toasts
     * appear.
     */
    private static NetworkErrorHandler handler() {
        return new NetworkErrorHandler(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
    }

    @Test
    public void networkErrorsToastWhetherThereIsAConnection() {
        Context context = RuntimeEnvironment.getApplication();
        // A network-kind RetrofitError, as when nothing answers the request.
        RetrofitError refused = RetrofitError.networkError("http://radio.example", new java.io.IOException("refused"));
        // While the device reports an active network, both the returned error's message and the
        // toast carry the no-response text.
        assertEquals(context.getString(R.string.toast_error_no_response), handler().handleError(refused).getMessage());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.toast_error_no_response), ShadowToast.getTextOfLatestToast());

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the same error must give the no-network text instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(context.getString(R.string.toast_error_network), handler().handleError(refused).getMessage());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(R.string.toast_error_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverErrorsGiveTheServerMessageWithoutAToast() {
        // A 404 response with no headers and no body.
        Response notFound = new Response("http://radio.example/x", 404, "Not Found",
                Collections.<retrofit.client.Header>emptyList(), null);
        RetrofitError error = RetrofitError.httpError("http://radio.example/x", notFound, null, null);
        // An HTTP error gives the unknown-server-error text as its message but, as the zero toast
        // count checks, shows no toast.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_error_unknown_server_error),
                handler().handleError(error).getMessage());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
