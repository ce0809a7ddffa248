/*
 * Wraps one Android MediaPlayer behind a hand-kept PlayerState machine that follows the
 * MediaPlayer lifecycle. There are two URL slots, liveUrl for the fixed live stream and mediaUrl
 * for on-demand media. sourceUrl is whichever URL was last given to the player. setSource prepares
 * asynchronously, and listeners advance the state and post PlayerEvents. Each of start, pause,
 * stop, seekTo and reset checks the state, acts, then posts a success or failure event with its
 * message code. Public methods synchronize on the instance, and releasePlayer frees the player on
 * a single-thread executor while the caller waits, with releasing set meanwhile.
 */
package mobi.evraren.err.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.text.TextUtils;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.log.Logger;
import com.squareup.otto.Bus;
import mobi.evraren.err.service.AudioService;

@SuppressWarnings("NullableProblems")
public class RadioPlayer extends BasePlayer {
    public RadioPlayer(Context context, Bus bus) {
        super(context, bus);
    }
    /**
     * Created lazily by setSource and nulled after release, so every use checks for null.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Gates which MediaPlayer calls are made, since MediaPlayer throws IllegalStateException for
     * calls made in the wrong state.
     */
    private PlayerState state = PlayerState.IDLE;
    private String liveUrl;
    private String mediaUrl;
    private String sourceUrl;
    /**
     * Last known on-demand position and duration in ms, kept so they outlive the player.
     */
    private int savedPosition;
    private int savedDuration;
    /**
     * Set while a release is running; most queries answer false until it clears.
     */
    private boolean releasing;
    /**
     * Not final because a timed-out release replaces it with a fresh executor.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Called when prepareAsync completes; reports message 1 with result true for the slot that was
     * loaded.
     */
    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            state = PlayerState.PREPARED;
            boolean hls = isLiveUrl(sourceUrl);
            postStatus(AudioService.getEventId(), 1, true, hls);
        }
    };

    // the second event argument is 1 for the live stream and 2 for on-demand media
    private void postStatus(String status, int message, boolean result, boolean hls) {
        postEvent(new PlayerEvent(status, hls ? 1 : 2, message, result, hls ? liveUrl : mediaUrl));
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not also call the completion
     * listener. A server-died error leaves the player unusable, so it is released; releasePlayer
     * can block this thread up to 2 s.
     */
    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Logger.debug("onError(" + what + ", " + extra + ")");
            state = PlayerState.ERROR;
            if(what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                releasePlayer();
            }
            boolean hls = isLiveUrl(sourceUrl);
            postStatus(AudioService.getEventId(), 8, true, hls);
            return true;
        }
    };


    /**
     * Posts message 7, then resets with seekBack true. For on-demand media this traces to
     * updatePosition(true, -1), zeroing savedPosition, so a replay starts from 0.
     */
    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            stopProgressUpdates();
            state = PlayerState.PLAYBACK_COMPLETED;
            boolean hls = isLiveUrl(sourceUrl);
            postEvent(new PlayerEvent(AudioService.getEventId(), hls ? 1 : 2, 7, true, hls ? liveUrl : mediaUrl));
            reset(AudioService.getEventId(), true, hls);
        }
    };

    @Override
    public void killPlayer() {
        // The single-thread executor runs this after any release already queued.
        executor.execute(new Runnable() {
             @Override
             public void run() {
                 if (mediaPlayer != null) {
                     mediaPlayer.setOnPreparedListener(null);
                     mediaPlayer.setOnErrorListener(null);
                     mediaPlayer.setOnCompletionListener(null);
                     mediaPlayer.reset();
                     mediaPlayer.release();
                     synchronized (RadioPlayer.this) {
                         mediaPlayer = null;
                         releasing = false;
                         Logger.debug("killplayer() finished successfully.");
                     }
                 } else {
                     Logger.debug("killplayer() did not happen - mediaplayer == null.");
                 }
             }
         });
        // The player is discarded: its threads end once the queued work is done.
        executor.shutdown();
        shutdownScheduler();
    }

    @Override
    public synchronized void setSource(String sender, String url) {
        boolean hls = isLiveUrl(url);
        if (hls) {
            liveUrl = url;
            refreshPosition(false);
        } else {
            if (url != null && !url.equals(mediaUrl)) {
                mediaUrl = url;
                refreshPosition(true);
            }
        }
        if (state == PlayerState.IDLE && !TextUtils.isEmpty(url)) {
            try {
                if(mediaPlayer == null) {
                    createMediaPlayer();
                }
                sourceUrl = url;
                mediaPlayer.setDataSource(url);
                // States are set in MediaPlayer's own order: INITIALIZED after setDataSource,
                // PREPARING once prepareAsync is issued.
                state = PlayerState.INITIALIZED;
                mediaPlayer.prepareAsync();
                state = PlayerState.PREPARING;
                return;
            } catch (IOException ex) {
                Logger.error("open() IOException occurred during setDataSource(): " + ex.getMessage());
                state = PlayerState.ERROR;
            }
        }
        postStatus(sender, 1, false, hls);
    }

    /**
     * Acts only while the on-demand URL is loaded, apart from the reset zeroing. Without reset it
     * stores the player's position when readable, otherwise the given position if positive.
     * refreshPosition passes -1, which means "no hint". The duration is refreshed in both cases.
     */
    private void updatePosition(boolean reset, int position) {
        if(reset) {
            savedPosition = 0;
        }
        if(!TextUtils.isEmpty(sourceUrl) && sourceUrl.equals(mediaUrl)) {
            if(!reset) {
                if (mediaPlayer != null && canGetPosition(false)) {
                    savedPosition = mediaPlayer.getCurrentPosition();
                }
                else if(position > 0) {
                    savedPosition = position;
                }
            }
            if(mediaPlayer != null && canGetDuration(false)) {
                savedDuration = mediaPlayer.getDuration();
            }
        }
    }

    private boolean isReady(boolean hls) {
        return !releasing && !TextUtils.isEmpty(sourceUrl) && (state == PlayerState.PREPARED || state == PlayerState.STARTED || state == PlayerState.PAUSED || state == PlayerState.PLAYBACK_COMPLETED);
    }

    @Override
    public synchronized void seekTo(String sender, String url, int position, boolean hls) {
        if (mediaPlayer != null && isSeekable(url, hls)) {
            updatePosition(false, position);
            mediaPlayer.seekTo(position);
            postStatus(sender, 6, true, hls);
        }
        else {
            postStatus(sender, 6, false, hls);
        }
    }

    @Override
    public synchronized void start(String sender, boolean hls) {
        if (isReady(hls)) {
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
            state = PlayerState.STARTED;
            postStatus(sender, 2, true, hls);
            startProgressUpdates(hls);
        } else {
            postStatus(sender, 2, false, hls);
        }
    }

    @Override
    public synchronized void reset(String sender, boolean seekBack, boolean hls) {
        if (canReset(hls)) {
            refreshPosition(seekBack && !hls);
            stopAndReset();
            state = PlayerState.IDLE;
            if(mediaPlayer != null && !releasing) {
                releasePlayer();
            }
            postStatus(sender, 5, true, hls);
        } else {
            Logger.debug("reset() failed!");
            postStatus(sender, 5, false, hls);
        }
    }

    private void refreshPosition(boolean reset) {
        updatePosition(reset, -1);
    }

    @Override
    public synchronized int getPosition(String url, boolean hls) {
        int position = queryPosition(url, hls);
        return position == -79 ? 0 : position;
    }

    private synchronized boolean matchesSource(String url, boolean hls) {
        // The URL must equal both the slot chosen by hls and the loaded source.
        final String src = hls ? liveUrl : mediaUrl;
        return !TextUtils.isEmpty(src) && src.equals(url) && !TextUtils.isEmpty(sourceUrl) && sourceUrl.equals(url);
    }

    @Override
    public synchronized boolean isSeekable(String url, boolean hls) {
        return !releasing && !hls && matchesSource(url, hls) &&
                (state == PlayerState.PREPARED || state == PlayerState.STARTED || state == PlayerState.PAUSED || state == PlayerState.PLAYBACK_COMPLETED);
    }

    @Override
    public synchronized boolean isPrepared(boolean hls) {
        // Passing sourceUrl checks that the loaded source is the slot hls picks. For example, with
        // the live stream loaded and hls false, mediaUrl differs and the result is false.
        return !releasing && matchesSource(sourceUrl, hls) && (state == PlayerState.PREPARED || state == PlayerState.STARTED || state == PlayerState.PAUSED || state == PlayerState.PLAYBACK_COMPLETED);
    }

    @Override
    public synchronized void pause(String sender, boolean hls) {
        if (canPause(hls)) {
            stopProgressUpdates();
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
            state = PlayerState.PAUSED;
            postStatus(sender, 3, true, hls);
        } else {
            postStatus(sender, 3, false, hls);
        }
    }

    private boolean canPause(boolean hls) {
        return !releasing && state == PlayerState.STARTED || state == PlayerState.PAUSED || state == PlayerState.PLAYBACK_COMPLETED;
    }

    private boolean canStop(boolean hls) {
        return !releasing && state == PlayerState.PREPARED || state == PlayerState.STARTED || state == PlayerState.STOPPED || state == PlayerState.PAUSED || state == PlayerState.PLAYBACK_COMPLETED;
    }

    @Override
    public synchronized boolean isPlaying() {
        return !releasing && state == PlayerState.STARTED;
    }

    @Override
    public synchronized boolean isStarted(boolean hls) {
        return !releasing && matchesSource(sourceUrl, hls) && state == PlayerState.STARTED;
    }

    @Override
    public synchronized void stop(String sender, boolean hls) {
        if (canStop(hls)) {
            refreshPosition(!hls);
            stopProgressUpdates();
            if (mediaPlayer != null && !releasing) {
                refreshPosition(!hls);
                releasePlayer();
            }
            state = PlayerState.STOPPED;
            postStatus(sender, 4, true, hls);
        } else {
            postStatus(sender, 4, false, hls);
        }
    }

    @Override
    public synchronized boolean isLive() {
        return !releasing && isLiveUrl(sourceUrl);
    }

    @Override
    public synchronized boolean isPreparing(boolean hls) {
        return !releasing && matchesSource(sourceUrl, hls) && state == PlayerState.PREPARING;
    }

    @Override
    public synchronized float getPlaybackRate() {
        return 1.0F;
    }

    @Override
    public synchronized int getDuration(boolean hls) {
        if(mediaPlayer == null || !hls || !isLiveUrl(sourceUrl) || !canGetDuration(hls)) {
            if(hls) {
                return 0;
            }
            if(isLiveUrl(sourceUrl)) {
                return savedDuration;
            }
            else {
                if (mediaPlayer == null || !canGetDuration(hls)) {
                    return 0;
                }
            }
        }
        return mediaPlayer.getDuration();
    }

    @Override
    public synchronized void resetPosition(String sender, boolean initial) {
        refreshPosition(true);
    }

    @Override
    public synchronized String getUrl(String sender, boolean hls) {
        return hls ? liveUrl : mediaUrl;
    }

    @Override
    public synchronized void onBackground() {
    }

    @Override
    public synchronized void onForeground() {
    }

    @Override
    public synchronized boolean isCurrent(String url, boolean hls) {
        return !TextUtils.isEmpty(url) && ((hls && isLiveUrl(url) && isLiveUrl(sourceUrl)) || (!hls && url.equals(sourceUrl)));
    }
    
    /**
     * Listeners are set once per new player; each release clears them before reset.
     */
    private synchronized void createMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnErrorListener(errorListener);
        mediaPlayer.setOnCompletionListener(completionListener);
    }

    private boolean canReset(boolean hls) {
        return !releasing && state == PlayerState.IDLE ||
                state == PlayerState.INITIALIZED ||
                state == PlayerState.PREPARING ||
                state == PlayerState.PREPARED ||
                state == PlayerState.STARTED ||
                state == PlayerState.PAUSED ||
                state == PlayerState.STOPPED ||
                state == PlayerState.PLAYBACK_COMPLETED ||
                state == PlayerState.ERROR;
    }

    // returns -79 when no position is known
    private synchronized int queryPosition(String url, boolean hls) {
        if(mediaPlayer != null && hls && isLiveUrl(sourceUrl) && canGetPosition(hls)) {
            return mediaPlayer.getCurrentPosition();
        }
        else if(!hls) {
            if(isLiveUrl(sourceUrl)) {
                return savedPosition;
            }
            else if(mediaPlayer != null && canGetPosition(hls) && url != null && url.equals(sourceUrl)) {
                    return mediaPlayer.getCurrentPosition();
            }
            else if(url != null && url.equals(sourceUrl)) {
                return savedPosition;
            }
        }
        return -79;
    }

    // releases the player on the executor and waits up to 2 s; a player that does not respond is dropped
    private void releasePlayer() {
        final MediaPlayer player;
        synchronized (this) {
            if(releasing) {
                return;
            }
            releasing = true;
            player = mediaPlayer;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Short pause before tearing down the player.
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                }
                // The task works on the player it was given, so a late run after a timeout
                // leaves a newer player alone.
                if (player != null) {
                    player.setOnPreparedListener(null);
                    player.setOnErrorListener(null);
                    player.setOnCompletionListener(null);
                    player.reset();
                    player.release();
                    synchronized (RadioPlayer.this) {
                        // notify the waiting caller that mediaPlayer has been freed
                        if (mediaPlayer == player) {
                            mediaPlayer = null;
                            releasing = false;
                            RadioPlayer.this.notify();
                        }
                    }
                }
            }
        });
        // wait releases the monitor, even when held through a synchronized caller, so the task's
        // synchronized block can run and notify. If it finishes before wait starts, the caller
        // sleeps the full 2 s and then finds releasing false.
        synchronized (this) {
            try {
                wait(2000);
            } catch (InterruptedException ex) {
            }
            // Still set means the task never finished. The executor is replaced so later releases
            // are not queued behind the stuck thread, and the fields are forced back to an idle,
            // player-less state.
            if(releasing) {
                Logger.debug("MediaPlayer is freezed.");
                executor.shutdown();
                executor = Executors.newSingleThreadExecutor();
                mediaPlayer = null;
                releasing = false;
                state = PlayerState.IDLE;
            }
        }
    }

    /**
     * Every state not listed passes, such as INITIALIZED, STARTED, PAUSED and STOPPED.
     */
    private boolean canGetPosition(boolean hls) {
        return state != PlayerState.IDLE &&
                state != PlayerState.PREPARING &&
                state != PlayerState.PREPARED &&
                state != PlayerState.ERROR;
    }

    /**
     * Always false for hls true, whatever the state.
     */
    private boolean canGetDuration(boolean hls) {
        return !hls &&
                (state == PlayerState.PREPARED ||
                        state == PlayerState.STARTED ||
                        state == PlayerState.PAUSED ||
                        state == PlayerState.STOPPED ||
                        state == PlayerState.PLAYBACK_COMPLETED);
    }

    private enum PlayerState {
        IDLE,
        INITIALIZED,
        PREPARING,
        PREPARED,
        STARTED,
        PAUSED,
        STOPPED,
        PLAYBACK_COMPLETED,
        END,
        ERROR
    }

    private static final NoOpTag NO_OP_LISTENER = new NoOpTag() {};
}
