/*
 * Binds fragments to AudioService and wraps its calls so that each wrapper falls back to a default
 * (null, 0, 1.0f or false) while no binding is held. onStart() binds through the application
 * context with serviceConnection. onServiceConnected then takes the service from the LocalBinder,
 * replays any lifecycle action recorded while unbound, and calls the subclass's onServiceReady().
 * onStop() clears the reference and unbinds. pendingLifecycleAction is written by onResume() and
 * onPause() when unbound and is kept across recreation through instance state. Playback methods
 * pass getPlayerId() from the subclass and route stop, pause and track switches into the service's
 * stopPlayback.
 */
package mobi.evraren.err.fragment;

import app.log.Logger;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import mobi.evraren.err.service.AudioService;
import mobi.evraren.err.util.MediaDurationUtil;

public abstract class AudioServiceFragment extends BaseFragment {

    /**
     * Bundle key for pendingLifecycleAction; the class-name prefix keeps it apart from the key
     * BaseFragment saves in the same Bundle.
     */
    private static final String LIFECYCLE_STATE_KEY = AudioServiceFragment.class.getName() +
        ".STATE_LIFECYCLE_ACTION";

    /**
     * Non-null only between onServiceConnected and either onServiceDisconnected or onStop();
     * isServiceBound() and every wrapper test this reference alone.
     */
    private AudioService service;

    /**
     * Used with the application context for both bindService in onStart() and unbindService in
     * onStop().
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((AudioService.LocalBinder) binder).getService();
            // -1 means nothing is pending. Example: the fragment resumes before the binder
            // arrives, so onResume() stores LIFECYCLE_ACTION_START; here pauseAll() runs once and
            // the field goes back to -1, so a later reconnect does not repeat it.
            if (pendingLifecycleAction != -1) {
                switch (pendingLifecycleAction) {
                    case LIFECYCLE_ACTION_START:
                        service.pauseAll();
                        break;
                    case LIFECYCLE_ACTION_STOP:
                        service.stopAll();
                        break;
                    default:
                        Logger.log("onServiceConnected(): unknown lifecycle action set, doing nothing");
                }
                pendingLifecycleAction = -1;
            }
            // Runs after the pending action has been applied, so the subclass sees the service in
            // its lifecycle-adjusted state.
            onServiceReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            // After a disconnect the connection object is dropped, so a later onStart() would pass
            // null to bindService.
            serviceConnection = null;
            onServiceUnavailable();
        }
    };

    /**
     * Values kept in pendingLifecycleAction: START marks an onResume() that ran while unbound,
     * STOP an onPause() that did.
     */
    private static final int LIFECYCLE_ACTION_START = 1;
    private static final int LIFECYCLE_ACTION_STOP = 2;

    /**
     * Holds only the latest unapplied action: an onPause() after an onResume(), both while
     * unbound, overwrites START with STOP.
     */
    private int pendingLifecycleAction = -1;

    protected boolean isServiceBound() {
        return service != null;
    }

    /**
     * The getters from here to getCurrentType() each return the single service getter they call,
     * or null when unbound.
     */
    protected String getCurrentUrl() {
        if (isServiceBound()) {
            return service.getSource();
        } else {
            return null;
        }
    }

    protected String getCurrentTitle() {
        if (isServiceBound()) {
            return service.getAlbumId();
        } else {
            return null;
        }
    }

    protected String getCurrentSubtitle() {
        if (isServiceBound()) {
            return service.getAlbumTitle();
        } else {
            return null;
        }
    }

    protected String getCurrentImageUrl() {
        if (isServiceBound()) {
            return service.getAlbumCover();
        } else {
            return null;
        }
    }

    protected String getCurrentShowName() {
        if (isServiceBound()) {
            return service.getSongId();
        } else {
            return null;
        }
    }

    protected String getCurrentId() {
        if (isServiceBound()) {
            return service.getSongTitle();
        } else {
            return null;
        }
    }

    protected String getCurrentType() {
        if (isServiceBound()) {
            return service.getSongArtist();
        } else {
            return null;
        }
    }

