/*
 * Builds a check that the server received requests matching the built matcher a given number of
 * times. The constructor seeds the request builder from the method and path. buildVerification
 * registers the matcher on the connected server, attaches the request parser only when one is set,
 * and then sets the expected invocation count.
 */
package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.api.ConnectedServer;
import com.ca.codesv.api.VerifiedTransactionBuilder;
import com.ca.codesv.protocols.http.fluent.AbstractHttpRequestVerificationBuilder;
import com.ca.codesv.protocols.http.fluent.ApiWrapper;
import com.ca.codesv.protocols.http.fluent.RequestMessageMatcher;
import com.ca.codesv.sdk.GenericResponseBuilder;

import org.hamcrest.Matcher;

public class HttpRequestVerificationBuilderImpl extends AbstractHttpRequestVerificationBuilder {

    private final ConnectedServer<GenericResponseBuilder> server;

    public HttpRequestVerificationBuilderImpl(ApiWrapper wrapper, ConnectedServer<GenericResponseBuilder> server, String method, String path) {
        super(wrapper, new HttpRequestMessageBuilderImpl(wrapper, method, path));
        this.server = server;
    }

    @Override
    protected void buildVerification(RequestMessageMatcher requestMatcher, Matcher<Integer> countMatcher) {
        VerifiedTransactionBuilder<GenericResponseBuilder> builder = server.verifyInvokedRequestMatching(requestMatcher);
        if (requestMatcher.getRequestParser() != null) {
            // The builder returned by usingRequestParser replaces the current one, so the count
            // expectation is set on it.
            builder = builder.usingRequestParser(requestMatcher.getRequestParser());
        }
        builder.expectingInvocationCount(countMatcher);
    }
}
