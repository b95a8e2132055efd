/*
 * Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubePlayerView
 * (a renderer backed by the YouTube app, which these machines lack; the library isn't served).
 * It is a plain view that shows which video the player holds and in what state. initialize()
 * reports success on the main looper with a player whose calls are reported back to its state
 * listener, on the main looper, as the real player reports them. The video's title is the one
 * the video catalogue (backend/videos.json) gives its id, as YouTube shows its own title: loadVideo gives onLoading,
 * onLoaded(id) and onVideoStarted; cueVideo gives onLoading and onLoaded(id); an empty id gives
 * onError(NOT_PLAYABLE). The stand-in plays nothing, so a video never ends by itself.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.obdaren.backend.JsonStore;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final TextView screen;

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Any context is accepted here; the library's view requires an Activity that extends
     * YouTubeBaseActivity.
     */
    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setBackgroundColor(Color.BLACK);
        screen = new TextView(context);
        screen.setTextColor(Color.WHITE);
        screen.setGravity(Gravity.CENTER);
        screen.setText("YouTube player");
        addView(screen, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationSuccess(YouTubePlayerView.this, new Player(), false);
            }
        });
    }

    private final class Player implements YouTubePlayer {
        private PlayerStateChangeListener listener;
        private PlayerStyle style = PlayerStyle.DEFAULT;

        private void show(String videoId, String state) {
            screen.setText("YouTube video " + videoId + title(videoId) + "\n" + state + " (" + style.name().toLowerCase() + " controls)");
        }

        private String title(String videoId) {
            for (JsonElement e : JsonStore.data("videos").getAsJsonArray("videos")) {
                if (videoId.equals(e.getAsJsonObject().get("youtubeId").getAsString())) {
                    return "\n" + e.getAsJsonObject().get("title").getAsString();
                }
            }
            return "";
        }

        private void open(final String videoId, final boolean play) {
            if (TextUtils.isEmpty(videoId)) {
                screen.setText("YouTube video unavailable");
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onError(ErrorReason.NOT_PLAYABLE);
                        }
                    }
                });
                return;
            }
            show(videoId, play ? "playing" : "cued");
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (listener == null) {
                        return;
                    }
                    listener.onLoading();
                    listener.onLoaded(videoId);
                    if (play) {
                        listener.onVideoStarted();
                    }
                }
            });
        }

        @Override
        public void cueVideo(String videoId) {
            open(videoId, false);
        }

        @Override
        public void loadVideo(String videoId) {
            open(videoId, true);
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
            this.style = style;
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            this.listener = listener;
        }
    }
}
