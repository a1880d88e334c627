package com.ca.codesv.protocols.http.exception;

/**
 * Exception thrown when a message payload cannot be parsed.
 */
public class PayloadParsingException extends Exception {
    /**
     * Creates a new exception.
     *
     * @param message the message to display
     */
    public PayloadParsingException(String message) {
        super(message);
    }

    /**
     * Creates a new exception.
     *
     * @param message the message to display
     * @param cause the cause of the exception
     */
    public PayloadParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
