package com.ca.codesv.protocols.exception;

/**
 * Exception thrown when a response cannot be sent for a request.
 */
public class SendResponseException extends RuntimeException {
    /**
     * Creates a new exception.
     *
     * @param message the message to display
     */
    public SendResponseException(String message) {
        super(message);
    }

    /**
     * Creates a new exception.
     *
     * @param message the message to display
     * @param cause the cause of the exception
     */
    public SendResponseException(String message, Throwable cause) {
        super(message, cause);
    }
}
