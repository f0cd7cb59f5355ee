/*
 * Checked exception for SharePoint Online calls that can carry an HTTP status, where 0 means no
 * status is known.
 */
package com.company.product.libs.office365.services.sharepointOnline.exception;

/**
 * A checked exception. The HTTP status, when one is known, is kept in statusCode and also follows
 * the text of the message; wrapping another SharePointOnlineServiceException keeps its status.
 */
public class SharePointOnlineServiceException extends Exception {

    private final int statusCode;

    public SharePointOnlineServiceException(String message) {
        super(message);
        this.statusCode = 0;
    }

    public SharePointOnlineServiceException(Throwable cause) {
        super(cause);
        // A wrapped SharePointOnlineServiceException passes its status up, so a cause with 403
        // gives 403; any other cause gives 0.
        this.statusCode = cause instanceof SharePointOnlineServiceException e ? e.getStatusCode() : 0;
    }

    public SharePointOnlineServiceException(String message, Throwable cause) {
        super(message, cause);
        this.statusCode = 0;
    }

    public SharePointOnlineServiceException(String message, int statusCode) {
        // The status is also appended to the text, e.g. "Not found" with 404 reads "Not found
        // (status code: 404)".
        super(message + " (status code: " + statusCode + ")");
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
