/*
 * Plays non-live audio files through a native audio library over JNI. The constructor asks the
 * device for its output sample rate and buffer size, initializes the engine and registers
 * loadCallback, through which native code reports a loaded source, a load error or the end of
 * playback. The public Player methods call the native functions, update the Java-side state and
 * cached positionMillis, and post a PlayerEvent through the base class. Requests for live playback
 * are answered with failure events, 0 or null. A source must first be opened with setSource, and
 * the callback's move to PREPARED happens asynchronously before isPrepared reports true.
 */
package mobi.evraren.err.player;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.text.TextUtils;

import app.log.Logger;
import de.app.core.Marker;

import mobi.evraren.err.service.AudioService;

public class SuperPoweredMediaPlayer extends BasePlayer implements TempoControl {
    private static final Marker.Tag TAG = new Marker.Tag() {};

    /**
     * Java-side mirror of the engine's state, written by the public methods and by loadCallback
     * and read by the is* queries.
     */
    private enum PlayerState {
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        IDLE,
        PLAYBACK_COMPLETE,
        ERROR
    }

    static {
        // Loads the native library once when the class is initialized, before any native method
        // can be called.
        System.loadLibrary("SuperPoweredSDK");
    }

    private native void nOpen(String pathToFile);
    private native void nPlay();
    private native void nPause();
    private native void nInit(int samplerate, int buffersize);
    private native void nOnForeground();
    private native void nOnBackground();
    private native void nDestroy();
    private native int nGetPositionInMillis();
    private native int nGetDurationInMillis();
    private native void nSeek(double percentage);
    private native void nSetTempo(float tempo);
    private native void nSetCallback(SuperPoweredLoadCallback loadCallback);

    /**
     * Null until setSource or another method assigns it.
     */
    private PlayerState state;
    /**
     * The position kept for when the native position is not read, for example while preparing or
     * after a reset.
     */
    private int positionMillis;

    /**
     * The last tempo passed to the engine. reset sets it back to 1.
     */
    private float tempo = 1;

    /**
     * The URL of the open source. isCurrent compares it against the id callers pass in.
     */
    private String path;

    public SuperPoweredMediaPlayer(Context context, com.squareup.otto.Bus playbackDuration) {
        super(context, playbackDuration);

        // Get the device's sample rate and buffer size to enable low-latency Android audio output, if available.
        String samplerateString = null, buffersizeString = null;
        // AudioManager.getProperty exists only from API 17. Older devices keep the null strings
        // and get the 44100 and 512 defaults.
        if (Build.VERSION.SDK_INT >= 17) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            samplerateString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            buffersizeString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        }
        if (samplerateString == null) samplerateString = "44100";
        if (buffersizeString == null) buffersizeString = "512";

