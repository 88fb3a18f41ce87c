// Stand-in for DiscreteScrollView (com.yarolegovich.discretescrollview): a horizontal RecyclerView
// that settles one item at a time with the current item centred, and hands every item its distance
// from the centre to an item transformer.
package com.yarolegovich.discretescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer;

public class DiscreteScrollView extends RecyclerView {

    private int slideOnFlingThreshold;
    private int offscreenItems;
    private DiscreteScrollItemTransformer itemTransformer;

    public DiscreteScrollView(Context context) {
        this(context, null);
    }

    public DiscreteScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DiscreteScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false) {
            @Override
            protected void calculateExtraLayoutSpace(RecyclerView.State state, int[] extraLayoutSpace) {
                super.calculateExtraLayoutSpace(state, extraLayoutSpace);
                int itemWidth = getChildCount() > 0 ? getChildAt(0).getWidth() : getWidth();
                extraLayoutSpace[0] = Math.max(extraLayoutSpace[0], offscreenItems * itemWidth);
                extraLayoutSpace[1] = Math.max(extraLayoutSpace[1], offscreenItems * itemWidth);
            }
        });
        new PagerSnapHelper() {
            // A fling slower than the threshold does not move on: the nearest item is centred.
            @Override
            public boolean onFling(int velocityX, int velocityY) {
                if (Math.abs(velocityX) >= slideOnFlingThreshold) {
                    return super.onFling(velocityX, velocityY);
                }
                View nearest = findSnapView(getLayoutManager());
                if (nearest == null) {
                    return false;
                }
                int[] distance = calculateDistanceToFinalSnap(getLayoutManager(), nearest);
                smoothScrollBy(distance[0], distance[1]);
                return true;
            }
        }.attachToRecyclerView(this);
    }

    /** Fling velocity in px per second needed to move to the next item. */
    public void setSlideOnFlingThreshold(int threshold) {
        slideOnFlingThreshold = threshold;
    }

    /** Items kept laid out beyond the visible ones on each side. */
    public void setOffscreenItems(int items) {
        offscreenItems = items;
        requestLayout();
    }

    public void setItemTransformer(DiscreteScrollItemTransformer transformer) {
        itemTransformer = transformer;
        transformItems();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        transformItems();
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        transformItems();
    }

    /** Position is the distance of the item's centre from the view's centre in item widths, within -1..1. */
    private void transformItems() {
        if (itemTransformer == null) {
            return;
        }
        float centre = getWidth() / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getWidth() == 0) {
                continue;
            }
            float position = ((child.getLeft() + child.getRight()) / 2f - centre) / child.getWidth();
            itemTransformer.transformItem(child, Math.max(-1f, Math.min(1f, position)));
        }
    }
}
