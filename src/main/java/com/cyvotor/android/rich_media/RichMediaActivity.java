/*
 * Plays one content item's video full-screen with overlay controls, and shows its description,
 * like, mute, comment and flag actions, plus a horizontal list of video replies with an entry
 * point for posting one. Data flows from onCreate to loadActivity, which fetches the content and
 * hands it to setDescriptionBlocks; that method picks the file block and calls loadVideo, which
 * resolves the file URL's redirect off the main thread and then builds a MediaPlayer drawing onto
 * mSurface. loadVideoReplies fills the reply adapter and prefetches reply redirect targets into
 * redirectUrlCache. Shared fields tie the flows together: mPlayer is replaced on each load and
 * released in onDestroy, isMuted is reapplied to each new player, and isVideoWatched, set only
 * when playback first completes, gates posting a reply and opening the full description. The
 * activity registers on the event bus in onCreate and unregisters in onDestroy, and reacts to
 * posted attachments, comments and likes.
 */
package com.cyvotor.android.rich_media;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvotor.android.FCApp;
import com.cyvotor.android.analytics.EventDetails;
import com.cyvotor.android.analytics.EventName;
import com.cyvotor.android.analytics.EventProperty;
import com.cyvotor.android.api.QualeVioApi;
import com.cyvotor.android.api.model.Attachment;
import com.cyvotor.android.api.model.Author;
import com.cyvotor.android.api.model.Content;
import com.cyvotor.android.api.model.DescriptionBlock;
import com.cyvotor.android.api.model.DescriptionBlockType;
import com.cyvotor.android.comments.CommentsActivity;
import com.cyvotor.android.events.CommentPostedEvent;
import com.cyvotor.android.events.NewLikeEvent;
import com.cyvotor.android.events.PostedAttachmentEvent;
import com.cyvotor.android.helper.BusProvider;
import com.cyvotor.android.helper.ConfigHelper;
import com.cyvotor.android.helper.HtmlHelper;
import com.cyvotor.android.helper.KeyboardHelper;
import com.cyvotor.android.helper.MyPreferences;
import com.cyvotor.android.helper.URLHelper;
import com.cyvotor.android.library.R;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Implements the bottom sheet's listener so that RichMediaOptionsBottomSheet can call back
 * onPickVideoSelected or onTakeVideoSelected once addVideo has shown it.
 */
public class RichMediaActivity extends AppCompatActivity implements RichMediaOptionsBottomSheet.VideoOptionSelectedListener {

    /**
     * The TextureView whose SurfaceTexture becomes mSurface; scaleVideo resizes and shifts it to
     * fill the screen.
     */
    private TextureView mVideoView;
    /**
     * Null until the first redirect lookup in loadVideo finishes; each later load stops and
     * releases the previous player before creating a new one.
     */
    private MediaPlayer mPlayer;
    /**
     * Set only when the TextureView reports its surface; loadVideo's onPostExecute attaches
     * whatever value it holds at that moment.
     */
    private Surface mSurface;
    private TextView txtTitle, txtDesc, username, commentsText, likesText, muteText, repliesText;
    private ImageView collapse, userImage, likeIcon, moreIcon, backButton, pausePlayIcon, muteIcon, backward15, skip15;
    private RelativeLayout addButton;
    private String contentId;
    private Content content;
    private RecyclerView repliesRecyclerView;
    private VideoReplyAdapter replyAdapter;
    private ProgressBar mProgressBar;
    private LinearLayout repliesLayout, muteLayout, commentsLayout, likesLayout, controlLayout;
    private final int CAMERA_RQ = 6969;
    /**
     * Used when requesting the camera, audio and storage permissions and matched again in
     * onRequestPermissionsResult.
     */
    final int PERMISSION_REQUEST_CODE = 112;
    /**
     * Survives player replacement: loadVideo silences each new player when this is true.
     */
    private boolean isMuted = false;
    /**
     * True while the replies panel is shrunk to its 38 dp strip; read by the collapse button and
     * by onPostedAttachmentEvent.
     */
    private boolean collapsed = false;
    private boolean isTextTruncated = false;
    /**
     * Starts true to match the GONE visibility set on controlLayout in onCreate.
     */
    private boolean hiddenControl = true;
    private int delay = 5000;
    /**
     * Becomes true only in the completion listener of the player, so a reply cannot be added and
     * the full description cannot be opened until the video has played to its end once.
     */
    private boolean isVideoWatched = false;
    private long startTime = 0;

    /**
     * Created on the thread that constructs the activity, which is the main thread, so the
     * runnable below can touch views.
     */
    private Handler hideControlsHandler = new Handler();
    /**
     * Posted by onControlClicked to fade the overlay out after a quiet period.
     */
    private Runnable hideControlsRunnable = () -> {
        hideControls();
    };

