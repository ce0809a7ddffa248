package mobi.evraren.err;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import mobi.evraren.err.activity.MainActivity;
import mobi.evraren.err.activity.SplashActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void start() {
        mobi.evraren.err.host.Host.startService();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        final TextView show = (TextView) main.findViewById(ee.err.raadio4.R.id.text_current_show);
        mobi.evraren.err.host.Host.await(() -> show.getText().length() > 0);
        System.out.println(main.getSupportFragmentManager().findFragmentById(ee.err.raadio4.R.id.main_content));
        System.out.println(((TextView) main.findViewById(ee.err.raadio4.R.id.text_current_show)).getText());
    }
}
