package mobi.evraren.err.host;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import ee.err.raadio4.R;
import mobi.evraren.err.activity.MainActivity;
import mobi.evraren.err.activity.PodcastFeedItemDetailsActivity;
import mobi.evraren.err.analytics.AudienceTracker;
import mobi.evraren.err.model.AppModel;
import mobi.evraren.err.service.AudioService;
import mobi.evraren.err.storage.DatabaseManager;

/**
 * Base of the app's tests: each test gets a fresh app (the singletons are cleared), the stand-in
 * server and the AudioService binding. The screen is tall, so lists bind all their rows.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w400dp-h2000dp", shadows = HostDownloadManager.class)
public abstract class AppTest {

    protected ServiceController<AudioService> service;

    @Before
    public void setUpApp() throws Exception {
        // These singletons keep a static "instance" across tests. Clearing it by reflection makes
        // each test build them again for its new Application.
        for (Class<?> type : new Class<?>[]{AppModel.class, AudienceTracker.class, DatabaseManager.class}) {
            java.lang.reflect.Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // Starts the server at most once per JVM, and reuses one already listening.
        Host.startServer();
        service = Host.startService();
        // Registers every episode URL the data uses with MediaPlayer.
        for (String episode : new String[]{"jazz-1", "jazz-2", "jazz-3", "talk-1", "talk-2", "talk-3", "morning-1", "morning-2", "morning-3"}) {
            String url = "http://static.broadcaster.example/media/" + episode + ".mp3";
            // MediaPlayer plays it for an hour of the test clock, so no test reaches its end
            Host.knowMedia(url, 3600000);
            // The retriever reports 125000 ms, which the screens show as 02:05. This is separate
            // from the hour given to MediaPlayer.
            org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(
                    org.robolectric.shadows.util.DataSource.toDataSource(url),
                    android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
        }
    }

    @After
    public void tearDownApp() {
        // Runs work still posted on the main looper before the next test starts.
        Host.idle();
    }

    /**
     * The intent may be null, which starts the activity with Robolectric's default intent.
     */
    protected MainActivity openMain(Intent intent) {
        mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Host.idle();
        return mainController.get();
    }

    /** Hands the intents the app started for AudioService to it, as Android would. */
    protected void deliverToService() {
        // Robolectric only records startService calls. The loop drains them in order, each with
        // start id 1, and idles after each one.
        Intent intent;
        while ((intent = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .getNextStartedService()) != null) {
            service.get().onStartCommand(intent, 0, 1);
            Host.idle();
        }
    }

    /** Lets a frame pass, so views lay out and lists bind their rows. */
    protected static void frame() {
        org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The texts of the shown TextViews under the view, in layout order. */
    protected static java.util.List<String> texts(View view) {
        java.util.List<String> result = new java.util.ArrayList<>();
        // Only the view's own visibility is checked. Hidden parents are already cut off, because
        // the recursion never enters them.
        if (view.getVisibility() != View.VISIBLE) {
            return result;
        }
        if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().length() > 0) {
            result.add(((android.widget.TextView) view).getText().toString());
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                result.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return result;
    }

    /** Waits until the activity shows the text. */
    protected static boolean showsText(Activity activity, String text) {
        return Host.await(() -> {
            frame();
            return texts(activity.getWindow().getDecorView()).contains(text);
        });
    }

    /** Clicks the shown view with the text. */
    protected static void clickText(Activity activity, String text) {
        clickText(activity.getWindow().getDecorView(), text);
    }

    /** Clicks the shown view with the text under the root. */
    protected static void clickText(View root, String text) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // findViewsWithText matches any text that contains the query, ignoring case. The check
        // below keeps only exact matches.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown() && ((android.widget.TextView) view).getText().toString().equals(text)) {
                View target = view;
                // The text view often has no listener of its own, so the first ancestor with one
                // is clicked. If none has one, the top view of the tree is clicked.
                while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
                    target = (View) target.getParent();
                }
                target.performClick();
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no shown view with the text " + text);
    }

    protected static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Fails with a NullPointerException if the activity started nothing.
        Intent next = org.robolectric.Shadows.shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(type.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, next).setup().get();
        Host.idle();
        return activity;
    }

    /** Types the query into the search view of the toolbar, as a user would. */
    protected static void search(Activity activity, int toolbarId, String query) {
        frame();
        android.view.MenuItem item = ((android.support.v7.widget.Toolbar) activity.findViewById(toolbarId))
                .getMenu().findItem(R.id.menu_search);
        item.expandActionView();
        ((android.support.v7.widget.SearchView) item.getActionView()).setQuery(query, false);
        Host.idle();
        frame();
    }

    /** Two episodes of the stand-in server's data; the host reports every episode's duration as 02:05. */
    public static final String PIANO_URL = "http://static.broadcaster.example/media/jazz-3.mp3";
    public static final String BIG_BANDS_URL = "http://static.broadcaster.example/media/jazz-2.mp3";

    protected ActivityController<MainActivity> mainController;

    protected MainActivity openPodcasts() {
        MainActivity main = openMain(null);
        click(main, R.id.drawer_menu_podcasts);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        return main;
    }

    protected PodcastFeedItemDetailsActivity openJazz() {
        MainActivity main = openPodcasts();
        org.junit.Assert.assertTrue(showsText(main, "Evening Jazz"));
        clickText(main, "Evening Jazz");
        PodcastFeedItemDetailsActivity series = follow(main, PodcastFeedItemDetailsActivity.class);
        org.junit.Assert.assertTrue(showsText(series, "Evening Jazz: Piano trios"));
        return series;
    }

    /** Taps the play icon of the episode's row and follows into the player. */
    protected MainActivity playFromList(PodcastFeedItemDetailsActivity series, String title) {
        return openMain(tapPlay(series, title));
    }

    /** Taps the play icon of the episode's row; the series screen ends and starts MainActivity with this intent. */
    protected static Intent tapPlay(PodcastFeedItemDetailsActivity series, String title) {
        // Clicks the title first. The play icon is looked up only after a frame has passed.
        clickText(series, title);
        frame();
        ArrayList<android.view.View> rows = new ArrayList<>();
        series.getWindow().getDecorView().findViewsWithText(rows, title, android.view.View.FIND_VIEWS_WITH_TEXT);
        // Only the first view with the title is used, so titles must be unique on screen.
        android.view.View row = rows.get(0);
        // The title must lie inside a container_podcast. Otherwise the walk reaches the top of the
        // tree and the cast fails.
        while (row.getId() != R.id.container_podcast) {
            row = (android.view.View) row.getParent();
        }
        row.findViewById(R.id.image_play).performClick();
        // The series screen finishes before the intent for MainActivity is read.
        org.junit.Assert.assertTrue(Host.await(() -> series.isFinishing()));
        Intent next = org.robolectric.Shadows.shadowOf(series).getNextStartedActivity();
        org.junit.Assert.assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    protected static Fragment shown(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        Host.idle();
    }
}