    public RichMediaActivity() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rich_media_activity);
        // A recreated activity reads contentId back from the state saved in onSaveInstanceState; a
        // fresh launch takes it from the intent, which must carry a contentId extra.
        final Bundle extras = (savedInstanceState == null) ? getIntent().getExtras() : savedInstanceState;
        contentId = extras.getString("contentId");

        userImage = findViewById(R.id.avatar);
        txtTitle = findViewById(R.id.activityTitle);
        username = findViewById(R.id.username);
        txtDesc = findViewById(R.id.descriptionTitle);
        collapse = findViewById(R.id.collapse);
        repliesRecyclerView = findViewById(R.id.repliesRecyclerView);
        mProgressBar = findViewById(R.id.progressBar);
        repliesLayout = findViewById(R.id.repliesLayout);
        muteIcon = findViewById(R.id.muteIcon);
        repliesText = findViewById(R.id.repliesText);
        likesLayout = findViewById(R.id.likesLayout);
        likeIcon = findViewById(R.id.likeButton);
        likesText = findViewById(R.id.likesText);
        muteLayout = findViewById(R.id.muteLayout);
        muteText = findViewById(R.id.muteText);
        commentsLayout = findViewById(R.id.commentsLayout);
        commentsText = findViewById(R.id.commentsText);
        moreIcon = findViewById(R.id.moreIcon);
        backButton = findViewById(R.id.backButton);
        controlLayout = findViewById(R.id.control_layout);
        pausePlayIcon = findViewById(R.id.pause_play_icon);
        backward15 = findViewById(R.id.backward_icon);
        skip15 = findViewById(R.id.forward_icon);

        mVideoView = findViewById(R.id.videoView);
        // Only the available callback does work: it wraps the texture in the Surface that
        // loadVideo later hands to the player.
        mVideoView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
                Log.i("RichMediaActivityTag", "onSurfaceTextureAvailable");
                mSurface = new Surface(surfaceTexture);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });

        // A tap shows the overlay and also arms the auto-hide timer, so the controls fade after
        // 3.5 seconds unless another control is touched.
        mVideoView.setOnClickListener(v -> {
            if (hiddenControl) {
                showControls();
                onControlClicked();
            } else {
                hideControls();
            }
        });

        // The same toggle on the overlay itself, so tapping the visible overlay hides it again.
        controlLayout.setOnClickListener(v -> {
            if (hiddenControl) {
                showControls();
                onControlClicked();
            } else {
                hideControls();
            }
        });

        backButton.setOnClickListener(v -> {
            finish();
        });

        moreIcon.setOnClickListener(v -> {
            showOneOptionDialog();
        });

        muteLayout.setOnClickListener(v -> {
            toggleMute(mPlayer);
        });

        commentsLayout.setOnClickListener(v -> {
            showComments(contentId);
        });

        likesLayout.setOnClickListener(v -> {
            onLikeClicked();
        });

        // Switches the replies panel between its natural height and the 38 dp strip, with the
        // state kept in collapsed.
        collapse.setOnClickListener(v -> {
            if (collapsed) {
                expand(repliesLayout);
            } else {
                collapse(repliesLayout);
            }
        });

        addButton = findViewById(R.id.button);
        // Posting starts with the permission request; addVideo is only reached from
        // onRequestPermissionsResult once the first permission is granted.
        addButton.setOnClickListener(v -> {
            requestPermission();
        });
        // Runs asynchronously and writes to the views bound above, so it must come after all
        // findViewById calls.
        loadActivity(contentId);
        controlLayout.setVisibility(View.GONE);
        // Every control tap restarts the hide timer. Before the first video has loaded, mPlayer is
        // null and the resulting exception is caught and printed.
        pausePlayIcon.setOnClickListener(v -> {
            try {
                onControlClicked();
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    pausePlayIcon.setImageResource(R.drawable.rich_media_play);
                } else {
                    mPlayer.start();
                    pausePlayIcon.setImageResource(R.drawable.rich_media_pause);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Jumps forward 15 seconds, clamped to the duration: at 50000 ms of a 60000 ms video the
        // target 65000 becomes 60000.
        skip15.setOnClickListener(v -> {
            try {
                onControlClicked();
                int currentPosition = mPlayer.getCurrentPosition();
                currentPosition = currentPosition + 15000;
                int videoDuration = mPlayer.getDuration();
                currentPosition = currentPosition > videoDuration ? videoDuration : currentPosition;
                mPlayer.seekTo(currentPosition);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        // Goes through onRewindClick rather than seeking directly, so taps made while a seek is
        // still running are queued instead of lost.
        backward15.setOnClickListener(v -> {
            try {
                onControlClicked();
                onRewindClick();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // The adapter is attached empty here and filled later by loadVideoReplies.
        replyAdapter = new VideoReplyAdapter();
        repliesRecyclerView.setLayoutManager(
                new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        );
        repliesRecyclerView.setAdapter(replyAdapter);
        // Registration lets the @Subscribe methods below receive bus events; onDestroy removes it.
        BusProvider.Companion.register(this);
    }

    /**
     * Removing the pending runnable before posting restarts the 3500 ms countdown from the latest
     * tap instead of letting an earlier one hide the controls early.
     */
    public void onControlClicked() {
        hideControlsHandler.removeCallbacks(hideControlsRunnable);
        hideControlsHandler.postDelayed(hideControlsRunnable, 3500);
    }

    /**
     * Sets hiddenControl before animating so the next tap on the video takes the hide branch.
     */
    private void showControls() {
        Animation fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        hiddenControl = false;
        controlLayout.startAnimation(fadeInAnim);
        controlLayout.setVisibility(View.VISIBLE);
        pausePlayIcon.setEnabled(true);
        backward15.setEnabled(true);
        skip15.setEnabled(true);
    }

    /**
     * The view is set to GONE right after the fade-out starts; the buttons stay enabled, as in
     * showControls.
     */
    private void hideControls() {
        Animation fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.fade_out_2);
        hiddenControl = true;
        controlLayout.startAnimation(fadeInAnim);
        controlLayout.setVisibility(View.GONE);
        pausePlayIcon.setEnabled(true);
        backward15.setEnabled(true);
        skip15.setEnabled(true);
    }

    /**
     * True from a rewind's seekTo until the player reports the seek complete.
     */
    private boolean isSeeking = false;
    /**
     * Number of rewind taps made during a running seek, each still waiting to be applied.
     */
    private int queuedRewinds = 0;

    /**
     * Example: three quick taps during playback give one immediate 15 s seek and two queued ones,
     * which run one after another as each seek completes, for 45 s back in total.
     */
    public void onRewindClick() {
        if (isSeeking) {
            queuedRewinds++; // Save the rewind and execute later
        } else {
            rewindMediaPlayer();
        }
    }

    /**
     * Reads the position fresh at each rewind, subtracts 15000 ms and clamps at zero, so from
     * 20000 ms the first rewind lands at 5000 ms and the next at 0. With no player, nothing
     * happens and isSeeking stays false.
     */
    private void rewindMediaPlayer() {
        if (mPlayer != null) {
            isSeeking = true;
            int currentPosition = mPlayer.getCurrentPosition();
            int rewindTime = 15000; // 15 seconds

            currentPosition -= rewindTime;

            if (currentPosition < 0) {
                currentPosition = 0;
            }

            mPlayer.seekTo(currentPosition);

            // The listener is set again on every rewind; when a seek finishes it clears isSeeking
            // and then drains one queued rewind, which sets isSeeking again before seeking.
            mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    isSeeking = false;
                    if (queuedRewinds > 0) {
                        queuedRewinds--;
                        rewindMediaPlayer(); // Perform the next queued rewind
                    }
                }
            });
        }
    }

    /**
     * Keeps contentId so onCreate can reload the same item after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("contentId", contentId);
    }

    /**
     * After this release, a redirect lookup still in flight sees isDestroyed() and creates no new
     * player.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPlayer != null) {
            try {
                mPlayer.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        BusProvider.Companion.unregister(this);
    }

    /**
     * Opens the comment list for this content with both attachment-posting options turned off.
     */
    public void showComments(String contentId) {
        Intent listIntent = new Intent(this, CommentsActivity.class);
        listIntent.putExtra("contentId", contentId);
        listIntent.putExtra("isPostingAttachmentsToCommentsEnabled", false);
        listIntent.putExtra("isPostingAttachmentEnabled", false);
        startActivity(listIntent);
    }


    /**
     * Builds a content URI for a new timestamped mp4 under the public Movies directory's SMW_VIDEO
     * folder. Only type 3 yields a URI; any other type, or a folder that cannot be created,
     * returns null. The authority must match a FileProvider declared for the app, otherwise
     * getUriForFile throws.
     */
    public Uri getOutputMediaFile(int type) {
        String state = Environment.getExternalStorageState();
        if (state != null) {
            final File mediaStorageDir = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_MOVIES), "SMW_VIDEO");

            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    Log.d("RichMediaActivityTag", "failed to create directory");
                    return null;
                }
            }

            // Create a media file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            // The name has one-second resolution, so two calls within the same second produce the
            // same file name.
            File mediaFile = null;
            if (type == 3) {
                mediaFile = new File(mediaStorageDir.getPath() + File.separator
                        + "VID_" + timeStamp + ".mp4");
                return FileProvider.getUriForFile(this,
                        this.getPackageName() + ".my.package.name.provider",
                        mediaFile);
            }

        }
        return null;
    }

    /**
     * Only this activity's own request code is handled, and only the first entry of grantResults
     * is checked, which is the camera permission in the order requested.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                } else {
                    addVideo();
                }
                break;
        }
    }

    /**
     * Asks for camera, audio recording and external storage in one request; the answer arrives in
     * onRequestPermissionsResult.
     */
    public void getNotificationPermission() {
        try {
            // Runtime permissions start with API 23 (M).
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
            }
        } catch (Exception error) {
            Log.e("RichMediaActivityTag", error.getMessage());
        }
    }

    public void requestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!shouldShowRequestPermissionRationale(String.valueOf(PERMISSION_REQUEST_CODE))) {
                getNotificationPermission();
            }
        }
    }

    /**
     * Read-only mode blocks posting outright; otherwise the video must have played through once
     * before the capture or pick options are offered.
     */
    public void addVideo() {
        if (MyPreferences.Companion.getReadOnly()) {
            Toast.makeText(this, getString(R.string.no_posting_only_read), Toast.LENGTH_LONG).show();
            return;
        }
        if (!isVideoWatched) {
            Toast.makeText(this, "Please watch the entire video. Thanks!", Toast.LENGTH_LONG).show();
        } else {
            RichMediaOptionsBottomSheet addBottomSheetDialog = new RichMediaOptionsBottomSheet();
            addBottomSheetDialog.setVideoOptionSelectedListener(this);
            addBottomSheetDialog.show(getSupportFragmentManager(), "VideoOptionsBottomSheet");
        }
    }

    /**
     * Both options open PostRichMediaActivity for the same contentId and differ only in the
     * mediaType extra, PICKER here and CAMERA below.
     */
    @Override
    public void onPickVideoSelected() {
        Intent intent = new Intent(RichMediaActivity.this, PostRichMediaActivity.class);
        intent.putExtra("contentId", contentId);
        intent.putExtra("mediaType", "PICKER");
        startActivity(intent);
    }

    @Override
    public void onTakeVideoSelected() {
        Intent intent = new Intent(RichMediaActivity.this, PostRichMediaActivity.class);
        intent.putExtra("contentId", contentId);
        intent.putExtra("mediaType", "CAMERA");
        startActivity(intent);
    }

    /**
     * Shrinks the view from its current measured height to 38 dp, at one millisecond per dp
     * removed. Example: density 2.0 and a height of 400 px give a target of 76 px and a duration
     * of (400 - 76) / 2 = 162 ms.
     */
    public void collapse(final View v) {
        collapsed = true;
        Log.i("RichMediaActivityTag", "collapse");
        final int initialHeight = v.getMeasuredHeight();
        float density = v.getContext().getResources().getDisplayMetrics().density;
        final int heightInPx = (int) (38 * density);

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame sets the exact target height so rounding in the intermediate
                // frames cannot leave the panel a pixel off.
                if (interpolatedTime == 1f) {
                    v.getLayoutParams().height = heightInPx;
                } else {
                    // Linear shrink by the interpolated fraction: halfway through, 400 - (324 *
                    // 0.5) = 238 px in the example above.
                    int newHeight = initialHeight - (int) ((initialHeight - heightInPx) * interpolatedTime);
                    v.getLayoutParams().height = newHeight;
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration((int) ((initialHeight - heightInPx) / density));
        v.startAnimation(a);
    }

    /**
     * Pausing here also switches the button to its play icon so the icon matches the player state.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (null != mPlayer && mPlayer.isPlaying()) {
                mPlayer.pause();
                pausePlayIcon.setImageResource(R.drawable.rich_media_play);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Repeats the pause from onPause; after that pause, isPlaying is false and this does nothing.
     */
    @Override
    protected void onStop() {
        super.onStop();
        try {
            if (null != mPlayer && mPlayer.isPlaying()) {
                mPlayer.pause();
                pausePlayIcon.setImageResource(R.drawable.rich_media_play);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Measures the view at its parent's exact width with unconstrained height to find its natural
     * height, then grows it from 1 px to that height and finally returns it to WRAP_CONTENT. The
     * parent must already be laid out, because its width feeds the measure. The duration is one
     * millisecond per dp: 300 px at density 3 take 100 ms.
     */
    public void expand(final View v) {
        collapsed = false;
        Log.i("RichMediaActivityTag", "expand");
        v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int targetHeight = v.getMeasuredHeight();
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);

        // Create a ValueAnimator and set the initial and final values for the height property
        ValueAnimator animator = ValueAnimator.ofInt(1, targetHeight);

        // Set an AnimatorUpdateListener to update the view's height during animation
        animator.addUpdateListener(animation -> {
            // Each frame also tells the reply adapter to rebind, so the reply items are redrawn as
            // the panel grows.
            v.getLayoutParams().height = (int) animation.getAnimatedValue();
            v.requestLayout();
            ((RecyclerView) (repliesRecyclerView)).getAdapter().notifyDataSetChanged();
        });

        // Set an AnimatorListener to set the final layout height to WRAP_CONTENT after animation ends
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        });

        // Set the animation duration based on the target height
        animator.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        animator.start();

    }

    /**
     * Scales the video to cover the whole display while keeping its aspect ratio, then centres it
     * with negative translations that crop the overflow. Example: 1920x1080 video (1.78) on a
     * 1080x2340 screen (0.46) is wider, so it becomes 4160x2340 and shifts by (1080 - 4160) / 2 =
     * -1540 px horizontally and 0 vertically.
     */
    private void scaleVideo(TextureView textureView, int videoWidth, int videoHeight) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        // A 0x0 video size gives NaN here; the comparison below is then false, and the else branch
        // yields a height of 0.
        float videoAspectRatio = (float) videoWidth / videoHeight;
        float screenAspectRatio = (float) screenWidth / screenHeight;

        int scaledWidth, scaledHeight;

        if (videoAspectRatio > screenAspectRatio) {
            // Video is wider than the screen, scale it to fill the screen height
            scaledWidth = (int) (screenHeight * videoAspectRatio);
            scaledHeight = screenHeight;
        } else {
            // Video is taller or equal to the screen, scale it to fill the screen width
            scaledHeight = (int) (screenWidth / videoAspectRatio);
            scaledWidth = screenWidth;
        }

        int translationX = (screenWidth - scaledWidth) / 2;
        int translationY = (screenHeight - scaledHeight) / 2;

        // Fresh ConstraintLayout params carry no constraints, so the view's position comes from
        // the translations set below.
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(scaledWidth, scaledHeight);
        textureView.setLayoutParams(layoutParams);
        textureView.setTranslationX(translationX);
        textureView.setTranslationY(translationY);
    }

    /**
     * The background step opens the file URL without following redirects, sends the cookies that
     * belong to the configured base URL, and returns the Location header as the real stream URL. A
     * malformed URL or a failed open is rethrown as RuntimeException on the background thread.
     */
    private void loadVideo(VideoItem video) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                URL url = null;
                try {
                    url = new URL(video.videoURL);
                } catch (MalformedURLException e) {
                    throw new RuntimeException(e);
                }
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                conn.setInstanceFollowRedirects(false);
                List<HttpCookie> cookieList = new ArrayList<>();
                for (HttpCookie cookie : FCApp.Companion.getCookieStore().getCookies()) {
                    // A substring test: a cookie is sent when its domain appears anywhere in the
                    // base URL string, which also covers subdomains of the cookie domain.
                    if (ConfigHelper.Companion.getBaseUrl().contains(cookie.getDomain())) {
                        cookieList.add(cookie);
                    }
                }
                // Each HttpCookie is written in its toString form, joined with semicolons into one
                // Cookie header.
                String cookieHeader = TextUtils.join(";", cookieList);
                conn.addRequestProperty("Cookie", cookieHeader);
                // Reading a header performs the request; the result is null when the response has
                // no Location header.
                return conn.getHeaderField("Location");
            }

            @Override
            protected void onPostExecute(String secondUrl) {
                super.onPostExecute(secondUrl);
                Log.i("RichMediaActivityTag", "secondUrl: " + secondUrl);
                // A lookup that ends after the screen is gone starts no player: onDestroy has
                // already released the last one.
                if (isDestroyed()) {
                    return;
                }
                try {
                    if (mPlayer != null) {
                        mPlayer.stop();
                        mPlayer.release();
                    }
                    mPlayer = new MediaPlayer();
                    mPlayer.setDataSource(secondUrl);
                    mPlayer.setSurface(mSurface);
                    mPlayer.prepare();
                    startTime = System.currentTimeMillis();
                    mPlayer.setOnBufferingUpdateListener((mp, percent) -> {
                        Log.i("RichMediaActivityTag", "");
                    });

                    mPlayer.setOnPreparedListener((mp) -> {
                        Log.i("RichMediaActivityTag", "onPrepared: ");
                        mProgressBar.setVisibility(View.GONE);
                        int videoWidth = mp.getVideoWidth();
                        int videoHeight = mp.getVideoHeight();
                        scaleVideo(mVideoView, videoWidth, videoHeight);
                    });
                    // Looping starts off so that the completion callback fires after the first
                    // full play; that callback then turns looping on, restarts playback and marks
                    // the video as watched.
                    mPlayer.setLooping(false);
                    // Carries the mute state over to the new player, since volume is per player.
                    if (isMuted) {
                        mPlayer.setVolume(0, 0);
                    }
                    mPlayer.start();
                    mPlayer.setOnCompletionListener(
                            new MediaPlayer.OnCompletionListener() {

                                @Override
                                public void onCompletion(MediaPlayer arg0) {
                                    mPlayer.setLooping(true);
                                    mPlayer.start();
                                    isVideoWatched = true;
                                }
                            });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * Fetches the item and, on the UI thread, stores it in content, loads the author avatar, fills
     * the description and starts the video, loads the replies and tints the like icon when already
     * liked. Because setDescriptionBlocks starts a video load, every call, including the reload
     * after a posted attachment, replaces the current player.
     */
    private void loadActivity(String contentId) {
        QualeVioApi.Companion.getEndpoints().getContent(contentId)
                .subscribe(response -> runOnUiThread(() -> {
                    content = response.getData().getContent();
                    final Author author = content.getAuthor();
                    FCApp.Companion.getImageHelper().loadRedirectedImage(author.getAvatar(), userImage, true, true, R.drawable.user_icon);
                    setDescriptionBlocks(content);
                    loadVideoReplies(contentId);
                    if (content.isLiked()) {
                        onLiked();
                    }
                }), Throwable::printStackTrace);
    }

    /**
     * Maps each reply's raw file URL to its resolved redirect target; filled only by
     * prefetchRedirectUrls.
     */
    private Map<String, String> redirectUrlCache = new HashMap<>();

    /**
     * Returns the live map, not a copy, so callers see entries as they arrive.
     */
    public Map<String, String> getRedirectUrlCache() {
        return redirectUrlCache;
    }

    /**
     * Resolves redirects for at most the first count attachments, one background task each: 25
     * replies with a count of 10 start 10 tasks, and 3 replies start 3. Unlike loadVideo, failures
     * here are caught and the connection is always disconnected.
     */
    public void prefetchRedirectUrls(List<Attachment> attachments, int count) {
        List<Attachment> subList = attachments.subList(0, Math.min(count, attachments.size()));
        for (Attachment attachment : subList) {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String fileUrl = attachment.getFileUrl();
                    String constructedFileUrl = URLHelper.Companion.constructUrlFromBaseUrl(fileUrl);
                    HttpURLConnection conn = null;
                    try {
                        URL url = new URL(constructedFileUrl);
                        conn = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                        conn.setInstanceFollowRedirects(false);
                        List<HttpCookie> cookieList = new ArrayList<>();
                        for (HttpCookie cookie : FCApp.Companion.getCookieStore().getCookies()) {
                            if (ConfigHelper.Companion.getBaseUrl().contains(cookie.getDomain())) {
                                cookieList.add(cookie);
                            }
                        }
                        String cookieHeader = TextUtils.join(";", cookieList);
                        conn.addRequestProperty("Cookie", cookieHeader);
                        return conn.getHeaderField("Location");
                    } catch (MalformedURLException e) {
                        // Failures are logged and cached as a null result.
                        e.printStackTrace();
                        return null;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }

                @Override
                protected void onPostExecute(String secondUrl) {
                    String fileUrl = attachment.getFileUrl();
                    Log.i("prefetchRedirectUrls", "Original " + fileUrl + " secondUrl: " + secondUrl);
                    // onPostExecute runs on the main thread, so the cache is only written there.
                    // Keys are the raw file URLs, not the constructed ones. A value can be null
                    // when no Location header came back or the request failed.
                    redirectUrlCache.put(fileUrl, secondUrl);
                }
            }.execute();
        }
    }

    /**
     * Takes the last FILE block, since the loop keeps overwriting: for the blocks HTML, FILE a,
     * FILE b, the video comes from b. Then every BASIC_HTML block is converted from HTML and
     * appended with a trailing newline to build the description text.
     */
    private void setDescriptionBlocks(Content content) {
        final List<DescriptionBlock> descriptionBlocks = content.getDescriptionHyperMessage() != null ? content.getDescriptionHyperMessage().getHyperItems() : null;
        if (descriptionBlocks != null && !descriptionBlocks.isEmpty()) {
            DescriptionBlock fileBlock = null;
            for (DescriptionBlock block : descriptionBlocks) {
                if (block.getType() == DescriptionBlockType.FILE) {
                    fileBlock = block;
                }
            }
            if (fileBlock != null && fileBlock.getType() == DescriptionBlockType.FILE) {
                Attachment file = fileBlock.getFile();
                fileBlock.getText();

                final VideoItem video = new VideoItem();
                video.videoURL = URLHelper.Companion.constructUrlFromBaseUrl(file.getFileUrl());
                video.videoTitle = "Women In Tech";
                video.videoDesc = "International Women's Day 2019";
                loadVideo(video);
            }
        }

        final List<DescriptionBlock> basicHTMLBlocks = new ArrayList<>();
        StringBuilder sb = new StringBuilder();

        for (DescriptionBlock block : descriptionBlocks != null ? descriptionBlocks : Collections.<DescriptionBlock>emptyList()) {
            if (block.getType() == DescriptionBlockType.BASIC_HTML) {
                basicHTMLBlocks.add(block);
                sb.append(HtmlHelper.Companion.fromHtml(block.getText()));
                sb.append("\n");
            }
        }

        // On the first global layout, if the last visible line is ellipsized, the text is cut at
        // the end of the third-from-last line minus one character and a show-more marker is
        // appended. For five laid-out lines that means the end of the third line. The listener
        // removes itself after its first call, whether or not a layout existed yet.
        txtDesc.setText(sb);
        txtDesc.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (txtDesc.getLayout() != null) {
                            int lineCount = txtDesc.getLayout().getLineCount();
                            if (!isTextTruncated && lineCount > 0) {
                                int ellipsisCount = txtDesc.getLayout().getEllipsisCount(lineCount - 1);
                                if (ellipsisCount > 0) {
                                    isTextTruncated = true;
                                    String truncatedText = sb.substring(0, txtDesc.getLayout().getLineEnd(lineCount - 3) - 1);
                                    String truncatedTextWithEllipsis = truncatedText + "... Show more...";
                                    txtDesc.setText(truncatedTextWithEllipsis);
                                }
                            }
                        }
                        // Remove the listener to avoid multiple calls
                        txtDesc.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
        );

        // The click shows the full untruncated builder contents, subject to the same read-only and
        // watched checks as posting.
        txtDesc.setOnClickListener(v -> showBottomSheetDialog(sb));

        if (content.getAuthor() != null) {
            username.setText(content.getAuthor().getUsername());
        }
        // Counts come from the server response; onCommentPostedEvent and onLikeClicked later
        // adjust them locally.
        commentsText.setText(String.valueOf(content.getCommentCount()));
        likesText.setText(String.valueOf(content.getLikeCount()));
        txtTitle.setText(content.getTitle());

    }

    /**
     * Applies the same two gates as addVideo: read-only mode first, then a fully watched video.
     */
    private void showBottomSheetDialog(StringBuilder fullText) {
        if (MyPreferences.Companion.getReadOnly()) {
            Toast.makeText(this, getString(R.string.no_posting_only_read), Toast.LENGTH_SHORT).show();
            return;
        }

        if (!isVideoWatched) {
            Toast.makeText(this, "Please watch the entire video", Toast.LENGTH_SHORT).show();
            return;
        }
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(this);

        View bottomSheetView = LayoutInflater.from(getApplicationContext()).inflate(
                R.layout.bottom_sheet_layout,
                (ViewGroup) findViewById(R.id.bottomSheetContainer)
        );
        TextView fullTextView = bottomSheetView.findViewById(R.id.fullTextView);
        fullTextView.setText(fullText);

        bottomSheetDialog.setContentView(bottomSheetView);
        bottomSheetDialog.show();
    }

    /**
     * Asks for up to 100 reply attachments. The adapter is updated on the UI thread, and an empty
     * list gives the panel a 200 dp minimum height so it keeps its space. content is already set
     * here because loadActivity assigns it before calling this method.
     */
    private void loadVideoReplies(String contentId) {
        QualeVioApi.Companion.getEndpoints().getActivityAttachments(contentId, 100)
                .subscribe(response -> {
                    List<Attachment> videoReplies = response.getData().getAttachments();
                    runOnUiThread(() -> {
                        replyAdapter.setReplies(videoReplies, this, content.getAuthor().getUsername(), contentId);
                        if (videoReplies == null || videoReplies.size() == 0) {
                            final int minHeight = (int) FCApp.Companion.getApplication().convertDpToPixels(200);
                            repliesLayout.setMinimumHeight(minHeight);
                        }
                    });
                    // Runs in the subscriber callback, outside runOnUiThread, and resolves
                    // redirects for the first 10 replies.
                    if (videoReplies != null && videoReplies.size() > 0) {
                        prefetchRedirectUrls(videoReplies, 10);
                    }
                }, Throwable::printStackTrace);
    }

    private void setVideoData(VideoItem video) {
        Log.i("RichMediaActivityTag", "setVideoData");
        txtTitle.setText(video.videoTitle);
        txtDesc.setText(video.videoDesc);
    }

    /**
     * Restarts any existing player whenever the activity resumes, even if playback had been paused
     * by the user before leaving.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (null != mPlayer) {
            try {
                mPlayer.start();
                pausePlayIcon.setImageResource(R.drawable.rich_media_pause);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * With no player this returns before flipping isMuted. The icon and text show the action that
     * is available: while sound is on they read mute, and after muting they read unmute.
     */
    private void toggleMute(MediaPlayer mp) {
        if (mp == null) {
            return;
        }

        if (isMuted) {
            try {
                mp.setVolume(1, 1);
                muteIcon.setImageResource(R.drawable.icon_rich_media_mute);
                muteText.setText(R.string.mute);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                mp.setVolume(0, 0);
                muteIcon.setImageResource(R.drawable.icon_rich_media_unmute);
                muteText.setText(R.string.unmute_button);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Flipped after the volume change so isMuted describes the new state that loadVideo will
        // reapply to later players.
        isMuted = !isMuted;
    }

    private void onLiked() {
        likeIcon.setColorFilter(ContextCompat.getColor(this, R.color.red_color), PorterDuff.Mode.SRC_IN);
    }

    private void onUnLiked() {
        likeIcon.setColorFilter(ContextCompat.getColor(this, R.color.white), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Does nothing when the content is already liked. On success it tints the icon and shows the
     * local count plus one, while the bus event carries the server's returned count to other
     * listeners.
     */
    private void onLikeClicked() {
        if (content.isLiked()) {
            return;
        }
        likeIcon.setEnabled(false);
        if (MyPreferences.Companion.getReadOnly()) {
            Toast.makeText(this, getString(R.string.no_like_only_read), Toast.LENGTH_LONG).show();
        } else {
            QualeVioApi.Companion.getEndpoints().likeContent(contentId)
                    .subscribe(response -> {
                        runOnUiThread(() -> {
                            likeIcon.setEnabled(true);
                            onLiked();
                            likesText.setText(String.valueOf(content.getLikeCount() + 1));
                            BusProvider.Companion.post(new NewLikeEvent(contentId, response.getData().getLikeCount()));
                        });
                        if (response.getError()) {
                            Log.e("RichMediaActivity", "Error: " + response.getErrorMessage());
                        }
                    }, Throwable::printStackTrace);
        }
    }

    /**
     * Bus events can arrive off the main thread, so the view change is posted to it. The panel is
     * opened if collapsed, and after three seconds the whole item is reloaded so the new reply
     * shows in the list; that reload also restarts the video.
     */
    @Subscribe
    public void onPostedAttachmentEvent(PostedAttachmentEvent event) {
        Log.i("RichMediaActivity", "PostedAttachmentEvent: " + collapsed);
        runOnUiThread(() -> {
            if (collapsed) {
                expand(repliesLayout);
            }
        });
        new Handler().postDelayed(() -> {
            loadActivity(contentId);
        }, 3000);
    }

    /**
     * Offers reporting a concern, which opens flagActivity, or cancelling.
     */
    private void showOneOptionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Activity Options");
        builder.setMessage("Please select an option");

        // Add the "report concern" (positive) button
        builder.setPositiveButton(getString(R.string.report_concern), (dialog, which) -> {
            flagActivity();
        });


        // Add a "Cancel" button
        builder.setNegativeButton(getString(R.string.cancel), (dialog, which) -> {
            dialog.cancel();
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Collects a free-text reason in a dialog and sends it with the flag request when OK is
     * pressed; a thank-you toast confirms success, and failures are only printed.
     */
    public void flagActivity() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.report_concern));

        EditText input = new EditText(this);
        input.setHint(getString(R.string.why_flag));
        alert.setView(input);
        KeyboardHelper.Companion.showKeyboard(this, input);

        alert.setPositiveButton(getString(R.string.ok_txt), (dialog, whichButton) -> {
            runOnUiThread(() -> {
                KeyboardHelper.Companion.hideSoftKeyboard(this, input);
            });
            QualeVioApi.Companion.getEndpoints().flagContent(contentId, input.getText().toString())
                    .subscribe(response -> {
                        runOnUiThread(() -> {
                            Toast.makeText(this, getString(R.string.thank_you_for_flagging), Toast.LENGTH_LONG).show();
                        });
                    }, Throwable::printStackTrace);
        });
        alert.setNegativeButton(getString(R.string.cancel), (dialog, whichButton) -> {
            dialog.cancel();
        });

        alert.show();
    }

    /**
     * Counts only comments on this item itself: events that carry an attachment id, or that are
     * for another content id, leave the count unchanged. The count is parsed from the displayed
     * text, which holds a number set from getCommentCount, and an analytics event marks the
     * comment as made on a reel.
     */
    @Subscribe
    public void onCommentPostedEvent(CommentPostedEvent event) {
        runOnUiThread(() -> {
            if (event.getAttachmentId() == null && Objects.equals(event.getId(), contentId)) {
                int commentCount = Integer.valueOf(commentsText.getText().toString()) + 1;
                commentsText.setText(commentCount + "");
                final List<EventProperty> eventProperties = new ArrayList<>();
                eventProperties.add(new EventProperty("Is_Reel", true));
                FCApp.Companion.getAnalyticsManager().logEvent(new EventDetails(EventName.POSTED_COMMENT).withProperties(eventProperties));
            }
        });
    }
}
