package com.ca.codesv.sdk;

/**
 * Main protocol class provider for Request and Response interpretation
 */
public interface Protocol<T extends Connection, R extends ResponseBuilder> extends ResponseBuilderProvider<R> {

    /**
     * Provides interceptor to be used to establish mocking of underlying connection
     * @return Interceptor instance or null in case protocol does not support embedded mocks / other cases
     */
    Interceptor getInterceptor(T connection);

    /**
     * Provides request transformer to present raw request in protocol-independent fashion
     * @return RequestTransformer instance or null
     */
    RequestTransformer getRequestTransformer();

    /**
     * Provides response transformer to allow CodeSV to transform protocol-dependent response to RawResponse
     * @return ResponseTransformer instance or null in case protocol does not support embedded mocks / other cases
     */
    ResponseTransformer getResponseTransformer();
    /**
     * Provides bundler which sends raw responses for a raw request
     * @return Bundler instance or null in case protocol does not support embedded mocks / other cases
     */
    Bundler getBundler();
}
