package com.ca.codesv.protocols.http.exception;

/**
 * Exception thrown when a request or response message cannot be parsed.
 */
public class MessageParsingException extends RuntimeException {
    /**
     * Creates a new exception.
     *
     * @param message the message to display
     */
    public MessageParsingException(String message) {
        super(message);
    }

    /**
     * Creates a new exception.
     *
     * @param message the message to display
     * @param cause the cause of the exception
     */
    public MessageParsingException(String message, Throwable cause) {
        super(message, cause);
    }
}
