/*
 * Checks how the app starts and moves between screens: the splash delay and its handoff to
 * MainActivity, the remembered last screen, the navigation drawer, the back key, the logo's link
 * and page-view events. The splash tests move time on with the main looper and read started
 * intents from the shadow activity. Page views are checked through the log lines written under the
 * AudienceEvent tag.
 */
package mobi.evraren.err;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ee.err.raadio4.R;
import mobi.evraren.err.activity.MainActivity;
import mobi.evraren.err.activity.SplashActivity;
import mobi.evraren.err.activity.WebViewActivity;
import mobi.evraren.err.fragment.LiveRadioFragment;
import mobi.evraren.err.fragment.PlayerFragment;
import mobi.evraren.err.fragment.PodcastTabFragment;
import mobi.evraren.err.fragment.ScheduleFragment;
import mobi.evraren.err.fragment.SettingsFragment;
import mobi.evraren.err.host.AppTest;
import mobi.evraren.err.host.Host;
import mobi.evraren.err.util.AppPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1, 2, 5 and 21: the start, the drawer, the broadcaster's page and the page views. */
public class StartAndNavigationTest extends AppTest {

    @Test
    public void splashOpensLiveRadioAfterOneSecond() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing starts before the delay; one second of looper time lets the delayed launch run
        // and the splash finish.
        assertNull(shadowOf(splash).getNextStartedActivity());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // The launch intent itself opens MainActivity on the live radio screen.
        assertTrue(shown(openMain(next)) instanceof LiveRadioFragment);
    }

    @Test
    public void splashTurnedDuringTheDelayLeavesNoSplashBehind() {
        org.robolectric.android.controller.ActivityController<SplashActivity> splash =
                Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash is recreated while its delay is still running.
        splash.recreate();
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // the recreated splash is not finished by the first one's launch, so the launch clears the task
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // After the first launch intent is taken, no second one is waiting, so only one launch is
        // made.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void startShowsTheScreenLastShown() {
        // The stored value is the fragment tag built from MainActivity's canonical name; with it
        // set, a fresh start opens the podcasts tab.
        AppPreferences.setLastMainFragment(org.robolectric.RuntimeEnvironment.getApplication(),
                MainActivity.class.getCanonicalName() + ".FRAGMENT_TAG_PODCASTS");
        assertTrue(shown(openMain(null)) instanceof PodcastTabFragment);
    }

    @Test
    public void drawerItemsSwitchTheScreenAndHighlightTheItem() {
        MainActivity main = openMain(null);
        // items and screens are parallel, and the last item returns to live radio so the loop ends
        // on the start screen.
        int[] items = {R.id.drawer_menu_schedule, R.id.drawer_menu_podcasts, R.id.drawer_menu_player,
                R.id.drawer_menu_settings, R.id.drawer_menu_live_radio};
        Class<?>[] screens = {ScheduleFragment.class, PodcastTabFragment.class, PlayerFragment.class,
                SettingsFragment.class, LiveRadioFragment.class};
        for (int i = 0; i < items.length; i++) {
            click(main, items[i]);
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            assertTrue(screens[i].isInstance(shown(main)));
            assertTrue(main.findViewById(items[i]).isActivated());
            // (i + 1) % items.length is the next item, which wraps to the first item when i is the
            // last; it must not be highlighted while item i is.
            assertFalse(main.findViewById(items[(i + 1) % items.length]).isActivated());
        }
    }

    @Test
    public void backLeavesTheAppFromAScreenThatDoesNotHandleIt() {
        MainActivity main = openMain(null);
        // Back on the live radio start screen is not consumed, so it finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void logoOpensTheBroadcastersPage() {
        MainActivity main = openMain(null);
        click(main, R.id.image_err_logo);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        // The loaded URL is read from the WebView that is the first child of container_webview.
        assertEquals("http://broadcaster.example/",
                shadowOf((android.webkit.WebView) ((android.view.ViewGroup) web.findViewById(R.id.container_webview)).getChildAt(0)).getLastLoadedUrl());
    }

    @Test
    public void screensSendTheirPageViews() {
        MainActivity main = openMain(null);
        click(main, R.id.drawer_menu_podcasts);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // Every message under the tag is joined into one string, which also serves as the failure
        // message.
        String sent = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AudienceEvent")) {
            sent += item.msg + "\n";
        }
        // The live radio page view is expected from the start and the podcasts one from the drawer
        // click.
        assertTrue(sent, sent.contains("FULL_PAGEVIEW {typology=r4/otse/app/android}"));
        assertTrue(sent, sent.contains("typology=r4/podcasts/all/app/android"));
    }
}
