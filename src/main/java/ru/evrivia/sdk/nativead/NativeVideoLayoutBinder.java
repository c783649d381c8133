package ru.evrivia.sdk.nativead;

/**
 * The publisher's layout for the ad row and the id of the LinearLayout in it that holds the video.
 */
public class NativeVideoLayoutBinder {

    private final int layoutId;

    private final int videoContainerId;

    public NativeVideoLayoutBinder(int layoutId, int videoContainerId) {
        this.layoutId = layoutId;
        this.videoContainerId = videoContainerId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public int getVideoContainerId() {
        return videoContainerId;
    }
}
