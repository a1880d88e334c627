package com.ca.codesv.protocols.http.fluent;

import org.hamcrest.Matcher;

/**
 * Verification of the requests a virtual server has received: request conditions, then the
 * expected number of matching requests.
 */
public interface HttpRequestVerificationBuilder extends HttpRequestMessageBuilder<HttpRequestVerificationBuilder> {
    /**
     * Checks that exactly the given number of matching requests was received.
     *
     * @param count expected number of requests
     */
    void invoked(int count);

    /**
     * Checks that the number of matching requests received is accepted by the given matcher.
     *
     * @param countMatcher matcher of the number of requests
     */
    void invoked(Matcher<Integer> countMatcher);
}
