/*
 * TextView that paints straight border lines over itself after the normal text draw, one line per
 * BorderStyle in an array. init fills the array with white 4-pixel borders on all four sides, and
 * setBorders replaces it. A null array draws no borders.
 */
package ru.evrivia.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.TextView;

public class BorderedTextView extends TextView {
    /**
     * The side values are distinct bits, but onDraw compares with equality, so each BorderStyle
     * names exactly one side.
     */
    public static final int BORDER_TOP = 1;
    public static final int BORDER_RIGHT = 2;
    public static final int BORDER_BOTTOM = 4;
    public static final int BORDER_LEFT = 8;

    /**
     * Shared by all borders; color and stroke width are set again for each border before its line
     * is drawn.
     */
    private Paint paint = new Paint();
    private BorderStyle[] borders;

    private void init() {
        // STROKE so each border is drawn as a line: white, 4 pixels wide, on every side.
        paint.setStyle(Paint.Style.STROKE);
        borders = new BorderStyle[] {
                new BorderStyle(Color.WHITE, 4, BORDER_TOP),
                new BorderStyle(Color.WHITE, 4, BORDER_RIGHT),
                new BorderStyle(Color.WHITE, 4, BORDER_BOTTOM),
                new BorderStyle(Color.WHITE, 4, BORDER_LEFT)
        };
    }

    public BorderedTextView(Context context) {
        super(context);
        init();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // setBorders(null) switches borders off entirely.
        if (borders == null) return;

        for (BorderStyle border : borders) {
            paint.setColor(border.getColor());
            paint.setStrokeWidth(border.getWidth());

            if (border.getSide() == BORDER_TOP) {
                // A stroked line is centred on its coordinates, so about half of each border's
                // width lies outside the view's edge.
                canvas.drawLine(0, 0, this.getWidth(), 0, paint);
            }
            else if (border.getSide() == BORDER_RIGHT) {
                canvas.drawLine(this.getWidth(), 0, this.getWidth(), this.getHeight(), paint);
            }
            else if (border.getSide() == BORDER_BOTTOM) {
                canvas.drawLine(0, this.getHeight(), this.getWidth(), this.getHeight(), paint);
            }
            else if (border.getSide() == BORDER_LEFT) {
                canvas.drawLine(0, 0, 0, this.getHeight(), paint);
            }
        }
    }

    /**
     * The array is kept by reference and no redraw is requested here, so new borders appear on the
     * next draw.
     */
    public void setBorders(BorderStyle[] borders) {
        this.borders = borders;
    }
}
