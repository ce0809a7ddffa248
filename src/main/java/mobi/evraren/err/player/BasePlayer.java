/*
 * Base player logic that delivers events to an Otto bus on the main thread and polls the subclass
 * for playback progress. Event posts are handed to a Handler bound to the main looper. A
 * single-thread scheduler runs the progress task, which reads getUrl and getPosition from the
 * subclass each tick and posts a progress event. Subclasses start ticking when playback starts,
 * stop it on pause, completion or stop, and zero the cached position with stopAndReset.
 */
package mobi.evraren.err.player;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import com.squareup.otto.Bus;
import mobi.evraren.err.service.AudioService;

public abstract class BasePlayer implements Player {
    protected final Context context;
    private final Bus bus;
    private final Handler handler;
    /**
     * One thread means two progress ticks never run at once.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> progressTask;
    /**
     * Volatile because the scheduler thread writes it.
     */
    private volatile int position = 0;

    protected BasePlayer(Context context, Bus bus) {
        this.context = context;
        this.bus = bus;
        handler = new Handler(context.getMainLooper());
    }

    /**
     * Callers may be on any thread; posting through the handler makes bus.post run on the main
     * thread.
     */
    protected void postEvent(final Object event) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                bus.post(event);
            }
        });
    }

    protected boolean isLiveUrl(String url) {
        return "https://stream.example/live/station.m3u8?short=true".equals(url);
    }

    /**
     * Any earlier task is cancelled first, so at most one runs. Ticks begin after 1 s and repeat
     * every 1000/rate ms: rate 1.0 gives 1000 ms, and 2.0 gives 500 ms. The rate must keep this
     * period above 0, or scheduling throws.
     */
    protected void startProgressUpdates(final boolean hls) {
        if (progressTask != null) {
            progressTask.cancel(false);
            progressTask = null;
        }
        String url = getUrl(AudioService.getEventId(), hls);
        if(url != null && url.toLowerCase().endsWith(".m3u8")) {
            int duration = getDuration(hls);
            // A zero duration is treated as unknown and is not posted.
            if(duration != 0) {
                postEvent(new AlternativeDurationEvent(url, duration));
            }
        }
        progressTask = scheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                position = getPosition(getUrl(AudioService.getEventId(), hls), hls);
                postEvent(new PlayerProgressEvent(getUrl(AudioService.getEventId(), hls), position));
            }
        }, 1000L, (long) (1000/getPlaybackRate()), TimeUnit.MILLISECONDS);
    }

    protected void stopProgressUpdates() {
        if (progressTask != null) {
            progressTask.cancel(false);
            progressTask = null;
        }
    }

    protected void shutdownScheduler() {
        // After this, scheduling new progress updates is rejected.
        scheduler.shutdownNow();
    }

    protected void stopAndReset() {
        if (progressTask != null) {
            progressTask.cancel(false);
            progressTask = null;
        }
        position = 0;
    }
}
