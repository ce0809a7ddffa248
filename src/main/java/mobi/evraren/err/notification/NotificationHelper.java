/*
 * Builds and posts a media-style playback notification with title, artist, album, artwork and
 * previous, play/pause and next buttons. The Service overload makes the service a foreground
 * service, and the Context overload posts or updates an ordinary notification; both go through
 * postNotification. postNotification trims the text and compares it with the last values kept in
 * static fields, returning early when nothing changed. Otherwise it records the new values and
 * builds the notification on one background thread. stopNotification leaves the foreground and
 * clears the recorded values, so the next update is rebuilt even with unchanged metadata.
 */
package mobi.evraren.err.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import ee.err.raadio4.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import mobi.evraren.err.activity.MainActivity;
import mobi.evraren.err.player.MediaButtonReceiver;
import mobi.evraren.err.service.AudioService;

public class NotificationHelper {
    /**
     * A single worker thread runs builds one at a time in submission order, so a later update is
     * never overwritten by an earlier one finishing late.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * The last shown values. Null means nothing is remembered, which makes the skip check in
     * postNotification fail and forces a rebuild.
     */
    private static String sLastTitle;
    private static String sLastArtist;
    private static String sLastAlbum;
    private static Bitmap sLastArtwork;

    /**
     * Null becomes "" so the equality checks and the builder never see null; for example " Song "
     * becomes "Song".
     */
    private static String normalize(String text) {
        return (text != null ? text : "").trim();
    }

    /**
     * Passes true for both the foreground and fresh flags, so this path never skips and always
     * ends in startForeground.
     */
    public static void showNotification(final Service context, final int pendingKeyCode, final String mediaUrl, String title, String artist, String album, Bitmap artwork, final boolean isPlaying, final boolean isTrackChangeEnabled) {
        postNotification(context, pendingKeyCode, mediaUrl, title, artist, album, artwork, isPlaying, isTrackChangeEnabled, true, true);
    }

    /**
     * Clearing the state here is what lets the next call after a stop rebuild, because the skip
     * check needs non-null remembered values.
     */
    public static void stopNotification(Service context, boolean removeNotification) {
        context.stopForeground(removeNotification);
        rememberState(null, null, null, null);
    }

    /**
     * Not foreground. With isFreshNotification false, a call whose metadata matches the last shown
     * values is dropped.
     */
    public static void showNotification(final Context context, final int pendingKeyCode, final String mediaUrl, String title, String artist, String album, Bitmap artwork, final boolean isPlaying, final boolean isTrackChangeEnabled, boolean isFreshNotification) {
        postNotification(context, pendingKeyCode, mediaUrl, title, artist, album, artwork, isPlaying, isTrackChangeEnabled, false, isFreshNotification);
    }

    private static void postNotification(final Context context, final int pendingKeyCode, final String mediaUrl, String title, String artist, String album, final Bitmap artwork, final boolean isPlaying, final boolean isTrackChangeEnabled, final boolean isForegroundNotification, boolean isFreshNotification) {
        final String trimmedTitle = normalize(title);
        final String trimmedArtist = normalize(artist);
        final String trimmedAlbum = normalize(album);

        // Skips only when the text matches and the artwork either is the same object or neither
        // the old nor the new artwork is AudioService.coverArt. For example, stored A and new B
        // (both plain bitmaps) skip, but stored A and new coverArt rebuild. A null remembered
        // artwork always rebuilds.
        if (!isFreshNotification && !isForegroundNotification && (sLastTitle != null && sLastTitle.equals(trimmedTitle) && sLastArtist != null && sLastArtist.equals(trimmedArtist) && sLastAlbum != null && sLastAlbum.equals(trimmedAlbum) && sLastArtwork != null && (sLastArtwork == artwork || (sLastArtwork != AudioService.coverArt && artwork != AudioService.coverArt)))) {
            // Skip as notification is up-to-date and no new information available
            return;
        }

        // store new values
        rememberState(trimmedTitle, trimmedArtist, trimmedAlbum, artwork);

        // State was recorded on the calling thread before queuing, so an identical call arriving
        // before this runs is already skipped.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // set key code for notification
                MediaButtonReceiver.setPendingKeyCode(pendingKeyCode);

                // build notification
                final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder notificationBuilder;

                // Android O and later needs a channel. Creating it on every build with the same id
                // does not add a duplicate channel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    final NotificationChannel notificationChannel = new NotificationChannel("ee.err.raadio4", "Player Controls", NotificationManager.IMPORTANCE_LOW);
                    notificationChannel.enableLights(false);
                    notificationChannel.enableVibration(false);
                    notificationManager.createNotificationChannel(notificationChannel);
                    notificationBuilder = new NotificationCompat.Builder(context, "ee.err.raadio4");
                } else {
                    notificationBuilder = new NotificationCompat.Builder(context);
                }

