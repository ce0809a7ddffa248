/*
 * Receives integer event codes from native code. SuperPoweredMediaPlayer registers one through
 * nSetCallback.
 */
package mobi.evraren.err.player;

public interface SuperPoweredLoadCallback {
    public void onPlayerEventCallback(int result);
}
