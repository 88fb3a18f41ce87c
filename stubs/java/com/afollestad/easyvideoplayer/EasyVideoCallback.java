// Stand-in for EasyVideoCallback (com.afollestad.easyvideoplayer): what EasyVideoPlayer tells its
// owner. onSubmit and onRetry belong to controls this stand-in does not have and are never called.
package com.afollestad.easyvideoplayer;

import android.net.Uri;

public interface EasyVideoCallback {

    void onStarted(EasyVideoPlayer player);

    void onPaused(EasyVideoPlayer player);

    void onPreparing(EasyVideoPlayer player);

    void onPrepared(EasyVideoPlayer player);

    void onBuffering(int percent);

    void onError(EasyVideoPlayer player, Exception e);

    void onCompletion(EasyVideoPlayer player);

    void onSubmit(EasyVideoPlayer player, Uri source);

    void onRetry(EasyVideoPlayer player, Uri source);

    void onClickVideoFrame(EasyVideoPlayer player);
}
