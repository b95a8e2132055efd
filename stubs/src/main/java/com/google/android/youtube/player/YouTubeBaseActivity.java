/*
 * Stand-in for the YouTube Android Player API's com.google.android.youtube.player
 * YouTubeBaseActivity (a renderer backed by the YouTube app, which these machines lack; the
 * library isn't served): the activity that hosts YouTubePlayerViews.
 */
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
