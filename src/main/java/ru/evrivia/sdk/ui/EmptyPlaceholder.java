/*
 * Empty class with no fields or methods.
 */
package ru.evrivia.sdk.ui;

class EmptyPlaceholder {
}
