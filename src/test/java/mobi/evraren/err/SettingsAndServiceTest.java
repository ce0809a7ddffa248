/*
 * Covers settings, the lifetime of AudioService, and the error toast for an unknown series. The
 * wifi-only test follows the whole path: a download started from the player is queued in
 * Robolectric's DownloadManager and recorded in DownloadStorage. Turning on the wifi-only switch
 * must then requeue it as a wifi-only request under a new enqueue id, while the stored record
 * keeps its episode fields. The service tests check that a newly created AudioService reports the
 * last track, and that closing the last screen stops the service only when nothing is playing.
 */
package mobi.evraren.err;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import ee.err.raadio4.R;
import mobi.evraren.err.activity.MainActivity;
import mobi.evraren.err.activity.PodcastFeedItemDetailsActivity;
import mobi.evraren.err.activity.SettingsContactsActivity;
import mobi.evraren.err.activity.SettingsLegalActivity;
import mobi.evraren.err.download.DownloadItem;
import mobi.evraren.err.host.AppTest;
import mobi.evraren.err.host.Host;
import mobi.evraren.err.service.AudioService;
import mobi.evraren.err.storage.DownloadStorage;
import mobi.evraren.err.util.AppPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 18, 20 and 22: the service's state and stop, settings, and error toasts. */
public class SettingsAndServiceTest extends AppTest {

    /**
     * Half a second of looper time after the drawer click lets the settings screen appear before
     * it is used.
     */
    private MainActivity openSettings() {
        MainActivity main = openMain(null);
        click(main, R.id.drawer_menu_settings);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        return main;
    }

    @Test
    public void settingsShowTheVersionAndOpenContactsAndLegal() {
        MainActivity main = openSettings();
        assertEquals("1.0", ((TextView) main.findViewById(R.id.text_app_version)).getText().toString());
        // Both links are clicked in the same MainActivity, and follow is called after each click,
        // so each started activity is taken in turn.
        click(main, R.id.text_contacts);
        SettingsContactsActivity contacts = follow(main, SettingsContactsActivity.class);
        assertTrue(showsText(contacts, contacts.getString(R.string.text_contacts)));
        click(main, R.id.text_legal);
        SettingsLegalActivity legal = follow(main, SettingsLegalActivity.class);
        assertTrue(showsText(legal, legal.getString(R.string.text_legal)));
    }

    @Test
    public void wifiOnlyRestartsOngoingDownloadsOverWifi() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = playFromList(openJazz(), "Evening Jazz: Piano trios");
        click(main, R.id.container_download_button);
        DownloadManager downloads = (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
        // Before wifi-only is turned on there must be one request and one stored record; that
        // record is kept for comparison after the restart.
        assertTrue(Host.await(() -> shadowOf(downloads).getRequestCount() == 1));
        DownloadStorage storage = new DownloadStorage(main);
        assertTrue(Host.await(() -> storage.getAllDownloads().size() == 1));
        DownloadItem started = storage.getAllDownloads().get(0);
        click(main, R.id.drawer_menu_settings);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        ((CompoundButton) main.findViewById(R.id.switch_over_wifi_only)).performClick();
        // After the switch, one wifi-only request is found and the total request count is still 1,
        // so the restarted download does not sit beside the old one.
        assertTrue(AppPreferences.isOverWifiOnly(main));
        assertTrue(Host.await(() -> wifiOnlyRequests(downloads) == 1));
        assertEquals(1, shadowOf(downloads).getRequestCount());
        // the restarted download keeps its record
        assertTrue(Host.await(() -> storage.getAllDownloads().size() == 1
                && storage.getAllDownloads().get(0).getEnqueueId() != started.getEnqueueId()));
        // The changed enqueue id shows that the request is new; its guid, series title and
        // published date must carry over.
        DownloadItem restarted = storage.getAllDownloads().get(0);
        assertEquals(started.getGuid(), restarted.getGuid());
        assertEquals(started.getSeriesTitle(), restarted.getSeriesTitle());
        assertEquals(started.getPublishedDate(), restarted.getPublishedDate());
    }

    /**
     * Counts queued downloads whose request allows only wifi, by matching each cursor row's id to
     * the request stored in the shadow.
     */
    private static int wifiOnlyRequests(DownloadManager downloads) {
        int count = 0;
        try (android.database.Cursor cursor = downloads.query(new DownloadManager.Query())) {
            while (cursor.moveToNext()) {
                DownloadManager.Request row = shadowOf(downloads)
                        .getRequest(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID)));
                // the restart may remove the row's request while the cursor is read
                ShadowDownloadManager.ShadowRequest request = row == null ? null : Shadow.extract(row);
                count += request != null && request.getAllowedNetworkTypes() == DownloadManager.Request.NETWORK_WIFI ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void serviceKeepsTheTrackAcrossARestart() {
        playFromList(openJazz(), "Evening Jazz: Piano trios");
        assertTrue(Host.await(() -> service.get().isPlaying(2)));
        // The first service is destroyed and a second one is only created, so the source, title
        // and album id it reports must come from what the first one left behind.
        service.destroy();
        ServiceController<AudioService> again = Robolectric.buildService(AudioService.class).create();
        assertEquals(PIANO_URL, again.get().getSource());
        assertEquals("Evening Jazz: Piano trios", again.get().getSongTitle());
        assertEquals("jazz", again.get().getAlbumId());
    }

    @Test
    public void serviceStopsWhenTheLastScreenGoesAndNothingPlays() {
        MainActivity main = openMain(null);
        assertTrue(Host.await(() -> service.get().isPlaying(1)));
        // With playback on, closing the screen must not make the service stop itself.
        mainController.pause().stop();
        deliverToService();
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        main = openMain(null);
        // This time play/pause stops playback before the screen closes, and the service must then
        // have stopped itself.
        click(main, R.id.image_play_pause);
        assertTrue(Host.await(() -> !service.get().isPlaying(1)));
        mainController.pause().stop();
        deliverToService();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void seriesTheServerDoesNotKnowShowsTheErrorToast() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PodcastFeedItemDetailsActivity.class)
                .putExtra(PodcastFeedItemDetailsActivity.EXTRA_RADIO_SERIES_ID, "nope");
        PodcastFeedItemDetailsActivity series = Robolectric.buildActivity(PodcastFeedItemDetailsActivity.class, intent).setup().get();
        assertTrue(Host.await(() -> series.getString(R.string.toast_podcast_feed_details_error_general)
                .equals(ShadowToast.getTextOfLatestToast())));
    }
}
