/*
 * Checked exception holding no state of its own; every constructor calls the matching Exception
 * constructor, so getMessage and getCause behave exactly as in Exception.
 */
package com.company.product.libs.office365.services.graph.exception;

public class OAuth2ClientCredentialInvalidException extends Exception{

    /**
     * The no-argument form leaves both message and cause null.
     */
    public OAuth2ClientCredentialInvalidException() {
    }

    public OAuth2ClientCredentialInvalidException(String message) {
        super(message);
    }

    public OAuth2ClientCredentialInvalidException(String message, Throwable cause) {
        super(message, cause);
    }

    public OAuth2ClientCredentialInvalidException(Throwable cause) {
        super(cause);
    }

    public OAuth2ClientCredentialInvalidException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
