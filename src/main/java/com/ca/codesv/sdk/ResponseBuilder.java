package com.ca.codesv.sdk;

/**
 * The Interface ResponseBuilder.
 *
 */
public interface ResponseBuilder {
    /**
     * Builds the response.
     *
     * @return the response
     */
    Response build();
}
