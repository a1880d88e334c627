package com.ca.codesv.protocols.http.exception;

/**
 * Exception thrown when a response misses what an HTTP response needs.
 */
public class ResponseValidationException extends RuntimeException {
    /**
     * Creates a new exception.
     *
     * @param message the message to display
     */
    public ResponseValidationException(String message) {
        super(message);
    }

    /**
     * Creates a new exception.
     *
     * @param message the message to display
     * @param cause the cause of the exception
     */
    public ResponseValidationException(String message, Throwable cause) {
        super(message, cause);
    }
}
