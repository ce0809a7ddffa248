/*
 * Extends Player with a tempo setter, which SuperPoweredMediaPlayer forwards to its native engine.
 */
package mobi.evraren.err.player;

public interface TempoControl extends Player {
    void setTempo(float tempo);
}
