package ru.evrivia.sdk.ui;

/**
 * Has no fields or methods.
 */
class EmptyPlaceholder {
}
