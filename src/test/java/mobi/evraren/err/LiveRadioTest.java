/*
 * Exercises the live stream from the screen, the notification, media keys and audio interruptions,
 * checking each outcome through the service's isPlaying(1), the play button's drawable and the
 * posted notification. openPlaying opens MainActivity with no target and waits until the button
 * shows the stop icon, which marks playback already running; every test starts there. SHOWS and
 * STARTS give the show expected for the current hour.
 */
package mobi.evraren.err;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import ee.err.raadio4.R;
import mobi.evraren.err.activity.MainActivity;
import mobi.evraren.err.host.AppTest;
import mobi.evraren.err.host.Host;
import mobi.evraren.err.player.MediaButtonReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3, 4, 15, 16 and 17: live radio, now on air, the notification, media keys, interruptions. */
public class LiveRadioTest extends AppTest {

    /**
     * Parallel arrays: STARTS[i] is the hour at which SHOWS[i] begins, in ascending order, which
     * the lookup in the on-air test relies on.
     */
    private static final String[] SHOWS = {"Night Music", "Morning Show", "Day Talk", "Afternoon Hits", "Evening Jazz"};
    private static final int[] STARTS = {0, 6, 10, 14, 18};

    private MainActivity main;

    private MainActivity openPlaying() {
        main = openMain(null);
        assertTrue(Host.await(() -> icon() == R.drawable.ic_stop));
        return main;
    }

    /**
     * Reads which drawable resource the play/pause image was built from, through its Robolectric
     * shadow.
     */
    private int icon() {
        return shadowOf(((ImageView) main.findViewById(R.id.image_play_pause)).getDrawable()).getCreatedFromResId();
    }

    private boolean playing() {
        return service.get().isPlaying(1);
    }

