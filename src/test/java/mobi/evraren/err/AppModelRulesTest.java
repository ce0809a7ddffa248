/*
 * Tests how AppModel picks the next, previous and current episode and how it reports failures, by
 * registering the test on the model's bus, recording each posted event in a list and waiting for
 * the wanted type. Each test calls a model method and then takes the first recorded event of the
 * expected class, so calls and takes must pair up in order. The expected ids rest on the episode
 * lists the test comments describe.
 */
package mobi.evraren.err;

import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import mobi.evraren.err.host.AppTest;
import mobi.evraren.err.host.Host;
import mobi.evraren.err.model.AppModel;
import mobi.evraren.err.model.event.PlaylistEvent;
import mobi.evraren.err.model.event.PodcastFeedDetailsEvent;
import mobi.evraren.err.model.event.ShowDetailsEvent;
import mobi.evraren.err.player.SwitchTrackEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** AppModel's choice of the neighbouring episode, and its error events. */
public class AppModelRulesTest extends AppTest {

    /**
     * Filled by the bus callbacks and drained by next; entries of a type nobody asks for stay in
     * the list.
     */
    private final List<Object> events = new ArrayList<>();

    /**
     * Returns the app-wide AppModel and registers this instance on the first call only, guarded by
     * registered, so each posted event is recorded once.
     */
    private AppModel model() {
        AppModel model = AppModel.getInstance(RuntimeEnvironment.getApplication());
        if (!registered) {
            model.register(this);
            registered = true;
        }
        return model;
    }

    /**
     * False until model() has registered this instance.
     */
    private boolean registered;

    /**
     * Every subscriber only records; assertions run on the test thread after next pulls the event
     * out.
     */
    @Subscribe
    public void onSwitch(SwitchTrackEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onDetails(ShowDetailsEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onFeed(PodcastFeedDetailsEvent event) {
        events.add(event);
    }

    @Subscribe
    public void onPlaylist(PlaylistEvent event) {
        events.add(event);
    }

    /**
     * Waits through Host.await until an event of the type is recorded, then removes and returns
     * the oldest one, so two posts of the same type are taken in arrival order. Removing inside
     * the for-each does not upset the loop because the method returns right after. If the wait
     * ends with no match, the AssertionError names the missing type.
     */
    private <T> T next(Class<T> type) {
        Host.await(() -> events.stream().anyMatch(type::isInstance));
        for (Object event : events) {
            if (type.isInstance(event)) {
                events.remove(event);
                return type.cast(event);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Traced: playNext from jazz-1, the last entry, wraps to jazz-3, playPrevious from jazz-3, the
     * first, wraps to jazz-1, and playNext from jazz-3 gives jazz-2, so for podcasts next moves
     * one index down the list and previous one index up, each wrapping at the ends.
     */
    @Test
    public void podcastNeighboursMoveForwardAndWrapAround() {
        // the feed lists jazz-3, jazz-2, jazz-1
        model().playNext(null, "jazz", "Evening Jazz", null, "jazz-1", true);
        assertEquals("jazz-3", next(SwitchTrackEvent.class).getSongId());
        model().playPrevious(null, "jazz", "Evening Jazz", null, "jazz-3", true);
        assertEquals("jazz-1", next(SwitchTrackEvent.class).getSongId());
        model().playNext(null, "jazz", "Evening Jazz", null, "jazz-3", true);
        assertEquals("jazz-2", next(SwitchTrackEvent.class).getSongId());
        // playCurrent keeps the same id and asks for a seek position, on player type 1.
        model().playCurrent(null, "jazz", "Evening Jazz", null, "jazz-2", true);
        SwitchTrackEvent current = next(SwitchTrackEvent.class);
        assertEquals("jazz-2", current.getSongId());
        assertTrue(current.hasSeekPosition());
        assertEquals(1, current.getPlayerType());
    }

    /**
     * With the last argument false the direction flips: next from talk-3, the first entry, wraps
     * to talk-1, and previous from talk-1 wraps to talk-3. The show id is built from today's date
     * so it matches the day the test runs.
     */
    @Test
    public void mediaNeighboursMoveBackward() {
        String talkShow = "talk-" + new java.text.SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());
        // the show's media list holds talk-3, talk-2, talk-1
        model().playNext(null, talkShow, "Day Talk", null, "talk-3", false);
        assertEquals("talk-1", next(SwitchTrackEvent.class).getSongId());
        model().playPrevious(null, talkShow, "Day Talk", null, "talk-1", false);
        assertEquals("talk-3", next(SwitchTrackEvent.class).getSongId());
    }

    /**
     * A known episode succeeds, while an id missing from the feed and an unknown series both post
     * a SwitchTrackEvent with success false rather than posting nothing, so next still finds an
     * event.
     */
    @Test
    public void unknownEpisodeOrSeriesGivesAFailedSwitch() {
        model().playNext(null, "jazz", "Evening Jazz", null, "jazz-1", true);
        assertTrue(next(SwitchTrackEvent.class).isSuccess());
        model().playNext(null, "jazz", "Evening Jazz", null, "no-such-episode", true);
        assertFalse(next(SwitchTrackEvent.class).isSuccess());
        model().playNext(null, "nope", "Nothing", null, "x", true);
        assertFalse(next(SwitchTrackEvent.class).isSuccess());
    }

    /**
     * An empty id and an unknown id both give isSuccessful false; a failed feed request carries a
     * null feed, while a known series yields its channel title.
     */
    @Test
    public void failedRequestsAnswerWithFailedEvents() {
        model().requestShowDetails("");
        assertFalse(next(ShowDetailsEvent.class).isSuccessful());
        model().requestShowDetails("nope-20200101");
        assertFalse(next(ShowDetailsEvent.class).isSuccessful());
        model().requestPodcastFeedItemDetails("nope");
        PodcastFeedDetailsEvent feed = next(PodcastFeedDetailsEvent.class);
        assertFalse(feed.isSuccess());
        assertNull(feed.getFeed());
        model().requestPodcastFeedItemDetails("jazz");
        assertEquals("Evening Jazz", next(PodcastFeedDetailsEvent.class).getFeed().getChannel().getTitle());
    }

    /**
     * A show from yesterday gets a successful event with six items; tomorrow's show gets success
     * false with null items, and a null date fails as well.
     */
    @Test
    public void playlistIsGivenOnlyForAShowThatHasEnded() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        model().requestPlaylist("past", "hits", yesterday.getTime());
        PlaylistEvent past = next(PlaylistEvent.class);
        assertTrue(past.isSuccess());
        assertEquals(6, past.getItems().size());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        model().requestPlaylist("future", "hits", tomorrow.getTime());
        PlaylistEvent future = next(PlaylistEvent.class);
        assertFalse(future.isSuccess());
        assertNull(future.getItems());
        model().requestPlaylist("none", "hits", null);
        assertFalse(next(PlaylistEvent.class).isSuccess());
    }
}
