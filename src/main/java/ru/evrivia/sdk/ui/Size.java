/*
 * Width and height pair with no setters; ZERO is a shared 0 by 0 instance.
 */
package ru.evrivia.sdk.ui;

public class Size {
    private int width;
    private int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }
    public int getHeight() { return height; }

    public static Size ZERO = new Size(0, 0);
}