        nInit(Integer.parseInt(samplerateString), Integer.parseInt(buffersizeString));
        // loadCallback is already set here, because field initializers run before the constructor
        // body, even when the field is declared below it.
        nSetCallback(loadCallback);
    }

    private final SuperPoweredLoadCallback loadCallback = new SuperPoweredLoadCallback() {
        @Override
        public void onPlayerEventCallback(final int event) {
            Logger.log("onPlayerEventCallback(" + event + ")");
            switch (event){
                case 0: {
                    state = PlayerState.PREPARED;
                    postEvent(new PlayerEvent(AudioService.getEventId(), 3, 1, true, path));
                    break;

                }
                case 1: {
                    state = PlayerState.ERROR;
                    postEvent(new PlayerEvent(AudioService.getEventId(), 3, 8, true, path));
                    break;
                }
                // When playback ends the engine is paused and progress updates stop. After the
                // completion event, reset with reset=false moves the state on to IDLE and clears
                // the position, so PLAYBACK_COMPLETE lasts only briefly.
                case 2: {
                    nPause();
                    state = PlayerState.PLAYBACK_COMPLETE;
                    stopProgressUpdates();
                    postEvent(new PlayerEvent(AudioService.getEventId(), 3, 7, true, path));
                    reset(AudioService.getEventId(), true, false);
                    break;
                }
                default:
                    Logger.log("onPlayerEventCallback(" + event + "): event received that we don't want to handle, ignoring the callback");
                    break;
            }
        }
    };

    @Override
    public void killPlayer() {
        Logger.log("killPlayer() called");
        nPause();
        nDestroy();
        shutdownScheduler();
    }

    @Override
    public void setSource(String uuid, String url) {
        // An empty URL posts a failure event with the caller's uuid and leaves the path and state
        // unchanged.
        if (TextUtils.isEmpty(url)) {
            postEvent(new PlayerEvent(uuid, 3, 1, false, url));
            return;
        }
        // Switching to a new URL clears the cached position. Reopening the same URL keeps it.
        if (!url.equals(path)) {
            resetPosition(true);
            path = url;
        }

        // The state stays PREPARING until the native callback reports success or error.
        state = PlayerState.PREPARING;
        nOpen(url);
    }

    @Override
    public void seekTo(String uuid, String url, int positionMillis, boolean live) {
        PlayerEvent pe;
        // Seeking needs a non-live request for the open path. When the position is tracked,
        // updatePosition stores the native position read before the seek. Otherwise it stores the
        // requested position if it is positive. For example, 30000 ms into a 120000 ms file gives
        // nSeek 0.25.
        if (!live && isCurrent(url, live)) {
            updatePosition(false, positionMillis);
            // nSeek takes the position as a fraction of the duration.
            nSeek((double) positionMillis / nGetDurationInMillis());

            pe = new PlayerEvent(uuid, 3, 6, true, path);
        } else {
            pe = new PlayerEvent(uuid, 3, 6, false, path);
        }
        postEvent(pe);
    }

    @Override
    public void start(final String uuid, final boolean live) {
        // The state is not checked, so nPlay runs whenever a non-live path is set, even while
        // PREPARING.
        if (!live && !TextUtils.isEmpty(path)) {
            nPlay();
            postEvent(new PlayerEvent(uuid, 3, 2, true, path));

            state = PlayerState.STARTED;
            startProgressUpdates(live);
        }
        else
        {
            postEvent(new PlayerEvent(uuid, 3, 2, false, path));
        }
    }

    @Override
    public void reset(String uuid, boolean live, boolean reset) {
        PlayerEvent pe;

        // reset=false performs the reset, and reset=true only posts a failure event. Here live &&
        // !reset equals live: a live call clears positionMillis to 0, while a non-live call
        // refreshes it from the engine if the position is tracked.
        if (!reset) {
            resetPosition(live && !reset);
            nPause();
            // setTempo also restarts progress updates before stopAndReset runs.
            setTempo(1);
            stopAndReset();
            state = PlayerState.IDLE;

            pe = new PlayerEvent(uuid, 3, 5, true, path);
        } else {
            pe = new PlayerEvent(uuid, 3, 5, false, path);
        }
        postEvent(pe);
    }

    @Override
    public void pause(String uuid, boolean live) {
        // Progress updates stop before the engine pauses. Live requests change nothing and post a
        // failure event.
        if (!live) {
            stopProgressUpdates();
            nPause();

            postEvent(new PlayerEvent(uuid, 3, 3, true, path));
            state = PlayerState.PAUSED;
        } else {
            postEvent(new PlayerEvent(uuid, 3, 3, false, path));
        }
    }

    @Override
    public void setTempo(float tempo) {
        // Progress updates are restarted as non-live whatever the current state is.
        this.tempo = tempo;
        nSetTempo(tempo);
        stopProgressUpdates();
        startProgressUpdates(false);
    }

    @Override
    public void stop(String uuid, boolean live) {
        // A non-live stop clears the cached position to 0, and a live one refreshes it instead.
        // The state becomes PAUSED, not IDLE, so the source stays open.
        resetPosition(!live);
        stopProgressUpdates();
        nPause();

        postEvent(new PlayerEvent(uuid, 3, 4, true, path));
        state = PlayerState.PAUSED;
    }

    @Override
    public void resetPosition(String uuid, boolean live) {
        // Only non-live requests clear the position. Live ones are ignored.
        if (!live) resetPosition(true);
    }

    @Override
    public int getPosition(String uuid, boolean live) {
        int location = getPositionFor(uuid, live);
        // The -79 sentinel is reported to callers as 0.
        return (location == -79) ? 0 : location;
    }

    @Override
    public float getPlaybackRate() {
        return tempo;
    }

    @Override
    public int getDuration(boolean live) {
        if (!live) {
            return nGetDurationInMillis();
        } else {
            return 0;
        }
    }

    @Override
    public boolean isLive() {
        // Always false: this player handles only non-live sources.
        return false;
    }

    @Override
    public boolean isCurrent(String uuid, boolean live) {
        // The uuid argument is compared with the open URL, so callers pass the URL here.
        return !live && !TextUtils.isEmpty(path) && path.equals(uuid);
    }

    @Override
    public boolean isPlaying() {
        return state == PlayerState.STARTED;
    }

    @Override
    public boolean isStarted(boolean live) {
        return !live && state == PlayerState.STARTED;
    }

    @Override
    public boolean isSeekable(String uuid, boolean live) {
        return !live && isCurrent(uuid, live);
    }

    @Override
    public boolean isPreparing(boolean live) {
        return !live && (state == PlayerState.PREPARING);
    }

    @Override
    public boolean isPrepared(boolean live) {
        // True in every state reached after a successful load, and false in IDLE, PREPARING and
        // ERROR.
        return !live && (state == PlayerState.PREPARED || state == PlayerState.STARTED || state == PlayerState.PAUSED || state == PlayerState.PLAYBACK_COMPLETE);
    }


    @Override
    public String getUrl(String uuid, boolean live) {
        return (!live) ? path : null;
    }

    @Override public void onBackground() { nOnBackground(); }
    @Override public void onForeground() { nOnForeground(); }

    /**
     * With resetPosition=true, positionMillis becomes 0 and nothing else happens. Otherwise, with
     * a path set, the native position is used while it is tracked, and a positive seekTo is used
     * when it is not. resetPosition(false) passes -1, so only the native read can change the
     * value.
     */
    private void updatePosition(boolean resetPosition, int seekTo) {
        if (resetPosition) this.positionMillis = 0;

        if (!TextUtils.isEmpty(path) && !resetPosition) {
            if (isPositionTracked(false))
                this.positionMillis = nGetPositionInMillis();
            else if (seekTo > 0)
                this.positionMillis = seekTo;
        }
    }

    private boolean isPositionTracked(boolean isLive) {
        // False for live requests and in IDLE, PREPARING, PREPARED and ERROR, so the cached
        // positionMillis is used then.
        return !isLive && (state != PlayerState.IDLE && state != PlayerState.PREPARING && state != PlayerState.PREPARED && state != PlayerState.ERROR);
    }

    private void resetPosition(boolean clearPreviousSourcePosition) {
        updatePosition(clearPreviousSourcePosition, -1);
    }

    // Returns -79 when no position is known for the given source.
    private int getPositionFor(String uuid, boolean live) {
        if (live && isLiveUrl(path) && isPositionTracked(live)) {
            return nGetPositionInMillis();
        } else if (!live) {
            // For a non-live request while a live URL is open, the cached position is returned
            // whatever the uuid is.
            if (isLiveUrl(path)) {
                return positionMillis;
            } else if (isPositionTracked(live) && uuid != null && uuid.equals(path)) {
                return nGetPositionInMillis();
            } else if (uuid != null && uuid.equals(path)) {
                return positionMillis;
            }
        }

        return -79;
    }

}
