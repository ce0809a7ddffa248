/*
 * Turns hardware media-button presses into playback broadcasts. It handles only
 * ACTION_MEDIA_BUTTON intents whose key event is a key-down. It maps the key code to one of five
 * PlaybackNotificationReceiver actions and sends an explicit broadcast that carries pendingKeyCode
 * as the player-type extra. Unmapped keys are logged and dropped. setPendingKeyCode must be called
 * before presses arrive for the extra to be anything but -1.
 */
package mobi.evraren.err.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import app.log.Logger;

import mobi.evraren.err.service.AudioService;

public class MediaButtonReceiver extends BroadcastReceiver {
    /*
    Catches media button events and forwards them as broadcasts to
    AudioService.PlaybackNotificationReceiver, which handles the playback action.
    */

    private static int pendingKeyCode = -1;

    public static void setPendingKeyCode(int pendingKeyCode) {
        MediaButtonReceiver.pendingKeyCode = pendingKeyCode;
    }

    private void sendPlaybackBroadcast(Context context, String actionType) {
        Intent intent = new Intent(context, AudioService.PlaybackNotificationReceiver.class);
        intent.setAction(actionType);
        intent.putExtra(AudioService.PlaybackNotificationReceiver.playerTypeExtra, pendingKeyCode);
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            // Intents without a key event are ignored.
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (keyEvent == null) {
                return;
            }

            // Filtering to key-down sends one broadcast per press, instead of one for the press
            // and another for the release.
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
                return;
            }

            String actionType;

            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    actionType = AudioService.PlaybackNotificationReceiver.playAction;
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                // Both stop and pause map to the reset action, not to a pause action.
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    actionType = AudioService.PlaybackNotificationReceiver.resetAction;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                // The single headset button toggles playback, the same as play/pause.
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    actionType = AudioService.PlaybackNotificationReceiver.playPauseAction;
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
                case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
                    actionType = AudioService.PlaybackNotificationReceiver.previousAction;
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
                case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
                    actionType = AudioService.PlaybackNotificationReceiver.nextAction;
                    break;
                // No broadcast is sent for other keys.
                default:
                    Logger.log("onReceive(): got a keycode(" + keyEvent.getKeyCode() + ") that we don't want to handle");
                    return;
            }

            sendPlaybackBroadcast(context, actionType);
        }
    }
}
