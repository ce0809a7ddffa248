/*
 * Runs background audio playback for the app. It owns two players: a stream player used for types
 * 1 and 2, and a tempo-capable player for type 3. getPlayer picks one by an integer player type,
 * and startPlayback, stopPlayback, seekTo and setNowPlaying drive it. Bound clients call in
 * through LocalBinder, while notification buttons, connectivity changes and the UI-gone signal
 * arrive as intents in onStartCommand. Player results come back later on the event bus and are
 * filtered by eventId and the active type; the handle methods then chain follow-up steps through
 * pendingReset and pendingSeek (stop, reset, reload, open, seek, start). Track metadata and the
 * last position live in fields that are saved on destroy and restored on create.
 */
package mobi.evraren.err.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.util.Pair;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.squareup.leakcanary.RefWatcher;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import ee.err.raadio4.R;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.log.Logger;
import mobi.evraren.err.ErrApplication;
import mobi.evraren.err.model.AppModel;
import mobi.evraren.err.model.data.Show;
import mobi.evraren.err.model.event.CurrentSongEvent;
import mobi.evraren.err.model.event.ScheduleDayEvent;
import mobi.evraren.err.notification.NotificationHelper;
import mobi.evraren.err.player.MediaButtonReceiver;
import mobi.evraren.err.player.Player;
import mobi.evraren.err.player.PlayerEvent;
import mobi.evraren.err.player.PlayerMediaChangeEvent;
import mobi.evraren.err.player.PlayerProgressEvent;
import mobi.evraren.err.player.PlayRequest;
import mobi.evraren.err.player.RadioPlayer;
import mobi.evraren.err.player.SuperPoweredMediaPlayer;
import mobi.evraren.err.player.SwitchTrackEvent;
import mobi.evraren.err.player.TempoControl;
import mobi.evraren.err.util.AppPreferences;
import mobi.evraren.err.util.AppUtils;

public class AudioService extends Service {

  /**
   * Tag the service stamps on its requests and compares against incoming PlayerEvent and
   * SwitchTrackEvent ids. Events carrying any other id are ignored. It is static, so every
   * instance shares the same value.
   */
  private static final String eventId = AudioService.class.getName() + ".EVENT_ID";

  private String                   source;
  private String                   albumId;
  private String                   albumTitle;
  private String                   albumCover;
  private String                   songId;
  private String                   songTitle;
  private String                   songArtist;
  private long                     publishedDate;
  private boolean                  canNavigate;
  private boolean                  isPodcast;
  /**
   * Set by stopPlayback. When the following reset event succeeds, handleReset reloads the stored
   * track through setNowPlaying.
   */
  private boolean                  pendingReset         = false;
  /**
   * Set by stopPlayback. Once the track opens at the start, or a seek completes, playback is
   * started and the flag is cleared.
   */
  private boolean                  pendingSeek          = false;
  /**
   * Raised on each successful track switch and read-and-cleared by consumeTrackSwitch.
   */
  private boolean                  trackSwitched        = false;
  /**
   * Pair of song id and position, used to resume a track where it stopped. It becomes null after
   * any stop that kills the player.
   */
  private Pair<String, Integer>    seekInfo             = null;

  /**
   * True while the volume is lowered for a duck request; savedVolume then holds the level to
   * restore.
   */
  private boolean                  focusDucked          = false;
  /**
   * True only after a transient focus loss paused playback, so that a later gain restarts it. A
   * permanent loss leaves it false.
   */
  private boolean                  pausedByFocusLoss    = false;
  /**
   * Active player type: 1 is the live stream and 2 other media, both on streamPlayer, and 3 is the
   * tempo player. It starts at 0, which getPlayer rejects, so code that can run before a type is
   * set checks the range first.
   */
  private int                      playerType;
  private int                      savedVolume;
  private PowerManager.WakeLock    wakeLock;
  /**
   * Held weakly; onBind creates a new LocalBinder if the old one has been collected.
   */
  private WeakReference<LocalBinder> binderRef            = new WeakReference<>(new LocalBinder());
  private ScheduledExecutorService scheduler;
  private RadioInfoPoller          pollTask;
  private ArtworkTarget            artworkTarget;
  private TelephonyManager         telephonyManager;
  private AudioManager             audioManager;
  private BroadcastReceiver        networkReceiver;
  private Player                   streamPlayer;
  private TempoControl superPoweredPlayer;

  /**
   * Static fallback bitmap built from the placeholder or error drawable. Every ArtworkTarget
   * reuses it until onDestroy clears it.
   */
  public static Bitmap coverArt;
  /**
   * Main-looper handler created in onCreate. postEvent drops events while it is null.
   */
  private Handler handler;

