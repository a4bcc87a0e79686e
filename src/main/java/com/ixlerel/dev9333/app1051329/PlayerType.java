/*
 * A two-valued choice, STREAM or PODCAST, with no data or behaviour of its own.
 */
package com.ixlerel.dev9333.app1051329;

/**
 * How a player treats its playlist: as live or remote streams, or as podcast episodes.
 */
public enum PlayerType {
    STREAM,
    PODCAST
}
