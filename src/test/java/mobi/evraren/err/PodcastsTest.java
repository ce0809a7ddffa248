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

    static final String PIANO_URL = "http://static.broadcaster.example/media/jazz-3.mp3";

    private MainActivity openPodcasts() {
        MainActivity main = openMain(null);
        click(main, R.id.drawer_menu_podcasts);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        return main;
    }

    PodcastFeedItemDetailsActivity openJazz() {
        MainActivity main = openPodcasts();
        assertTrue(showsText(main, "Evening Jazz"));
        clickText(main, "Evening Jazz");
        PodcastFeedItemDetailsActivity series = follow(main, PodcastFeedItemDetailsActivity.class);
        assertTrue(showsText(series, "Evening Jazz: Piano trios"));
        return series;
    }

    @Test
    public void podcastGridListsTheSeriesAndSearchFiltersThem() {
        MainActivity main = openPodcasts();
        assertTrue(showsText(main, "Morning Show"));
        assertTrue(texts(main.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("Day Talk", "Evening Jazz")));
        search(main, R.id.toolbar_2, "jazz");
        assertTrue(texts(main.getWindow().getDecorView()).contains("Evening Jazz"));
        assertFalse(texts(main.getWindow().getDecorView()).contains("Morning Show"));
    }

    @Test
    public void seriesScreenListsEpisodesSearchesAndExpandsARowWithItsDuration() {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(PIANO_URL),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
        PodcastFeedItemDetailsActivity series = openJazz();
        assertTrue(texts(series.getWindow().getDecorView()).containsAll(
                java.util.Arrays.asList("Evening Jazz: Big bands", "Evening Jazz: Vocalists")));
        clickText(series, "Evening Jazz: Piano trios");
        assertTrue(showsText(series, "02:05"));
        search(series, R.id.toolbar, "vocal");
        assertTrue(texts(series.getWindow().getDecorView()).contains("Evening Jazz: Vocalists"));
        assertFalse(texts(series.getWindow().getDecorView()).contains("Evening Jazz: Big bands"));
    }

    /** Taps the play icon of the episode's row and follows into the player. */
    MainActivity playFromList(PodcastFeedItemDetailsActivity series, String title) {
        clickText(series, title);
        frame();
        ArrayList<android.view.View> rows = new ArrayList<>();
        series.getWindow().getDecorView().findViewsWithText(rows, title, android.view.View.FIND_VIEWS_WITH_TEXT);
        android.view.View row = rows.get(0);
        while (row.getId() != R.id.container_podcast) {
            row = (android.view.View) row.getParent();
        }
        row.findViewById(R.id.image_play).performClick();
        assertTrue(Host.await(() -> series.isFinishing()));
        Intent next = org.robolectric.Shadows.shadowOf(series).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return openMain(next);
    }

    @Test
    public void playingAnEpisodeOpensThePlayerWithItAndMarksItPlayed() {
        Host.knowMedia(PIANO_URL, 600000);
        PodcastFeedItemDetailsActivity series = openJazz();
        MainActivity main = playFromList(series, "Evening Jazz: Piano trios");
        assertTrue(shown(main) instanceof PlayerFragment);
        assertTrue(showsText(main, "Evening Jazz: Piano trios"));
        assertTrue(Host.await(() -> service.get().hasMedia(2)));
        assertEquals(PIANO_URL, service.get().getSource());

        PodcastFeedItemDetailsActivity again = openJazz();
        ArrayList<android.view.View> rows = new ArrayList<>();
        again.getWindow().getDecorView().findViewsWithText(rows, "Evening Jazz: Piano trios", android.view.View.FIND_VIEWS_WITH_TEXT);
        int grey = ContextCompat.getColor(again, R.color.gray_5);
        assertTrue(Host.await(() -> {
            frame();
            return ((TextView) rows.get(0)).getCurrentTextColor() == grey;
        }));
        again.getWindow().getDecorView().findViewsWithText(rows, "Evening Jazz: Big bands", android.view.View.FIND_VIEWS_WITH_TEXT);
        assertEquals(ContextCompat.getColor(again, R.color.black_1), ((TextView) rows.get(rows.size() - 1)).getCurrentTextColor());
    }
}
