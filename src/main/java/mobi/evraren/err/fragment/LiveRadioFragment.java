/*
 * Drives the live stream screen: a play/pause button, a spinning disc, and the current show and
 * song titles. Playback goes through the AudioServiceFragment helpers for player 1. Results come
 * back as PlayerEvent and PlayerMediaChangeEvent on the bus, and those handlers end in
 * refreshPlayback, which sets the button icon and either spins the disc or slows it to a stop.
 * While resumed, a single-thread executor asks AppModel every 15 seconds for today's schedule and
 * the current radio content. The answers arrive as ScheduleDayEvent and CurrentSongEvent and fill
 * both the title views and the stored titles that startLiveStream sends as stream metadata.
 * Automatic playback is tried when the service connects and on every resume.
 */
package mobi.evraren.err.fragment;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.Calendar;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.log.Logger;
import ee.err.raadio4.R;
import mobi.evraren.err.activity.BaseActivity;
import mobi.evraren.err.activity.WebViewActivity;
import mobi.evraren.err.model.AppModel;
import mobi.evraren.err.model.event.CurrentSongEvent;
import mobi.evraren.err.model.event.ScheduleDayEvent;
import mobi.evraren.err.model.data.Show;
import mobi.evraren.err.player.PlayerEvent;
import mobi.evraren.err.player.PlayerMediaChangeEvent;
import mobi.evraren.err.service.AudioService;
import mobi.evraren.err.util.AppUtils;
import mobi.evraren.err.util.RotationAnimations;
import mobi.evraren.err.util.UiUtils;

public class LiveRadioFragment extends AudioServiceFragment {

    /**
     * Tag compared in onPlayerEvent so that only events meant for this screen are handled.
     */
    private static final String EVENT_ID_LIVE_RADIO = LiveRadioFragment.class.getName() + ".EVENT_ID_LIVE_RADIO";

    private static final String STATE_DISC_ROTATION_POSITION = LiveRadioFragment.class.getName() + ".STATE_DISC_ROTATION_POSITION";

    /**
     * At most one of the two spin animators is non-null: each start method cancels the other, and
     * onPause cancels both.
     */
    private ObjectAnimator clockwiseSpinAnimator;

    private ObjectAnimator decelerateSpinAnimator;

    private ImageView discImage;

    private View discContainer;

    private View discLogo;

    /**
     * Keeps a strong reference to the Picasso Target, because Picasso holds targets only weakly
     * and an unreferenced one could be collected before the image arrives.
     */
    private Target discBitmapTarget;

    private ImageView playPauseButton;

    /**
     * Created in onResume and shut down and cleared in onPause, so polling runs only while the
     * screen is resumed.
     */
    private ScheduledExecutorService pollExecutor;

    private Show currentShow;

    private TextView showTitleView;

    private TextView songTitleView;

    /**
     * Latest show and song titles, set to null when a lookup fails; startLiveStream uses them as
     * stream metadata.
     */
    private String currentShowTitle;

    private String currentSongTitle;

    /**
     * Written by the polling thread and read in onScheduleDayEvent; volatile makes the newest day
     * visible across threads.
     */
    private volatile Calendar currentScheduleDay;

    /**
     * Angle restored from saved state; it is applied to the disc only once the service is ready.
     */
    private float discRotation = 0;

    public static LiveRadioFragment newInstance() {
        return new LiveRadioFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Read here because the views do not exist yet; onServiceReady applies the value
            // later.
            discRotation = savedInstanceState.getFloat(STATE_DISC_ROTATION_POSITION, 0);
        }
        recordPageView(AppUtils.joinPath("r4", "otse", "app", "android"), false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the container's live rotation, not discRotation, so the angle at save time is what
        // survives recreation.
        outState.putFloat(STATE_DISC_ROTATION_POSITION, discContainer.getRotation());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.live_radio_fragment, container, false);

