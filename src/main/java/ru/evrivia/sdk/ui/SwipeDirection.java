package ru.evrivia.sdk.ui;

/**
 * Direction of a swipe over the player, as PlayerGestureListener reports it.
 */
public enum SwipeDirection {
    LEFT, RIGHT, TOP, BOTTOM
}
