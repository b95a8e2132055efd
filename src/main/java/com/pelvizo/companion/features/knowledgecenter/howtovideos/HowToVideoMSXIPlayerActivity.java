/*
 * Plays a YouTube video with the YouTube Android Player API and closes itself when the video ends.
 * Callers start it through one of two static helpers that put a video value and a title into the
 * intent. onCreate reads them back and starts player initialization; once the player is ready, it
 * loads the video and registers this activity as the state listener. Only the end-of-video state
 * does anything: it logs a completion event labelled with the title and then finishes. An
 * initialization failure is shown as a long toast.
 */
package com.pelvizo.companion.features.knowledgecenter.howtovideos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.fiat.companion.R;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.pelvizo.companion.analytics.AnalyticsUtil;

public class HowToVideoMSXIPlayerActivity extends YouTubeBaseActivity implements YouTubePlayer.PlayerStateChangeListener {

    private static final String EXTRA_VIDEO_URL = "EXTRA_VIDEO_URL";
    private static final String EXTRA_VIDEO_FILE_PATH = "EXTRA_VIDEO_FILE_PATH";
    private static final String EXTRA_VIDEO_TITLE = "EXTRA_VIDEO_TITLE";
    private static final String EXTRA_VIDEO_CURRENT_POSITION = "EXTRA_VIDEO_CURRENT_POSITION";
    private static final String YOUTUBE_KEY = "YOUR_YOUTUBE_API_KEY";

    private static final String VIDEO_COMPLETE_ANALYTICS_KEY = "videoComplete";

    /**
     * The url argument is treated as a YouTube video id, because onCreate passes this extra
     * straight to loadVideo.
     */
    public static void startWithUrl(Context context, String url, String analyticsPageTitle) {
        Intent intent = new Intent(context, HowToVideoMSXIPlayerActivity.class);
        intent.putExtra(EXTRA_VIDEO_URL, url);
        intent.putExtra(EXTRA_VIDEO_TITLE, analyticsPageTitle);

        context.startActivity(intent);
    }

    public static void startWithFilePath(Context context, String filePath, String analyticsPageTitle) {
        Intent intent = new Intent(context, HowToVideoMSXIPlayerActivity.class);
        intent.putExtra(EXTRA_VIDEO_FILE_PATH, filePath);
        intent.putExtra(EXTRA_VIDEO_TITLE, analyticsPageTitle);

        context.startActivity(intent);
    }

    /**
     * Title read from the intent in onCreate and used as the analytics label in onVideoEnded; it
     * is null if the intent carried no title extra.
     */
    String videoName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_video_player);

        Intent intent = getIntent();
        final String videoId = intent.getStringExtra(EXTRA_VIDEO_URL);
        final String filePath = intent.getStringExtra(EXTRA_VIDEO_FILE_PATH);
        videoName = intent.getStringExtra(EXTRA_VIDEO_TITLE);

        YouTubePlayerView youTubePlayerView = findViewById(R.id.how_to_video_player_video_view);
        // Initialization is asynchronous; the listener runs later with either a ready player or a
        // failure result.
        youTubePlayerView.initialize(YOUTUBE_KEY,
                new YouTubePlayer.OnInitializedListener() {
                    @Override
                    public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                                        YouTubePlayer player, boolean b) {
                        // The flag is true when the player was restored instead of freshly
                        // created, so the video is loaded only into a new player.
                        if (!b) {
                            player.loadVideo(videoId);
                            player.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
                            // Sends player state changes to this activity's
                            // PlayerStateChangeListener methods.
                            player.setPlayerStateChangeListener(HowToVideoMSXIPlayerActivity.this);
                        }
                    }

                    @Override
                    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                                        YouTubeInitializationResult youTubeInitializationResult) {
                        // Shows the result's string form as it is, which for this enum is the
                        // failure's constant name.
                        Toast.makeText(HowToVideoMSXIPlayerActivity.this, youTubeInitializationResult.toString(), Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * The loading, loaded, ad and started callbacks are empty; only the end of playback triggers
     * an action.
     */
    @Override
    public void onLoading() {

    }

    @Override
    public void onLoaded(String s) {

    }

    @Override
    public void onAdStarted() {

    }

    @Override
    public void onVideoStarted() {

    }

    @Override
    public void onVideoEnded() {
        // The label is the title plus " | Complete"; if the title extra is missing, string
        // concatenation gives "null | Complete".
        AnalyticsUtil.adobeTrackAction(VIDEO_COMPLETE_ANALYTICS_KEY, true, VIDEO_COMPLETE_ANALYTICS_KEY, videoName + " | Complete", null);
        // Finishing returns the user to the screen that launched the player.
        this.finish();
    }

    /**
     * Playback errors are ignored, so the activity stays open when one occurs.
     */
    @Override
    public void onError(YouTubePlayer.ErrorReason errorReason) {

    }
}
