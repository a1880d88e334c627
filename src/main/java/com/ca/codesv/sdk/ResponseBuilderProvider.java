package com.ca.codesv.sdk;

/**
 * The Interface ResponseBuilderProvider.
 *
 * @param <R> Response Type
 */
public interface ResponseBuilderProvider<R extends ResponseBuilder> {
    /**
     * Gets the Response builder.
     *
     * @return the response builder
     */
    R getResponseBuilder();

    /**
     * Builds a minimal response from the given body.
     *
     * @param responseBody the content of response
     * @return the response
     */
    Response buildSimpleResponse(String responseBody);
}