  /**
   * Maps focus changes to playback. A gain restores a ducked volume and resumes a transient pause.
   * A transient loss pauses. A duck request lowers the volume. Any other change, such as a
   * permanent loss, pauses without arranging a resume.
   */
  private final AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
    @Override
    public void onAudioFocusChange(int focusChange) {
      Logger.log("onAudioFocusChange(): focusChange = " + focusChange);
      if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
        if (focusDucked) {
          focusDucked = false;
          // The volume is restored 200 ms later through the main handler rather than inside the
          // callback.
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
            }
          }, 200);
        }
        if (pausedByFocusLoss) {
          pausedByFocusLoss = false;
          // Resumes by stopping with reset and seek both pending. The reset reloads the track
          // through handleReset; the open then seeks to the saved position or, with pendingSeek,
          // starts playback.
          stopPlayback(playerType, eventId, false, false, true, true);
        }
      } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
        if (isPlaying(playerType)) {
          // Stops without killing the player and without pending flags, then shows the
          // notification in state 2, which reposts it in place.
          stopPlayback(playerType, eventId, false, false, false, false);
          showNotification(2, playerType, source, songTitle, songArtist, albumTitle,
                           false, canNavigate, true);
          pausedByFocusLoss = true;
        }
      } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
        if (isPlaying(playerType)) {
          focusDucked = true;
          // Example: with a maximum of 15 the ducked level is (int)(15 * 0.2) = 3, and the
          // previous level is kept for the gain branch.
          savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
          int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
          audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                                       (int) (maxVolume * 0.2f), 0);
        }
      } else {
        // Covers AUDIOFOCUS_LOSS and any other value. pausedByFocusLoss stays false, so a later
        // gain does not resume playback.
        if (isPlaying(playerType)) {
          stopPlayback(playerType, eventId, false, false, false, false);
          showNotification(2, playerType, source, songTitle, songArtist, albumTitle,
                           false, canNavigate, true);
        }
      }
    }
  };

  /**
   * When the call state returns to idle, replays a focus gain. That restores a ducked volume and
   * resumes a transient pause. Other call states do nothing here.
   */
  private final PhoneStateListener phoneStateListener = new PhoneStateListener() {
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
      if (state == TelephonyManager.CALL_STATE_IDLE) {
        audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
      }

      super.onCallStateChanged(state, incomingNumber);
    }
  };
  /**
   * Set when a network-loss intent arrives during playback, so the next restore intent can reload
   * an unprepared player. Every start, stop and setNowPlaying clears it.
   */
  private boolean networkLost = false;
  /**
   * Pauses the active player when a Bluetooth link disconnects. Connect events are received but
   * ignored.
   */
  private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
        // normalizePlayerType maps the unset type 0 to 2, so this pause works before a track is
        // set. The live flag is true only for type 1.
        getPlayer(PlaybackNotificationReceiver.normalizePlayerType(playerType)).pause(eventId,
                                                                                      playerType == 1);
      }
    }
  };
  /**
   * Pauses when a wired headset is unplugged (state 0) or when audio is about to become noisy.
   * Plug-in events and a missing state (-1) fall through.
   */
  private final BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
        int state = intent.getIntExtra("state", -1);
        switch (state) {
          case 0:
            getPlayer(PlaybackNotificationReceiver.normalizePlayerType(playerType)).pause(
                eventId, playerType == 1);
            break;
          default:
            break;
        }
      } else if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
        getPlayer(PlaybackNotificationReceiver.normalizePlayerType(playerType)).pause(eventId,
                                                                                      playerType == 1);
      }
    }
  };

  /**
   * True only for the http and https schemes, compared case-sensitively. A scheme-less string such
   * as "file.mp3" has a null scheme and gives false.
   */
  public static boolean isHttpUrl(String url) {
    Uri uri = Uri.parse(url);
    return (uri.getScheme() != null &&
            (uri.getScheme().equals("http") || uri.getScheme().equals("https")));
  }

  /**
   * Posts the event to the app bus on the handler's thread rather than the caller's. With a null
   * handler the event is dropped silently.
   */
  private static void postEvent(final Object event, final Context context, Handler handler) {
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          AppModel.getInstance(context).post(event);
        }
      });
    }
  }

  private void abandonFocus() {
    audioManager.abandonAudioFocus(audioFocusListener);
  }

  /**
   * Creates a partial wake lock once. Each acquire is guarded by isHeld, so the lock count never
   * exceeds one and a single releaseWakeLock frees it.
   */
  private void acquireWakeLock() {
    if (wakeLock == null) {
      wakeLock = ((PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE))
          .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "r4.WAKE_LOCK");
    }
    if (wakeLock != null && !wakeLock.isHeld()) {
      wakeLock.acquire();
    }
  }

  /**
   * Releases the wake lock. Only when the error belongs to the current source does it publish the
   * error and drop the notification to the paused state.
   */
  private void handleError(PlayerEvent event) {
    Logger.log("onError(" + event.getSource() + ", " + event.isSuccess() + ")");
    releaseWakeLock();
    if (event.isSuccess()) {
      Toast.makeText(this, R.string.toast_error_player_action_failed, Toast.LENGTH_SHORT).show();
    }
    if (!TextUtils.isEmpty(source) && source.equals(event.getSource())) {
      publishState(event);
      showNotification(2, playerType, event.getSource(), songTitle, songArtist, albumTitle,
                       false, canNavigate, true);
    }
  }

  /**
   * After a successful open, seeks when there is a positive saved position for the current song or
   * the player reports a position above zero. Otherwise, with pendingSeek set, it starts from the
   * beginning. Example: seekInfo (songId, 42000) seeks to 42000, and handleSeek then starts
   * playback.
   */
  private void handleOpen(PlayerEvent event) {
    if (event.isSuccess()) {
      if ((seekInfo != null && !TextUtils.isEmpty(seekInfo.first) && seekInfo.first.equals(songId)
           && seekInfo.second > 0) || getPosition(playerType, eventId, event.getSource()) > 0) {
        seekTo(playerType, event.getSource(), eventId, (seekInfo != null && seekInfo.second > 0)
                                                       ? seekInfo.second
                                                       : getPosition(playerType,
                                                                                   eventId,
                                                                                   event.getSource()));
      } else {
        if (pendingSeek) {
          pendingSeek = false;
          startPlayback(playerType, eventId);
        }
      }
    } else {
      Logger.log("onOpen(): action failed");
      Toast.makeText(this, getString(R.string.toast_failed_to_open_source, source),
                     Toast.LENGTH_SHORT).show();
      // A failed open clears pendingSeek, so a later seek does not start playback on its own.
      pendingSeek = false;
    }

    publishState(event);
  }

  private void handlePause(PlayerEvent event) {
    if (!event.isSuccess()) {
      Logger.log("onPause(): failed");
      Toast.makeText(this, R.string.toast_error_player_action_pause, Toast.LENGTH_SHORT).show();
    }

    publishState(event);
  }

  /**
   * Resets only the stored position of the given player and leaves the media loaded.
   * onSwitchTrackEvent uses it while live radio keeps playing.
   */
  private void prepare(int playerType, String eventId) {
    getPlayer(playerType).resetPosition(eventId, playerType == 1);
  }

  /**
   * Marks the track as played only when the event's source is the current one, so a late event for
   * a previous track does not mark the new song.
   */
  private void handlePlay(PlayerEvent event) {
    if (event.isSuccess() && event.getSource() != null) {
      if (event.getSource().equals(source)) {
        AppModel.getInstance(this).markAsPlayed(albumId, songId, true);
      }
    } else {
      Logger.log("onPlay(): failed to play the media");
      Toast.makeText(this, R.string.toast_error_player_action_play, Toast.LENGTH_SHORT).show();
    }

    publishState(event);
  }

  /**
   * Ends the track with a kill stop, which clears seekInfo and leaves no reset or seek pending,
   * then shows the paused notification. Navigation is allowed unless the completed source is the
   * live stream URL.
   */
  private void handlePlaybackComplete(PlayerEvent event) {
    if (!event.isSuccess()) {
      Logger.log("onPlaybackComplete(): failed");
      Toast.makeText(this, R.string.toast_error_playback_complete, Toast.LENGTH_SHORT).show();
    }

    stopPlayback(playerType, eventId, false, true, false, false);
    showNotification(2, playerType, event.getSource(), songTitle,
                     songArtist, albumTitle, false,
                     !"https://stream.example/live/station.m3u8?short=true".equals(event.getSource()), true);
  }

  /**
   * Continues the chain that stopPlayback started with pendingReset by reloading the stored track
   * through setNowPlaying. On failure both pending flags are cleared, so no later open or seek
   * restarts playback.
   */
  private void handleReset(PlayerEvent event) {
    if (event.isSuccess()) {
      Logger.log("onReset(): action succeeded");
      if (pendingReset) {
        pendingReset = false;
        setNowPlaying(playerType, eventId, event.getSource(), albumId,
                      albumTitle, albumCover, songId, songTitle, songArtist, publishedDate,
                      canNavigate, isPodcast);
      }
    } else {
      Logger.log("onReset(): action failed");
      Toast.makeText(this, R.string.toast_error_player_reset, Toast.LENGTH_SHORT).show();
      pendingReset = false;
      pendingSeek = false;
    }

    publishState(event);
  }

  /**
   * For the current source, records the reached position and starts playback if a start was
   * pending. A seek result for another source changes nothing but is still published.
   */
  private void handleSeek(PlayerEvent event, String eventId) {
    Logger.log("onSeek()");
    if (event.isSuccess()) {
      // isCurrent checks whether the player's current media matches the source. The position is
      // saved only when it does.
      if (isCurrent(playerType, event.getSource(), eventId,
                     "https://stream.example/live/station.m3u8?short=true".equals(event.getSource()))) {
        // handleOpen and openTrack later resume from this pair.
        seekInfo = new Pair<>(songId, getPosition(playerType, this.eventId, event.getSource()));

        if (pendingSeek) {
          pendingSeek = false;
          startPlayback(playerType, eventId);
        }
      }
    } else {
      Logger.log("onSeek() failed.");
      Toast.makeText(this, R.string.toast_error_seek_failed, Toast.LENGTH_SHORT).show();
    }

    publishState(event);
  }

  private void handleStop(PlayerEvent event) {
    if (!event.isSuccess()) {
      Logger.log("onStop(): failed");
      Toast.makeText(this, R.string.toast_error_player_action_pause, Toast.LENGTH_SHORT).show();
    }

    publishState(event);
  }

  /**
   * Sync events only republish state, for example the event posted when a track is prepared while
   * live radio plays.
   */
  private void handleSync(PlayerEvent event) {
    publishState(event);
  }

  public static String getEventId() {
    return eventId;
  }

  /**
   * Asks the mapped player for the position of source, passing the live flag for type 1.
   */
  private int getPosition(int playerType, String trackId, String source) {
    return getPlayer(playerType).getPosition(source, playerType == 1);
  }

  /**
   * Types 1 and 2 share the stream player and differ only in the live flag that callers pass as
   * playerType == 1. Any other value, including the initial 0, throws IllegalArgumentException.
   */
  private Player getPlayer(int playerType) {
    switch (playerType) {
      case 1:
      case 2:
        return streamPlayer;
      case 3:
        return superPoweredPlayer;
      default:
        throw new IllegalArgumentException("Unsupported media player type passed in");
    }
  }

  /**
   * Requests permanent music focus and returns the AudioManager result, which startPlayback
   * compares with AUDIOFOCUS_REQUEST_GRANTED.
   */
  private int requestFocus() {
    int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                                                AudioManager.AUDIOFOCUS_GAIN);
    Logger.log("AudioManager.requestAudioFocus() result when trying to request audio focus: "
               + result);
    return result;
  }

  public boolean isPlaying(int playerType) {
    return getPlayer(playerType).isPlaying();
  }

  /**
   * Maps a switch event to a service player type. An event type of 2 selects the tempo player (3);
   * otherwise the live stream URL selects 1 and anything else 2. A null event gives 2. Example: an
   * event of type 1 with another URL resolves to 2.
   */
  private int resolvePlayerType(SwitchTrackEvent event) {
    if (event == null) {
      return 2;
    }

    if (event.getPlayerType() == 2) {
      return 3;
    } else if ("https://stream.example/live/station.m3u8?short=true".equals(event.getSource())) {
      return 1;
    }
    return 2;
  }

  public boolean isStarted(int playerType) {
    return getPlayer(playerType).isStarted(playerType == 1);
  }

  /**
   * Converts the service type to the event's two-value scheme: 3 becomes 2, and 1 or 2 become 1.
   * It attaches the current metadata plus the result and action of the player event, then posts
   * through the handler.
   */
  private void publishState(PlayerEvent event) {
    PlayerMediaChangeEvent pcEvent = new PlayerMediaChangeEvent(
        playerType != 3 ? 1 : 2, event.getSource(), albumId,
        albumTitle, albumCover, songId, songTitle, songArtist, publishedDate, event.isSuccess(),
        isPodcast, event.getAction());
    postEvent(pcEvent, this, handler);
  }

  /**
   * Runs on the scheduler thread every 15 seconds while live radio plays, requesting today's
   * schedule and the radio content. lastPoll lets onScheduleDayEvent accept only the reply for the
   * polled day.
   */
  private static class RadioInfoPoller implements Runnable {

    private final Context context;
    private Calendar lastPoll;

    private RadioInfoPoller(Context context) {
      this.context = context;
    }

    @Override
    public void run() {
      Logger.log("Polling for radio information");
      AppModel appModel = AppModel.getInstance(context);
      // Stored before the request so the reply can be matched by day.
      lastPoll = Calendar.getInstance();
      appModel.requestScheduleForDay(lastPoll);
      appModel.requestRadioContent();
    }
  }

  /**
   * Always stops playback and removes the notification. The service stops only when forced or when
   * the application reports no live activities, and activities are torn down first whenever it
   * does.
   */
  private void shutdown(boolean force) {
    stopPlayback(playerType, eventId, true, false, false, false);
    if (force || getApplication() instanceof ErrApplication
        && ((ErrApplication) getApplication()).noActivitiesAlive()) {
      if (getApplication() instanceof ErrApplication) {
        ((ErrApplication) getApplication()).destroyActivities();
      }
      stopSelf();
    }
  }

  /**
   * Refreshes the notification only while the poll scheduler exists, that is, after live radio was
   * started. Metadata updates for other media leave it alone.
   */
  private void updateNotification() {
    if (scheduler != null) {
      showNotification(2, playerType, source, songTitle, songArtist, albumTitle,
                       isStarted(playerType), canNavigate, false);
    }
  }

  /**
   * True when the active player reports live media. Callers use it to drop radio metadata while
   * something else plays.
   */
  private boolean isPlayerActive() {
    return isLive(playerType);
  }

  private void releaseWakeLock() {
    if (wakeLock != null && wakeLock.isHeld()) {
      wakeLock.release();
    }
  }

  /**
   * Writes the current track metadata to preferences. The seek pair is written only when it names
   * a track, so a null or nameless pair leaves the previously saved position in place.
   */
  private void saveState() {
    AppPreferences.putString(this, "KEY_SOURCE", source);
    AppPreferences.putString(this, "KEY_ALBUM_ID", albumId);
    AppPreferences.putString(this, "KEY_ALBUM_TITLE", albumTitle);
    AppPreferences.putString(this, "KEY_ALBUM_COVER", albumCover);

    AppPreferences.putString(this, "KEY_SONG_ID", songId);
    AppPreferences.putString(this, "KEY_SONG_TITLE", songTitle);
    AppPreferences.putString(this, "KEY_SONG_ARTIST", songArtist);

    AppPreferences.putLong(this, "KEY_SONG_PUBLISHED_DATE", publishedDate);
    AppPreferences.putBoolean(this, "KEY_CAN_NAVIGATE", canNavigate);
    AppPreferences.putBoolean(this, "KEY_IS_PODCAST", isPodcast);

    if (seekInfo != null && !TextUtils.isEmpty(seekInfo.first)) {
      AppPreferences.putString(this, "KEY_SEEK_TRACK_ID", seekInfo.first);
      AppPreferences.putInt(this, "KEY_SEEK_POSITION", seekInfo.second);
    }
  }

  /**
   * Reads back what saveState wrote. seekInfo is always rebuilt as a pair, so it is non-null right
   * after onCreate.
   */
  private void restoreState() {
    source = AppPreferences.getString(this, "KEY_SOURCE");
    albumId = AppPreferences.getString(this, "KEY_ALBUM_ID");
    albumTitle = AppPreferences.getString(this, "KEY_ALBUM_TITLE");
    albumCover = AppPreferences.getString(this, "KEY_ALBUM_COVER");

    songId = AppPreferences.getString(this, "KEY_SONG_ID");
    songTitle = AppPreferences.getString(this, "KEY_SONG_TITLE");
    songArtist = AppPreferences.getString(this, "KEY_SONG_ARTIST");

    publishedDate = AppPreferences.getLong(this, "KEY_SONG_PUBLISHED_DATE");
    canNavigate = AppPreferences.getBoolean(this, "KEY_CAN_NAVIGATE");
    isPodcast = AppPreferences.getBoolean(this, "KEY_IS_PODCAST");

    seekInfo = new Pair<>(
        AppPreferences.getString(this, "KEY_SEEK_TRACK_ID"),
        AppPreferences.getInt(this, "KEY_SEEK_POSITION"));

    Logger.log("restore done");
  }

  /**
   * Picasso target that turns the loaded cover, or the placeholder or error fallback, into a
   * notification. State 1 posts the first notification and moves to 2; after that, each delivery
   * reposts with the controls flag.
   */
  private static class ArtworkTarget implements Target {

    private final int playerTypeValue;
    private final String source;
    private final String albumId;
    private final String albumTitle;
    private final String songTitle;
    private final boolean canNavigate;
    private final boolean isPodcastFlag;
    private final boolean showControls;
    /**
     * Mutable: 1 means the initial notification has not been posted yet.
     */
    private int state;
    private final Service service;

    private ArtworkTarget(int state, Service service, int playerTypeValue, String source,
                          String albumId, String albumTitle, String songTitle, boolean canNavigate,
                          boolean isPodcastFlag, boolean showControls) {
      this.state = state;
      this.service = service;
      this.playerTypeValue = playerTypeValue;
      this.source = source;
      this.albumId = albumId;
      this.albumTitle = albumTitle;
      this.songTitle = songTitle;
      this.canNavigate = canNavigate;
      this.isPodcastFlag = isPodcastFlag;
      this.showControls = showControls;
    }

    /**
     * Null bitmaps are dropped, and a state other than 1 or 2 posts nothing.
     */
    private void deliver(Bitmap bitmap) {
      if (bitmap == null) {
        return;
      }
      if (state == 1) {
        NotificationHelper.showNotification(service,
                                            playerTypeValue, source, songTitle, albumId,
                                            albumTitle, bitmap, canNavigate, isPodcastFlag);
        state = 2;
      } else if (state == 2) {
        NotificationHelper.showNotification(service,
                                               playerTypeValue, source, songTitle, albumId,
                                               albumTitle, bitmap, canNavigate, isPodcastFlag,
                                               showControls);
      }
    }

    /**
     * Returns the drawable's own bitmap when it has one. Otherwise it renders the drawable onto a
     * new ARGB_8888 bitmap at its intrinsic size, or at 1x1 when either dimension is zero or
     * negative, as with a colour drawable.
     */
    private static Bitmap toBitmap(Drawable drawable) {
      if (drawable == null) {
        return null;
      }
      if (drawable instanceof BitmapDrawable) {
        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
        if (bitmapDrawable.getBitmap() != null) {
          return bitmapDrawable.getBitmap();
        }
      }
      Bitmap b;
      if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
        b = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                                                                Bitmap.Config.ARGB_8888);
      } else {
        b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
      }
      Canvas canvas = new Canvas(b);
      // The bounds must match the canvas; otherwise draw uses whatever bounds the drawable last
      // had.
      drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
      drawable.draw(canvas);

      return b;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
      deliver(bitmap);
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
      // The fallback is built once and cached in the static field, so later failures reuse the
      // first drawable's bitmap.
      if (coverArt == null) {
        coverArt = toBitmap(errorDrawable);
      }
      deliver(coverArt);
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
      // onPrepareLoad runs before loading, so the cached fallback appears first and onBitmapLoaded
      // then replaces it with the real cover.
      if (coverArt == null) {
        coverArt = toBitmap(placeHolderDrawable);
      }
      deliver(coverArt);
    }
  }

  /**
   * Cancels the previous artwork request so that a late image for an old track cannot overwrite
   * the notification. It then loads albumCover, sized to the notification icon width, into a new
   * ArtworkTarget that builds the notification. The field keeps the target reachable, since
   * Picasso holds targets weakly.
   */
  private void showNotification(int startingState, int playerType, String source, String songTitle,
                                String albumId, String albumTitle,
                                boolean showPlaybackControls, boolean canNavigate,
                                boolean showPauseButton) {
    if (artworkTarget != null) {
      Picasso.with(this).cancelRequest(artworkTarget);
      artworkTarget = null;
    }
    Picasso.with(this).load(AppUtils.buildImageUrlWithSize(albumCover, AppUtils.getDimensionPixels(this,
                                                              android.R.dimen.notification_large_icon_width), -1))
        .placeholder(R.drawable.notification_button)
        .error(R.drawable.notification_button)
        .into(artworkTarget = new ArtworkTarget(startingState, this, playerType, source, songTitle, albumId,
                                                albumTitle, showPlaybackControls, canNavigate, showPauseButton));
  }

  /**
   * Only the three known types are asked. Any other value, such as the initial 0, counts as not
   * live instead of throwing.
   */
  private boolean isLive(int playerType) {
    if (playerType == 2 || playerType == 1
        || playerType == 3) {
      return getPlayer(playerType).isLive();
    }
    return false;
  }

  /**
   * Turns connectivity broadcasts into loss or restore intents sent back to the service, so the
   * reaction runs in onStartCommand next to the player state. No connected active network counts
   * as a loss.
   */
  private static class NetworkChangeReceiver extends BroadcastReceiver {
    private static final String networkLossAction =
        NetworkChangeReceiver.class.getPackage().getName() + ".ACTION_NETWORK_LOSS";
    private static final String networkRestoreAction =
        NetworkChangeReceiver.class.getPackage().getName() + ".ACTION_NETWORK_RESTORE";

    @Override
    public void onReceive(Context context, Intent intent) {
      if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
        ConnectivityManager cm = (ConnectivityManager) context
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        Intent networkIntent = new Intent(context, AudioService.class);
        networkIntent.setAction(
            (activeNetwork != null && activeNetwork.isConnected()) ? networkRestoreAction :
            networkLossAction);

        context.startService(networkIntent);
      }
    }
  }

  /**
   * Recreates the binder when the weak reference has been cleared; otherwise it returns the same
   * instance.
   */
  @Override
  public IBinder onBind(Intent intent) {
    Logger.log("onBind()");
    if (binderRef.get() == null) {
      binderRef = new WeakReference<>(new LocalBinder());
    }
    return binderRef.get();
  }

  /**
   * Creates both players on the bus, registers the call, connectivity, Bluetooth, headset and
   * media-button listeners and the bus subscription, then restores the saved metadata. onDestroy
   * undoes these.
   */
  @Override
  public void onCreate() {
    Logger.log("onCreate()");
    super.onCreate();
    streamPlayer = new RadioPlayer(getApplicationContext(), AppModel.getInstance(this).getBus());
    superPoweredPlayer = new SuperPoweredMediaPlayer(getApplicationContext(), AppModel.getInstance(this).getBus());

    audioManager = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
    telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(
        TELEPHONY_SERVICE);
    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    // Baseline for a focus-gain restore in case no duck has stored a level.
    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    handler = new Handler(getMainLooper());

    IntentFilter networkFilter = new IntentFilter();
    networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    networkReceiver = new NetworkChangeReceiver();
    registerReceiver(networkReceiver, networkFilter);

    IntentFilter bluetoothFilter = new IntentFilter();
    bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
    bluetoothFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    registerReceiver(bluetoothReceiver, bluetoothFilter);

    IntentFilter headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
    headsetFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    registerReceiver(headsetReceiver, headsetFilter);

    // After this, PlayerEvents from both players reach onPlayerEvent, and schedule and song events
    // reach their handlers.
    AppModel.getInstance(this).register(this);

    ComponentName receiver = new ComponentName(this, MediaButtonReceiver.class);
    audioManager.registerMediaButtonEventReceiver(receiver);

    restoreState();
  }

  /**
   * Ignored while the active player is not live. A successful event with an empty song clears
   * whichever line it would have filled, and a failed event clears the artist line. Both paths
   * then refresh the notification if polling runs.
   */
  @Subscribe
  public void onCurrentSongEvent(CurrentSongEvent event) {
    Logger.log("onCurrentSongEvent(): " + event);
    if (event.isSuccess()) {
      if (!isPlayerActive()) {
        return;
      }
      // Without a title the song fills the title, otherwise it goes into the artist line
      if (TextUtils.isEmpty(songTitle)) {
        songTitle = !TextUtils.isEmpty(event.getSong()) ? event.getSong() : null;
      } else {
        songArtist = !TextUtils.isEmpty(event.getSong()) ? event.getSong() : null;
      }
    } else {
      if (!isPlayerActive()) {
        return;
      }
      songArtist = null;
    }
    updateNotification();
  }

  /**
   * Releases the wake lock, saves metadata, stops polling, kills both players and unregisters
   * every listener. The remaining objects are then handed to the leak watcher.
   */
  @Override
  public void onDestroy() {
    Logger.log("onDestroy()");
    super.onDestroy();

    releaseWakeLock();
    wakeLock = null;
    // Saved here so the next onCreate can restore the track through restoreState.
    saveState();

    // The radio info poller stops with the service; the fields stay for the leak watches below.
    if (scheduler != null) {
      scheduler.shutdownNow();
    }

    if (streamPlayer != null) {
      streamPlayer.killPlayer();
    }
    if (superPoweredPlayer != null) {
      superPoweredPlayer.killPlayer();
    }
    if (networkReceiver != null) {
      unregisterReceiver(networkReceiver);
    }
    if (headsetReceiver != null) {
      unregisterReceiver(headsetReceiver);
    }
    if (bluetoothReceiver != null) {
      unregisterReceiver(bluetoothReceiver);
    }

    AppModel.getInstance(this).unregister(this);

    // Stops call-state callbacks so phoneStateListener no longer reaches this service.
    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    telephonyManager = null;

    ComponentName receiver = new ComponentName(this, MediaButtonReceiver.class);
    audioManager.unregisterMediaButtonEventReceiver(receiver);

    // Each watched object should be collected once the service is gone; the watcher reports any
    // that stay reachable.
    RefWatcher refWatcher = ErrApplication.getPicasso(this);
    if (binderRef != null) {
      if (binderRef.get() != null) {
        refWatcher.watch(binderRef.get());
      }
      refWatcher.watch(binderRef);
    }
    if (streamPlayer != null) {
      refWatcher.watch(streamPlayer);
    }
    if (superPoweredPlayer != null) {
      refWatcher.watch(superPoweredPlayer);
    }
    if (networkReceiver != null) {
      refWatcher.watch(networkReceiver);
    }
    if (bluetoothReceiver != null) {
      refWatcher.watch(bluetoothReceiver);
    }
    if (headsetReceiver != null) {
      refWatcher.watch(headsetReceiver);
    }
    if (audioFocusListener != null) {
      refWatcher.watch(audioFocusListener);
    }
    // Clears the shared fallback so the next instance rebuilds it from its own drawable.
    coverArt = null;
    if (coverArt != null) {
      refWatcher.watch(coverArt);
    }
    if (artworkTarget != null) {
      refWatcher.watch(artworkTarget);
    }
    if (scheduler != null) {
      refWatcher.watch(scheduler);
    }
    if (pollTask != null) {
      refWatcher.watch(pollTask);
    }
    if (handler != null) {
      refWatcher.watch(handler);
    }
    if (audioManager != null) {
      refWatcher.watch(audioManager);
    }
    if (telephonyManager != null) {
      refWatcher.watch(telephonyManager);
    }
    if (phoneStateListener != null) {
      refWatcher.watch(phoneStateListener);
    }
    refWatcher.watch(this);
  }

  /**
   * Dispatches by action number after two filters. Events stamped with another id are dropped, and
   * so are events from a player type other than the active one, so a stopped player's late events
   * cannot advance the chain.
   */
  @Subscribe
  public void onPlayerEvent(PlayerEvent event) {
    if (!eventId.equals(event.getEventId())) {
      Logger.log("onPlayerEvent(): the event is not for this subscriber or the player type");
      return;
    }

    if (playerType != event.getPlayerType()) {
      Logger.log("onPlayerEvent(): the active player(" + playerType
                 + ") is not the same as the player that triggered the event("
                 + event.getPlayerType() + "), ignoring the event");
      return;
    }

    switch (event.getAction()) {
      case 1:
        handleOpen(event);
        break;
      case 2:
        handlePlay(event);
        break;
      case 3:
        handlePause(event);
        break;
      case 4:
        handleStop(event);
        break;
      case 5:
        // The reset event is rebuilt with the service's current source, so handleReset reloads and
        // publishes the stored track whatever source the player reported.
        handleReset(new PlayerEvent(event.getEventId(), event.getPlayerType(), event.getAction(),
                                    event.isSuccess(), source));
        break;
      case 6:
        handleSeek(event, eventId);
        break;
      case 7:
        handlePlaybackComplete(event);
        break;
      case 8:
        handleError(event);
        break;
      case 9:
        handleSync(event);
        break;
      default:
        Logger.log("onPlayerEvent(): action received that we don't want to handle, " + event);
        break;
    }
  }

  /**
   * Tracks the latest position for the current source, so saveState and a later open can resume
   * there.
   */
  @Subscribe
  public void onPlayerProgressEvent(PlayerProgressEvent progressEvent) {
    if (!TextUtils.isEmpty(source) && source.equals(progressEvent.getSource())) {
      seekInfo = new Pair<>(songId, progressEvent.getPosition());
    }
  }

  /**
   * Prepared check on the mapped player, with the live flag set for type 1.
   */
  public boolean isPlayerReady(int playerType) {
    return getPlayer(playerType).isPrepared(playerType == 1);
  }

  /**
   * Applies only when the mapped player implements TempoControl (type 3). For the stream player it
   * returns false and changes nothing.
   */
  public boolean setTempo(int playerType, float tempo) {
    Player player = getPlayer(playerType);
    if (player instanceof TempoControl) {
      ((TempoControl)player).setTempo(tempo);
      return true;
    }
    return false;
  }

  /**
   * The mapped player decides the match from source and the hls flag.
   */
  public boolean isCurrent(int playerType, String source, String eventId, boolean hls) {
    return getPlayer(playerType).isCurrent(source, hls);
  }

  /**
   * Rate reported by the mapped player.
   */
  public float getPlaybackRate(int playerType, String eventId) {
    return getPlayer(playerType).getPlaybackRate();
  }

  @Override
  public void onRebind(Intent intent) {
    Logger.log("onRebind()");
    super.onRebind(intent);
  }

  /**
   * While polling runs, accepts only schedule replies for the day of the last poll. If the live
   * player is active, it sets the title to the current show's header, or to null when there is no
   * show or the request failed, then refreshes the notification.
   */
  @Subscribe
  public void onScheduleDayEvent(ScheduleDayEvent scheduleDay) {
    if (pollTask != null && pollTask.lastPoll != null) {
      Logger.log("onScheduleDayEvent()");

      if (AppUtils.isSameDay(scheduleDay.getDay(), pollTask.lastPoll)) {
        final String songTitle;
        if (scheduleDay.isSuccess()) {
          Show show = scheduleDay.getShow();
          if (show != null) {
            if (!isPlayerActive()) {
              return;
            }
            songTitle = show.getHeader();
          } else {
            songTitle = null;
            if (!isPlayerActive()) {
              return;
            }
          }
        } else {
          songTitle = null;
          if (!isPlayerActive()) {
            return;
          }
        }
        this.songTitle = songTitle;
        updateNotification();
      }
    }
  }

  /**
   * Forwards the foreground signal to both players; pauseAll below forwards the background signal.
   */
  public void stopAll() {
    streamPlayer.onForeground();
    superPoweredPlayer.onForeground();
  }

  public void pauseAll() {
    streamPlayer.onBackground();
    superPoweredPlayer.onBackground();
  }

  /**
   * Handles three kinds of intent: network loss or restore from NetworkChangeReceiver, the UI-gone
   * signal, and notification controls that carry a player type extra. Every path returns
   * START_STICKY.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent comes from a sticky restart; START_STICKY keeps the service restartable.
    if (intent == null) {
      return START_STICKY;
    }

    String action = intent.getAction();

    if (!(NetworkChangeReceiver.networkLossAction.equals(action)
          || NetworkChangeReceiver.networkRestoreAction.equals(action))) {
      if (ErrApplication.uiGoneAction.equals(action)) {
        Logger.log("Got ACTION_UI_IS_GONE.");

        // Shuts down when no valid type is set yet or nothing is playing. Ongoing playback keeps
        // the service alive after the UI is gone.
        if (!(playerType == 2 || playerType == 1 || playerType == 3)
            || !isPlaying(playerType)) {
          shutdown(true);
        }
      } else {
        // Shadows the field. This type comes from the notification and only picks the player.
        int playerType = intent.getIntExtra(PlaybackNotificationReceiver.playerTypeExtra, -1);
        if (playerType != -1
             && (playerType == 2 || playerType == 1 || playerType == 3)) {

          Player player = getPlayer(PlaybackNotificationReceiver.normalizePlayerType(playerType));

          // The type used for the actions comes from the player, not the extra: the tempo player
          // gives 3, otherwise live gives 1 and non-live 2. Example: extra 1, with the stream
          // player holding a podcast, yields 2.
          int playerTypeValue;
          if (player instanceof TempoControl) {
            playerTypeValue = 3;
          } else {
            playerTypeValue = player.isLive() ? 1 : 2;
          }
          if (PlaybackNotificationReceiver.playPauseAction.equals(action)) {
            if (!player.isPlaying()) {
              // Play path. A prepared current source starts at once. A current but unprepared
              // source is stopped with reset and seek pending, so it reloads and then starts.
              // Another source is killed first and reloaded the same way.
              if (isCurrent(playerTypeValue, source, eventId, player.isLive())
                  && player.isPrepared(player.isLive())) {
                startPlayback(playerTypeValue, eventId);
              } else if (isCurrent(playerTypeValue, source, eventId, player.isLive())) {
                stopPlayback(playerTypeValue, eventId, false,
                             "https://stream.example/live/station.m3u8?short=true".equals(source),
                             true, true);
              } else {
                stopPlayback(playerTypeValue, eventId, false, true, true, true);
              }
            } else {
              // Pause path: stops without pending flags, killing the player only for the live
              // stream URL, and shows the paused notification.
              stopPlayback(playerTypeValue, eventId, false,
                           "https://stream.example/live/station.m3u8?short=true".equals(source),
                           false, false);
              showNotification(2, playerTypeValue, source, songTitle, songArtist, albumTitle,
                               false, canNavigate, true);
            }
          } else if (PlaybackNotificationReceiver.removeAction.equals(action)) {
            // Dismissing the notification stops playback but keeps the service while an activity
            // is alive.
            shutdown(false);
          } else if (PlaybackNotificationReceiver.resetAction.equals(action)) {
            stopPlayback(playerTypeValue, eventId, false,
                         "https://stream.example/live/station.m3u8?short=true".equals(source), false, false);
            showNotification(2, playerTypeValue, source, songTitle, songArtist, albumTitle, false,
                             canNavigate, true);
          } else if (PlaybackNotificationReceiver.playAction.equals(action)) {
            if (isCurrent(playerTypeValue, source, eventId, player.isLive())
                && player.isPrepared(player.isLive())) {
              startPlayback(playerTypeValue, eventId);
            } else if (isCurrent(playerTypeValue, source, eventId, player.isLive())) {
              stopPlayback(playerTypeValue, eventId, false,
                           "https://stream.example/live/station.m3u8?short=true".equals(source),
                           true, true);
            } else {
              stopPlayback(playerTypeValue, eventId, false, true, true, true);
            }
          } else if (PlaybackNotificationReceiver.nextAction.equals(action)) {
            // Next and previous are ignored for live media; otherwise the model picks the
            // neighbour of the current song.
            if (!isLive(playerTypeValue)) {
              AppModel.getInstance(this)
                  .playNext(eventId, albumId, albumTitle, albumCover, songId, isPodcast);
            }
          } else if (PlaybackNotificationReceiver.previousAction.equals(action)) {
            if (!isLive(playerTypeValue)) {
              AppModel.getInstance(this)
                  .playPrevious(eventId, albumId, albumTitle, albumCover, songId, isPodcast);
            }
          }
        }
      }
    } else {
      // Network intents act only for the stream player types. The tempo player and the unset type
      // 0 ignore them.
      if (playerType == 2 || playerType == 1) {
        boolean networkLoss = NetworkChangeReceiver.networkLossAction.equals(action);
        Player player = getPlayer(playerType);
        boolean isLive = player instanceof TempoControl
                ? false : player.isLive();
        // isStarted is the playing test here, so a loss while a track is paused is not recorded.
        boolean isPlaying = player.isStarted(player.isLive());
        if (networkLoss && isPlaying) {
          Logger.log("onNetworkLoss()");
          networkLost = true;
          Toast.makeText(getApplicationContext(), R.string.toast_error_network, Toast.LENGTH_LONG).show();
        } else {
          // Reached on restore and also on a loss while not playing. If a loss was recorded, an
          // unprepared player is reloaded through the reset-and-seek chain, and a prepared one is
          // left as is.
          if (networkLost) {
            Logger.log("onNetworkRestore()");
            networkLost = false;
            if (!player.isPrepared(isLive)) {
              stopPlayback(playerType, eventId, false, false, true, true);
            }
          }
        }
      }
    }

    return START_STICKY;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    Logger.log("onUnbind()");
    // Returning true asks the system to call onRebind when clients bind again.
    return true;
  }

  /**
   * Applies a track switch meant for this service and stores the new metadata. Unless live radio
   * (type 1) has started, it makes the new type active and loads the track through the stop, reset
   * and open chain. While live radio runs, the new track is only prepared, and a sync event
   * publishes it.
   */
  @Subscribe
  public void onSwitchTrackEvent(SwitchTrackEvent event) {
    if (eventId.equals(event.getEventId())) {
      if (event.isSuccess()) {
        trackSwitched = true;

        // Only an unset type is replaced here; a valid active type is kept until the decision
        // below.
        if (playerType != 2 && playerType != 1
                && playerType != 3) {
          playerType = resolvePlayerType(event);
        }

        // With a seek position and no radio running, captures the current player's position for
        // the old source before the metadata is overwritten. It is paired with the old songId.
        if (event.hasSeekPosition() && !isStarted(1)) {
          seekInfo = new Pair<>(songId, getPlayer(playerType).getPosition(
              source, false));
        }

        setTrackInfo(event.getSource(), event.getAlbumId(), event.getAlbumTitle(),
                     event.getAlbumCover(), event.getSongId(), event.getSongTitle(),
                     event.getSongArtist(), event.getPublishedDate(), true,
                     event.isPodcast());

        int evType = resolvePlayerType(event);
        if (!isStarted(1)) {
          playerType = evType;
          // killMediaPlayer is true only without a seek position, so a captured seekInfo survives
          // this stop. Reset and seek pending then reload and start the new source.
          stopPlayback(playerType, eventId, false, !event.hasSeekPosition(), true, true);
          showNotification(2, playerType, event.getSource(), event.getSongTitle(), event.getSongArtist(),
                           event.getAlbumTitle(), false, true, true);
        } else {
          Logger.log("onSwitchTrackEvent(), live radio is playing, can't do much.");
          prepare(evType, eventId);
          // Stamped with the active type, so it passes onPlayerEvent's filter and only republishes
          // state.
          postEvent(new PlayerEvent(eventId, playerType, 9, true,
                                    event.getSource()), this, handler);
        }
      } else {
        Logger.log("onSwitchTrackEvent(): failed to switch the track, doing nothing");
      }
    } else {
      Logger.log("onSwitchTrackEvent(): the event(" + event.getEventId()
                 + ") is not for this subscriber(" + eventId + "), ignoring it");
    }
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
    Logger.log("onTaskRemoved(): calling stopSelf()");
    // Swiping the task away forces a full shutdown, including activities.
    shutdown(true);
  }

  /**
   * Posts a play request for source at a start position. That is the saved position when its id
   * equals eventIdShadow, and otherwise the player's current position for source.
   */
  public void openTrack(int playerType, String eventId, String eventIdShadow,
                        String source) {
    postEvent(new PlayRequest(eventId, source,
                              seekInfo != null && !TextUtils.isEmpty(seekInfo.first)
                              && seekInfo.first.equals(eventIdShadow) ? seekInfo.second
                                                                            : getPosition(
                                  playerType, eventId, source), true), this, handler);
  }

  /**
   * Stores the metadata, makes playerType active and hands the source to its player. The open
   * result comes back later as action 1 to handleOpen.
   */
  public void setNowPlaying(int playerType, final String eventId, String source, String albumId,
                            String albumTitle, String albumCover, String songId, String songTitle,
                            String songArtist, long publishedDate, boolean canNavigate,
                            boolean isPodcast) {
    networkLost = false;
    setTrackInfo(source, albumId, albumTitle, albumCover, songId, songTitle, songArtist,
                 publishedDate, canNavigate, isPodcast);

    this.playerType = playerType;

    getPlayer(playerType).setSource(eventId, source);
  }

  /**
   * Seeks only when the player reports source as seekable. Otherwise it just logs and no seek
   * event follows, so a pending start is not triggered.
   */
  public void seekTo(int playerType, final String source, final String eventId, final int position) {
    Player player = getPlayer(playerType);
    if (player.isSeekable(source, playerType == 1)) {
      getPlayer(playerType).seekTo(eventId, source, position, playerType == 1);
    } else {
      Logger.log("seekTo() failed. Media is " + source);
    }
  }

  /**
   * Requests focus. On a grant it starts polling for live radio, stops the other player, starts
   * this one, posts the playing notification in state 1 and takes the wake lock. Without focus it
   * posts a failed play event instead.
   */
  public void startPlayback(int playerType, final String eventId) {
    networkLost = false;
    int result = requestFocus();

    Player player = getPlayer(playerType);
    if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
      // Polling starts at most once, because scheduler stays non-null until stopPlayback clears
      // it.
      if ("https://stream.example/live/station.m3u8?short=true".equals(source)
          && scheduler == null) { // Only fetch info for live radio
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // Initial delay 0 and period 15 s: the first poll runs at once, then every 15 seconds.
        scheduler.scheduleAtFixedRate(pollTask = new RadioInfoPoller(this), 0, 15,
                                      TimeUnit.SECONDS);
      }

      // Stored before stopping the other player and starting this one, so their events are
      // compared against the new type.
      this.playerType = playerType;

      if (playerType == 3) {
        getPlayer(2).stop(eventId, this.playerType == 1);
      } else if (playerType == 1 || playerType == 2) {
        getPlayer(3).stop(eventId, this.playerType == 1);
      }
      player.start(eventId, this.playerType == 1);

      showNotification(1, playerType, source, songTitle, songArtist, albumTitle, true,
                       canNavigate, true);

      acquireWakeLock();
    } else {
      // Posted directly to the bus rather than through the handler; handlePlay then reports the
      // failure.
      AppModel.getInstance(this).post(new PlayerEvent(eventId, playerType, 2,
                                           false, player.getUrl(eventId, player.isLive())));
    }
  }

  /**
   * Common stop path for pause, stop and reload. It frees the wake lock, records the type and the
   * pending flags that steer the reset and open handlers, stops polling, gives up focus and resets
   * all players. killMediaPlayer also forgets the saved seek position.
   */
  public void stopPlayback(int playerType, String eventId, boolean removeNotification,
                           boolean killMediaPlayer, boolean pendingReset, boolean pendingSeek) {
    releaseWakeLock();
    networkLost = false;

    this.playerType = playerType;

    this.pendingReset = pendingReset;
    this.pendingSeek = pendingSeek;

    if (scheduler != null) {
      scheduler.shutdownNow();
      pollTask = null;
      scheduler = null;
    }

    abandonFocus();
    if (killMediaPlayer) {
      seekInfo = null;
    }

    // Types 1 and 2 both map to streamPlayer in getPlayer, so the stream player's reset runs
    // twice per stop. The live flag passed to each reset is taken from the requested type, not
    // from the player being reset.
    getPlayer(3)
        .reset(eventId, killMediaPlayer, playerType == 1);
    getPlayer(1).reset(eventId, killMediaPlayer, playerType == 1);
    getPlayer(2)
        .reset(eventId, killMediaPlayer, playerType == 1);

    // shutdown is the only caller in this class that passes removeNotification as true.
    NotificationHelper.stopNotification(this, removeNotification);
  }

  /**
   * The first element is later compared with songId in handleOpen and with eventIdShadow in
   * openTrack, so callers pass a track id here.
   */
  public void setSeekPosition(String eventId, int position) {
    seekInfo = new Pair<>(eventId, position);
  }

  /**
   * Overwrites every metadata field, nulls included; nothing is sent to the players.
   */
  public void setTrackInfo(String source, String albumId, String albumTitle, String albumCover,
                           String songId, String songTitle, String songArtist, long publishedDate,
                           boolean canNavigate, boolean isPodcast) {
    this.source = source;
    this.albumId = albumId;
    this.albumTitle = albumTitle;
    this.albumCover = albumCover;
    this.songId = songId;
    this.songTitle = songTitle;
    this.songArtist = songArtist;
    this.publishedDate = publishedDate;
    this.canNavigate = canNavigate;
    this.isPodcast = isPodcast;
  }

  public boolean isPreparing(int playerType) {
    return getPlayer(playerType).isPreparing(playerType == 1);
  }

  public boolean isSourceLoaded(String source, int playerType) {
    // The player's seekable check for source serves as the loaded test.
    return getPlayer(playerType).isSeekable(source, playerType == 1);
  }

  public String getSource() {
    return source;
  }

  public String getAlbumId() {
    return albumId;
  }

  public String getAlbumTitle() {
    return albumTitle;
  }

  public String getAlbumCover() {
    return albumCover;
  }

  public String getSongId() {
    return songId;
  }

  public String getSongTitle() {
    return songTitle;
  }

  public String getSongArtist() {
    return songArtist;
  }

  public long getPublishedDate() {
    return publishedDate;
  }

  public boolean isPodcast() {
    return isPodcast;
  }

  /**
   * Read and clear: returns true once after each successful switch, then false until the next one.
   */
  public boolean consumeTrackSwitch() {
    boolean isTrackSwitched = trackSwitched;
    trackSwitched = false;
    return isTrackSwitched;
  }

  /**
   * Handed to bound clients, which then call the public methods directly on the service instance.
   */
  public class LocalBinder extends Binder {
    public AudioService getService() {
      return AudioService.this;
    }
  }

  /**
   * Forwards six playback actions (play, reset, previous, next, remove notification and
   * play-pause) from notification buttons to the service as start intents, keeping the player type
   * extra. Intents without the extra, and other actions such as noneAction, are dropped.
   */
  public static class PlaybackNotificationReceiver extends BroadcastReceiver {

    public static final String playAction =
        PlaybackNotificationReceiver.class.getPackage().getName() + ".ACTION_PLAY";
    public static final String resetAction =
        PlaybackNotificationReceiver.class.getPackage().getName() + ".ACTION_RESET";
    public static final String previousAction =
        PlaybackNotificationReceiver.class.getPackage().getName() + ".ACTION_PREVIOUS";
    public static final String nextAction =
        PlaybackNotificationReceiver.class.getPackage().getName() + ".ACTION_NEXT";
    public static final String removeAction =
        PlaybackNotificationReceiver.class.getPackage().getName() + ".ACTION_REMOVE_NOTIFICATION";
    public static final String noneAction =
        PlaybackNotificationReceiver.class.getPackage().getName() + ".ACTION_NONE";
    public static final String playPauseAction = PlaybackNotificationReceiver.class.getPackage().getName() + ".ACTION_PLAY_PAUSE";
    public static final String playerTypeExtra =
        PlaybackNotificationReceiver.class.getName() + ".EXTRA_MEDIA_PLAYER_TYPE";

    /**
     * Keeps 1, 2 and 3 and maps every other value to 2.
     */
    public static int normalizePlayerType(int playerType) {
      if (playerType == 1) {
        return 1;
      } else if (playerType == 2) {
        return 2;
      } else if (playerType == 3) {
        return 3;
      }
      return 2;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (playAction.equals(action) || resetAction.equals(action)
          || previousAction.equals(action) || nextAction.equals(action)
          || removeAction.equals(action) || playPauseAction.equals(action)) {
        Logger.log(
            "onReceive(): got an intent with the ACTION_PLAYBACK_CONTROL");

        int playerType;
        // -1 is the default when the extra is missing, so only intents that carry a type are
        // forwarded.
        if ((playerType = intent.getIntExtra(PlaybackNotificationReceiver.playerTypeExtra, -1)) != -1) {
          Logger.log(
              "onReceive(): creating a new intent and sending it to the AudioService");

          Intent i = new Intent(context, AudioService.class);

          i.setAction(action);
          i.putExtra(playerTypeExtra, playerType);

          context.startService(i);
        } else {
          Logger.log(
              "onReceive(): the playerType(" + playerType + ") was incorrect, not handling intent");
        }
      }
    }
  }
}
