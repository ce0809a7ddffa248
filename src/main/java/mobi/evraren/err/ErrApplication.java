/*
 * Tracks live activities in a list that activities add to and remove from through registerActivity
 * and unregisterActivity. When a removal leaves the list empty, an intent with uiGoneAction is
 * sent to AudioService. onCreate installs LeakCanary and keeps its RefWatcher for getPicasso, and
 * getComponent returns the shared AudienceTracker.
 */
package mobi.evraren.err;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import java.util.ArrayList;
import java.util.List;

import mobi.evraren.err.analytics.AudienceTracker;
import mobi.evraren.err.analytics.PageviewTracker;
import mobi.evraren.err.service.AudioService;

/**
 * Keeps count of the started activities and tells AudioService when the last one has gone, so
 * the service can stop when nothing plays.
 */
public class ErrApplication extends Application {

    public static final String uiGoneAction = ErrApplication.class.getName() + ".ACTION_UI_IS_GONE";

    private final List<Activity> activities = new ArrayList<>();

    private RefWatcher refWatcher;

    @Override
    public void onCreate() {
        super.onCreate();
        // getPicasso reads this field, so it holds a value only after onCreate has run.
        refWatcher = LeakCanary.install(this);
    }

    /**
     * Returns the leak watcher of the application.
     */
    public static RefWatcher getPicasso(Context context) {
        return ((ErrApplication) context.getApplicationContext()).refWatcher;
    }

    public PageviewTracker getComponent() {
        return AudienceTracker.getInstance(this);
    }

    public void registerActivity(Activity activity) {
        activities.add(activity);
    }

    public void unregisterActivity(Activity activity) {
        activities.remove(activity);
        // The empty check runs even when the activity was not in the list, so unregistering on an
        // already empty list sends the intent again.
        if (activities.isEmpty()) {
            startService(new Intent(this, AudioService.class).setAction(uiGoneAction));
        }
    }

    public boolean noActivitiesAlive() {
        return activities.isEmpty();
    }

    public void destroyActivities() {
        // Iterates over a copy, so the list may change while activities are finished without
        // breaking the loop. The clear afterwards sends no intent to AudioService, because
        // unregisterActivity is not called.
        for (Activity activity : new ArrayList<>(activities)) {
            activity.finish();
        }
        activities.clear();
    }
}
