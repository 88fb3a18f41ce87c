/*
 * Shows a vertical list of video replies to one piece of content. Each row is bound from a Gson
 * map holding the author, like and comment counts, plus playback controls for an ExoPlayer owned
 * by the row's holder. Binding wires the like, comment, flag and option actions, which call the
 * API endpoints and then update both the map and the views. Holders register on the event bus when
 * attached to the window and unregister when detached, so only attached rows react to posted
 * comments. The on-screen controls fade out 3.5 seconds after the last tap.
 */
package com.cyvotor.android.rich_media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvotor.android.FCApp;
import com.cyvotor.android.api.QualeVioApi;
import com.cyvotor.android.comments.CommentsActivity;
import com.cyvotor.android.events.CommentPostedEvent;
import com.cyvotor.android.events.NewLikeEvent;
import com.cyvotor.android.helper.BusProvider;
import com.cyvotor.android.helper.ConfigHelper;
import com.cyvotor.android.helper.KeyboardHelper;
import com.cyvotor.android.helper.MyPreferences;
import com.cyvotor.android.helper.URLHelper;
import com.cyvotor.android.library.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.google.gson.internal.LinkedTreeMap;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class VerticalVideosAdapter
        extends RecyclerView.Adapter<VerticalVideosAdapter.VideoViewHolder> {

    private Activity mActivity;
    /**
     * Each element is a Gson-parsed map for one reply, so numbers arrive as doubles. That is why
     * ids and counts are parsed through Double below.
     */
    private List<LinkedTreeMap<String, Object>> videoReplies;
    private Map<String,String> prefetchedMap;
    /**
     * contentId is sent with every like, flag and comments request made from any row.
     */
    private String contentId, mainActivityAuthorName;
    // Constructor
    public VerticalVideosAdapter(List<LinkedTreeMap<String, Object>> videoReplies,
                                 Map<String, String> prefetchedMap,Activity mActivity,
                                 String mainActivityAuthorName,
                                 String contentId) {

        this.prefetchedMap = prefetchedMap;
        this.videoReplies = videoReplies;
        this.mActivity = mActivity;
        this.contentId = contentId;
        this.mainActivityAuthorName = mainActivityAuthorName;
    }

    @Override
    public VideoViewHolder
    onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the layout view
        // that is used to hold list item
        View view = LayoutInflater.from(parent.getContext())
                .inflate(
                        R.layout.item_videos_container,
                        parent, false);

        return new VideoViewHolder(view);
    }

    /**
     * Registration follows the window, so a holder gets bus events only while its row is attached
     * and is not kept by the bus after it leaves.
     */
    @Override
    public void onViewAttachedToWindow(VideoViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        holder.onAttached();
    }

    @Override
    public void onViewDetachedFromWindow(VideoViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.onDetached();
    }

    /**
     * Shared by every holder in this adapter, not kept per row. showControls/hideControls write it;
     * each holder's tap handler checks its own row's controls instead.
     */
    boolean hiddenControl = true;
    @Override
    public void onBindViewHolder(
            final VideoViewHolder vHolder, int position) {

        // The id text "42.0" that Gson produces becomes 42 and then "42", the form the API calls
        // and the comment-event comparison use.
        final LinkedTreeMap<String, Object> attachment = (LinkedTreeMap<String, Object>) videoReplies.get(position);

        //extract attachment id
        final String attachmentId = String.valueOf( (int) Double.parseDouble( attachment.get("id").toString() ));
        // The holder keeps a reference to the same map, so the like handler and comment events
        // update the object that later binds read.
        vHolder.attachmet = attachment;

        //extract author details
        LinkedTreeMap<String, Object> author = (LinkedTreeMap<String, Object>) attachment.get("user");
        String username = author.get("username").toString();
        vHolder.usernameText.setText(username);
        // When the attachment has its own avatar it is loaded here, but the author avatar load
        // further down targets the same view.
        if (attachment.containsKey("avatar"))    FCApp.Companion.getImageHelper().loadImage( attachment.get("avatar").toString(), vHolder.avatar);

        // A recycled holder may arrive with its controls showing, so every bind starts with them
        // hidden.
        vHolder.controlLayout.setVisibility(View.GONE);//hide controls on start

        //display text of main message author's name set here
        String theText = String.format("Replying to %s", mainActivityAuthorName);
        vHolder.replyingTo.setText(theText);

        // The options menu reports this reply by its parsed id.
        vHolder.moreIcon.setOnClickListener(v -> showOneOptionDialog(attachmentId));

        //load the author's avatar
        String avatarUrl = author.get("avatar").toString();
        FCApp.Companion.getImageHelper().loadRedirectedImage(avatarUrl, vHolder.avatar, true,true, R.drawable.user_icon);

        //paint heart color
        boolean isLiked = Boolean.valueOf(attachment.get("isLiked").toString());
        // The icon is reset to white on every bind because a recycled holder may still carry the
        // red filter from a previously liked row.
        int filledColorResId = R.color.white;
        vHolder.likeIcon.setColorFilter(ContextCompat.getColor(mActivity, filledColorResId), PorterDuff.Mode.SRC_IN);

        if(isLiked){
            //paint the like icon red
            onLiked(vHolder);
        }
        // isLiked is read from the map at tap time, so a like that succeeded after bind is seen.
        vHolder.likesLayout.setOnClickListener(v -> onLikeClicked(attachmentId, Boolean.valueOf(attachment.get("isLiked").toString()), vHolder));

        Object likesCount = attachment.get("likeCount");

        // When the key is missing the count text is left as it is; a stored 12.0 shows as 12.
        if(likesCount != null){
            int likes =  (int)Double.valueOf(likesCount.toString()).doubleValue();
            vHolder.likesText.setText(likes + "");
        }

        Object commentsCount = attachment.get("commentCount");

        if(commentsCount != null){
            int comments =  (int)Double.valueOf(commentsCount.toString()).doubleValue();
            vHolder.commentsText.setText( comments + "");
        }

        //launch comments activity on click
        vHolder.commentsLayout.setOnClickListener(v -> showComments(attachmentId));

    }

    /**
     * Two-button dialog: the positive button goes on to the flag dialog, and the negative button
     * only closes it.
     */
    private void showOneOptionDialog(String attachmentId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("Activity Options");
        builder.setMessage("Please select an option");

        // Set up the positive button (report concern)
        builder.setPositiveButton(mActivity.getString(R.string.report_concern), (dialog, which) -> {
            flagContent(attachmentId);
        });

        // Set up the negative button (Cancel)
        builder.setNegativeButton(mActivity.getString(R.string.cancel), (dialog, id) -> {
            dialog.cancel();
        });

        // Show the dialog
        builder.show();
    }

    /**
     * Opens the comments screen for this reply alone, with attaching media to comments turned off.
     */
    public void showComments(String attachmentId){

        Intent commentsIntent = new Intent(mActivity, CommentsActivity.class);
        commentsIntent.putExtra("attachmentId", attachmentId);
        commentsIntent.putExtra("contentId", contentId);
        commentsIntent.putExtra("isPostingAttachmentsToCommentsEnabled", false);
        commentsIntent.putExtra("isPostingAttachmentEnabled", false);
        commentsIntent.putExtra("standAlone", true);
        mActivity.startActivity(commentsIntent);
    }

    /**
     * Only ever turns the icon red; the white reset happens during binding.
     */
    private void onLiked(VideoViewHolder vHolder){
        //paint the like icon red
        int filledColorResId = R.color.red_color;
        vHolder.likeIcon.setColorFilter(ContextCompat.getColor(mActivity, filledColorResId), PorterDuff.Mode.SRC_IN);

    }
    /**
     * Flags the reply (attachment) of this content.
     */
    public void flagContent(String attachmentId) {
        // Asks the user for a reason and sends it with the content and reply ids; cancelling sends
        // nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(mActivity.getString(R.string.report_concern));

        final EditText input = new EditText(mActivity);
        input.setHint(mActivity.getString(R.string.why_flag));
        builder.setView(input);

        KeyboardHelper.Companion.showKeyboard(mActivity, input);

        // Set up the OK button
        builder.setPositiveButton(mActivity.getString(R.string.ok_txt), (dialog, which) -> {
            mActivity.runOnUiThread(() -> KeyboardHelper.Companion.hideSoftKeyboard(mActivity, input));

            // The result may arrive off the main thread, so the thank-you toast goes through
            // runOnUiThread. Errors are only printed.
            QualeVioApi.Companion.getEndpoints().flagContentAttachment(contentId, attachmentId, input.getText().toString()).subscribe(res -> {
                mActivity.runOnUiThread(() -> Toast.makeText(mActivity, mActivity.getString(R.string.thank_you_for_flagging), Toast.LENGTH_LONG).show());
            }, Throwable::printStackTrace);
        });

        // Set up the Cancel button
        builder.setNegativeButton(mActivity.getString(R.string.cancel), (dialog, which) -> dialog.cancel());

        // Show the dialog
        builder.show();
    }

    /**
     * Liking is one-way: a reply already marked liked returns at once, so there is no unlike path.
     */
    private void onLikeClicked(final String attachmentId, boolean isLiked, final VideoViewHolder vHolder){
        if(isLiked){
            return; // User has already liked this attachment, do not allow the request
        }
        // The icon is re-enabled only inside the successful response branch further down.
        vHolder.likeIcon.setEnabled(false);
        if (MyPreferences.Companion.getReadOnly()) {
            Toast.makeText(mActivity, mActivity.getString(R.string.no_like_only_read), Toast.LENGTH_LONG).show();
            return;
        }

        // A response flagged as an error, or one with no data, is logged and leaves the row
        // untouched.
        QualeVioApi.Companion.getEndpoints().likeContentAttachment(contentId, attachmentId).subscribe(response -> {
            if (response.getError() || response.getData() == null) {
                Log.e("RichMediaActivity", "Error: " + response.getErrorMessage());
                return;
            }
            // Update the likes count for the liked item
            int likesCount = response.getData().getLikeCount();
            try {

                //update state of attachment in http call
                vHolder.attachmet.put("isLiked", true);
                vHolder.attachmet.put("likeCount", likesCount);
                //ui update

                vHolder.likesText.post(()->{
                    vHolder.likeIcon.setEnabled(true);
                    onLiked(vHolder);// paint the icon red
                    vHolder.likesText.setText(String.valueOf(likesCount));
                    BusProvider.Companion.post(new NewLikeEvent(contentId,response.getData().getLikeCount() ));
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }, Throwable::printStackTrace);
    }
    /**
     * Sends the request without following redirects and returns the Location header through the
     * callback on the main thread. The result is null when the header is absent or the request fails.
     */
    public void fetchRedirect(String fileUrl, final Callback callback) {
        // The network work runs in doInBackground, and onPostExecute hands the result over on the
        // main thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                HttpURLConnection connection = null;
                try {
                    String urlString = fileUrl;
                    String constructedUrl = URLHelper.Companion.constructUrlFromBaseUrl(urlString);
                    URL url = new URL(constructedUrl);
                    connection = (HttpURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    // With redirects not followed, the first response's Location header can be
                    // read instead of being consumed by the automatic redirect.
                    connection.setInstanceFollowRedirects(false);
                    // Add cookies to the request header for the specific base URL
                    List<HttpCookie> relevantCookies = new ArrayList<>();
                    // A cookie is sent when its domain text appears anywhere in the base URL
                    // string.
                    for (HttpCookie cookie : FCApp.Companion.getCookieStore().getCookies()) {
                        if (ConfigHelper.Companion.getBaseUrl().contains(cookie.getDomain())) {
                            relevantCookies.add(cookie);
                        }
                    }
                    // The cookie header has to be added before getHeaderField, because reading a
                    // header makes the connection send the request. Cookies are joined with ";".
                    connection.addRequestProperty("Cookie", TextUtils.join(";", relevantCookies));
                    String redirectedUrl = connection.getHeaderField("Location");

                    return redirectedUrl;
                } catch (MalformedURLException e) {
                    // Failures are logged and reported through the callback as a null result.
                    e.printStackTrace();
                    return null;
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                } finally {
                    // The connection is disconnected on the success path and the failure paths
                    // alike.
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }

            @Override
            protected void onPostExecute(String redirectedUrl) {
                // Pass the redirected URL to the callback
                if (callback != null) {
                    callback.onResult(redirectedUrl);
                }
            }
        }.execute();
    }

    /**
     * Receives the Location value, or null, on the main thread.
     */
    public interface Callback {
        void onResult(String redirectedUrl);
    }

    @Override
    public int getItemCount() {
        return videoReplies.size();
    }

    /**
     * Holds one row's views, its ExoPlayer, and the state of the auto-hide timer and the rewind
     * controls.
     */
    class VideoViewHolder
            extends RecyclerView.ViewHolder {
        PlayerView videoView;
        ProgressBar progressBar;
        TextView replyingTo, usernameText;
        ImageView avatar;
        SimpleExoPlayer exoPlayer;
        LinkedTreeMap<String, Object> attachmet;
        LinearLayout controlLayout, likesLayout,commentsLayout,muteLayout;
        TextView likesText, muteText, commentsText;
        ImageView likeIcon, moreIcon,  muteIcon;
        ImageView  pausePlayIcon, backward15,skip15;
        ImageView backButton;
        /**
         * Rewind taps that arrive while isSeeking is true are counted in queuedRewinds rather than
         * seeking.
         */
        private boolean isSeeking = false;
        private int queuedRewinds = 0;
        /**
         * The handler uses the looper of the thread that creates the holder. The runnable is kept
         * in a field so removeCallbacks can match the exact instance that was posted.
         */
        private Handler hideControlsHandler = new Handler();
        private Runnable hideControlsRunnable = this::hideControls;
        public VideoViewHolder(View itemView)
        {
            super(itemView);

            videoView
                    = (PlayerView) itemView
                    .findViewById(R.id.video_view);
            progressBar
                    = itemView.findViewById(R.id.progressBar);
            replyingTo
                    = (TextView) itemView
                    .findViewById(R.id.replyingTo);
            usernameText
                    = (TextView) itemView
                    .findViewById(R.id.usernameText);
            avatar
                    = (ImageView) itemView
                    .findViewById(R.id.avatar);

            //control layout
            controlLayout = itemView.findViewById(R.id.control_layout);
            likesLayout = itemView.findViewById(R.id.likesLayout);
            likeIcon = itemView.findViewById(R.id.likeButton);
            likesText = itemView.findViewById(R.id.likesText);

            muteLayout = itemView.findViewById(R.id.muteLayout);
            muteText = itemView.findViewById(R.id.muteText);
            commentsLayout = itemView.findViewById(R.id.commentsLayout);
            commentsText = itemView.findViewById(R.id.commentsText);
            moreIcon = itemView.findViewById(R.id.moreIcon);


            pausePlayIcon = itemView.findViewById(R.id.pause_play_icon);
            backward15 = itemView.findViewById(R.id.backward_icon);
            skip15 = itemView.findViewById(R.id.forward_icon);
            // The icon follows the new state: pausing shows the play image and resuming shows the
            // pause image. Each tap also restarts the hide timer.
            pausePlayIcon.setOnClickListener(v -> {
                onControlClicked();
                if (exoPlayer.isPlaying()) {
                    exoPlayer.pause();
                    pausePlayIcon.setImageResource(R.drawable.rich_media_play);
                } else {
                    exoPlayer.play();
                    pausePlayIcon.setImageResource(R.drawable.rich_media_pause);
                }
            });


            // Seek errors are caught and printed so a failing tap does not end the click handling.
            skip15.setOnClickListener(v -> {
                try {
                    onControlClicked();
                    skipForward();
                }catch (Exception e){
                    e.printStackTrace();
                }
            });

            backward15.setOnClickListener(v -> {
                try {
                    onControlClicked();
                    onRewindClick();
                }catch (Exception e){
                    e.printStackTrace();
                }
            });

            // Tapping the video or the control bar toggles the controls. Showing them also starts
            // the 3.5-second hide timer, and hiding them when visible is immediate.
            View.OnClickListener showControls = (v)->{
                if(controlLayout.getVisibility() != View.VISIBLE){
                    showControls();
                    onControlClicked();
                }else {
                    hideControls();
                }

            };
            videoView.setOnClickListener(showControls);
            controlLayout.setOnClickListener(showControls);
        }

        @Subscribe
        public void onCommentPostedEvent(CommentPostedEvent event) {
            onCommentPostedEvent(event, this);
        }
        //register to the event bus
        public void onAttached(){
            BusProvider.Companion.register( this);
        }

        public void onDetached(){
            BusProvider.Companion.unregister(this);
        }

        /**
         * Moves back 15 seconds and stops at the start. For example, at 9000 ms the target is
         * -6000, which is clamped to 0.
         */
        private void rewind15Seconds() {
            if (exoPlayer != null) {
                isSeeking = true;
                long newPosition = exoPlayer.getCurrentPosition() - 15000; // 15 seconds in milliseconds
                if (newPosition < 0) {
                    newPosition = 0;
                }
                exoPlayer.seekTo(newPosition);
                isSeeking = false;
            }
        }
        /**
         * Moves ahead 15 seconds without passing the reported duration. For example, at 50000 ms
         * with a 60000 ms duration, 65000 is clamped to 60000.
         */
        private void skipForward(){
            if (exoPlayer != null) {
                long currentPosition = exoPlayer.getCurrentPosition() + 15000;
                long duration = exoPlayer.getDuration();
                if (currentPosition > duration) {
                    currentPosition = duration;
                }
                exoPlayer.seekTo(currentPosition);
            }
        }
        /**
         * Performs the rewind at once unless isSeeking is set, in which case the tap is only
         * counted.
         */
        public void onRewindClick() {
            if (isSeeking) {
                //queue rewind action
                queuedRewinds++;
                return;
            } else {
                rewind15Seconds();
            }
        }

        /**
         * Removing the pending runnable first means each tap restarts the 3500 ms delay, rather
         * than adding a second hide.
         */
        public void onControlClicked() {
            hideControlsHandler.removeCallbacks(hideControlsRunnable);
            // Schedule the hide controls action after the delay
            hideControlsHandler.postDelayed(hideControlsRunnable, 3500);
        }


        /**
         * Fades the bar in and marks the shared hiddenControl flag false.
         */
        private void showControls() {
            Animation fadeInAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.fade_in);

            hiddenControl = false;
            controlLayout.startAnimation(fadeInAnimation);
            controlLayout.setVisibility(View.VISIBLE);
            pausePlayIcon.setEnabled(true);
            backward15.setEnabled(true);
            skip15.setEnabled(true);
        }

        /**
         * The buttons are left enabled here too, so they are enabled whether the bar is shown or
         * hidden.
         */
        private void hideControls() {
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.fade_out_2);
            hiddenControl = true;
            controlLayout.startAnimation(fadeOutAnimation);
            controlLayout.setVisibility(View.GONE);
            pausePlayIcon.setEnabled(true);
            backward15.setEnabled(true);
            skip15.setEnabled(true);
        }

        // method for preparing the video
        void prepareVideo(String videoURL)
        {
            // Because the old player is released first, exoPlayer is always null at the check
            // below, so every call builds a new player and attaches it to the view.
            releasePlayer();
            progressBar.setVisibility(View.VISIBLE);
            Log.i("VideoViewHolder", "prepareVideo");
            if (exoPlayer == null){
                // initialize the player
                // this is required to play the video
                exoPlayer = new SimpleExoPlayer.Builder(mActivity).build();
                videoView.setPlayer(exoPlayer);
                // The built-in controller is turned off because the row supplies its own play,
                // rewind and skip buttons.
                videoView.setUseController(false);
            }

            videoView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM );

            MediaItem mediaItem = MediaItem.fromUri(videoURL);
            // MediaItem is the exo player's representation of the video
            exoPlayer.setRepeatMode(Player.REPEAT_MODE_ALL);
            // set the data source for the player
            exoPlayer.setMediaItem(mediaItem);
            // The video is scaled to fill the view and cropped, which matches the zoom resize mode
            // set above.
            exoPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
            // prepare the player
            exoPlayer.prepare();
            //listen for state changes
            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    if (state == Player.STATE_READY) {
                        // Hide the progress bar once the player is ready
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });

        }

        /**
         * Clearing playWhenReady pauses playback and keeps the current position.
         */
        void pause() {
            if (exoPlayer != null) {
                exoPlayer.setPlayWhenReady(false);
                pausePlayIcon.setImageResource(R.drawable.rich_media_play); // Set the desired icon
            }
        }

        /**
         * Setting playWhenReady starts playback now if the player is ready, or as soon as
         * preparation finishes.
         */
        void play() {
            Log.i("VideoViewHolder", "Play method called");
            if (exoPlayer != null) {
                Log.i("VideoViewHolder", "Play method called with exoPlayer");
                exoPlayer.setPlayWhenReady(true);
                pausePlayIcon.setImageResource(R.drawable.rich_media_pause); // Set the desired icon

            }
        }

        /**
         * Adds one to the comment count when the event's attachment id matches this row's. For
         * example, a missing count becomes 1 and 4.0 becomes 5.
         */
        public void onCommentPostedEvent( CommentPostedEvent event ,VideoViewHolder holder){
            //check if comment posted is associated with this attachment
            String attachmentId = String.valueOf( (int) Double.parseDouble( holder.attachmet.get("id").toString() ));

            if( attachmentId != null && attachmentId.equalsIgnoreCase(event.getAttachmentId()) ){
                Object commentsCount = holder.attachmet.get("commentCount");
                int comments = (commentsCount == null ? 0 : (int)Double.valueOf(commentsCount.toString()).doubleValue()) + 1;
                holder.attachmet.put("commentCount",  comments);
                holder.commentsText.setText(comments + "");
            }
        }
        // method to release the player
        void releasePlayer()
        {
            // The player is stopped and released, and the field is cleared so a later prepareVideo
            // builds a new one.
            if (exoPlayer != null) {
                exoPlayer.stop();
                exoPlayer.release();
                exoPlayer = null;
            }
        }

    }
}
