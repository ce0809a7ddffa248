/*
 * Checks the podcast screens: the series grid in MainActivity and its search, the jazz series'
 * episode list with search and row expansion, and playing an episode from that list. The last test
 * links the screens. Playing from the list opens PlayerFragment with the service on the episode's
 * URL. A newly opened series list then greys the played row, while an unplayed row stays black.
 */
package mobi.evraren.err;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import ee.err.raadio4.R;
import mobi.evraren.err.activity.MainActivity;
import mobi.evraren.err.activity.PodcastFeedItemDetailsActivity;
import mobi.evraren.err.fragment.PlayerFragment;
import mobi.evraren.err.host.AppTest;
import mobi.evraren.err.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 9, 10, 11 and 19: the podcast series, a series' episodes, playing one, the played mark. */
public class PodcastsTest extends AppTest {


    @Test
    public void podcastGridListsTheSeriesAndSearchFiltersThem() {
        MainActivity main = openPodcasts();
        assertTrue(showsText(main, "Morning Show"));
        assertTrue(texts(main.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("Day Talk", "Evening Jazz")));
        // Searching "jazz" on the toolbar keeps Evening Jazz and must remove Morning Show.
        search(main, R.id.toolbar_2, "jazz");
        assertTrue(texts(main.getWindow().getDecorView()).contains("Evening Jazz"));
        assertFalse(texts(main.getWindow().getDecorView()).contains("Morning Show"));
    }

    @Test
    public void seriesScreenListsEpisodesSearchesAndExpandsARowWithItsDuration() {
        PodcastFeedItemDetailsActivity series = openJazz();
        assertTrue(texts(series.getWindow().getDecorView()).containsAll(
                java.util.Arrays.asList("Evening Jazz: Big bands", "Evening Jazz: Vocalists")));
        // Tapping a row expands it to show the episode's duration, 02:05 for the piano trios.
        clickText(series, "Evening Jazz: Piano trios");
        assertTrue(showsText(series, "02:05"));
        // "vocal" matches only the Vocalists episode, so Big bands drops out.
        search(series, R.id.toolbar, "vocal");
        assertTrue(texts(series.getWindow().getDecorView()).contains("Evening Jazz: Vocalists"));
        assertFalse(texts(series.getWindow().getDecorView()).contains("Evening Jazz: Big bands"));
    }

    @Test
    public void playingAnEpisodeOpensThePlayerWithItAndMarksItPlayed() {
        PodcastFeedItemDetailsActivity series = openJazz();
        MainActivity main = playFromList(series, "Evening Jazz: Piano trios");
        assertTrue(shown(main) instanceof PlayerFragment);
        assertTrue(showsText(main, "Evening Jazz: Piano trios"));
        assertTrue(Host.await(() -> service.get().isPlaying(2)));
        assertEquals(PIANO_URL, service.get().getSource());

        PodcastFeedItemDetailsActivity again = openJazz();
        ArrayList<android.view.View> rows = new ArrayList<>();
        // findViewsWithText appends to rows, so rows.get(0) is the piano-trios row from this first
        // search.
        again.getWindow().getDecorView().findViewsWithText(rows, "Evening Jazz: Piano trios", android.view.View.FIND_VIEWS_WITH_TEXT);
        int grey = ContextCompat.getColor(again, R.color.gray_5);
        // Each poll calls frame() before reading the colour, so the check sees the row as it is
        // after the played mark is applied.
        assertTrue(Host.await(() -> {
            frame();
            return ((TextView) rows.get(0)).getCurrentTextColor() == grey;
        }));
        // This second search appends after the first match, so the last element is the big-bands
        // row, which was never played and must stay black_1.
        again.getWindow().getDecorView().findViewsWithText(rows, "Evening Jazz: Big bands", android.view.View.FIND_VIEWS_WITH_TEXT);
        assertEquals(ContextCompat.getColor(again, R.color.black_1), ((TextView) rows.get(rows.size() - 1)).getCurrentTextColor());
    }
}