        final View imageErrLogo = rootView.findViewById(R.id.image_err_logo);
        // The logo opens a fixed page in WebViewActivity with a transition that starts from the
        // logo view.
        imageErrLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WebViewActivity.class);
                intent.putExtra(WebViewActivity.EXTRA_URL, "http://broadcaster.example/");
                startActivityWithTransition((BaseActivity) getActivity(), intent, imageErrLogo);
            }
        });

        discContainer = rootView.findViewById(R.id.container_image_radio_disc);
        discImage = (ImageView) rootView.findViewById(R.id.image_radio_disc);
        discLogo = rootView.findViewById(R.id.image_radio_disc_logo);

        playPauseButton = (ImageView) rootView.findViewById(R.id.image_play_pause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When isCurrentUrl returns false, the stream is started. When it returns true, a
                // tap while preparing is ignored, a tap while playing pauses, and any other tap
                // starts the stream.
                final boolean canControlPlayback = isCurrentUrl("https://stream.example/live/station.m3u8?short=true", EVENT_ID_LIVE_RADIO, true);
                if (canControlPlayback) {
                    if (isPreparing()) {
                        Logger.log("onClick(): media is being prepared");
                    } else if (isPlaying()) {
                        pause();
                    } else {
                        startLiveStream();
                    }
                } else {
                    startLiveStream();
                }
            }
        });

        showTitleView = (TextView) rootView.findViewById(R.id.text_current_show);
        songTitleView = (TextView) rootView.findViewById(R.id.text_current_song);

        return rootView;
    }

    private void updateDiscImage(final Show show) {
        // Constant comparison of station identifiers; disables the artwork here
        if (!"raadio2".equals("r4")) {
            return;
        }
        // A null show, or one equal to currentShow, leaves the disc as is, so repeated polls
        // returning the same show do not reload the image.
        if (show == null || (currentShow != null && show.equals(currentShow))) {
            return;
        }
        currentShow = show;
        // The image is requested at the pixel size of the inner play circle.
        final int size = AppUtils.getDimensionPixels(getActivity(), R.dimen.play_inner_circle_diameter);
        final String imgUrl = AppUtils.getShowImageUrl(show, size, -1);
        Logger.log("updateDiscImageIfNeeded()2, imgUrl: " + imgUrl);
        Picasso.with(getActivity())
                .load(imgUrl)
                .placeholder(R.drawable.img_radio)
                .error(R.drawable.img_radio)
                .into(discBitmapTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        Logger.log("updateDiscImageIfNeeded().onBitmapLoaded()");
                        if (getActivity() != null && "raadio2".equals("r4") && discImage != null) {
                            if (discLogo == null) {
                                return;
                            }
                            // The bitmap is turned grayscale and then tinted with the main color
                            // in SCREEN mode, and the logo is shown on top of it.
                            discImage.setImageDrawable(UiUtils.tintBitmap(getActivity(),
                                    ContextCompat.getColor(getActivity(), R.color.main),
                                    UiUtils.toGrayscale(bitmap), PorterDuff.Mode.SCREEN));
                            discLogo.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        Logger.log("updateDiscImageIfNeeded().onBitmapFailed()");
                        // The failure and placeholder paths both show the fallback drawable and
                        // hide the logo.
                        if (errorDrawable != null && getActivity() != null && discImage != null && discLogo != null) {
                            discImage.setImageDrawable(errorDrawable);
                            discLogo.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        Logger.log("updateDiscImageIfNeeded().onPrepareLoad()");
                        if (placeHolderDrawable != null && getActivity() != null && discImage != null && discLogo != null) {
                            discImage.setImageDrawable(placeHolderDrawable);
                            discLogo.setVisibility(View.GONE);
                        }
                    }
                });
    }

    private void startDiscRotation() {
        if (decelerateSpinAnimator != null) {
            decelerateSpinAnimator.cancel();
            decelerateSpinAnimator = null;
        }
        // Creating the animator only when none exists means repeated refreshes do not restart the
        // spin.
        if (clockwiseSpinAnimator == null) {
            // Taking the rotation modulo 360 keeps the angle within one turn. For example, 400
            // becomes 40, and the disc then turns linearly from 40 to 400 degrees over 20 seconds.
            final float start = discContainer.getRotation() % 360;
            clockwiseSpinAnimator = RotationAnimations.createLinearRotation(discContainer, start, start + 360, 20000L);
            clockwiseSpinAnimator.start();
        }
    }

    private void decelerateDiscRotation() {
        if (clockwiseSpinAnimator != null) {
            clockwiseSpinAnimator.cancel();
            clockwiseSpinAnimator = null;
        }
        if (decelerateSpinAnimator == null) {
            final float start = discContainer.getRotation() % 360;
            final float end = 0;
            // The slowdown lasts 3000 ms times start/360. At 90 degrees the ratio is 4, giving 750
            // ms; at 270 degrees it is 2250 ms; at 0 the ratio is infinite and the duration is 0.
            final float ratio = 360 / start;
            decelerateSpinAnimator = RotationAnimations.createDecelerateRotation(discContainer, start, end, (long) (3000.0f / ratio));
            decelerateSpinAnimator.start();
        }
    }

    /**
     * Auto-play needs a bound service, no preparation in progress, no player playing anything, and
     * the player of type 3 not started.
     */
    private boolean canAutoPlay() {
        return isServiceBound()
                && !isPreparing()
                && !isPlayingAny()
                && !isStarted(3);
    }

    private void refreshPlayback() {
        // isPlaying is consulted only when isCurrentUrl returns true. Otherwise the screen shows
        // stopped.
        final boolean playing = isCurrentUrl("https://stream.example/live/station.m3u8?short=true", EVENT_ID_LIVE_RADIO, true) && isPlaying();
        // The stop icon shows while this stream plays and the play icon otherwise; the disc
        // follows the same flag.
        updatePlayButtonIcon(playing);
        if (playing) {
            startDiscRotation();
        } else {
            decelerateDiscRotation();
        }
    }

    private void startLiveStream() {
        // When the show title is non-empty it becomes the main metadata line and the song the
        // second. Otherwise the song is the main line and the second is null. For example, show
        // "Morning" and song "X" give "Morning"/"X"; an empty show gives "X"/null.
        playPodcast(
                getPlayerId(),
                AudioService.getEventId(),
                "https://stream.example/live/station.m3u8?short=true",
                null,
                getString(R.string.app_name),
                null,
                null,
                !TextUtils.isEmpty(currentShowTitle) ? currentShowTitle : currentSongTitle,
                !TextUtils.isEmpty(currentShowTitle) ? currentSongTitle : null,
                -1L,
                false,
                true);
    }

    private void onPlaySourceResult(boolean success, String source) {
        Logger.log("onPlay() called for source " + source + ", success " + success);
        refreshPlayback();
    }

    private void onStopSourceResult(boolean success, String source) {
        Logger.log("onStop() called for source " + source + ", success " + success);
        refreshPlayback();
    }

    private void onPlayerError(boolean exitIfFailure, String source) {
        Logger.log("onError() called for source " + source);
        // The flag comes from the event's success value, so the toast appears only when that value
        // is true.
        if (exitIfFailure) {
            Toast.makeText(getActivity(), R.string.toast_error_player_action_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void startAutoPlayback(String callerId) {
        // Also requires the button to exist, meaning the view has been created, and the current
        // player not to be playing.
        if (canAutoPlay() && playPauseButton != null && !isPlaying()) {
            Logger.log("Start automatic playback: " + callerId);
            startLiveStream();
        }
    }

    private void setPlayButtonEnabled(boolean enabled) {
        // The button is disabled while the service is unbound and re-enabled in onServiceReady.
        playPauseButton.setEnabled(enabled);
    }

    private void updatePlayButtonIcon(boolean playing) {
        if (playPauseButton != null) {
            playPauseButton.setImageResource(playing ? R.drawable.ic_stop : R.drawable.play_button);
        }
    }

    @Override
    protected int getPlayerId() {
        // Player 1: startLiveStream plays on it, and onPlayerEvent drops events from any other
        // player type.
        return 1;
    }

    @Override
    protected void onServiceReady() {
        Logger.log("onAudioServiceConnected()");
        if (discContainer != null) {
            // The saved angle is applied before refreshPlayback, so the spin or slowdown continues
            // from where it was.
            discContainer.setRotation(discRotation);
        }
        refreshPlayback();
        setPlayButtonEnabled(true);
        // Auto-play is tried only after the button is enabled and the playback state is refreshed.
        startAutoPlayback("onAudioServiceConnected");
    }

    @Override
    protected void onServiceUnavailable() {
        Logger.log("onAudioServiceDisconnected()");
        setPlayButtonEnabled(false);
    }

    @Override
    public String getPageName() {
        return getString(R.string.app_name);
    }

    @Subscribe
    public void onCurrentSongEvent(CurrentSongEvent event) {
        Logger.log("onCurrentSongEvent(): " + event);
        if (event.isSuccess()) {
            if (songTitleView != null) {
                // The stored title is updated together with the view, but only while the view
                // exists.
                songTitleView.setText(currentSongTitle = event.getSong());
            }
        } else {
            if (songTitleView != null) {
                songTitleView.setText(currentSongTitle = null);
            }
        }
    }

    @Subscribe
    public void onPlayerEvent(PlayerEvent event) {
        // Two filters apply: the event id must match this screen's tag, and the player type must
        // match getPlayerId.
        if (!EVENT_ID_LIVE_RADIO.equals(event.getEventId())) {
            Logger.log("onPlayerEvent(): the event is not for this subscriber, ignoring it");
            return;
        }
        if (getPlayerId() != event.getPlayerType()) {
            Logger.log("onPlayerEvent(): the event is from the player that we are not interested in, ignoring it");
            return;
        }
        Logger.log("onPlayerEvent(): " + event);
        // Only actions 2 (play result), 4 (stop result) and 8 (error) change anything; 1, 5 and 7
        // are ignored on purpose, and any other action is logged.
        switch (event.getAction()) {
            case 1:
                break;
            case 2:
                onPlaySourceResult(event.isSuccess(), event.getSource());
                break;
            case 4:
                onStopSourceResult(event.isSuccess(), event.getSource());
                break;
            case 8:
                onPlayerError(event.isSuccess(), event.getSource());
                break;
            case 5:
            case 7:
                break;
            default:
                Logger.log("onPlayerEvent(): unknown action received, doing nothing");
                break;
        }
    }

    @Subscribe
    public void onPlayerMediaChangeEvent(PlayerMediaChangeEvent event) {
        Logger.log("onPlayerMediaChangeEvent()");
        refreshPlayback();
    }

    @Subscribe
    public void onScheduleDayEvent(ScheduleDayEvent event) {
        // The day is null until the first poll runs, so schedule events that arrive earlier are
        // ignored.
        if (currentScheduleDay == null) {
            return;
        }
        // Only responses for the day last requested are applied; answers for other days leave the
        // title untouched.
        final boolean isSame = AppUtils.isSameDay(event.getDay(), currentScheduleDay);
        if (isSame) {
            if (event.isSuccess()) {
                final Show show = event.getShow();
                if (show != null) {
                    if (showTitleView != null) {
                        showTitleView.setText(currentShowTitle = show.getHeader());
                    }
                    updateDiscImage(show);
                } else if (showTitleView != null) {
                    // A successful response without a show clears the title; a failed response
                    // clears it too.
                    showTitleView.setText(currentShowTitle = null);
                }
            } else if (showTitleView != null) {
                showTitleView.setText(currentShowTitle = null);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new executor is created on each resume. Its first run is immediate, and it repeats
        // every 15 seconds on a background thread. currentScheduleDay is assigned before each
        // request so the matching response passes the day check.
        pollExecutor = Executors.newSingleThreadScheduledExecutor();
        pollExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                Logger.log("run(): Polling for current show and song");
                AppModel.getInstance(LiveRadioFragment.this)
                        .requestScheduleForDay(currentScheduleDay = Calendar.getInstance());
                AppModel.getInstance(LiveRadioFragment.this).requestRadioContent();
            }
        }, 0, 15, TimeUnit.SECONDS);
        // Refreshes only when bound; otherwise onServiceReady refreshes once the connection
        // arrives.
        if (isServiceBound()) {
            refreshPlayback();
        }
        startAutoPlayback("onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        // shutdownNow stops the polling while paused. Both animators are cancelled and cleared so
        // refreshPlayback can create fresh ones after resume.
        pollExecutor.shutdownNow();
        pollExecutor = null;
        if (clockwiseSpinAnimator != null) {
            clockwiseSpinAnimator.cancel();
            clockwiseSpinAnimator = null;
        }
        if (decelerateSpinAnimator != null) {
            decelerateSpinAnimator.cancel();
            decelerateSpinAnimator = null;
        }
    }

}
