/*
 * Plays reply videos one per page in a vertical pager, built from the JSON extras a reply list
 * passes in: the replies, a map from file URL to resolved redirect URL, the start position, a
 * content id and an author name. Page selection goes to handleVideoPlaybackForPosition. It pauses
 * and releases the last started player, then resolves the page's URL from the redirect map or
 * through the adapter's asynchronous fetchRedirect, and prepares and plays it.
 * currentPlayingPosition is the state those calls share. Lifecycle callbacks pause, resume and
 * release every holder attached to the pager's inner RecyclerView. The bus registration made in
 * onCreate is undone in onDestroy.
 */
package com.cyvotor.android.rich_media;

import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.cyvotor.android.helper.BusProvider;
import com.cyvotor.android.helper.JsonHelper;
import com.cyvotor.android.library.R;
import com.google.gson.internal.LinkedTreeMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoRepliesActivity extends AppCompatActivity {

    private ViewPager2 viewPager;
    private ImageView backButton;
    private VerticalVideosAdapter adapter;
    /**
     * Each item is a string-keyed map; handleVideoPlaybackForPosition reads its "fileUrl" entry,
     * which must be present or toString throws.
     */
    List<LinkedTreeMap<String, Object>> videoItems;
    /**
     * Keyed by the original file URL. onCreate replaces this instance with the deserialized
     * "redirects" extra and hands that same map to the adapter.
     */
    private Map<String, String> redirectUrlCache = new HashMap<String, String>();
    /**
     * -1 until a page has been prepared; it changes only once a URL is in hand, so a page whose
     * redirect answer is dropped is never recorded here.
     */
    int currentPlayingPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_replies);

        // A saved bundle wins over the intent because onSaveInstanceState stores all intent extras
        // plus the page being viewed, so a recreated activity reopens on that page rather than the
        // one first tapped.
        Bundle extras = savedInstanceState;
        if (savedInstanceState == null) {
            extras = getIntent().getExtras();
        }

        int position = extras.getInt("position", 0);
        String contentId = extras.getString("contentId");
        videoItems = JsonHelper.fromJson(extras.getString("replies"), List.class);
        redirectUrlCache = JsonHelper.fromJson(extras.getString("redirects"), Map.class);
        String richMediaAuthorName = extras.getString("richMediaAuthorName");

        backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(v -> finish());
        adapter = new VerticalVideosAdapter(videoItems, redirectUrlCache, this, richMediaAuthorName, contentId);

        viewPager = findViewById(R.id.viewPagerVideos);
        viewPager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        // One page on each side stays bound, so the neighbours are attached children that the
        // lifecycle loops below also reach.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(adapter);

        viewPager.setCurrentItem(position, false);
        // The holder for the start page does not exist until the RecyclerView has laid out, and
        // findViewHolderForAdapterPosition returns null before then, so the first page's playback
        // is deferred by 500 ms instead of run here.
        viewPager.postDelayed(() -> {
            handleVideoPlaybackForPosition(position);
        }, 500);

        // Registered after the jump to the start page, so only later swipes reach this callback;
        // the delayed post above starts the first page.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                handleVideoPlaybackForPosition(position);
            }
        });

        BusProvider.Companion.register(this);

    }

    /**
     * Releases the player for a specific position.
     *
     * @param position The position of the ViewHolder to release the player from.
     */
    public void releasePlayerAtPosition(int position) {
        // Gets the specific ViewHolder by position.
        RecyclerView recyclerView = (RecyclerView) viewPager.getChildAt(0);
        // ViewPager2 keeps its pages in a RecyclerView that is its first child, which is why
        // getChildAt(0) is cast here and in the methods below. A page that is not attached yields
        // no holder, and nothing is released.
        VerticalVideosAdapter.VideoViewHolder holder = (VerticalVideosAdapter.VideoViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            holder.releasePlayer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Calls play on every attached holder, neighbours included, not only the selected page.
        resumeAllPlayers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseAllPlayers();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Position is written after the copied extras so it overrides the starting position from
        // the intent.
        outState.putAll(getIntent().getExtras());
        outState.putInt("position", viewPager.getCurrentItem());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseAllPlayers();
        BusProvider.Companion.unregister(this);
    }

    private void resumeAllPlayers() {
        // Resume all active players when the activity is in the foreground.
        RecyclerView recyclerView = (RecyclerView) viewPager.getChildAt(0);
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            if (holder instanceof VerticalVideosAdapter.VideoViewHolder) {
                ((VerticalVideosAdapter.VideoViewHolder) holder).play();
            }
        }
    }

    private void pauseAllPlayers() {
        // Pause all active players when the activity is in the background.
        RecyclerView recyclerView = (RecyclerView) viewPager.getChildAt(0);
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            if (holder instanceof VerticalVideosAdapter.VideoViewHolder) {
                ((VerticalVideosAdapter.VideoViewHolder) holder).pause();
            }
        }
    }

    private void releaseAllPlayers() {
        // Release all active players to free up resources.
        RecyclerView recyclerView = (RecyclerView) viewPager.getChildAt(0);
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
            if (holder instanceof VerticalVideosAdapter.VideoViewHolder) {
                ((VerticalVideosAdapter.VideoViewHolder) holder).releasePlayer();
            }
        }
    }

    private void handleVideoPlaybackForPosition(int position) {

        // Reselecting the page that is already playing skips this, so its player is not released.
        if(currentPlayingPosition != -1 && currentPlayingPosition != position) {
            RecyclerView recyclerView = (RecyclerView) viewPager.getChildAt(0);
            VerticalVideosAdapter.VideoViewHolder previousHolder = (VerticalVideosAdapter.VideoViewHolder) recyclerView.findViewHolderForAdapterPosition(currentPlayingPosition);
            if (previousHolder != null) {
                previousHolder.pause();
                previousHolder.releasePlayer();
            }
        }
        RecyclerView recyclerView = (RecyclerView) viewPager.getChildAt(0);
        VerticalVideosAdapter.VideoViewHolder holder = (VerticalVideosAdapter.VideoViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            String fileUrl = videoItems.get(position).get("fileUrl").toString();
            // Cache hit: play at once. Miss: resolve asynchronously and play when the answer
            // returns.
            String redirectUrl = redirectUrlCache.get(fileUrl);

            if(redirectUrl != null) {
                Log.i("VerticalVideosAdapter", "Fetching from " + redirectUrl);
                holder.prepareVideo(redirectUrl);
                // Recorded before play so the next selection knows which holder to pause and
                // release. Example: page 2 is playing and the user swipes to 3, so holder 2 is
                // paused and released, then holder 3 is prepared and becomes current.
                currentPlayingPosition = position;
                holder.play();
            } else {
                Log.i("VerticalVideosAdapter", "Fetching from " + fileUrl);
                adapter.fetchRedirect(fileUrl, result -> {
                    // A late answer for a page no longer shown is dropped. A failed lookup (or no
                    // Location header) gives null, which the player cannot load.
                    if (result == null || viewPager.getCurrentItem() != position) {
                        return;
                    }
                    holder.prepareVideo(result);
                    currentPlayingPosition = position;
                    holder.play();
                });
            }

        }
    }


}
