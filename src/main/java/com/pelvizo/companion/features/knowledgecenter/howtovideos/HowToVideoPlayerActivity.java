/*
 * Plays one video from a URL or a local file path in a VideoView with standard media controls,
 * then logs a completion event and closes when playback ends. Two static helpers start it with one
 * of the two extras plus a title. onCreate picks the source that is present, preferring the URL,
 * and sets up the controller and the completion listener. The playback position is captured in
 * onPause and written to the saved state. onCreate reads it back and onStart seeks to it, so after
 * a rotation the video resumes where the user left off.
 */
package com.pelvizo.companion.features.knowledgecenter.howtovideos;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.fiat.companion.R;
import com.pelvizo.companion.analytics.AnalyticsUtil;
import com.pelvizo.companion.base.DebugLoggingActivity;

/**
 * Activity that plays a relative or absolute Uri video for a specific HowToVideo.
 */
public class HowToVideoPlayerActivity extends DebugLoggingActivity {
    private static final String EXTRA_VIDEO_URL = "EXTRA_VIDEO_URL";
    private static final String EXTRA_VIDEO_FILE_PATH = "EXTRA_VIDEO_FILE_PATH";
    private static final String EXTRA_VIDEO_TITLE = "EXTRA_VIDEO_TITLE";
    private static final String EXTRA_VIDEO_CURRENT_POSITION = "EXTRA_VIDEO_CURRENT_POSITION";

    private static final String VIDEO_COMPLETE_ANALYTICS_KEY = "videoComplete";

    public static void startWithUrl(Context context, String url, String analyticsPageTitle) {
        Intent intent = new Intent(context, HowToVideoPlayerActivity.class);
        intent.putExtra(EXTRA_VIDEO_URL, url);
        intent.putExtra(EXTRA_VIDEO_TITLE, analyticsPageTitle);

        context.startActivity(intent);
    }

    public static void startWithFilePath(Context context, String filePath, String analyticsPageTitle) {
        Intent intent = new Intent(context, HowToVideoPlayerActivity.class);
        intent.putExtra(EXTRA_VIDEO_FILE_PATH, filePath);
        intent.putExtra(EXTRA_VIDEO_TITLE, analyticsPageTitle);

        context.startActivity(intent);
    }

    private VideoView videoView;
    /**
     * Milliseconds into the video; 0 means play from the beginning with no seek.
     */
    private int currentPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_video_player);

        // no network dependency
        connectivityCallback = new ConnectivityCallback() {
            @Override
            public boolean interestedInConnectivityUpdates() {
                return false;
            }

            @Override
            public void connectionChanged(boolean isConnected) {
                // no-op
            }
        };

        videoView = (VideoView) findViewById(R.id.how_to_video_player_video_view);

        Intent intent = getIntent();
        String url = intent.getStringExtra(EXTRA_VIDEO_URL);
        String filePath = intent.getStringExtra(EXTRA_VIDEO_FILE_PATH);
        final String videoName = intent.getStringExtra(EXTRA_VIDEO_TITLE);

        // A non-null bundle means the activity is being recreated, for example after a rotation,
        // and it holds the position written by onSaveInstanceState.
        if (savedInstanceState != null) {
            currentPosition = savedInstanceState.getInt(EXTRA_VIDEO_CURRENT_POSITION);
        }
        else {
            currentPosition = 0;
        }

        // If the layout lacks the view, no source, controls or completion handler are set.
        if (videoView != null) {
            // applying video control bar. it could be custom or inbuilt controller
            MediaController mediacontroller = new MediaController(this);

            // punting. video should be one or the other, not both
            url = url != null ? url : filePath;

            // With neither extra present, no URI is set on the view.
            if (url != null) {
                // Uri.parse accepts either form: a network URL, or a plain file path, which
                // becomes a Uri without a scheme.
                Uri video = Uri.parse(url);
                videoView.setVideoURI(video);
            }

            // Links the controller to the VideoView so it can show play, pause and seek controls
            // that act on this view.
            mediacontroller.setMediaPlayer(videoView);
            videoView.setMediaController(mediacontroller );
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    AnalyticsUtil.adobeTrackAction(VIDEO_COMPLETE_ANALYTICS_KEY,  true, VIDEO_COMPLETE_ANALYTICS_KEY, videoName + " | Complete", null);
                    // Finishing after the event returns the user to the launching screen once the
                    // video ends.
                    HowToVideoPlayerActivity.this.finish();
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Playback starts first and then seeks to the saved point; for example, 42000 ms saved
        // before a rotation resumes 42 seconds in.
        videoView.start();

        // if resuming the video (device rotation) then go back to where we were at
        if (currentPosition > 0) {
            videoView.seekTo(currentPosition);
        }
    }

    @Override
    protected void onPause() {
        // Recording the position on pause gives onSaveInstanceState and the next onStart the point
        // to resume from.
        super.onPause();

        // point to resume; device rotation
        currentPosition = videoView.getCurrentPosition();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that onCreate reads, so the position survives recreation.
        outState.putInt(EXTRA_VIDEO_CURRENT_POSITION, currentPosition);
    }
}
