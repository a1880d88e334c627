package com.ca.codesv.protocols.http.exception;

/**
 * Exception thrown when compressing or decompressing content fails.
 */
public class CompressingException extends RuntimeException {
    /**
     * Creates a new exception.
     */
    public CompressingException() {
    }

    /**
     * Creates a new exception.
     *
     * @param message the message to display
     */
    public CompressingException(String message) {
        // Unchecked, so callers need not declare it when compression or decompression fails.
        super(message);
    }

    /**
     * Creates a new exception.
     *
     * @param message the message to display
     * @param cause the cause of the exception
     */
    public CompressingException(String message, Throwable cause) {
        // Keeping the cause preserves the underlying failure and its stack trace.
        super(message, cause);
    }

    /**
     * Creates a new exception.
     *
     * @param cause the cause of the exception
     */
    public CompressingException(Throwable cause) {
        super(cause);
    }
}
