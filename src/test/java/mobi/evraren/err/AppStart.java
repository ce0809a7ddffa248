/*
 * Runs a launch by hand under Robolectric: it starts the host's server and service, builds the
 * splash screen, lets its main looper run for a second of fake time, follows the intent it fires
 * into MainActivity and waits until the current-song line has text. Along the way it prints the
 * splash texts, the started class name, the fragment in the main container and every visible
 * non-empty TextView.
 */
package mobi.evraren.err;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import ee.err.raadio4.R;
import mobi.evraren.err.activity.MainActivity;
import mobi.evraren.err.activity.SplashActivity;
import mobi.evraren.err.host.Host;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as the launcher would and prints what the screen shows. Run it
 * with the README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Host.startServer();
        Host.startService();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        System.out.println("Splash shows: " + texts(splash.getWindow().getDecorView()));
        // Advances the main looper by 1000 ms of scheduled time so anything the splash posted
        // within that second runs, including its start of the next activity; if nothing was
        // started, next is null and the following line throws.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Splash started: " + next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        final TextView song = (TextView) main.findViewById(R.id.text_current_song);
        // Waits until the song line is non-empty, so the dump below shows a screen whose live data
        // has arrived.
        Host.await(() -> song != null && song.getText().length() > 0);
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.main_content);
        System.out.println("Screen: " + shown.getClass().getSimpleName());
        System.out.println("Texts: " + texts(main.getWindow().getDecorView()));
    }

    /**
     * Walks the view tree depth-first, appending each visible TextView's non-empty text in
     * brackets; only the view's own visibility is checked, so text inside a hidden parent may
     * still be listed.
     */
    private static String texts(View view) {
        StringBuilder result = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView
                && ((TextView) view).getText().length() > 0) {
            result.append(" [").append(((TextView) view).getText()).append("]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                result.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return result.toString();
    }
}
