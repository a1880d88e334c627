package com.ca.codesv.protocols.transaction.invoker;

/**
 * Exception thrown when no invoker can virtualize a DSL.
 */
public class InvokeException extends RuntimeException {
    /**
     * Creates a new exception.
     *
     * @param message the message to display
     */
    public InvokeException(String message) {
        super(message);
    }

    /**
     * Creates a new exception.
     *
     * @param message the message to display
     * @param cause the cause of the exception
     */
    public InvokeException(String message, Throwable cause) {
        super(message, cause);
    }
}
