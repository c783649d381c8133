package ru.evrivia.sdk.vast.processing;

import ru.evrivia.sdk.ErrorType;

/**
 * A VAST answer that gives no ad; the error type tells why.
 */
public class VastException extends Exception {

    private final ErrorType errorType;

    public VastException(ErrorType errorType) {
        super(errorType.toString());
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