    /**
     * Returns the notification posted under the id 12450, or null when none is showing.
     */
    private Notification notification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(12450);
    }

    /**
     * A tap toggles: the stop icon while playing, play_button once stopped, then the stop icon
     * again.
     */
    @Test
    public void liveRadioAutoPlaysAndATapStopsIt() {
        openPlaying();
        assertTrue(playing());
        click(main, R.id.image_play_pause);
        assertTrue(Host.await(() -> icon() == R.drawable.play_button));
        assertFalse(playing());
        click(main, R.id.image_play_pause);
        assertTrue(Host.await(() -> icon() == R.drawable.ic_stop && playing()));
    }

    @Test
    public void showAndSongOnAirAreShownOnScreenAndInTheNotification() {
        openPlaying();
        // Keeps the last show whose start hour is not after now; at 15:00 the loop matches 0, 6,
        // 10 and 14 and ends on Afternoon Hits, while at 05:00 only 0 matches, giving Night Music.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String expected = SHOWS[0];
        for (int i = 0; i < STARTS.length; i++) {
            if (hour >= STARTS[i]) {
                expected = SHOWS[i];
            }
        }
        TextView show = (TextView) main.findViewById(R.id.text_current_show);
        TextView song = (TextView) main.findViewById(R.id.text_current_song);
        // A final copy for the lambdas, since expected is reassigned in the loop.
        String title = expected;
        // The song line only has to contain " - ", as its exact text is not fixed here.
        assertTrue(Host.await(() -> title.equals(show.getText().toString()) && song.getText().toString().contains(" - ")));
        // The notification's text must carry the show, its sub text the same dashed song form, and
        // its title the app name.
        assertTrue(Host.await(() -> notification() != null
                && title.equals(String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT)))
                && String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_SUB_TEXT)).contains(" - ")));
        assertEquals(main.getString(R.string.app_name), notification().extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void notificationPausesPlaysAndOpensTheLiveScreen() throws Exception {
        openPlaying();
        // Waits for three actions; index 1 is the pause/play action, whose title flips after each
        // send.
        assertTrue(Host.await(() -> notification() != null && notification().actions.length == 3));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.text_pause), notification().actions[1].title);
        notification().actions[1].actionIntent.send();
        // Sending only queues the PendingIntent; Host.idle and deliverToService are both needed
        // before the playing state changes.
        Host.idle();
        deliverToService();
        assertTrue(Host.await(() -> !playing()));
        assertTrue(Host.await(() -> notification().actions[1].title.equals(main.getString(R.string.text_play))));
        notification().actions[1].actionIntent.send();
        Host.idle();
        deliverToService();
        assertTrue(Host.await(this::playing));

        // Tapping the notification body must open MainActivity on the live radio fragment.
        Intent tap = shadowOf(notification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.getLiveRadioTag(), tap.getStringExtra(MainActivity.EXTRA_SELECTED_FRAGMENT));

        // Dismissing the notification stops playback and removes it, so notification() returns
        // null.
        notification().deleteIntent.send();
        Host.idle();
        deliverToService();
        assertFalse(playing());
        assertEquals(null, notification());
    }

    @Test
    public void headsetKeysPauseAndPlay() {
        openPlaying();
        mediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertTrue(Host.await(() -> !playing()));
        // The headset hook resumes after the pause, so it acts as a toggle.
        mediaKey(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(Host.await(this::playing));
    }

    /**
     * Sends a key-down event straight to MediaButtonReceiver, then flushes the looper and passes
     * the result on to the service.
     */
    private void mediaKey(int keyCode) {
        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        new MediaButtonReceiver().onReceive(RuntimeEnvironment.getApplication(), key);
        Host.idle();
        deliverToService();
    }

    @Test
    public void headsetUnplugPausesAndFocusLossStopsUntilRegained() {
        openPlaying();
        // Both the noisy broadcast and a Bluetooth disconnect must pause; a tap resumes after
        // each.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertTrue(Host.await(() -> !playing()));
        click(main, R.id.image_play_pause);
        assertTrue(Host.await(this::playing));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_ACL_DISCONNECTED));
        assertTrue(Host.await(() -> !playing()));
        click(main, R.id.image_play_pause);
        assertTrue(Host.await(this::playing));

        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Takes the focus listener from the app's last focus request so focus changes can be fed
        // to it directly.
        ShadowAudioManager.AudioFocusRequest focus = shadowOf(audio).getLastAudioFocusRequest();
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(Host.await(() -> !playing()));
        // the end of a call counts as regaining the focus
        android.telephony.TelephonyManager phone = (android.telephony.TelephonyManager) RuntimeEnvironment
                .getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(android.telephony.TelephonyManager.CALL_STATE_IDLE);
        assertTrue(Host.await(this::playing));

        // Ducking: from volume 10, a can-duck loss sets the volume to 20 percent of the maximum,
        // truncated, so a maximum of 15 gives 3; regaining focus, after 200 ms of looper time,
        // restores 10.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals((int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.2f),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        org.robolectric.shadows.ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(10, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // A permanent loss stops playback and a later gain does not restart it, unlike the
        // transient case above.
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertTrue(Host.await(() -> !playing()));
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        Host.idle();
        assertFalse(playing());
    }

    /**
     * The service's private scheduler, read by reflection, must be running while playing and shut
     * down once the service is destroyed.
     */
    @Test
    public void radioInfoPollingEndsWithTheService() throws Exception {
        openPlaying();
        java.lang.reflect.Field field = service.get().getClass().getDeclaredField("scheduler");
        field.setAccessible(true);
        java.util.concurrent.ExecutorService poller = (java.util.concurrent.ExecutorService) field.get(service.get());
        assertFalse(poller.isShutdown());
        service.destroy();
        assertTrue(poller.isShutdown());
    }

    /**
     * Sends the network-loss action straight to onStartCommand; while playing this must show the
     * network error toast.
     */
    @Test
    public void networkLossWhilePlayingShowsAToast() {
        openPlaying();
        service.get().onStartCommand(new Intent("mobi.evraren.err.service.ACTION_NETWORK_LOSS"), 0, 1);
        assertEquals(main.getString(R.string.toast_error_network), ShadowToast.getTextOfLatestToast());
    }
}
