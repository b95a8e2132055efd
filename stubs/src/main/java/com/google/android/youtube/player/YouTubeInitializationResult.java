/*
 * Stand-in for the YouTube Android Player API's YouTubeInitializationResult (the library isn't
 * served).
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS, SERVICE_MISSING, DEVELOPER_KEY_INVALID, NETWORK_ERROR, INTERNAL_ERROR
}
