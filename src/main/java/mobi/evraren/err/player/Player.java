/*
 * Declares the player contract: set a source, transport commands and state queries. Most calls
 * take a sender tag, passed through to the events they produce, and an hls flag that picks the
 * live-stream slot or the on-demand slot.
 */
package mobi.evraren.err.player;

import de.app.core.Marker;

public interface Player extends Marker {
    void setSource(String sender, String url);

    void seekTo(String sender, String url, int msec, boolean hls);

    void start(String sender, boolean hls);

    void killPlayer();

    void reset(String sender, boolean seekBack, boolean hls);

    boolean isPrepared(boolean hls);

    void pause(String sender, boolean hls);

    boolean isPlaying();

    boolean isStarted(boolean hls);

    void stop(String sender, boolean hls);

    boolean isLive();

    boolean isPreparing(boolean hls);

    float getPlaybackRate();

    int getDuration(boolean hls);

    void resetPosition(String sender, boolean finish);

    String getUrl(String sender, boolean hls);

    void onBackground();

    void onForeground();

    boolean isCurrent(String url, boolean hls);

    int getPosition(String url, boolean hls);

    boolean isSeekable(String url, boolean hls);
}
