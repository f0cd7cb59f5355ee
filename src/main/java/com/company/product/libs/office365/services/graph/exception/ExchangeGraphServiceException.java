/*
 * Checked exception that adds no state of its own; each constructor hands its message and cause
 * straight to Exception, so callers must catch or declare it.
 */
package com.company.product.libs.office365.services.graph.exception;

public class ExchangeGraphServiceException extends Exception{
    public ExchangeGraphServiceException() {
    }

    public ExchangeGraphServiceException(String message) {
        super(message);
    }

    public ExchangeGraphServiceException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExchangeGraphServiceException(Throwable cause) {
        super(cause);
    }

    /**
     * Passing false for writableStackTrace skips stack capture, and false for enableSuppression
     * makes addSuppressed do nothing.
     */
    public ExchangeGraphServiceException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
