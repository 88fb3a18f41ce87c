/*
 * Lists reply videos as thumbnails; each cell loads its image through ImageHelper's redirect-aware
 * loader. Tapping a cell opens VideoRepliesActivity on that reply, passing the whole list, the
 * content id, the author name and the parent activity's redirect cache, all serialized as JSON.
 * Replies whose status is missing or still processing show a label and a toast instead. setReplies
 * must be called before anything appears. adjustAspectRatio is a separate helper that letterboxes
 * a video inside a TextureView.
 */
package com.cyvotor.android.rich_media;

import android.content.Context;
import android.content.Intent;
import android.graphics.Matrix;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvotor.android.api.model.Attachment;
import com.cyvotor.android.api.model.FileStatus;
import com.cyvotor.android.helper.ImageHelper;
import com.cyvotor.android.helper.JsonHelper;
import com.cyvotor.android.library.R;

import java.util.List;

public class VideoReplyAdapter extends RecyclerView.Adapter<VideoReplyAdapter.ReplyViewHolder> {
    /**
     * Stays null until setReplies; getItemCount then reports 0, so onBindViewHolder never reads a
     * null list.
     */
    private List<Attachment> replies = null;

    private RichMediaActivity richMediaActivity;

    private String richMediaAuthorName;

    private String contentId;

    /**
     * The activity is kept rather than its cache, so each tap serializes the cache as it is at
     * click time.
     */
    public void setReplies(List<Attachment> replies, RichMediaActivity richMediaActivity, String richMediaAuthorName, String contentId) {
        this.replies = replies;
        this.richMediaActivity = richMediaActivity;
        this.richMediaAuthorName = richMediaAuthorName;
        this.contentId = contentId;
        notifyDataSetChanged();
    }

    public class ReplyViewHolder extends RecyclerView.ViewHolder {
        ImageView mVideoView;
        TextView processingText;
        public ReplyViewHolder(View itemView) {
            super(itemView);
            mVideoView = itemView.findViewById(R.id.reply_player_view);
            processingText = itemView.findViewById(R.id.processingText);
        }
    }

    @Override
    public ReplyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_video_reply, parent, false);
        return new ReplyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ReplyViewHolder holder, final int position) {
        Context context = holder.itemView.getContext();
        Attachment attachment = replies.get(position);
        Log.i("VideoReplyAdapter", "onBindViewHolder: " + JsonHelper.convertToString(attachment));
        String thumbnailUrl = attachment.getThumbnailUrl();
        new ImageHelper().loadRedirectedImage(thumbnailUrl, holder.mVideoView);

        // Set on every bind because holders are recycled; the processing branch below may replace
        // it.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, VideoRepliesActivity.class);
            intent.putExtra("replies", JsonHelper.convertToString(replies));
            // The bind-time index becomes the pager's start page in VideoRepliesActivity.
            intent.putExtra("position", position);
            intent.putExtra("contentId", contentId);
            intent.putExtra("richMediaAuthorName", richMediaAuthorName);
            intent.putExtra("redirects", JsonHelper.convertToString(richMediaActivity.getRedirectUrlCache()));
            context.startActivity(intent);
        });


        // Reset first so a recycled cell that showed the label for a processing reply does not
        // keep it.
        holder.processingText.setVisibility(View.GONE);
        // A missing status counts as still processing.
        if(attachment.getFileStatus() == null || attachment.getFileStatus() == FileStatus.PROCESSING){
            holder.itemView.setOnClickListener(v -> Toast.makeText(context, context.getString(R.string.processing_wait), Toast.LENGTH_LONG).show());
            holder.processingText.setVisibility(View.VISIBLE);
        }

    }


    @Override
    public int getItemCount() {

        if(replies != null) {
            return replies.size();
        }
        return 0;
    }


    /**
     * Scales and centres the texture to keep the video's proportions. Example: a 1080x1920 view
     * and a 1920x1080 video give ratio 0.5625. 1080*0.5625 is 607, below 1920, so the width is
     * kept, the height becomes 607 and the y offset is (1920-607)/2, which is 656.
     */
    public void adjustAspectRatio(int videoWidth, int videoHeight, TextureView textureView) {
        int viewWidth = textureView.getWidth();
        int viewHeight = textureView.getHeight();
        double aspectRatio = (double) videoHeight / videoWidth;

        int newWidth, newHeight;
        if (viewHeight > (int) (viewWidth * aspectRatio)) {
            // limited by narrow width; restrict height
            newWidth = viewWidth;
            newHeight = (int) (viewWidth * aspectRatio);
        } else {
            // limited by short height; restrict width
            newHeight = viewHeight;
            newWidth = (int) (viewHeight / aspectRatio);
        }
        int xoff = (viewWidth - newWidth) / 2;
        int yoff = (viewHeight - newHeight) / 2;
        Matrix txform = new Matrix();
        textureView.getTransform(txform);
        // setScale overwrites the values getTransform copied in, so the result depends only on the
        // sizes.
        txform.setScale((float) newWidth / viewWidth, (float) newHeight / viewHeight);
        txform.postTranslate(xoff, yoff);
        textureView.setTransform(txform);
    }
}
