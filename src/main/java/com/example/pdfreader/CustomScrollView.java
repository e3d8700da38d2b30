package com.example.pdfreader;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A vertical ScrollView that also turns a horizontal swipe into a page change. A gesture counts as
 * a swipe when the finger travels at least SWIPE_MIN_DISTANCE_DP sideways and clearly more
 * sideways than up or down; it then calls onSwipeLeft or onSwipeRight of the ReadingModeActivity
 * that hosts the view. Everything else, vertical scrolling included, goes to ScrollView as usual.
 */
public class CustomScrollView extends ScrollView {
    private static final String TAG = "CustomScrollView";
    private static final float SWIPE_MIN_DISTANCE_DP = 80;
    /**
     * The horizontal travel must be this many times the vertical travel.
     */
    private static final float HORIZONTAL_RATIO = 1.5f;

    private float downX;
    private float downY;
    private boolean tracking;

    public CustomScrollView(Context context) {
        super(context);
    }

    public CustomScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                tracking = true;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_CANCEL:
                // A second finger (pinch) or a cancelled gesture is never a swipe.
                tracking = false;
                break;
            case MotionEvent.ACTION_UP:
                if (tracking) {
                    tracking = false;
                    float deltaX = ev.getX() - downX;
                    float deltaY = ev.getY() - downY;
                    if (isSwipe(deltaX, deltaY)) {
                        // The children get a cancel instead of the up, so a swipe that ends on a
                        // tappable sentence does not also count as a tap on it.
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                        notifySwipe(deltaX < 0);
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private boolean isSwipe(float deltaX, float deltaY) {
        float minDistance = SWIPE_MIN_DISTANCE_DP * getResources().getDisplayMetrics().density;
        return Math.abs(deltaX) >= minDistance && Math.abs(deltaX) > HORIZONTAL_RATIO * Math.abs(deltaY);
    }

    /**
     * A finger moving to the left shows the next page (onSwipeLeft), to the right the previous one.
     */
    private void notifySwipe(boolean towardsLeft) {
        ReadingModeActivity activity = findReadingModeActivity();
        if (activity == null) {
            Log.d(TAG, "Swipe ignored: not inside ReadingModeActivity");
            return;
        }
        if (towardsLeft) {
            Log.d(TAG, "Swipe left");
            activity.onSwipeLeft();
        } else {
            Log.d(TAG, "Swipe right");
            activity.onSwipeRight();
        }
    }

    /**
     * The view's context may be a theme wrapper around the activity, so the wrappers are unwound.
     */
    private ReadingModeActivity findReadingModeActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof ReadingModeActivity) {
                return (ReadingModeActivity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
