package mobi.evraren.err.host;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import ee.err.raadio4.R;
import mobi.evraren.err.activity.MainActivity;
import mobi.evraren.err.analytics.AudienceTracker;
import mobi.evraren.err.model.AppModel;
import mobi.evraren.err.service.AudioService;
import mobi.evraren.err.storage.DatabaseManager;

/**
 * Base of the app's tests: each test gets a fresh app (the singletons are cleared), the stand-in
 * server and the AudioService binding.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ServiceController<AudioService> service;

    @Before
    public void setUpApp() throws Exception {
        for (Class<?> type : new Class<?>[]{AppModel.class, AudienceTracker.class, DatabaseManager.class}) {
            java.lang.reflect.Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        Host.startServer();
        service = Host.startService();
    }

    @After
    public void tearDownApp() {
        Host.idle();
    }

    protected MainActivity openMain(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Host.idle();
        return controller.get();
    }

    /** Hands the intents the app started for AudioService to it, as Android would. */
    protected void deliverToService() {
        Intent intent;
        while ((intent = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .getNextStartedService()) != null) {
            service.get().onStartCommand(intent, 0, 1);
            Host.idle();
        }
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
