// Stand-in for EasyVideoPlayer (com.afollestad.easyvideoplayer): a frame around the platform
// VideoView that plays the source, sending the given cookies as a Cookie header. A tap on the video
// toggles play and pause.
package com.afollestad.easyvideoplayer;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class EasyVideoPlayer extends FrameLayout {

    private final VideoView videoView;
    private final ArrayList<HttpCookie> cookies = new ArrayList<>();
    private EasyVideoCallback callback;
    private Uri source;

    public EasyVideoPlayer(Context context) {
        this(context, null);
    }

    public EasyVideoPlayer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EasyVideoPlayer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Playback goes through the platform VideoView and no controls are drawn, whereas the
        // library runs its own MediaPlayer on a TextureView and shows its own play and seek
        // controls.
        videoView = new VideoView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        videoView.setOnPreparedListener(mp -> {
            mp.setOnBufferingUpdateListener((player, percent) -> {
                if (callback != null) callback.onBuffering(percent);
            });
            if (callback != null) callback.onPrepared(this);
        });
        videoView.setOnCompletionListener(mp -> {
            if (callback != null) callback.onCompletion(this);
        });
        videoView.setOnErrorListener((mp, what, extra) -> {
            if (callback != null) callback.onError(this, new IOException("Video error " + what + ", " + extra));
            return true;
        });
        setOnClickListener(v -> {
            if (callback != null) callback.onClickVideoFrame(this);
            if (source == null) {
                return;
            }
            if (videoView.isPlaying()) {
                videoView.pause();
                if (callback != null) callback.onPaused(this);
            } else {
                videoView.start();
                if (callback != null) callback.onStarted(this);
            }
        });
    }

    public void setCallback(EasyVideoCallback callback) {
        this.callback = callback;
    }

    /** Stops playback and forgets the source and cookies. */
    public void reset() {
        videoView.stopPlayback();
        source = null;
        cookies.clear();
    }

    /** Sent with the request for the next source. */
    public void setCookies(ArrayList<HttpCookie> cookies) {
        this.cookies.clear();
        this.cookies.addAll(cookies);
    }

    public void setSource(Uri source) {
        this.source = source;
        Map<String, String> headers = new HashMap<>();
        if (!cookies.isEmpty()) {
            StringBuilder cookie = new StringBuilder();
            for (HttpCookie c : cookies) {
                if (cookie.length() > 0) cookie.append("; ");
                cookie.append(c.getName()).append('=').append(c.getValue());
            }
            headers.put("Cookie", cookie.toString());
        }
        if (callback != null) callback.onPreparing(this);
        videoView.setVideoURI(source, headers);
    }
}
