/*
 * Single-value enum naming the one way the player gets audio.
 */
package com.Lannevio.top.music;

/**
 * How the player gets its audio; the PLAYER_TYPE extra carries its ordinal.
 */
public enum PlayerType {
    STREAM
}
