/*
 * Drives the player screen for one track: it shows title, file name and cover art on a rotating
 * disc, position and duration, and sends play, stop, seek, tempo, previous/next and download
 * requests through the base class and AppModel. The current Track comes from the arguments, or
 * from the track saved in preferences when the arguments have no path. It may be replaced by the
 * service's current item on connect or resume, and is replaced on every successful media change
 * event. Otto handlers, filtered by EVENT_ID, path or download id, feed duration, position and
 * download state back into the views. The seeking flag and seekProgress are shared between the
 * seek-arc listeners and the progress handlers, so service updates do not overwrite the arc during
 * a drag.
 */
package mobi.evraren.err.fragment;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.triggertrap.seekarc.SeekArc;

import java.io.Serializable;

import app.log.Logger;
import ee.err.raadio4.R;
import mobi.evraren.err.download.DownloadItem;
import mobi.evraren.err.download.DownloadListEvent;
import mobi.evraren.err.download.DownloadProgressEvent;
import mobi.evraren.err.download.DownloadStartEvent;
import mobi.evraren.err.download.DownloadStatusEvent;
import mobi.evraren.err.model.AppModel;
import mobi.evraren.err.player.AlternativeDurationEvent;
import mobi.evraren.err.player.DurationQueryEvent;
import mobi.evraren.err.player.PlayRequest;
import mobi.evraren.err.player.PlayerEvent;
import mobi.evraren.err.player.PlayerMediaChangeEvent;
import mobi.evraren.err.player.PlayerProgressEvent;
import mobi.evraren.err.service.AudioService;
import mobi.evraren.err.util.AppPreferences;
import mobi.evraren.err.util.AppUtils;
import mobi.evraren.err.util.RotationAnimations;

