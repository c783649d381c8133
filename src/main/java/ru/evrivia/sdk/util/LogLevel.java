/*
 * Three logging levels, declared in the order BRIEF, FULL, ALL.
 */
package ru.evrivia.sdk.util;

public enum LogLevel {
    BRIEF,
    FULL,
    ALL
}
