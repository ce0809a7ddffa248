/*
 * Drives the podcast player screen of MainActivity under Robolectric. Each test first starts the
 * piano-trios episode from the jazz series list with playPiano, then acts on the player's views
 * and checks both the service's state and what the screen shows. playPiano sets the main field, so
 * playIcon and text can only be used after it has run. streamPlayer reaches the service's private
 * player by reflection to read the real playback position.
 */
package mobi.evraren.err;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.TextView;

import com.triggertrap.seekarc.SeekArc;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import ee.err.raadio4.R;
import mobi.evraren.err.activity.MainActivity;
import mobi.evraren.err.activity.PodcastFeedItemDetailsActivity;
import mobi.evraren.err.fragment.PlayerFragment;
import mobi.evraren.err.host.AppTest;
import mobi.evraren.err.host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: the player. */
public class PlayerTest extends AppTest {

    /**
     * Set by playPiano and read by the view helpers below.
     */
    private MainActivity main;

    private MainActivity playPiano() {
        main = playFromList(openJazz(), "Evening Jazz: Piano trios");
        // The service state and the pause icon are awaited together, so each test begins with
        // playback running both in the service and on screen.
        assertTrue(Host.await(() -> service.get().isPlaying(2) && playIcon() == R.drawable.ic_pause));
        return main;
    }

    private int playIcon() {
        // Reads, through the Robolectric shadow, the resource id the button's current drawable was
        // created from, so icon states can be compared as R.drawable ids.
        return shadowOf(((ImageButton) main.findViewById(R.id.button_play)).getDrawable()).getCreatedFromResId();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void playPauseShowsPositionAndDuration() {
        playPiano();
        // The duration arrives from the loaded media, possibly after playback starts, so it is
        // awaited before the assertion.
        Host.await(() -> "02:05".equals(text(R.id.text_duration)));
        assertEquals("02:05", text(R.id.text_duration));
        // Five seconds of main-looper time let scheduled position updates run.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // The expected text is the player's own position passed through the same formatter as the
        // view, because the exact position after the idle is not fixed in advance.
        String position = mobi.evraren.err.util.AppUtils.formatDuration(streamPlayer().getPosition(PIANO_URL, false));
        assertTrue(Host.await(() -> text(R.id.text_current_position).equals(position)));
        // The first click pauses, so the service stops and the icon returns to play_button; the
        // second click resumes playback.
        click(main, R.id.button_play);
        assertTrue(Host.await(() -> !service.get().isPlaying(2) && playIcon() == R.drawable.play_button));
        click(main, R.id.button_play);
        assertTrue(Host.await(() -> service.get().isPlaying(2) && playIcon() == R.drawable.ic_pause));
    }

    @Test
    public void draggingTheArcSeeks() {
        playPiano();
        assertTrue(Host.await(() -> "02:05".equals(text(R.id.text_duration))));
        SeekArc arc = (SeekArc) main.findViewById(R.id.seek_arc);
        assertTrue(arc.isViewEnabled());
        // The touch lands at the horizontal centre, one pixel above the bottom edge.
        float cx = arc.getWidth() / 2f;
        // the bottom of the circle is half way: 01:02
        java.util.List<Integer> answered = new java.util.ArrayList<>();
        // An anonymous Otto subscriber collects the position of every PlayRequest posted on the
        // model's bus, so the seek the arc causes can be seen.
        Object positions = new Object() {
            @com.squareup.otto.Subscribe
            public void onPosition(mobi.evraren.err.player.PlayRequest answer) {
                answered.add(answer.getPosition());
            }
        };
        mobi.evraren.err.model.AppModel.getInstance(main).register(positions);
        touch(arc, MotionEvent.ACTION_DOWN, cx, arc.getHeight() - 1);
        touch(arc, MotionEvent.ACTION_UP, cx, arc.getHeight() - 1);
        // Half of the 02:05 duration is 125 s / 2 = 62.5 s, so the request must carry 62500 ms.
        assertTrue(Host.await(() -> answered.contains(62500)));
    }

    private mobi.evraren.err.player.Player streamPlayer() {
        try {
            java.lang.reflect.Field field = service.get().getClass().getDeclaredField("streamPlayer");
            field.setAccessible(true);
            return (mobi.evraren.err.player.Player) field.get(service.get());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Down and up are separate events, each followed by Host.idle, so the work each one posts runs
     * before the next event.
     */
    private static void touch(SeekArc arc, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        arc.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        Host.idle();
    }

    @Test
    public void doubleTempoIsRefusedForStreams() {
        playPiano();
        // A streamed episode refuses double tempo; the refusal is checked only through the latest
        // toast text.
        click(main, R.id.container_tempo_toggle);
        assertEquals(main.getString(R.string.toast_error_stream_playback_tempo), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nextAndPreviousSwitchTheEpisode() {
        playPiano();
        // Next moves to the big-bands episode, and previous then returns to the piano trios; each
        // step is checked in the service's source and in the shown title.
        click(main, R.id.button_next);
        assertTrue(Host.await(() -> BIG_BANDS_URL.equals(service.get().getSource())));
        assertTrue(showsText(main, "Evening Jazz: Big bands"));
        click(main, R.id.button_previous);
        assertTrue(Host.await(() -> PIANO_URL.equals(service.get().getSource())));
        assertTrue(showsText(main, "Evening Jazz: Piano trios"));
    }

    @Test
    public void episodeOpenedElsewhereReplacesTheShownPlayersTrack() {
        playPiano();
        PodcastFeedItemDetailsActivity series = Robolectric.buildActivity(PodcastFeedItemDetailsActivity.class,
                new Intent().putExtra(PodcastFeedItemDetailsActivity.EXTRA_RADIO_SERIES_ID, "jazz")).setup().get();
        assertTrue(showsText(series, "Evening Jazz: Big bands"));
        // MainActivity, with the player shown, is brought to the front with the new track
        mainController.pause().newIntent(tapPlay(series, "Evening Jazz: Big bands")).resume();
        assertTrue(Host.await(() -> BIG_BANDS_URL.equals(service.get().getSource()) && service.get().isPlaying(2)));
        assertTrue(showsText(main, "Evening Jazz: Big bands"));
    }

    @Test
    public void lastTrackIsRestoredOnTheNextStart() {
        playPiano();
        // Main is destroyed, so the next MainActivity has to show the track without the old
        // activity.
        mainController.pause().stop().destroy();
        MainActivity next = openMain(null);
        click(next, R.id.drawer_menu_player);
        // Half a second of looper time lets the drawer's screen switch finish before the shown
        // fragment is checked.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(shown(next) instanceof PlayerFragment);
        assertTrue(showsText(next, "Evening Jazz: Piano trios"));
    }
}
