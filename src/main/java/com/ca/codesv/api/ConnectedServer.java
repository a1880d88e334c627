/*
 * Interface for a server already bound to a connection. Each method opens a builder for the
 * requests chosen by a Hamcrest matcher, a predicate, or all requests. The builder's final call
 * returns a ConnectedServer, so definitions chain back to the server.
 */
package com.ca.codesv.api;

import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.ResponseBuilder;
import com.ca.codesv.sdk.function.Predicate;

import org.hamcrest.Matcher;

public interface ConnectedServer <R extends ResponseBuilder> extends RuntimeServer {

    public VirtualTransactionBuilder<R> virtualizeRequestsMatching(Matcher<Request> requestMatcher);

    public VirtualTransactionBuilder<R> virtualizeRequestsMatching(Predicate<Request> requestPredicate);

    public VirtualTransactionBuilder<R> virtualizeAllRequests();

    public VerifiedTransactionBuilder<R> verifyInvokedRequestMatching(Matcher<Request> requestMatcher);

    public VerifiedTransactionBuilder<R> verifyInvokedRequestMatching(Predicate<Request> requestPredicate);

}
