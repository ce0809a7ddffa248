/*
 * Drives the episode download flow end to end: playing the piano episode, tapping download in the
 * player, faking the download manager's progress and finished file, and checking that playback
 * moves to the local file where double tempo works. Other tests use the downloads tab of the
 * podcast screen to play and delete the file and to leave the empty tab. The field main holds the
 * activity that downloadFromPlayer opens, so tests that need a finished download call it first.
 */
package mobi.evraren.err;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import ee.err.raadio4.R;
import mobi.evraren.err.activity.MainActivity;
import mobi.evraren.err.fragment.PlayerFragment;
import mobi.evraren.err.host.AppTest;
import mobi.evraren.err.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12 (double tempo), 13 and 14: downloading an episode and the downloads tab. */
public class DownloadsTest extends AppTest {

    private MainActivity main;

    /**
     * Returns the application's DownloadManager, whose Robolectric shadow records every enqueued
     * request.
     */
    private static DownloadManager downloads() {
        return (DownloadManager) RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * The file the test writes as the finished download, jazz-3.mp3 in the app's external podcasts
     * folder; tests check whether it exists to see a deletion.
     */
    private static File piano() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PODCASTS), "jazz-3.mp3");
    }

    /** The host's download manager reports the first download as the given bytes of 1000 done. */
    private static void hostDownloads(int bytes, int status) throws Exception {
        // Takes the id of the first row the manager returns, which assumes a single request was
        // enqueued; downloadFromPlayer asserts exactly that beforehand.
        long id;
        try (android.database.Cursor cursor = downloads().query(new DownloadManager.Query())) {
            cursor.moveToFirst();
            id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
        }
        // Sets the shadow request's size, progress and status so later queries report them; 500 of
        // 1000 bytes reads as 50 percent.
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(downloads()).getRequest(id));
        request.setTotalSize(1000);
        request.setBytesSoFar(bytes);
        request.setStatus(status);
        // Only a successful status writes the file: the four header bytes followed by zeros so the
        // file is exactly bytes long, for 1000 that is 996 zero bytes; a value below 4 would give
        // a negative array size and throw.
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            piano().getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(piano())) {
                // an MPEG-2 Layer III frame header at 8 kbit/s: a second of audio
                out.write(new byte[]{(byte) 0xff, (byte) 0xf3, 0x10, 0});
                out.write(new byte[bytes - 4]);
            }
        }
    }

    /** Plays the piano episode and downloads it from the player, to the end. */
    private void downloadFromPlayer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        main = playFromList(openJazz(), "Evening Jazz: Piano trios");
        // The episode plays on player type 2 before the download; once the local file is in place
        // the tests expect type 3.
        assertTrue(Host.await(() -> service.get().isPlaying(2)));
        click(main, R.id.container_download_button);
        assertTrue(Host.await(() -> main.getString(R.string.toast_downloading_started).equals(ShadowToast.getTextOfLatestToast())));
        // Exactly one request must be queued, since hostDownloads reads only the first row.
        assertEquals(1, shadowOf(downloads()).getRequestCount());
        // Half done: 500 of 1000 bytes must show as 50 on the download progress bar.
        hostDownloads(500, DownloadManager.STATUS_RUNNING);
        android.widget.ProgressBar progress = (android.widget.ProgressBar) main.findViewById(R.id.progress_download);
        assertTrue(Host.await(() -> progress.getProgress() == 50));
        // leaving and coming back refreshes the downloads while the file is not there yet
        mainController.pause().resume();
        // Lets the work queued by the resume finish before the download is marked complete.
        Host.idle();
        // Completing the download writes the file and sets the successful status, which the app
        // must notice in order to switch playback.
        hostDownloads(1000, DownloadManager.STATUS_SUCCESSFUL);
    }

    @Test
    public void finishedDownloadSwitchesThePlayerToTheLocalFileWhereDoubleTempoWorks() throws Exception {
        // Expected outcome: the service's source becomes the local path and player type 3 plays
        // it.
        downloadFromPlayer();
        assertTrue(Host.await(() -> piano().getPath().equals(service.get().getSource()) && service.get().isPlaying(3)));
        // Toggling tempo must make the service report rate 2 for player 3 and leave the toggle
        // button checked.
        click(main, R.id.container_tempo_toggle);
        assertTrue(Host.await(() -> service.get().getPlaybackRate(3, null) == 2f));
        assertTrue(((android.widget.ToggleButton) main.findViewById(R.id.toggle_playback_tempo)).isChecked());
        // Seeks to 500 ms in the local file, then reads the position straight from the private
        // superPoweredPlayer field by reflection, so renaming that field breaks this test; the
        // position must lie at or after 500 and below 1000.
        service.get().seekTo(3, piano().getPath(), mobi.evraren.err.service.AudioService.getEventId(), 500);
        java.lang.reflect.Field field = service.get().getClass().getDeclaredField("superPoweredPlayer");
        field.setAccessible(true);
        int position = ((mobi.evraren.err.player.Player) field.get(service.get())).getPosition(piano().getPath(), false);
        assertTrue(String.valueOf(position), position >= 500 && position < 1000);
    }

    /**
     * Opens the podcasts screen, moves the pager to page 1 and gives the main looper 500 ms of
     * fake time so the page settles.
     */
    private MainActivity openDownloadsTab() {
        MainActivity main = openPodcasts();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        return main;
    }

    @Test
    public void downloadsTabListsPlaysAndDeletesDownloads() throws Exception {
        downloadFromPlayer();
        assertTrue(Host.await(() -> service.get().isPlaying(3)));
        // The download's activity is paused, stopped and destroyed so the tab opens in a fresh
        // MainActivity.
        mainController.pause().stop().destroy();
        MainActivity tab = openDownloadsTab();
        assertTrue(showsText(tab, "Evening Jazz: Piano trios"));
        clickText(tab, "Evening Jazz: Piano trios");
        frame();
        // Searched under the pager, so a view with the same id elsewhere in the window is not the
        // one picked.
        View play = tab.findViewById(R.id.pager).findViewById(R.id.image_play);
        assertTrue(play.isShown());
        play.performClick();
        Host.idle();
        assertTrue(shown(tab) instanceof PlayerFragment);

        // A second fresh tab: a long press brings up menu_btn_delete, and deleting must remove the
        // file and show the empty-downloads text.
        tab = openDownloadsTab();
        assertTrue(showsText(tab, "Evening Jazz: Piano trios"));
        tab.findViewById(R.id.pager).findViewById(R.id.podcast_item_closed).performLongClick();
        Host.idle();
        tab.findViewById(R.id.menu_btn_delete).performClick();
        Host.idle();
        MainActivity shownTab = tab;
        assertTrue(Host.await(() -> !piano().exists()));
        assertTrue(showsText(shownTab, tab.getString(R.string.text_no_downloads)));
    }

    /**
     * With no downloads the tab shows the empty text, and its go button must move the pager back
     * to page 0.
     */
    @Test
    public void emptyDownloadsButtonGoesToAllPodcasts() {
        MainActivity tab = openDownloadsTab();
        assertTrue(showsText(tab, tab.getString(R.string.text_no_downloads)));
        clickText(tab, tab.getString(R.string.text_go));
        frame();
        assertEquals(0, ((ViewPager) tab.findViewById(R.id.pager)).getCurrentItem());
    }
}
