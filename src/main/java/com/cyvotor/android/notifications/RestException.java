package com.cyvotor.android.notifications;

/**
 * A failed REST call. httpStatusCode is the HTTP status, or an app code such as 1000 for no
 * network connection.
 */
public class RestException extends Exception {
    private final int httpStatusCode;

    public RestException(int httpStatusCode, String message) {
        super(message);
        this.httpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
