/*
 * Checks the schedule screen in MainActivity and the screens opened from it: a show's page and its
 * whole playlist. SHOWS and STARTS give the day's shows and their start hours, used to work out
 * which show is on air at the device's current hour. openPastShow is the shared way into a show
 * page: it opens the schedule, moves the pager to page 29, taps the title on the page actually
 * shown and follows the ShowDetailsActivity that starts. Show pages are then checked for their
 * lead text, a shortened playlist with a whole-list button, and podcasts, media files or the
 * empty-podcasts row.
 */
package mobi.evraren.err;

import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import ee.err.raadio4.R;
import mobi.evraren.err.activity.MainActivity;
import mobi.evraren.err.activity.PlaylistDisplayActivity;
import mobi.evraren.err.activity.PodcastFeedItemDetailsActivity;
import mobi.evraren.err.activity.ShowDetailsActivity;
import mobi.evraren.err.host.AppTest;
import mobi.evraren.err.model.data.Show;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 6, 7 and 8: the schedule, a show's page and its whole playlist. */
public class ScheduleTest extends AppTest {

    /**
     * Parallel to STARTS: SHOWS[i] begins at hour STARTS[i]. The start hours must stay ascending,
     * because the on-air loop keeps the last show whose start has passed.
     */
    private static final String[] SHOWS = {"Night Music", "Morning Show", "Day Talk", "Afternoon Hits", "Evening Jazz"};
    private static final int[] STARTS = {0, 6, 10, 14, 18};

    private MainActivity openSchedule() {
        MainActivity main = openMain(null);
        click(main, R.id.drawer_menu_schedule);
        // Half a second of looper time lets the drawer's screen switch finish before the pager is
        // read.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        return main;
    }

    private static ViewPager pager(MainActivity main) {
        return (ViewPager) main.findViewById(R.id.pager);
    }

    @Test
    public void scheduleHasDayTabsAndMarksTheShowOnAir() {
        MainActivity main = openSchedule();
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        // The tab count and the starting page are fixed expectations; page 30 is one past page 29,
        // which openPastShow treats as yesterday.
        assertEquals(38, tabs.getTabCount());
        assertEquals(30, pager(main).getCurrentItem());
        String onAir = SHOWS[0];
        // The loop keeps the last show whose start hour is at or before the current hour. At hour
        // 15, for example, the starts 0, 6, 10 and 14 match, which gives Afternoon Hits; before
        // hour 6 the result stays Night Music.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        for (int i = 0; i < STARTS.length; i++) {
            if (hour >= STARTS[i]) {
                onAir = SHOWS[i];
            }
        }
        assertTrue(showsText(main, main.getString(R.string.text_currently_broadcasting, onAir)));
    }

    @Test
    public void chosenDayIsKeptWhenTheScreenIsLeft() {
        MainActivity main = openSchedule();
        // Page 28 differs from the starting page 30, so finding it again after a visit to live
        // radio shows that the choice was kept and not reset.
        pager(main).setCurrentItem(28);
        frame();
        click(main, R.id.drawer_menu_live_radio);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        click(main, R.id.drawer_menu_schedule);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(28, pager(main).getCurrentItem());
    }

    /** Opens yesterday's show with the title from the schedule. */
    private ShowDetailsActivity openPastShow(String title) {
        MainActivity main = openSchedule();
        ViewPager pager = pager(main);
        // Passing false turns the page without smooth scrolling, so the scroll position is already
        // final when the loop below compares against it.
        pager.setCurrentItem(29, false);
        assertTrue(showsText(main, title));
        // the pages beside yesterday's are laid out too, so the row is looked up in the page shown
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The page on screen is the child whose left edge equals the pager's horizontal
            // scroll.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                clickText(pager.getChildAt(i), title);
            }
        }
        return follow(main, ShowDetailsActivity.class);
    }

    @Test
    public void showPageHasHeaderPlaylistAndPodcasts() {
        ShowDetailsActivity page = openPastShow("Morning Show");
        assertTrue(showsText(page, "Sunrise Band - Wake Up"));
        // The lead may be followed by more text, so only its start is matched.
        assertTrue(texts(page.getWindow().getDecorView()).stream()
                .anyMatch(text -> text.startsWith("News, weather and music to start the day.")));
        assertTrue(texts(page.getWindow().getDecorView()).contains("Sunrise Band - Wake Up"));
        assertTrue(texts(page.getWindow().getDecorView()).contains("Harbour Lights - Seagulls"));
        // Fresh Bread is in the playlist but not on the show page;
        // wholePlaylistScreenListsEverySong finds it only on the full list.
        assertFalse(texts(page.getWindow().getDecorView()).contains("The Ferns - Fresh Bread"));
        assertTrue(texts(page.getWindow().getDecorView()).contains(page.getString(R.string.btn_display_whole_list)));
        assertTrue(showsText(page, "Morning Show: Spring cleaning"));
        clickText(page, page.getString(R.string.btn_watch_all));
        follow(page, PodcastFeedItemDetailsActivity.class);
        // The action bar's home item must finish the show page.
        page.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertTrue(page.isFinishing());
    }

    @Test
    public void showPageListsTheShowsMediaFiles() {
        ShowDetailsActivity page = openPastShow("Day Talk");
        assertTrue(showsText(page, "Day Talk: Cities"));
        // Day Talk has media files but no watch-all button, unlike Morning Show.
        assertFalse(texts(page.getWindow().getDecorView()).contains(page.getString(R.string.btn_watch_all)));
    }

    @Test
    public void showPageWithoutPodcastsShowsTheEmptyRow() {
        ShowDetailsActivity page = openPastShow("Night Music");
        assertTrue(showsText(page, page.getString(R.string.text_no_podcasts_for_show)));
        assertTrue(texts(page.getWindow().getDecorView()).contains("Ocean Choir - Low Tide"));
    }

    @Test
    public void showPageOfAShowWithoutASeriesRenders() {
        // The Show is built from JSON with only an id, a header and a lead, so it has no series,
        // and the page must still render and show the no-podcasts row.
        String day = new java.text.SimpleDateFormat("yyyyMMdd").format(Calendar.getInstance().getTime());
        Show show = new com.google.gson.Gson().fromJson("{\"id\":\"hits-" + day
                + "\",\"header\":\"Afternoon Hits\",\"lead\":\"The songs of the moment.\"}", Show.class);
        ShowDetailsActivity page = org.robolectric.Robolectric.buildActivity(ShowDetailsActivity.class,
                new android.content.Intent().putExtra(ShowDetailsActivity.EXTRA_SHOW, show)).setup().get();
        assertTrue(showsText(page, page.getString(R.string.text_no_podcasts_for_show)));
    }

    @Test
    public void wholePlaylistScreenListsEverySong() {
        ShowDetailsActivity page = openPastShow("Morning Show");
        assertTrue(showsText(page, page.getString(R.string.btn_display_whole_list)));
        clickText(page, page.getString(R.string.btn_display_whole_list));
        PlaylistDisplayActivity playlist = follow(page, PlaylistDisplayActivity.class);
        // The song missing from the show page appears on the full list, together with the first
        // song.
        assertTrue(showsText(playlist, "The Ferns - Fresh Bread"));
        assertTrue(texts(playlist.getWindow().getDecorView()).contains("Sunrise Band - Wake Up"));
    }
}
