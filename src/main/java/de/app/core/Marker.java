package de.app.core;

/**
 * Marks the players; Tag and NoOpTag are the markers they keep as constants.
 */
public interface Marker {

    /**
     * These are empty marker types. A NoOpTag is also a Tag, so it fits wherever a Tag is
     * expected.
     */
    interface Tag {
    }

    interface NoOpTag extends Tag {
    }
}
