/*
 * Configures a count check for requests chosen on a ConnectedServer. Setting a request parser
 * returns this builder, while setting the expected count, as a matcher or a plain number, ends the
 * chain and returns the server.
 */
package com.ca.codesv.api;

import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.ResponseBuilder;
import com.ca.codesv.sdk.function.Consumer;

import org.hamcrest.Matcher;

public interface VerifiedTransactionBuilder<R extends ResponseBuilder> {

    public VerifiedTransactionBuilder<R> usingRequestParser(Consumer<Request> requestParser);

    public ConnectedServer<R> expectingInvocationCount(Matcher<Integer> expectation);

    public ConnectedServer<R> expectingInvocationCount(int expectedCount);

}
