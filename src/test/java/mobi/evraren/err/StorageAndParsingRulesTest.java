/*
 * Pins down four groups of app rules, calling them directly or through a running MainActivity: how
 * DownloadManager states and byte counts become the app's status and percent, how DownloadStorage
 * saves, updates, finds and removes downloads and played flags, which feed elements Retrofit's
 * SimpleXMLConverter needs before it accepts an Rss, and how MainActivity picks its first screen
 * from an intent extra or the stored last screen. It extends AppTest, whose setup clears the app
 * singletons and starts the service before each test, so no test sees another's singletons.
 */
package mobi.evraren.err;

import android.app.DownloadManager;
import android.content.Intent;
import android.util.Pair;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import mobi.evraren.err.activity.MainActivity;
import mobi.evraren.err.download.DownloadItem;
import mobi.evraren.err.download.DownloadTracker;
import mobi.evraren.err.fragment.PlayerFragment;
import mobi.evraren.err.host.AppTest;
import mobi.evraren.err.model.data.xml.Item;
import mobi.evraren.err.model.data.xml.Rss;
import mobi.evraren.err.storage.DownloadStorage;
import mobi.evraren.err.util.AppPreferences;
import retrofit.converter.ConversionException;
import retrofit.converter.SimpleXMLConverter;
import retrofit.mime.TypedByteArray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Download status and storage rules, RSS parsing, and MainActivity's screen tags. */
public class StorageAndParsingRulesTest extends AppTest {

    /**
     * Checks the pure mapping helpers and DownloadItem's progress guard without touching the
     * database.
     */
    @Test
    public void downloadManagerStatesMapToTheAppsStatuses() {
        // Pending and paused both map to status 1, so the app does not tell them apart; success
        // maps to 2 and failure to -1.
        assertEquals(1, DownloadTracker.mapDownloadStatus(DownloadManager.STATUS_PENDING));
        assertEquals(1, DownloadTracker.mapDownloadStatus(DownloadManager.STATUS_PAUSED));
        assertEquals(2, DownloadTracker.mapDownloadStatus(DownloadManager.STATUS_SUCCESSFUL));
        assertEquals(-1, DownloadTracker.mapDownloadStatus(DownloadManager.STATUS_FAILED));
        // Percent is downloaded over total bytes, so 512 of 2048 gives 25; a negative downloaded
        // count must come out as 0, not a negative percent.
        assertEquals(25, DownloadTracker.computeProgressPercent(512, 2048));
        assertEquals(0, DownloadTracker.computeProgressPercent(-1, 2048));
        // A failure type of 0 is normalized to -1.
        assertEquals(-1, DownloadItem.normalizeFailureType(0));
        // The tenth argument, 40, is the starting progress that getProgress reports back below.
        DownloadItem item = new DownloadItem("s", "t", "i", "g", 1, "title", "d", 0, 0, 40, 1, "f.mp3");
        // 101 is above 100, so the value is expected to be ignored and progress to stay at 40.
        item.setProgress(101);
        assertEquals(40, item.getProgress());
        // Marking the item successful (2) is expected to force progress to 100, whatever it held
        // before.
        item.setStatus(2);
        assertEquals(100, item.getProgress());
    }

    /**
     * Runs DownloadStorage against the test application: a whole download lifecycle keyed by
     * enqueue id, then the played-flag upsert.
     */
    @Test
    public void downloadsAndPlayedStatesAreStoredAndUpdated() {
        DownloadStorage storage = new DownloadStorage(RuntimeEnvironment.getApplication());
        // 7 is the DownloadManager enqueue id; the progress and status updates and the first
        // lookup below all find the row by it.
        assertTrue(storage.saveDownload("jazz", "Evening Jazz", "img", "jazz-3", 7, "Piano", "desc", 1, 2, 0, 1, "jazz-3.mp3"));
        assertTrue(storage.updateDownloadProgress(7, 60));
        assertTrue(storage.updateDownloadStatus(7, 2));
        // The lookup must return the row carrying the status written by the update, 2.
        DownloadItem stored = storage.getDownloadByEnqueueId(7);
        assertEquals("jazz-3", stored.getGuid());
        assertEquals("Evening Jazz", stored.getSeriesTitle());
        assertEquals(2, stored.getStatus());
        assertEquals("jazz-3.mp3", stored.getFileName());
        assertEquals(1, storage.getAllDownloads().size());
        // The same row is also reachable by its pair of radio series id and guid.
        assertEquals("jazz-3", storage.getDownloadByRadioSeriesAndGuid("jazz", "jazz-3").getGuid());
        // Removing by the fetched item deletes the row, so the full list is then empty and the
        // enqueue-id lookup gives null.
        assertTrue(storage.removeDownload(stored));
        assertTrue(storage.getAllDownloads().isEmpty());
        assertNull(storage.getDownloadByEnqueueId(7));

        // Saving the same series and guid twice must update one row, not add a second; the map
        // then holds one entry whose value is the last one written, false.
        assertTrue(storage.saveOrUpdatePlayedState("jazz", "jazz-3", true));
        assertTrue(storage.saveOrUpdatePlayedState("jazz", "jazz-3", false));
        // Keys are (radio series id, guid) pairs; Pair compares by value, so the fresh Pair.create
        // below finds the entry.
        Map<Pair<String, String>, Boolean> played = storage.getAllPlayed();
        assertEquals(1, played.size());
        assertFalse(played.get(Pair.create("jazz", "jazz-3")));
    }

