/*
 * Receives tracked views split into visible and hidden lists. Implementations cast the visible
 * entries to VisibleViewInfo.
 */
package ru.evrivia.sdk.nativead;

import java.util.List;

public interface VisibilityListener {

    void onVisibilityChanged(List visibleViews, List hiddenViews);
}
