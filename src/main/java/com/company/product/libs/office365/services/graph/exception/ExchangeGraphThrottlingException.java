/*
 * Checked exception whose four constructors forward message and cause to Exception; unlike the
 * other exceptions here, it has no constructor for the suppression and stack-trace flags.
 */
package com.company.product.libs.office365.services.graph.exception;

public class ExchangeGraphThrottlingException extends Exception{

    public ExchangeGraphThrottlingException() {
    }

    public ExchangeGraphThrottlingException(String message) {
        super(message);
    }

    public ExchangeGraphThrottlingException(String message, Throwable cause) {
        super(message, cause);
    }

    public ExchangeGraphThrottlingException(Throwable cause) {
        super(cause);
    }
}
