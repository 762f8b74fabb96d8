package ui;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns horizontal swipes into actions. In browse mode a swipe to the left
 * calls onNext() and a swipe to the right onPrevious(); in confirm mode a swipe to the right
 * calls onConfirm(). In browse mode other touches are left to the view, so its click listener
 * still works.
 * Subclasses override the actions they use; each returns whether it handled the swipe.
 */
public class HoldToConfirmListener implements View.OnTouchListener {

    private static final int SWIPE_MIN_DISTANCE = 100;
    private static final int SWIPE_MIN_VELOCITY = 100;

    private final GestureDetector gestureDetector;
    private final boolean confirmMode;

    public HoldToConfirmListener(Activity activity, boolean confirmMode) {
        this.confirmMode = confirmMode;
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                // A confirm control takes the whole touch; a browsed view keeps its taps.
                return HoldToConfirmListener.this.confirmMode;
            }

            @Override
            public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                if (start == null)
                    return false;
                float dx = end.getX() - start.getX();
                float dy = end.getY() - start.getY();
                if (Math.abs(dx) < SWIPE_MIN_DISTANCE || Math.abs(dx) < Math.abs(dy)
                        || Math.abs(velocityX) < SWIPE_MIN_VELOCITY)
                    return false;
                if (HoldToConfirmListener.this.confirmMode)
                    return dx > 0 && onConfirm();
                return dx < 0 ? onNext() : onPrevious();
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    public boolean onNext() {
        return false;
    }

    public boolean onPrevious() {
        return false;
    }

    public boolean onConfirm() {
        return false;
    }
}