                notificationBuilder.setSmallIcon(R.drawable.ic__notif);
                final android.support.v4.media.app.NotificationCompat.MediaStyle mediaStyle = new android.support.v4.media.app.NotificationCompat.MediaStyle();
                // Indices 0, 1 and 2 are the three actions added below in the order previous,
                // play/pause, next. Reordering the addAction calls changes the compact view.
                mediaStyle.setShowActionsInCompactView(0, 1, 2);
                mediaStyle.setShowCancelButton(true);
                notificationBuilder.setStyle(mediaStyle);

                // notification title
                notificationBuilder.setContentTitle(trimmedTitle);

                // notification description
                notificationBuilder.setContentText(trimmedArtist);

                // notification sub description
                notificationBuilder.setSubText(trimmedAlbum);

                // notification artwork
                if (artwork != null) {
                    notificationBuilder.setLargeIcon(artwork);
                }

                notificationBuilder.setWhen(0L);

                // click action
                final Intent clickIntent = new Intent(context, MainActivity.class);
                clickIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                // swipe action
                final Intent deleteIntent = new Intent(context, AudioService.PlaybackNotificationReceiver.class);
                deleteIntent.setAction(AudioService.PlaybackNotificationReceiver.removeAction);
                deleteIntent.putExtra(AudioService.PlaybackNotificationReceiver.playerTypeExtra, pendingKeyCode);
                final PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, 1451, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                // The same broadcast serves both the style's cancel button and swipe-to-dismiss.
                mediaStyle.setCancelButtonIntent(deletePendingIntent);
                notificationBuilder.setDeleteIntent(deletePendingIntent);

                // click action
                clickIntent.putExtra(MainActivity.EXTRA_SELECTED_FRAGMENT, "https://stream.example/live/station.m3u8?short=true".equals(mediaUrl) ? MainActivity.getLiveRadioTag() : MainActivity.getPlayerTag());
                // The fragment extra is the live-radio tag only when mediaUrl equals the fixed
                // live stream URL; any other URL, including null, gets the player tag.
                notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 100, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT));

                // previous action
                final Intent previousIntent = new Intent(context, AudioService.PlaybackNotificationReceiver.class);
                // With track change off, the button sends noneAction and shows the disabled icon.
                previousIntent.setAction(isTrackChangeEnabled ? AudioService.PlaybackNotificationReceiver.previousAction : AudioService.PlaybackNotificationReceiver.noneAction);
                previousIntent.putExtra(AudioService.PlaybackNotificationReceiver.playerTypeExtra, pendingKeyCode);
                // All broadcasts share request code 1451 but differ in action, so each gets its
                // own PendingIntent. FLAG_UPDATE_CURRENT refreshes the playerTypeExtra, which is
                // not part of that matching.
                final PendingIntent previousPendingIntent = PendingIntent.getBroadcast(context, 1451, previousIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.addAction(isTrackChangeEnabled ? R.drawable.ic_notif_previous : R.drawable.ic_notif_previous_disabled, context.getString(R.string.text_previous), previousPendingIntent);

                // play pause action
                final Intent playPauseIntent = new Intent(context, AudioService.PlaybackNotificationReceiver.class);
                // While playing, the middle button shows pause and sends resetAction; otherwise it
                // shows play and sends playAction.
                playPauseIntent.setAction(isPlaying ? AudioService.PlaybackNotificationReceiver.resetAction : AudioService.PlaybackNotificationReceiver.playAction);
                playPauseIntent.putExtra(AudioService.PlaybackNotificationReceiver.playerTypeExtra, pendingKeyCode);
                final PendingIntent playPausePendingIntent = PendingIntent.getBroadcast(context, 1451, playPauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.addAction(isPlaying ? R.drawable.ic_notif_pause : R.drawable.ic_notif_play, context.getString(isPlaying ? R.string.text_pause : R.string.text_play), playPausePendingIntent);

                // next action
                final Intent nextIntent = new Intent(context, AudioService.PlaybackNotificationReceiver.class);
                nextIntent.setAction(isTrackChangeEnabled ? AudioService.PlaybackNotificationReceiver.nextAction : AudioService.PlaybackNotificationReceiver.noneAction);
                nextIntent.putExtra(AudioService.PlaybackNotificationReceiver.playerTypeExtra, pendingKeyCode);
                final PendingIntent nextPendingIntent = PendingIntent.getBroadcast(context, 1451, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.addAction(isTrackChangeEnabled ? R.drawable.ic_notif_next : R.drawable.ic_notif_next_disabled, context.getString(R.string.text_next), nextPendingIntent);

                final Notification notification = notificationBuilder.build();

                // The cast works because only the Service overload passes true. Both branches use
                // id 12450, so they replace the same notification.
                if (isForegroundNotification) {
                    // show notification
                    ((Service) context).startForeground(12450, notification);
                } else {
                    notificationManager.notify(12450, notification);
                }
            }
        });
    }

    /**
     * Called with all nulls by stopNotification to forget the shown state.
     */
    private static void rememberState(String sTitle, String sArtist, String sAlbum, Bitmap bitmap) {
        sLastTitle = sTitle;
        sLastArtist = sArtist;
        sLastAlbum = sAlbum;
        sLastArtwork = bitmap;
    }
}
