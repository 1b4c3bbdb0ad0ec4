package com.ixlerel.dev14664.app790259;

/**
 * How the player screens play their tracks.
 */
public enum PlayerType {
    /**
     * The only constant, so valueOf with any other name throws IllegalArgumentException.
     */
    STREAM
}
