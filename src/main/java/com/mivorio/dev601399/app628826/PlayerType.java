/*
 * A single-valued enum; PodcastPreferences returns STREAM for every context.
 */
package com.mivorio.dev601399.app628826;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
