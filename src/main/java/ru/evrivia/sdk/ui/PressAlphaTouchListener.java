/*
 * Touch listener giving a text view pressed feedback: alpha 0.6 on press, back to 1 on any action
 * other than down or move, such as up or cancel. Alpha is only set on Honeycomb and later, where
 * View.setAlpha exists.
 */
package ru.evrivia.sdk.ui;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

public class PressAlphaTouchListener implements View.OnTouchListener {
    /**
     * The view whose alpha changes, which need not be the touched view v.
     */
    private TextView view;

    public PressAlphaTouchListener(TextView view) {
        this.view = view;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                view.setAlpha(0.6f);
            }
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Keep the pressed alpha while moving
        }
        else {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                view.setAlpha(1f);
            }
        }

        // Returns false so the view's own click handling still runs.
        return false;
    }
}
