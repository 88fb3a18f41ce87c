// Stand-in for QBadgeView (q.rorbin.badgeview): a red circle with a number drawn in the top end
// corner of its target view; with a drag listener set it can be dragged off to dismiss it.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class QBadgeView extends View implements Badge {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int number;
    private float offsetX;
    private float offsetY;
    private View target;
    private OnDragStateChangedListener dragListener;
    private boolean dragging;
    private float dragX;
    private float dragY;

    public QBadgeView(Context context) {
        super(context);
        circlePaint.setColor(Color.RED);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
        offsetX = dp(1);
        offsetY = dp(1);
        setVisibility(GONE);
    }

    @Override
    public Badge setBadgeNumber(int number) {
        this.number = number;
        animate().cancel();
        setAlpha(1f);
        setVisibility(number == 0 ? GONE : VISIBLE);
        invalidate();
        return this;
    }

    @Override
    public Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
        this.offsetX = isDpValue ? dp(offsetX) : offsetX;
        this.offsetY = isDpValue ? dp(offsetY) : offsetY;
        invalidate();
        return this;
    }

    @Override
    public Badge bindTarget(View target) {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        this.target = target;
        // When target is not a ViewGroup, the badge is attached nowhere and never shows; the
        // library instead wraps the target in a container inside its parent, so any view can carry
        // a badge.
        if (target instanceof ViewGroup) {
            ((ViewGroup) target).addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return this;
    }

    @Override
    public Badge setOnDragStateChangedListener(OnDragStateChangedListener listener) {
        dragListener = listener;
        return this;
    }

    @Override
    public void hide(boolean animate) {
        if (!animate || getVisibility() != VISIBLE) {
            setVisibility(GONE);
            return;
        }
        animate().alpha(0f).setDuration(200).withEndAction(() -> setVisibility(GONE));
    }

    private float radius() {
        return Math.max(textPaint.getTextSize(), textPaint.measureText(text()) / 2 + dp(3));
    }

    private String text() {
        // A negative number is drawn as its digits here, while the library shows a plain dot with
        // no text for it.
        return number > 99 ? "99+" : String.valueOf(number);
    }

    private float centerX() {
        return getLayoutDirection() == LAYOUT_DIRECTION_RTL ? offsetX + radius() : getWidth() - offsetX - radius();
    }

    private float centerY() {
        return offsetY + radius();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float x = dragging ? dragX : centerX();
        float y = dragging ? dragY : centerY();
        canvas.drawCircle(x, y, radius(), circlePaint);
        canvas.drawText(text(), x, y - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragListener == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (Math.hypot(event.getX() - centerX(), event.getY() - centerY()) > radius()) {
                    return false;
                }
                dragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
                dragging = false;
                if (Math.hypot(event.getX() - centerX(), event.getY() - centerY()) > radius() * 3) {
                    setVisibility(GONE);
                    // Only a finished drag-away is reported here; the library also reports the
                    // start of a drag, dragging, dragging out of range and cancelling.
                    dragListener.onDragStateChanged(OnDragStateChangedListener.STATE_SUCCEED, this, target);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
            default:
                break;
        }
        dragX = event.getX();
        dragY = event.getY();
        invalidate();
        return true;
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
