/*
 * Shows one video in an embedded YouTube player. newInstance stores the video id in the fragment
 * arguments, and onCreate starts player initialization. The success callback keeps the player and,
 * unless the player was restored, loads that video from the start. A failure either shows the
 * library's recovery dialog or a long toast built from a string resource.
 */
package com.velmezo.yapp.fragments;

import android.os.Bundle;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.velmezo.yapp.R;

public class YoutubeFragment extends YouTubePlayerSupportFragment {

    /**
     * Request code handed to the library's error dialog, which uses it for the recovery flow it
     * may start from the activity.
     */
    private static final int RECOVERY_REQUEST = 1;

    /**
     * Assigned only in the success callback, so it stays null until initialization succeeds.
     */
    private YouTubePlayer activePlayer;

    public static YoutubeFragment newInstance(String videoId) {
        YoutubeFragment youtubeFragment = new YoutubeFragment();

        Bundle args = new Bundle();
        // This key must match the one read in onInitializationSuccess, or the player loads a null
        // id.
        args.putString("video_id", videoId);
        youtubeFragment.setArguments(args);

        // The success callback reads the video id from the arguments.
        return youtubeFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Also runs when the system recreates the fragment, so a restored player loads again.
        init();
    }

    private void init() {
        // The key string is passed to the player library as it is; initialization is asynchronous
        // and reports back only through this listener.
        initialize("YOUR_YOUTUBE_API_KEY",
                new YouTubePlayer.OnInitializedListener() {

                    @Override
                    public void onInitializationFailure(YouTubePlayer.Provider provider,
                                                        YouTubeInitializationResult errorReason) {
                        if (errorReason.isUserRecoverableError()) {
                            errorReason.getErrorDialog(getActivity(), RECOVERY_REQUEST).show();
                        } else {
                            // The player_error resource is used as a format pattern, with the
                            // reason's toString() text as its one argument.
                            String error = String.format(getString(R.string.player_error), errorReason.toString());
                            Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onInitializationSuccess(YouTubePlayer.Provider provider,
                                                        YouTubePlayer player, boolean wasRestored) {
                        activePlayer = player;
                        activePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);

                        // A restored player keeps its own video and position, so the video is
                        // loaded only on a fresh start; the 0 starts playback at zero
                        // milliseconds.
                        if (!wasRestored) {
                            activePlayer.loadVideo(getArguments().getString("video_id"), 0);
                        }
                    }
                });
    }
}
