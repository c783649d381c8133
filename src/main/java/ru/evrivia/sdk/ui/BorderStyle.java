/*
 * Value holding one text-view border: color, stroke width and a side flag. The shorter
 * constructors default width to -1 and side to BorderedTextView.BORDER_BOTTOM.
 */
package ru.evrivia.sdk.ui;

public class BorderStyle {
    private int color;
    private int width;
    /**
     * One of the BorderedTextView BORDER_* values; onDraw matches it exactly, so a combined flag
     * like 1|4 draws nothing.
     */
    private int side;

    public BorderStyle(int color) {
        this(color, -1);
    }

    public BorderStyle(int color, int width) {
        this(color, width, BorderedTextView.BORDER_BOTTOM);
    }

    public BorderStyle(int color, int width, int side) {
        this.color = color;
        this.width = width;
        this.side = side;
    }

    public int getSide() {
        return side;
    }

    public int getWidth() {
        return width;
    }

    public int getColor() {
        return color;
    }
}