public class PlayerFragment
    extends AudioServiceFragment {

    /**
     * Bundle key for the disc angle that is carried across recreation. The class-name prefix keeps
     * the key apart from keys of other classes.
     */
    private static final String STATE_DISC_ROTATION = PlayerFragment.class.getName() + ".STATE_DISC_ROTATION";
    /**
     * Tags this fragment's requests to the service and AppModel; handlers compare incoming event
     * ids against it.
     */
    private static final String EVENT_ID = PlayerFragment.class.getName() + ".EVENT_ID";
    private static final String ARG_MEDIA_TRACK = PlayerFragment.class.getName() + ".ARG_MEDIA_TRACK";

    // Views
    private View previousButton;
    private View nextButton;
    private ImageView discImage;
    private View discContainer;
    private View discLogo;
    private View positionContainer;
    private View bottomToolbar;
    private View tempoContainer;
    private View downloadButtonContainer;
    private ProgressBar downloadProgress;
    private View focusModeContainer;
    // Others
    private boolean firstStart;
    /**
     * Maximum progress of the seek arc, read from resources in onCreateView. It is the divisor
     * when arc progress becomes a media position and the multiplier in the other direction.
     */
    private int seekMaxValue;
    /**
     * Last arc progress set by the user; read on ACTION_UP to compute where playback resumes.
     */
    private int seekProgress = 0;
    /**
     * True between ACTION_DOWN and ACTION_UP on the arc; while set, onPlayerProgressEvent leaves
     * the arc and position text alone.
     */
    private boolean seeking = false;
    private TextView titleView;
    private SeekArc seekArc;
    private ImageButton playButton;
    private TextView currentPositionView;
    private TextView durationView;
    private TextView focusCurrentPosition;
    private TextView focusDuration;
    private ToggleButton tempoToggle;
    private TextView bottomInfoView;
    /**
     * Angle read from saved state in onCreate and applied to the disc in onCreateView.
     */
    private float savedRotation = 0f;
    private Track track;
    /**
     * Stays -1 until a duration event for the current path arrives; progress handlers skip -1 and
     * 0 to avoid dividing by them.
     */
    private int mediaDuration = -1;
    /**
     * Non-null only while the disc spins; the null check in startDiscSpin keeps a second animator
     * from starting.
     */
    private ObjectAnimator discAnimator;

    /**
     * Maps arc progress to a disc angle as a share of the sweep angle. For example, sweep 300,
     * progress 500 and max 1000 give 150 degrees; progress 0 or below gives 0.
     */
    private float computeRotation(int sweepAngle, int progress, int max) {
        float value = 0;

        if (progress > 0) {
            value = (((float) sweepAngle * progress) / max);
        }

        return value;
    }

    private void handleDownloadItem(final DownloadItem item) {
        // Only a download item with status 2 triggers this, and only when the track's type is not
        // 2. It repeats playCurrent with the same identifiers so that AppModel reloads the current
        // item.
        if (item != null && item.getStatus() == 2 && track != null && track.getType() != 2) {
            Logger.log("Swapping podcast stream with downloaded podcast!");
            AppModel.getInstance(this).playCurrent(EVENT_ID, track.getId(), track.getTitle(), track.getImageUrl(), track.getDownloadId(), track.autoPlay);
        }

    }

    /**
     * enabled controls whether the download button can be tapped; isDownloading is passed to
     * AppUtils to choose the progress bar style.
     */
    private void setDownloadControls(final boolean enabled, final boolean isDownloading) {
        if (downloadButtonContainer != null) {
            downloadButtonContainer.setClickable(enabled);
            downloadButtonContainer.setEnabled(enabled);
        }

        if (downloadProgress != null) {
            AppUtils.setPlayerDownloadStyle(getContext(), downloadProgress, enabled, isDownloading);
        }
    }

    private void updateViews() {
        // Counts as playing only when the service holds this track's path and has started.
        final boolean playing = isCurrentUrl(track.getPath(), EVENT_ID, false) && isStarted();

        titleView.setText(!TextUtils.isEmpty(track.getTitle()) ? track.getTitle() : getString(R.string.text_player_empty_show));
        bottomInfoView.setText(!TextUtils.isEmpty(track.getFileName()) ? track.getFileName() : getString(R.string.text_player_empty_file));

        Picasso.with(getActivity()).load(AppUtils.buildImageUrlWithSize(track.getImageUrl(), AppUtils.getDimensionPixels(getActivity(), R.dimen.play_inner_circle_diameter), -1)).placeholder(R.drawable.empty_disc).error(R.drawable.ic_placeholder).into(discImage);

        setPositionEnabled(!TextUtils.isEmpty(track.getPath()));

        previousButton.setEnabled(track.getType() != 0);
        nextButton.setEnabled(track.getType() != 0);

        tempoToggle.setEnabled(track.getType() == 2);
        updateTempoToggle();

        // Download controls start disabled here; they are enabled again only when a download event
        // for this track's download id arrives.
        setDownloadControls(false, false);

        AppModel.getInstance(this).getDownloadManager().refreshDownloads();

        setPlayIcon(playing);
        // The disc spins only while this track plays, so the spin state follows the play icon.
        if (playing) {
            startDiscSpin();
        } else {
            stopDiscSpin();
        }

        setPlayEnabled(!TextUtils.isEmpty(track.getPath()));

        // Tempo and download controls are hidden for .m3u8 playlist paths.
        if (track.getPath() != null && track.getPath().endsWith(".m3u8")) {
            tempoContainer.setVisibility(View.INVISIBLE);
            downloadButtonContainer.setVisibility(View.INVISIBLE);
        }
    }

    private void updateTempoToggle() {
        if (tempoToggle != null) {
            // Compares the service's current rate to 2f, so the toggle shows what the service
            // reports rather than what was last requested.
            tempoToggle.setChecked(getPlaybackRate(EVENT_ID) == 2f);
        }
    }

    private void startDiscSpin() {
        if (discAnimator == null) {
            // Starting from the current angle modulo 360 lets the spin continue from where the
            // disc stopped or where a drag left it; the animation covers one full turn, with 20000
            // as its duration.
            final float startValue = discContainer.getRotation() % 360f;
            discAnimator = RotationAnimations.createLinearRotation(discContainer, startValue, 360 + startValue, 20000);
            discAnimator.start();
        }
    }

    private void stopDiscSpin() {
        if (discAnimator != null) {
            // Cancelling and clearing the reference lets the next startDiscSpin create a fresh
            // animator from the current angle.
            discAnimator.cancel();
            discAnimator = null;
        }
    }

    private void recordPlayback() {
        // Sends the track's download id and path to the service before opening the url under this
        // fragment's EVENT_ID.
        updateTrackInfo(EVENT_ID, track.getDownloadId(), track.getPath());
        openUrl(EVENT_ID, track.getPath());
    }

    /**
     * Focus mode during a drag: only the focus-mode position and duration stay visible, and
     * showControls reverses every change.
     */
    private void hideControls() {
        if (focusModeContainer != null) {
            focusModeContainer.setVisibility(View.VISIBLE);
        }
        if (titleView != null) {
            titleView.setVisibility(View.INVISIBLE);
        }
        if (positionContainer != null) {
            positionContainer.setVisibility(View.INVISIBLE);
        }
        if (bottomToolbar != null) {
            bottomToolbar.setVisibility(View.INVISIBLE);
        }
        if (previousButton != null) {
            previousButton.setVisibility(View.INVISIBLE);
        }
        if (nextButton != null) {
            nextButton.setVisibility(View.INVISIBLE);
        }
    }

    private void showControls() {
        if (focusModeContainer != null) {
            focusModeContainer.setVisibility(View.INVISIBLE);
        }
        if (titleView != null) {
            titleView.setVisibility(View.VISIBLE);
        }
        if (positionContainer != null) {
            positionContainer.setVisibility(View.VISIBLE);
        }
        if (bottomToolbar != null) {
            bottomToolbar.setVisibility(View.VISIBLE);
        }
        if (previousButton != null) {
            previousButton.setVisibility(View.VISIBLE);
        }
        if (nextButton != null) {
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    private void swapToStream() {
        // Makes the same playCurrent call as handleDownloadItem; only the triggering condition
        // differs.
        Logger.log("Swapping downloaded podcast with podcast stream!");
        AppModel.getInstance(this).playCurrent(EVENT_ID, track.getId(), track.getTitle(), track.getImageUrl(), track.getDownloadId(), track.autoPlay);
    }

    /**
     * Turns arc progress into a media position, using long arithmetic because duration times
     * progress can pass the int range. For example, duration 3,600,000 and progress 1000 multiply
     * to 3,600,000,000; with seekMaxValue 1000 the result is 3,600,000. A zero duration, zero
     * progress or missing arc gives 0.
     */
    private int computeSeekPosition(int currentMediaDuration, int seekPosition) {
        int value = 0;
        if (currentMediaDuration != 0 && seekPosition != 0 && seekArc != null) {
            value = (int) ((((long) currentMediaDuration * seekPosition) / seekMaxValue));
        }
        return value;
    }

    public static PlayerFragment newInstance(Track track) {
        PlayerFragment fragment = new PlayerFragment();
        Bundle bundle = new Bundle();
        // A null track is stored as an empty track with autoplay on, so onCreate() and later code
        // never read a null track from the arguments.
        bundle.putSerializable(ARG_MEDIA_TRACK, track == null ? Track.empty(true) : track);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Called again on each duration event, so both listeners are replaced and the touch listener
     * uses the newest duration.
     */
    private void setupSeekArc(final int duration) {
        if (seekArc != null) {
            seekArc.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A disabled arc ignores touches, so no seek or focus mode starts before a
                    // duration is known.
                    if (!seekArc.isViewEnabled()) {
                        return false;
                    }
                    // On release, the arc leaves focus mode and playback restarts at the chosen
                    // position; normal tempo is restored if double tempo was on.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        seeking = false;
                        showControls();
                        playEpisode(computeSeekPosition(duration, seekProgress), track);
                        if (tempoToggle.isChecked()) {
                            setTempo(false);
                        }
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        seeking = true;
                        hideControls();
                        stopDiscSpin();
                    }
                    // Returning false leaves the touch unconsumed, so the SeekArc still handles it
                    // and moves its thumb.
                    return false;
                }
            });

            seekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {

                @Override
                public void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser) {
                    // Only user-driven changes move the disc and position text; setProgress calls
                    // from the progress handlers arrive with fromUser false.
                    if (seekProgress != progress && fromUser) {
                        seekProgress = progress;
                        // Uses the mediaDuration field, while the touch listener uses the captured
                        // duration; both callers set them to the same value.
                        setPositionText(AppUtils.formatDuration(computeSeekPosition(mediaDuration, progress)));
                        discContainer.setRotation(computeRotation(seekArc.getSweepAngle(), progress, seekMaxValue));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekArc seekArc) {
                }

                @Override
                public void onStopTrackingTouch(SeekArc seekArc) {
                }
            });
        }

        // The service gets the track info again whenever a new duration configures the arc.
        updateTrackInfo(EVENT_ID, track.getDownloadId(), track.getPath());
    }

    private void setProgress(final int progress) {
        if (downloadProgress != null) {
            downloadProgress.setProgress(progress);
        }
    }

    /**
     * Position and duration texts are written to both the normal and the focus-mode views, so
     * switching modes shows matching values.
     */
    private void setPositionText(final String text) {
        if (currentPositionView != null) {
            currentPositionView.setText(text);
        }
        if (focusCurrentPosition != null) {
            focusCurrentPosition.setText(text);
        }
    }

    private void setDurationText(final String text) {
        if (durationView != null) {
            durationView.setText(text);
        }
        if (focusDuration != null) {
            focusDuration.setText(text);
        }
    }

    /**
     * Maps the toggle state to rate 2f or 1f, then re-reads the rate into the toggle.
     */
    private void setTempo(final boolean enabled) {
        setTempo(enabled ? 2f : 1f);
        updateTempoToggle();
    }

    private void setPlayEnabled(final boolean enabled) {
        if (playButton != null) {
            playButton.setEnabled(enabled);
        }
    }

    private void setSeekEnabled(final boolean enabled) {
        if (seekArc != null) {
            seekArc.setViewEnabled(enabled);
        }
    }

    private void setPositionEnabled(final boolean enabled) {
        if (positionContainer != null) {
            positionContainer.setEnabled(enabled);
        }
    }

    private void setPlayIcon(final boolean isPlaying) {
        if (playButton != null) {
            playButton.setImageResource(!isPlaying ? R.drawable.play_button : R.drawable.ic_pause);
        }
    }

    /**
     * Only after a track switch (consumeTrackSwitch()) does this take over the track the service
     * is already playing, unless the arguments carry a real track on first start or the service
     * is on the live stream.
     */
    private void loadTrack(boolean loadTrackFromBundle) {
        if (!consumeTrackSwitch()) {
            return;
        }

        // Arguments hold the track given at creation, not the one currently shown.
        final Track bundleTrack = (Track) getArguments().getSerializable(ARG_MEDIA_TRACK);

        // a non-empty track from the arguments is kept on first start
        if (loadTrackFromBundle && bundleTrack != null && bundleTrack.getType() != 0) {
            return;
        }
        // nothing to take over when no url or only the live stream is playing
        if (TextUtils.isEmpty(getCurrentUrl()) || "https://stream.example/live/station.m3u8?short=true".equals(getCurrentUrl())) {
            return;
        }
        // The type is 1 when the service's url is HTTP and 2 otherwise. startOnConnect is false,
        // so onServiceReady does not restart a track taken from the service.
        track = new Track(AudioService.isHttpUrl(getCurrentUrl()) ? 1 : 2, getCurrentUrl(), getCurrentTitle(), getCurrentSubtitle(), getCurrentImageUrl(), getCurrentShowName(), getCurrentId(), getCurrentType(), getCurrentPosition(), false, isPodcast());
    }

    private void reportTrack(final boolean record) {
        if (track != null && !track.isMissingPath()) {
            final String url = AppUtils.getFileName(track.getPath());
            if (url != null) {
                recordPageView(AppUtils.joinPath("r4", "app", "player", track.getId(), url, "android"), record);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.player_fragment, container, false);

        titleView = (TextView) view.findViewById(R.id.text_player_title_top);
        seekArc = (SeekArc) view.findViewById(R.id.seek_arc);
        playButton = (ImageButton) view.findViewById(R.id.button_play);
        previousButton = view.findViewById(R.id.button_previous);
        nextButton = view.findViewById(R.id.button_next);
        discImage = (ImageView) view.findViewById(R.id.image_player_disc);
        discContainer = view.findViewById(R.id.container_image_player_disc);
        // Restores the angle saved in onCreate before the first spin starts.
        discContainer.setRotation(savedRotation);
        discLogo = view.findViewById(R.id.image_player_disc_logo);
        positionContainer = view.findViewById(R.id.container_position_and_duration);
        currentPositionView = (TextView) view.findViewById(R.id.text_current_position);
        durationView = (TextView) view.findViewById(R.id.text_duration);
        bottomToolbar = view.findViewById(R.id.container_bottom_toolbar);
        tempoContainer = view.findViewById(R.id.container_tempo_toggle);
        tempoToggle = (ToggleButton) view.findViewById(R.id.toggle_playback_tempo);
        bottomInfoView = (TextView) view.findViewById(R.id.text_player_bottom_information);
        downloadButtonContainer = view.findViewById(R.id.container_download_button);
        downloadProgress = (ProgressBar) view.findViewById(R.id.progress_download);
        focusModeContainer = view.findViewById(R.id.container_focus_mode_position_and_duration);
        focusCurrentPosition = (TextView) view.findViewById(R.id.text_focus_current_position);
        focusDuration = (TextView) view.findViewById(R.id.text_focus_duration);

        // Listeners
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Logger.log("playButton.onClick()");
                // An empty path shows a toast and sends nothing to the service.
                if (TextUtils.isEmpty(track.getPath())) {
                    Toast.makeText(getActivity(), R.string.toast_error_no_path_defined, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Tapping while this track plays stops it; otherwise the track starts.
                if (isCurrentUrl(track.getPath(), EVENT_ID, false) && isStarted()) {
                    stop();
                    return;
                }
                startTrack(track);
            }
        });

        tempoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle is enabled only for type 2 tracks, so other tracks get a toast
                // instead of a tempo change.
                if (!tempoToggle.isEnabled()) {
                    Toast.makeText(getActivity(), R.string.toast_error_stream_playback_tempo, Toast.LENGTH_LONG).show();
                    return;
                }
                setTempo(!tempoToggle.isChecked());
            }
        });

        downloadButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling first keeps repeated taps from queuing more downloads;
                // onDownloadStartEvent enables the button again only when the start fails.
                setDownloadControls(false, false);
                AppModel.getInstance(PlayerFragment.this).getDownloadManager().startDownload(track.getId(), track.getTitle(), track.getImageUrl(), track.getDownloadId(), track.getPath(), "", track.getFileName(), track.getSummary(), track.getDuration());
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Previous and next pass the current track's identity so AppModel can choose the
                // neighbour; both buttons are disabled for type 0 (empty) tracks.
                AppModel.getInstance(PlayerFragment.this).playPrevious(EVENT_ID, track.getId(), track.getTitle(), track.getImageUrl(), track.getDownloadId(), track.autoPlay);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppModel.getInstance(PlayerFragment.this).playNext(EVENT_ID, track.getId(), track.getTitle(), track.getImageUrl(), track.getDownloadId(), track.autoPlay);
            }
        });

        // Read here, so the arc conversions need the view to have been created.
        seekMaxValue = getResources().getInteger(R.integer.seekbar_max_value);
        return view;
    }

    @Override
    protected int getPlayerId() {
        // Type 2 tracks use player id 3 and others use 2; onPlayerEvent drops events whose player
        // type differs.
        return track.getType() == 2 ? 3 : 2;
    }

    @Override
    protected void onServiceReady() {
        Logger.log("onAudioServiceConnected");

        // The track may be replaced first, so the views and the service info below use the final
        // track.
        loadTrack(firstStart);
        updateViews();
        recordPlayback();

        // startOnConnect is cleared before starting, so a later reconnect does not start the track
        // a second time.
        if (track != null && track.startOnConnect) {
            track.startOnConnect = false;
            startTrack(track);
        } else if (track == null || track.isMissingPath() || isCurrentUrl(track.getPath(), EVENT_ID, false) || isPlaying()) {
            if (track != null) {
                isCurrentUrl(track.getPath(), EVENT_ID, false);
            }
        }
    }

    @Override
    protected void onServiceUnavailable() {
        Logger.log("onAudioServiceDisconnected");
        // Play stays disabled until the next updateViews, which enables it for tracks with a path.
        setPlayEnabled(false);
    }

    @Override
    public String getPageName() {
        return getString(R.string.title_player);
    }

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // True only when there is no saved state, so loadTrack keeps a real argument track only on
        // the first creation.
        firstStart = bundle == null;
        track = (Track) getArguments().getSerializable(ARG_MEDIA_TRACK);

        // check for a previous track
        final Track previousTrack = AppPreferences.getLastPlayerTrack(getActivity());
        // newInstance never stores a null track, so this check can read the path safely; an empty
        // argument track falls back to the last saved track.
        if (previousTrack != null && track.isMissingPath()) {
            track = previousTrack;
        }

        if (bundle != null) {
            savedRotation = bundle.getFloat(STATE_DISC_ROTATION, 0f);
        }
        reportTrack(false);
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putFloat(STATE_DISC_ROTATION, discContainer.getRotation());
    }

    @Subscribe
    public void onAlternativeDurationEvent(AlternativeDurationEvent event) {
        // Unlike onDurationQueryEvent, this does not check the event id and leaves the duration
        // text unchanged when the path does not match.
        if (track.getPath() != null && track.getPath().equals(event.getPath()) && event.getDuration() != -1) {
            setSeekEnabled(true);
            mediaDuration = event.getDuration();
            setDurationText(AppUtils.formatDuration(mediaDuration));
            setupSeekArc(mediaDuration);
        }
    }

    @Subscribe
    public void onDownloadProgressEvent(DownloadProgressEvent event) {
        if (track != null && !TextUtils.isEmpty(track.getDownloadId()) && track.getDownloadId().equals(event.getGuid())) {
            // Controls stay disabled during progress; the downloading style shows while progress
            // is below 100.
            setDownloadControls(false, event.getProgress() < 100);
            setProgress(event.getProgress());
        }
    }

    @Subscribe
    public void onDownloadQueryEvent(DownloadListEvent event) {
        if (track != null && !TextUtils.isEmpty(track.getDownloadId()) && event.getDownloads() != null) {
            final DownloadItem di = DownloadItem.findByGuid(track.getDownloadId(), event.getDownloads());
            if (di != null) {
                // The button is enabled only for status 3, and the downloading style shows only
                // for status 1. Status 3 also resets the bar to 0.
                setDownloadControls(di.getStatus() == 3, di.getStatus() == 1);
                setProgress(di.getStatus() == 3 ? 0 : di.getProgress());
                handleDownloadItem(di);
            } else {
                setDownloadControls(true, false);
                setProgress(0);
                if (track.getType() == 2) {
                    swapToStream();
                }
            }
        }
    }

    @Subscribe
    public void onDownloadStartEvent(DownloadStartEvent event) {
        if (!TextUtils.isEmpty(track.getDownloadId()) && track.getDownloadId().equals(event.getDownloadId())) {
            // Result code 0 shows the started toast and keeps the button disabled with the
            // downloading style; any other code shows the failure toast and enables the button
            // again.
            Toast.makeText(getActivity(), getString(event.getResultCode() == 0 ? R.string.toast_downloading_started : R.string.toast_starting_downloading_failed), Toast.LENGTH_SHORT).show();
            setDownloadControls(event.getResultCode() != 0, event.getResultCode() == 0);
        }
    }

    @Subscribe
    public void onDownloadStatusUpdateEvent(DownloadStatusEvent event) {
        if (!TextUtils.isEmpty(track.getDownloadId()) && track.getDownloadId().equals(event.getGuid())) {
            setDownloadControls(event.getStatus() == 3, event.getStatus() == 1);
            handleDownloadItem(event.getDownload());
        }
    }

    @Subscribe
    public void onDurationQueryEvent(DurationQueryEvent event) {
        if (EVENT_ID.equals(event.getEventId())) {
            Logger.log("onDurationQueryEvent(): " + event);
            // A matching path with a known duration enables seeking and configures the arc;
            // anything else shows a zero duration.
            if (!TextUtils.isEmpty(track.getPath()) && track.getPath().equals(event.getPath()) && event.getDuration() != -1) {
                setSeekEnabled(true);
                mediaDuration = event.getDuration();
                setDurationText(AppUtils.formatDuration(mediaDuration));
                setupSeekArc(mediaDuration);
            } else {
                setDurationText(AppUtils.formatDuration(0L));
            }
        }
    }

    @Subscribe
    public void onPlayerEvent(PlayerEvent event) {
        // Events are dropped unless they carry this fragment's EVENT_ID and match getPlayerId().
        if (!EVENT_ID.equals(event.getEventId())) {
            Logger.log("onPlayerEvent(): event is not for this handler, ignoring it, " + event);
            return;
        } else if (getPlayerId() != event.getPlayerType()) {
            Logger.log("onPlayerEvent(): event is not for this type(" + getPlayerId() + ") of player, ignoring it, " + event);
            return;
        }
        Logger.log("onPlayerEvent(), got it, but doing nothing still.");

        switch (event.getAction()) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: {
                break;
            }
            default: {
                Logger.log("onPlayerEvent():" + event);
            }
        }
    }

    @Subscribe
    public void onPlayerMediaChangeEvent(PlayerMediaChangeEvent event) {
        Logger.log("onPlayerMediaChangeEvent()");
        if (event.isSuccess()) {
            // Media changes for the live stream url leave the current track and views untouched.
            if ("https://stream.example/live/station.m3u8?short=true".equals(event.getPath())) {
                Logger.log("onPlayerMediaChangeEvent(): ignoring media event as it is for the radio");
                return;
            }

            // A different download id means a new episode, so it is reported as a new page view
            // once the track is replaced.
            final boolean newEpisode = !event.getDownloadId().equals(track.getDownloadId());
            // Player type 1 maps to track type 1 and any other player type to 2. isStarted() fills
            // startOnConnect, so a track that arrives while playing starts again on the next
            // service connect.
            track = new Track(event.getPlayerType() != 1 ? 2 : 1, event.getPath(), event.getId(), event.getTitle(), event.getImageUrl(), event.getDownloadId(), event.getFileName(), event.getSummary(), event.getDuration(), isStarted(), event.isAutoPlay());
            if (newEpisode) {
                reportTrack(true);
            }
        } else {
            Logger.log("onPlayerMediaChangeEvent(): the event failed, " + event);
        }
        // Views and service info refresh even when the event reports failure.
        updateViews();
        recordPlayback();
    }

    @Subscribe
    public void onPlayerProgressEvent(PlayerProgressEvent event) {
        // Skips updates while the user drags and until a nonzero duration is known. For example,
        // position 90,000 with seekMaxValue 1000 and duration 3,600,000 gives progress 25.
        if (track.getPath() != null && track.getPath().equals(event.getSource()) && mediaDuration != -1 && mediaDuration != 0 && seekArc != null && !seeking) {
            setPositionText(AppUtils.formatDuration(event.getPosition()));
            seekArc.setProgress((int) ((long) event.getPosition() * seekMaxValue / mediaDuration));
        }
    }

    @Subscribe
    public void onPositionQueryEvent(PlayRequest event) {
        if (EVENT_ID.equals(event.getEventId())) {
            Logger.log("onPositionQueryEvent(): " + event);
            // Without a match or a known duration, the code below resets the position text and the
            // arc to zero.
            if (!TextUtils.isEmpty(track.getPath()) && track.getPath().equals(event.getPath()) && event.getPosition() != -1) {
                setPositionText(AppUtils.formatDuration(event.getPosition()));
                if (event.getPosition() != -1 && mediaDuration != -1 && mediaDuration != 0) {
                    seekArc.setProgress((int) ((long) event.getPosition() * seekMaxValue / mediaDuration));
                    return;
                }
            }
            setPositionText(AppUtils.formatDuration(0L));
            seekArc.setProgress(0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes only with a bound service; otherwise the refresh waits for onServiceReady.
        if (isServiceBound()) {
            loadTrack(firstStart);
            updateViews();
            recordPlayback();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the spin while paused; updateViews starts it again if the track is still playing.
        if (discAnimator != null) {
            discAnimator.cancel();
            discAnimator = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Calls stop() when nothing is playing as the fragment stops; the track is saved
        // afterwards for the next launch.
        if (!isPlayingAny()) {
            stop();
        }

        // save the current track for the next launch
        AppPreferences.setLastPlayerTrack(getActivity(), track);
    }

    /**
     * Serializable track state kept in fragment arguments and in preferences. Most fields are
     * final; startOnConnect is cleared once used in onServiceReady. Type 0 marks the empty track
     * and affects which buttons are enabled.
     */
    public static class Track
        implements Serializable {

        private final int type;
        private final String path;
        private final String id;
        private final String title;
        private final String imageUrl;
        private final String downloadId;
        private final String fileName;
        private final String summary;
        private final long duration;
        private int lastPosition = 0;
        private boolean startOnConnect;
        private boolean autoPlay;

        public Track(final int type, final String path, final String id, final String title, final String imageUrl, final String downloadId, final String fileName, final String summary, final long duration, final boolean startOnConnect, final boolean autoPlay) {
            super();
            this.type = type;
            this.path = path;
            this.id = id;
            this.title = title;
            this.imageUrl = imageUrl;
            this.downloadId = downloadId;
            this.fileName = fileName;
            this.summary = summary;
            this.duration = duration;

            this.startOnConnect = startOnConnect;
            this.autoPlay = autoPlay;
        }

        public static Track empty(final boolean autoPlay) {
            // Type 0 with empty strings and duration -1; updateViews disables previous and next
            // for it, and loadTrack does not keep it as an argument track.
            return new Track(0, "", "", "", "", "", "", "", -1, false, autoPlay);
        }

        public int getType() {
            return type;
        }

        public String getPath() {
            return path;
        }

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getImageUrl() {
            // An empty url is returned as null, so callers only need to check for null.
            return !TextUtils.isEmpty(imageUrl) ? imageUrl : null;
        }

        public String getDownloadId() {
            return downloadId;
        }

        public String getFileName() {
            return fileName;
        }

        public String getSummary() {
            return summary;
        }

        public long getDuration() {
            return duration;
        }

        public boolean isMissingPath() {
            // True for a null or empty path.
            return TextUtils.isEmpty(path);
        }

        public boolean isAutoPlay() {
            return autoPlay;
        }

    }

}