    /**
     * Returns the service's getPublishedDate() value, or 0L when unbound.
     */
    protected long getCurrentPosition() {
        if (isServiceBound()) {
            return service.getPublishedDate();
        } else {
            return 0L;
        }
    }

    protected boolean isPodcast() {
        return isServiceBound() && service.isPodcast();
    }

    /**
     * When unbound this returns false without calling the service, so no pending switch is
     * consumed.
     */
    protected boolean consumeTrackSwitch() {
        return isServiceBound() && service.consumeTrackSwitch();
    }

    /**
     * Player slot that the per-player wrappers pass to the service.
     */
    protected abstract int getPlayerId();

    /**
     * Called on each connection, after any pending lifecycle action has been replayed.
     */
    protected abstract void onServiceReady();

    /**
     * Called after the reference has been cleared, so isServiceBound() already returns false here.
     */
    protected abstract void onServiceUnavailable();

    public float getPlaybackRate(String url) {
        if (isServiceBound()) {
            return service.getPlaybackRate(getPlayerId(), url);
        } else {
            // Normal speed is reported when no service is bound.
            return 1.0f;
        }
    }

    /**
     * True only when the service reports guid as loaded on this fragment's player.
     */
    protected boolean isCurrentItem(String guid) {
        return isServiceBound() && service.isSourceLoaded(guid, getPlayerId());
    }

    public boolean isCurrentItemActive() {
        return isServiceBound() && service.isPlayerReady(getPlayerId());
    }

    public boolean isPlaying() {
        // The live stream's player type 1 is checked, not this fragment's player id.
        return isStarted(1);
    }

    public boolean isPreparing() {
        return isServiceBound() && service.isPreparing(getPlayerId());
    }

    public boolean isStarted() {
        return isServiceBound() && service.isStarted(getPlayerId());
    }

    public boolean isStarted(int playerType) {
        return isServiceBound() && service.isStarted(playerType);
    }

