/*
 * Checked exception with no fields of its own; its constructors only forward the message, the
 * cause and the suppression and stack-trace flags to Exception, so callers must catch or declare
 * it.
 */
package com.company.product.libs.office365.services.graph.exception;

public class NotConsentedClientIdException extends Exception{

    public NotConsentedClientIdException() {
    }

    public NotConsentedClientIdException(String message) {
        super(message);
    }

    public NotConsentedClientIdException(String message, Throwable cause) {
        super(message, cause);
    }

    public NotConsentedClientIdException(Throwable cause) {
        super(cause);
    }

    public NotConsentedClientIdException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
