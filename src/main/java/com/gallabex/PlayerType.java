/*
 * Declares a single constant, STREAM; no other player kind exists.
 */
package com.gallabex;

/**
 * How the player plays its tracks.
 */
public enum PlayerType {
    STREAM
}
