package com.ca.codesv.agent;

/**
 * Exception thrown when the agent cannot hijack a method.
 */
public class AgentException extends Exception {
    /**
     * Creates a new exception.
     *
     * @param message the message to display
     */
    public AgentException(String message) {
        super(message);
    }

    /**
     * Creates a new exception.
     *
     * @param message the message to display
     * @param cause the cause of the exception
     */
    public AgentException(String message, Throwable cause) {
        super(message, cause);
    }
}
