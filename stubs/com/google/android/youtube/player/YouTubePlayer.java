// Stand-in for the YouTube Android Player API, which no registry serves: the player interface and
// its callbacks, as far as the app uses them.
package com.google.android.youtube.player;

/**
 * Controls one player; see YouTubePlayerView.RecordingPlayer for the stand-in implementation.
 */
public interface YouTubePlayer {

    /**
     * Loads the video without starting it; the state listener hears onLoading then onLoaded.
     */
    void cueVideo(String videoId);

    /**
     * Starts the cued video; the state listener hears onVideoStarted.
     */
    void play();

    void setPlayerStyle(PlayerStyle style);

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    /**
     * What hands out players.
     */
    interface Provider {

        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {

        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }

    interface PlayerStateChangeListener {

        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    enum PlayerStyle {
        /** No controls shown. */
        CHROMELESS
    }

    /**
     * Why playback failed; the stand-in player plays nothing, so it never reports one.
     */
    enum ErrorReason {
    }
}
