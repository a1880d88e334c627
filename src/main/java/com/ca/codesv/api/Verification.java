/*
 * Pairs an observed invocation count with its expected-count matcher and the request it concerns.
 */
package com.ca.codesv.api;

import com.ca.codesv.sdk.Request;

import org.hamcrest.Matcher;

public interface Verification {

    int observedInvocationCount();

    Matcher<Integer> expectedInvocationsMatcher();

    Matcher<Request> getRequestMatcher();

    String getRequestDescription();

}
