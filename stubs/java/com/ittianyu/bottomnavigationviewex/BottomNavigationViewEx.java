// Stand-in for BottomNavigationViewEx (com.ittianyu.bottomnavigationviewex): material's
// BottomNavigationView plus the item-level setters the app calls and a two-way ViewPager link.
package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.transition.TransitionManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.R;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarMenuView;

/**
 * Stores each style setting in a field and reapplies it whenever the menu view builds or updates
 * its items, through material's public view ids, where the library itself changes
 * BottomNavigationView's private fields by reflection.
 */
public class BottomNavigationViewEx extends BottomNavigationView {

    // No initialisers: the menu view that reads these is created inside the super constructor,
    // and an initialiser would run after it and overwrite what was set meanwhile.
    private boolean animationDisabled;
    private boolean shiftingDisabled;
    private boolean textHidden;
    private int itemHeight;
    private int iconWidth;
    private int iconHeight;
    private Integer iconsMarginTop;
    private float textSize;
    private ViewPager viewPager;
    private OnItemSelectedListener selectedListener;

    public BottomNavigationViewEx(Context context) {
        super(context);
    }

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomNavigationViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected NavigationBarMenuView createNavigationBarMenuView(Context context) {
        return new BottomNavigationMenuView(context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                if (itemHeight <= 0) {
                    return;
                }
                int height = MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY);
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(), MeasureSpec.EXACTLY), height);
                }
                setMeasuredDimension(getMeasuredWidth(), itemHeight);
            }

            @Override
            public void buildMenuView() {
                super.buildMenuView();
                applyItemStyle(this);
            }

            @Override
            public void updateMenuView() {
                super.updateMenuView();
                if (animationDisabled) {
                    TransitionManager.endTransitions(this);
                }
                applyItemStyle(this);
            }
        };
    }

    /** Item views are rebuilt and re-initialised by the menu view, so the sizes are set again each time. */
    private void applyItemStyle(ViewGroup menuView) {
        for (int i = 0; i < menuView.getChildCount(); i++) {
            View item = menuView.getChildAt(i);
            ImageView icon = item.findViewById(R.id.navigation_bar_item_icon_view);
            if (icon != null && (iconWidth > 0 || iconsMarginTop != null)) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) icon.getLayoutParams();
                if (iconWidth > 0) {
                    params.width = iconWidth;
                    params.height = iconHeight;
                }
                if (iconsMarginTop != null) {
                    params.topMargin = iconsMarginTop;
                }
                icon.setLayoutParams(params);
            }
            if (textSize > 0) {
                TextView small = item.findViewById(R.id.navigation_bar_item_small_label_view);
                TextView large = item.findViewById(R.id.navigation_bar_item_large_label_view);
                if (small != null) small.setTextSize(textSize);
                if (large != null) large.setTextSize(textSize);
            }
        }
    }

    private void restyle() {
        View menuView = (View) getMenuView();
        if (menuView instanceof ViewGroup) {
            applyItemStyle((ViewGroup) menuView);
            menuView.requestLayout();
        }
    }

    private void updateLabelMode() {
        setLabelVisibilityMode(textHidden ? LABEL_VISIBILITY_UNLABELED
                : shiftingDisabled ? LABEL_VISIBILITY_LABELED : LABEL_VISIBILITY_SELECTED);
    }

    public int getItemCount() {
        return getMenu().size();
    }

    public void enableAnimation(boolean enable) {
        animationDisabled = !enable;
    }

    public void enableShiftingMode(boolean enable) {
        shiftingDisabled = !enable;
        updateLabelMode();
    }

    public void enableItemShiftingMode(boolean enable) {
        setItemHorizontalTranslationEnabled(enable);
    }

    public void setTextVisibility(boolean visible) {
        textHidden = !visible;
        updateLabelMode();
    }

    /** Width and height in dp. */
    public void setIconSize(float width, float height) {
        iconWidth = dpToPx(width);
        iconHeight = dpToPx(height);
        restyle();
    }

    public int getItemHeight() {
        return itemHeight > 0 ? itemHeight : ((View) getMenuView()).getHeight();
    }

    /** Height in px. */
    public void setItemHeight(int height) {
        itemHeight = height;
        restyle();
    }

    /** Size in sp. */
    public void setTextSize(float size) {
        textSize = size;
        restyle();
    }

    /** Margin in px. */
    public void setIconsMarginTop(int marginTop) {
        iconsMarginTop = marginTop;
        restyle();
    }

    /** Index of the item in the menu, or -1. */
    public int getMenuItemPosition(MenuItem item) {
        Menu menu = getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /** The item view at this position, or null when there is none. */
    public BottomNavigationItemView getBottomNavigationItemView(int position) {
        ViewGroup menuView = (ViewGroup) getMenuView();
        if (position < 0 || position >= menuView.getChildCount()) {
            return null;
        }
        return (BottomNavigationItemView) menuView.getChildAt(position);
    }

    public void setIconTintList(int position, ColorStateList tint) {
        BottomNavigationItemView item = getBottomNavigationItemView(position);
        if (item != null) {
            item.setIconTintList(tint);
        }
    }

    public void setTextTintList(int position, ColorStateList tint) {
        BottomNavigationItemView item = getBottomNavigationItemView(position);
        if (item != null) {
            item.setTextColor(tint);
        }
    }

    /** Position of the checked item, or -1. */
    public int getCurrentItem() {
        return getMenuItemPosition(getMenu().findItem(getSelectedItemId()));
    }

    /** Selects the item at this position as a tap would, listener included. */
    public void setCurrentItem(int position) {
        setSelectedItemId(getMenu().getItem(position).getItemId());
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        selectedListener = listener;
        if (viewPager == null) {
            super.setOnItemSelectedListener(listener);
        }
    }

    /**
     * Item i goes with page i. A tap turns the pager when the item gets selected (no listener, or
     * the listener returned true); turning the pager checks the item of the new page.
     */
    public void setupWithViewPager(ViewPager pager) {
        viewPager = pager;
        super.setOnItemSelectedListener(item -> {
            boolean selected = selectedListener == null || selectedListener.onNavigationItemSelected(item);
            int position = getMenuItemPosition(item);
            if (selected && viewPager != null && position >= 0 && position != viewPager.getCurrentItem()) {
                viewPager.setCurrentItem(position, false);
            }
            return selected;
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (viewPager == pager && position < getMenu().size()) {
                    getMenu().getItem(position).setChecked(true);
                }
            }
        });
    }

    private int dpToPx(float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }
}
