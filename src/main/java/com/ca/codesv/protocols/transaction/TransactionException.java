package com.ca.codesv.protocols.transaction;

/**
 * Exception thrown when transactions cannot be loaded or registered.
 */
public class TransactionException extends RuntimeException {
    /**
     * Creates a new exception.
     *
     * @param message the message to display
     */
    public TransactionException(String message) {
        super(message);
    }

    /**
     * Creates a new exception.
     *
     * @param message the message to display
     * @param cause the cause of the exception
     */
    public TransactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
