package com.ca.codesv.protocols.http.fluent;

import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Consumer;

import org.hamcrest.Matcher;

/**
 * Request matcher built by the fluent API, together with the request parser to run on a request
 * before it is matched.
 */
public interface RequestMessageMatcher extends Matcher<Request> {
    /**
     * Returns the request parser registered with {@code usingRequestParser}.
     *
     * @return the request parser, or null when none was registered
     */
    Consumer<Request> getRequestParser();
}
