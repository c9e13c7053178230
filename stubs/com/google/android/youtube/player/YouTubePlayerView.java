// Stand-in for the YouTube Android Player API, which no registry serves: a view whose player plays
// nothing but records what it is asked, and whose initialisation a test can make fail.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * An empty frame standing where the video would be.
 */
public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    /**
     * When a test sets this, every later initialize() reports this failure instead of a player;
     * null (the default) means success. Tests set it back to null when done.
     */
    public static YouTubeInitializationResult sInitializationFailure;

    /**
     * The player handed out by the last successful initialize(), null before.
     */
    public RecordingPlayer player;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The result reaches the listener later on the main thread, as a real initialisation does.
     * The developer key is not checked.
     */
    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        final YouTubeInitializationResult failure = sInitializationFailure;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (failure != null) {
                listener.onInitializationFailure(this, failure);
            } else {
                player = new RecordingPlayer();
                listener.onInitializationSuccess(this, player, false);
            }
        });
    }

    /**
     * Plays nothing: it records each call and reports the state changes a player would, later on
     * the main thread. A test ends the "video" by calling listener.onVideoEnded().
     */
    public static class RecordingPlayer implements YouTubePlayer {

        /**
         * Calls received, oldest first: "cueVideo &lt;id&gt;", "play", "setPlayerStyle &lt;style&gt;".
         */
        public final List<String> calls = new ArrayList<>();

        /**
         * The state listener last set, or null.
         */
        public PlayerStateChangeListener listener;

        private final Handler mHandler = new Handler(Looper.getMainLooper());

        @Override
        public void cueVideo(final String videoId) {
            calls.add("cueVideo " + videoId);
            mHandler.post(() -> {
                if (listener != null) {
                    listener.onLoading();
                    listener.onLoaded(videoId);
                }
            });
        }

        @Override
        public void play() {
            calls.add("play");
            mHandler.post(() -> {
                if (listener != null) {
                    listener.onVideoStarted();
                }
            });
        }

        @Override
        public void setPlayerStyle(PlayerStyle style) {
            calls.add("setPlayerStyle " + style);
        }

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            this.listener = listener;
        }
    }
}
