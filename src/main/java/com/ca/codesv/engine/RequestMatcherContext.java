/*
 * Holds one request per thread so that matchers can read the request being matched. Constructing
 * an instance publishes the request for the current thread. clearThreadRequest removes it, and
 * getThreadRequest reads it or fails when none is set.
 */
package com.ca.codesv.engine;

import com.ca.codesv.api.RequestAccessor;
import com.ca.codesv.sdk.Request;

class RequestMatcherContext implements RequestAccessor {

    /**
     * Static, so every instance reads the same per-thread value; an instance itself carries no
     * state.
     */
    private static final ThreadLocal<Request> threadRequest = new ThreadLocal<Request>();

    public RequestMatcherContext(Request request) {
        if (request == null) {
            // A null request is rejected, because a null value would read as no request in
            // getThreadRequest.
            throw new IllegalArgumentException("Request cannot be null");
        }
        threadRequest.set(request);
    }

    static void clearThreadRequest() {
        threadRequest.remove();
    }

    @Override
    public Request getThreadRequest() {
        Request request = threadRequest.get();
        if (request == null) {
            throw new IllegalStateException("No request found for the current thread");
        }
        return request;
    }
}
