// Stand-in for the Badge interface of QBadgeView (q.rorbin.badgeview): the calls the app makes.
package q.rorbin.badgeview;

import android.view.View;

public interface Badge {

    /** 0 hides the badge, any other number shows it. */
    Badge setBadgeNumber(int number);

    /** Distance of the badge from the target's top end corner, in dp when isDpValue. */
    Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue);

    /** Draws the badge over target, which must be a ViewGroup (the badge is added as its child). */
    Badge bindTarget(View target);

    /** Also lets the badge be dragged away; the listener hears when that succeeded. */
    Badge setOnDragStateChangedListener(OnDragStateChangedListener listener);

    void hide(boolean animate);

    interface OnDragStateChangedListener {
        int STATE_SUCCEED = 5;

        void onDragStateChanged(int dragState, Badge badge, View targetView);
    }
}
