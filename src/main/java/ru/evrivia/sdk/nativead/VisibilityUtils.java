package ru.evrivia.sdk.nativead;

import android.graphics.Rect;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Contains the logic for determining whether or not a view should be considered visible.
 */
class VisibilityUtils {

    /**
     * Shared scratch rect reused by every call, so concurrent calls from different threads would
     * overwrite each other's bounds.
     */
    private static final Rect visibleRect = new Rect();


    /**
     * Gets visibility percents of a view. Visibility is derived from two factors:
     *
     * <ul>
     * <li>The percent of the view's area that is on screen.</li>
     * <li>The dimensions of the view's bounds.</li>
     * </ul>
     *
     * @param view The target view to check visibility for.
     * @return The view's visibility.
     */
    public static long getVisibilityPercent(@Nullable final View view) {

        long percentVisible = 0;

        // A null, non-VISIBLE, detached or wholly off-screen view counts as 0 percent.
        if ((view == null) ||
                (view.getVisibility() != View.VISIBLE) ||
                (view.getParent() == null) ||
                (!view.getGlobalVisibleRect(visibleRect))) {

            return percentVisible;
        }

        // Cast to long before multiplying so a large area cannot overflow int.
        long visibleViewArea = (long)visibleRect.height() * visibleRect.width();
        long totalViewArea = (long)view.getHeight() * view.getWidth();

        // A view with zero width or height stays at 0 instead of dividing by zero.
        if (totalViewArea > 0) {
            // Rounded to a whole percent, e.g. 150x100 visible of 200x100 gives 15000/20000 = 75.
            percentVisible = Math.round(visibleViewArea * 1.0 / totalViewArea * 100);
        }

        return percentVisible;
    }

    /**
     * Checks whether a view is visible.
     *
     * @param view The target view to check visibility for.
     * @param visibilityThreshold The threshold for determining whether or not the view's is considered
     *                            visible.
     * @return {@code true} if the view is considered visible, otherwise {@code false}.
     */
    static boolean isVisibleEnough(@Nullable final View view, final int visibilityThreshold) {
        return (getVisibilityPercent(view) >= visibilityThreshold);
    }

    /**
     * Checks whether a uptime interval has elapsed.
     *
     * @param intervalStart The start time.
     * @param intervalLength The interval length.
     * @return {@code true} if the interval has elapsed, otherwise {@code false}.
     */
    boolean isIntervalElapsed(final long intervalStart, final int intervalLength) {
        final long uptimeMillis = SystemClock.uptimeMillis();

        // intervalStart must come from SystemClock.uptimeMillis too, which does not advance during
        // deep sleep.
        return (uptimeMillis - intervalStart >= intervalLength);
    }
}