    /**
     * Channel elements with a %s slot between lastBuildDate and managingEditor, where each case
     * puts the docs element or leaves it out.
     */
    private static final String CHANNEL = "<title>T</title><link>l</link><category>c</category><description>d</description>"
            + "<copyright>c</copyright><language>et</language><pubDate>p</pubDate><lastBuildDate>b</lastBuildDate>"
            + "%s<managingEditor>m</managingEditor><webMaster>w</webMaster><generator>g</generator>";
    /**
     * One item whose %s slot takes the enclosure element or nothing; the prefixed subtitle needs
     * the namespace that parse declares on the root.
     */
    private static final String ITEM = "<item><title>Ep</title><link>l</link><category>c</category>"
            + "<pubDate>Mon, 02 Jan 2017 10:00:00 +0200</pubDate><guid>g1</guid><itunes:subtitle>Sub</itunes:subtitle>%s</item>";
    /**
     * An enclosure whose length, 2048, and url the first test reads back.
     */
    private static final String ENCLOSURE = "<enclosure url=\"http://x/a.mp3\" length=\"2048\" type=\"audio/mpeg\"/>";

    /**
     * Builds a whole feed around the two slots and decodes it with Retrofit's converter into Rss;
     * fromBody returns Object, hence the cast, and a feed the model refuses surfaces as
     * ConversionException.
     */
    private static Rss parse(String docs, String enclosure) throws ConversionException {
        String xml = "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + String.format(CHANNEL, docs) + String.format(ITEM, enclosure) + "</channel></rss>";
        return (Rss) new SimpleXMLConverter().fromBody(
                new TypedByteArray("application/rss+xml", xml.getBytes(StandardCharsets.UTF_8)), Rss.class);
    }

    @Test
    public void rssNeedsEveryRequiredElement() throws Exception {
        // With both docs and an enclosure present, the feed parses and its first item carries
        // guid, subtitle and enclosure.
        Item item = parse("<docs>d</docs>", ENCLOSURE).getChannel().getItems().get(0);
        assertEquals("g1", item.getGuid());
        assertEquals("Sub", item.getSubtitle());
        assertEquals(2048, item.getEnclosure().getLength());
        assertEquals("http://x/a.mp3", item.getEnclosure().getUrl());
        // 10:00 at +0200 is 08:00 UTC on 2 January 2017: the 1483315200 seconds at that midnight
        // plus 28800 give 1483344000000 ms, so the offset in pubDate must be honoured.
        assertEquals(1483344000000L, item.getPubDateInMillis());
        // Each case drops one element, the first the channel's docs and the second the item's
        // enclosure; either must make the converter throw.
        for (String[] broken : new String[][]{{"", ENCLOSURE}, {"<docs>d</docs>", ""}}) {
            try {
                parse(broken[0], broken[1]);
                fail("parsed without a required element");
            } catch (ConversionException expected) {
                // the feed is refused
            }
        }
    }

    /**
     * Drives MainActivity twice: once from an intent like the player notification's, once from a
     * stored last screen that names no known screen.
     */
    @Test
    public void playerTagFromTheNotificationIsShownOnceAndUnknownTagsAreRefused() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(MainActivity.EXTRA_SELECTED_FRAGMENT, MainActivity.getPlayerTag());
        MainActivity main = openMain(intent);
        // Lets 500 ms of the looper clock pass so that pending main-looper work, such as a queued
        // fragment transaction, runs before main_content is read.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(shown(main) instanceof PlayerFragment);
        // The extra must be gone from the activity's intent once used, so a later read of that
        // intent does not open the player again.
        assertFalse(main.getIntent().hasExtra(MainActivity.EXTRA_SELECTED_FRAGMENT));

        // Without an extra, the test expects MainActivity to read this stored tag, which matches
        // no screen, and throw.
        AppPreferences.setLastMainFragment(RuntimeEnvironment.getApplication(), "no-such-screen");
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            org.robolectric.shadows.ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
            fail("an unknown screen tag was accepted");
        } catch (IllegalArgumentException expected) {
            // createFragmentForTag refuses it
        }
    }
}