    /**
     * Checks player types 1, 2 and 3 in turn and returns on the first one that is playing; no
     * other type is checked.
     */
    public boolean isPlayingAny() {
        if (isServiceBound()) {
            if (service.isPlaying(1)) {
                return true;
            }
            if (service.isPlaying(2)) {
                return true;
            }
            if (service.isPlaying(3)) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    public boolean setTempo(float tempo) {
        return isServiceBound() && service.setTempo(getPlayerId(), tempo);
    }

    /**
     * Passes this fragment's player id to isCurrentTrack, which returns false when unbound.
     */
    public boolean isCurrentUrl(String url, String eventId, boolean hls) {
        return isCurrentTrack(url, getPlayerId(), eventId, hls);
    }

    /**
     * Only queues a duration lookup through MediaDurationUtil; the service itself is not called,
     * and the binding serves only as the condition for returning true.
     */
    public boolean openUrl(String url, String title) {
        if (isServiceBound()) {
            MediaDurationUtil.queueDuration(url, title, getActivity());
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true once the request is handed to the service; the result does not say whether the
     * track opened.
     */
    public boolean updateTrackInfo(String url, String title, String category) {
        if (isServiceBound()) {
            service.openTrack(getPlayerId(), url, title, category);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Playback targets getPlayerId(). If this URL is already current and its player is ready,
     * playback simply starts. Otherwise the new track info is set first and stopPlayback runs with
     * killMediaPlayer, pendingReset and pendingSeek all true.
     */
    public boolean playPodcast(int playerId, String id, String url, String albumId, String albumTitle,
                               String albumCover, String songId, String songTitle, String songArtist,
                               long publishedDate, boolean canNavigate, boolean isPodcast) {
        if (isServiceBound()) {
            if (isCurrentItemActive() && url.equals(getCurrentUrl())) {
                service.startPlayback(getPlayerId(), AudioService.getEventId());
            } else {
                service.setTrackInfo(url, albumId, albumTitle, albumCover, songId, songTitle, songArtist,
                        publishedDate, canNavigate, isPodcast);
                stopPlayback(AudioService.getEventId(), true, true, true);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * When the track's path is already loaded on this player, only a seek to offset is requested.
     * Otherwise the seek position is stored under the download id before the track info is set,
     * and stopPlayback runs with only pendingReset true.
     */
    public boolean playEpisode(int offset, PlayerFragment.Track track) {
        if (isServiceBound()) {
            if (isCurrentItem(track.getPath())) {
                service.seekTo(getPlayerId(), track.getPath(), AudioService.getEventId(), offset);
            } else {
                service.setSeekPosition(track.getDownloadId(), offset);
                service.setTrackInfo(track.getPath(), track.getId(), track.getTitle(), track.getImageUrl(),
                        track.getDownloadId(), track.getFileName(), track.getSummary(),
                        track.getDuration(), true, track.isAutoPlay());
                stopPlayback(AudioService.getEventId(), false, true, false);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same decision as playPodcast, with fields taken from track; the switch path passes
     * killMediaPlayer false and pendingReset and pendingSeek true.
     */
    public boolean startTrack(PlayerFragment.Track track) {
        if (isServiceBound()) {
            if (isCurrentItemActive() && track.getPath().equals(getCurrentUrl())) {
                service.startPlayback(getPlayerId(), AudioService.getEventId());
            } else {
                service.setTrackInfo(track.getPath(), track.getId(), track.getTitle(), track.getImageUrl(),
                        track.getDownloadId(), track.getFileName(), track.getSummary(), track.getDuration(),
                        true, track.isAutoPlay());
                stopPlayback(AudioService.getEventId(), false, true, true);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * stop() and pause() differ only in killMediaPlayer, which pause() sets and stop() does not;
     * neither requests a reset or a seek.
     */
    public boolean stop() {
        return stopPlayback(AudioService.getEventId(), false, false, false);
    }

    public boolean pause() {
        return stopPlayback(AudioService.getEventId(), true, false, false);
    }

    /**
     * Every play, stop and pause path goes through the service's stopPlayback with the flags given
     * here; the stream id comes from AudioService.getEventId().
     */
    private boolean stopPlayback(String streamId, boolean killMediaPlayer, boolean pendingReset,
                                 boolean pendingSeek) {
        if (isServiceBound()) {
            service.stopPlayback(getPlayerId(), streamId, true, killMediaPlayer, pendingReset, pendingSeek);
            return true;
        } else {
            return false;
        }
    }

    private boolean isCurrentTrack(String url, int player, String eventId, boolean hls) {
        return isServiceBound() && service.isCurrent(player, url, eventId, hls);
    }

    // Restores the lifecycle action that was pending before the service got connected.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null on first creation, so the field keeps its -1 default.
        if (savedInstanceState != null) {
            pendingLifecycleAction = savedInstanceState.getInt(LIFECYCLE_STATE_KEY, -1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved even when it is -1, so restoration always reads a definite value.
        outState.putInt(LIFECYCLE_STATE_KEY, pendingLifecycleAction);
    }

    // Binds to the audio service.
    @Override
    public void onStart() {
        super.onStart();
        // onStop() unbinds through the same application context, which unbindService requires;
        // BIND_AUTO_CREATE creates the service if it is not running.
        Intent intent = new Intent(getActivity().getApplicationContext(), AudioService.class);
        getActivity().getApplicationContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // Notifies the service, or remembers the action until the service is connected.
    @Override
    public void onResume() {
        super.onResume();
        // Bound: pauseAll() runs now. Unbound: START is stored, and onServiceConnected calls
        // pauseAll() when the binder arrives.
        if (isServiceBound()) {
            service.pauseAll();
        } else {
            pendingLifecycleAction = LIFECYCLE_ACTION_START;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Bound: stopAll() runs now. Unbound: STOP is stored, and onServiceConnected calls
        // stopAll() on connection.
        if (isServiceBound()) {
            service.stopAll();
        } else {
            pendingLifecycleAction = LIFECYCLE_ACTION_STOP;
        }
    }

    // Unbinds from the audio service.
    @Override
    public void onStop() {
        super.onStop();
        // Cleared before unbinding so the wrappers return their defaults at once; Android does not
        // call onServiceDisconnected for an explicit unbind, so nothing else clears the reference
        // here.
        service = null;
        getActivity().getApplicationContext().unbindService(serviceConnection);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The connection is dropped only when the fragment is destroyed, after onStop() has
        // unbound it.
        serviceConnection = null;
    }
}
