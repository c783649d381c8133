package ru.evrivia.sdk.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns the touches of a view into swipes and taps through a GestureDetector.
 * Subclasses override the callbacks they need; the ones here do nothing.
 */
class GestureListener implements View.OnTouchListener {

    private static final int SWIPE_DISTANCE = 100;
    private static final int SWIPE_VELOCITY = 100;

    private final GestureDetector gestureDetector;

    GestureListener(Context context) {
        gestureDetector = new GestureDetector(context, new SwipeDetector());
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // false leaves the event to the view, so its click listener still runs.
        gestureDetector.onTouchEvent(event);
        return false;
    }

    public void onSwipeRight() {}

    public void onSwipeLeft() {}

    public void onSwipeTop() {}

    public void onSwipeBottom() {}

    public void onClick() {}

    private final class SwipeDetector extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onClick();
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null) return false;
            float diffX = e2.getX() - e1.getX();
            float diffY = e2.getY() - e1.getY();
            // The longer axis decides the direction; short or slow moves are no swipe.
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_DISTANCE && Math.abs(velocityX) > SWIPE_VELOCITY) {
                    if (diffX > 0) onSwipeRight(); else onSwipeLeft();
                    return true;
                }
            } else if (Math.abs(diffY) > SWIPE_DISTANCE && Math.abs(velocityY) > SWIPE_VELOCITY) {
                if (diffY > 0) onSwipeBottom(); else onSwipeTop();
                return true;
            }
            return false;
        }
    }
}
