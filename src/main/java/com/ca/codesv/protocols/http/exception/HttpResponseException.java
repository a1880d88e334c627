package com.ca.codesv.protocols.http.exception;

/**
 * Exception related to an HTTP response.
 */
public class HttpResponseException extends Exception {
    /**
     * Creates a new exception.
     *
     * @param message message to display
     */
    public HttpResponseException(String message) {
        // A checked exception, so callers must catch or declare it.
        super(message);
    }
}
