// Stand-in for the YouTube Android Player API's YouTubePlayer: YouTube itself is not rebuilt; the
// player made by YouTubePlayerSupportFragment only records the video it is asked to play.
package com.google.android.youtube.player;

public interface YouTubePlayer {

    enum PlayerStyle { DEFAULT }

    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }

    void setPlayerStyle(PlayerStyle style);

    void loadVideo(String videoId, int timeMillis);
}
