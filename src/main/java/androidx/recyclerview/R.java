package androidx.recyclerview;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static final int fastScrollEnabled = 2130969116;
        public static final int fastScrollHorizontalThumbDrawable = 2130969117;
        public static final int fastScrollHorizontalTrackDrawable = 2130969118;
        public static final int fastScrollVerticalThumbDrawable = 2130969119;
        public static final int fastScrollVerticalTrackDrawable = 2130969120;
        public static final int layoutManager = 2130969276;
        public static final int recyclerViewStyle = 2130969571;
        public static final int reverseLayout = 2130969579;
        public static final int spanCount = 2130969678;
        public static final int stackFromEnd = 2130969684;
    }

    public static final class dimen {
        private dimen() {}

        public static final int fastscroll_default_thickness = 2131165416;
        public static final int fastscroll_margin = 2131165417;
        public static final int fastscroll_minimum_range = 2131165418;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 2131165437;
        public static final int item_touch_helper_swipe_escape_max_velocity = 2131165438;
        public static final int item_touch_helper_swipe_escape_velocity = 2131165439;
    }

    public static final class id {
        private id() {}

        public static final int item_touch_helper_previous_elevation = 2131362412;
    }

    public static final class styleable {
        private styleable() {}

        public static final int[] RecyclerView = new int[] {
            android.R.attr.orientation,
            android.R.attr.clipToPadding,
            android.R.attr.descendantFocusability,
            2130969116,
            2130969117,
            2130969118,
            2130969119,
            2130969120,
            2130969276,
            2130969579,
            2130969678,
            2130969684
        };
        public static final int RecyclerView_android_clipToPadding = 1;
        public static final int RecyclerView_android_descendantFocusability = 2;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_fastScrollEnabled = 3;
        public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
        public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
        public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
        public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
        public static final int RecyclerView_layoutManager = 8;
        public static final int RecyclerView_reverseLayout = 9;
        public static final int RecyclerView_spanCount = 10;
        public static final int RecyclerView_stackFromEnd = 11;
    }
}
