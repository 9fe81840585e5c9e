/*
 * Describes a failed postback request. The first constructor keeps the URL, the response body and
 * the HTTP status. The second keeps the cause and URL with no message. The third keeps only a
 * message. When no status is given, statusCode is 0 and responseData is null.
 */
package com.dorvivia.sdk.internal.backend;

public class BackendException extends Exception {
    public final String url;
    public final String responseData;
    public final int statusCode;

    public BackendException(String detailMessage, String url, String responseData, int statusCode) {
        super(detailMessage);
        this.url = url;
        this.responseData = responseData;
        this.statusCode = statusCode;
    }

    public BackendException(Throwable cause, String url) {
        initCause(cause);
        this.url = url;
        this.responseData = null;
        this.statusCode = 0;
    }

    public BackendException(String detailMessage) {
        super(detailMessage);
        this.url = null;
        this.responseData = null;
        this.statusCode = 0;
    }
}
