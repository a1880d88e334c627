/*
 * Configures a virtual transaction for requests chosen on a ConnectedServer. The parser and
 * expected-count settings return this builder for chaining. Supplying the response ends the chain
 * and returns the server; it can be given as a plain string, a ready Response, or a consumer that
 * fills the protocol's builder.
 */
package com.ca.codesv.api;

import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.Response;
import com.ca.codesv.sdk.ResponseBuilder;
import com.ca.codesv.sdk.function.Consumer;

import org.hamcrest.Matcher;

public interface VirtualTransactionBuilder <R extends ResponseBuilder> {

    VirtualTransactionBuilder<R> usingRequestParser(Consumer<Request> requestParser);

    public VirtualTransactionBuilder<R> expectingInvocationCount(Matcher<Integer> expectation);

    public VirtualTransactionBuilder<R> expectingInvocationCount(int expectedCount);

    public ConnectedServer<R> withSimpleResponse(String simpleResponseString);

    public ConnectedServer<R> withResponse(Response response);

    public ConnectedServer<R> withResponse(Consumer<R> fillResponse);

}
