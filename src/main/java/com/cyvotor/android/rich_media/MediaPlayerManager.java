/*
 * Keeps one android.media.MediaPlayer shared across the app. A nested holder class creates the
 * manager the first time getInstance is called. The player itself is created only by
 * getCurrentMediaPlayer, so setDataSourceAndPrepare and start do nothing until that has run.
 * Preparation is asynchronous, so start has to wait until the player reports it is prepared.
 * stopAndRelease frees the player and clears the field, and the next getCurrentMediaPlayer call
 * builds a fresh one.
 */
package com.cyvotor.android.rich_media;

import android.media.MediaPlayer;
import android.view.Surface;

public class MediaPlayerManager {

    private android.media.MediaPlayer mPlayer ;

    private MediaPlayerManager() {
        // Private constructor to prevent instantiation
    }

    public static MediaPlayerManager getInstance() {
        return MediaPlayerManager.SingletonHelper.INSTANCE;
    }

    // MediaPlayer Singleton Helper
    private static class SingletonHelper {
        private static final MediaPlayerManager INSTANCE = new MediaPlayerManager();
    }

    public boolean isPlaying () {
        return mPlayer != null && mPlayer.isPlaying();
    }

    public android.media.MediaPlayer getCurrentMediaPlayer() {
        if (mPlayer == null) {
            mPlayer = new android.media.MediaPlayer();
        }
        return mPlayer;
    }

    public void setDataSourceAndPrepare(String url, Surface surface) {
        if (mPlayer != null) {
            try {
                mPlayer.setDataSource(url);
                mPlayer.setSurface(surface);
                mPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void start() {
        if (mPlayer != null) {
            mPlayer.start();
        }
    }

    public void stopAndRelease() {
        if (mPlayer != null) {
            try {
                mPlayer.stop();
            } catch (IllegalStateException e) {
                // Player was never prepared; release below still frees it.
            }
            mPlayer.release();
            mPlayer = null;
        }
    }
}
