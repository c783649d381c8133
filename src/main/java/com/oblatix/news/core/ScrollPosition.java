/*
 * Scroll state that can travel in a Parcel. writeToParcel writes the flag, the id and the offset
 * in that order, and CREATOR reads them back in the same order, so the two must change together.
 */
package com.oblatix.news.core;

import android.os.Parcel;
import android.os.Parcelable;

/** The list's scroll: at the top, or the first visible item's id and its offset from the top. */
public class ScrollPosition implements Parcelable {

    public final boolean isTop;
    public final long itemId;
    public final int offset;

    public ScrollPosition(boolean top, long itemId, int offset) {
        this.isTop = top;
        this.itemId = itemId;
        this.offset = offset;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean travels as an int, 1 or 0. createFromParcel treats any nonzero value as
        // true.
        dest.writeInt(isTop ? 1 : 0);
        dest.writeLong(itemId);
        dest.writeInt(offset);
    }

    public static final Parcelable.Creator<ScrollPosition> CREATOR = new Parcelable.Creator<ScrollPosition>() {
        @Override
        public ScrollPosition createFromParcel(Parcel in) {
            return new ScrollPosition(in.readInt() != 0, in.readLong(), in.readInt());
        }

        @Override
        public ScrollPosition[] newArray(int size) {
            return new ScrollPosition[size];
        }
    };
}
