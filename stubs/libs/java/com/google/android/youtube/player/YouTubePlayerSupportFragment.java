// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment: YouTube is not
// rebuilt. initialize() answers success (wasRestored false) once the view exists, with a player
// that records the loaded video; the view is a plain text showing that video id (getVideoId()).
package com.google.android.youtube.player;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {

    private YouTubePlayer.OnInitializedListener pendingListener;
    private String videoId;
    private TextView videoView;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        pendingListener = listener;
        if (videoView != null) {
            deliver();
        }
    }

    public String getVideoId() {
        return videoId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        videoView = new TextView(inflater.getContext());
        showVideo();
        deliver();
        return videoView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        videoView = null;
    }

    private void deliver() {
        YouTubePlayer.OnInitializedListener listener = pendingListener;
        pendingListener = null;
        if (listener != null) {
            listener.onInitializationSuccess(this, new YouTubePlayer() {
                @Override
                public void setPlayerStyle(PlayerStyle style) { }

                @Override
                public void loadVideo(String id, int timeMillis) {
                    videoId = id;
                    showVideo();
                }
            }, false);
        }
    }

    private void showVideo() {
        if (videoView != null) {
            videoView.setText(videoId == null ? "" : "YouTube: " + videoId);
        }
    }
}
