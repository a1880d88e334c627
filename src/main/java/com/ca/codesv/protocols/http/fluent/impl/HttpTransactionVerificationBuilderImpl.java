/*
 * Stores the server, HTTP method, path and request matcher of one virtual transaction so they can
 * be read back, and turns invocation-count checks into expectations on the wrapped transaction
 * builder. Both invoked overloads only forward to expectingInvocationCount, and the other four
 * fields are set once in the constructor and then only read through their getters.
 */
package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.api.ConnectedServer;
import com.ca.codesv.api.VirtualTransactionBuilder;
import com.ca.codesv.protocols.http.fluent.HttpTransactionVerificationBuilder;
import com.ca.codesv.protocols.http.fluent.RequestMessageMatcher;
import com.ca.codesv.sdk.GenericResponseBuilder;

import org.hamcrest.Matcher;

public class HttpTransactionVerificationBuilderImpl implements HttpTransactionVerificationBuilder {
    private final ConnectedServer<GenericResponseBuilder> server;
    private final String method;
    private final String path;
    private final RequestMessageMatcher requestMessageMatcher;
    /**
     * Receives every invocation-count expectation; it is the only field the invoked methods touch.
     */
    private final VirtualTransactionBuilder<GenericResponseBuilder> builder;

    public HttpTransactionVerificationBuilderImpl(final ConnectedServer<GenericResponseBuilder> server, final String method, final String path,
                                                  final RequestMessageMatcher requestMessageMatcher, final VirtualTransactionBuilder<GenericResponseBuilder> builder) {
        this.server = server;
        this.method = method;
        this.path = path;
        this.requestMessageMatcher = requestMessageMatcher;
        this.builder = builder;
    }

    public ConnectedServer<GenericResponseBuilder> getServer() {
        return server;
    }

    public String getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    public RequestMessageMatcher getRequestMessageMatcher() {
        return requestMessageMatcher;
    }

    @Override
    public void invoked(Matcher<Integer> countMatcher) {
        this.builder.expectingInvocationCount(countMatcher);
    }

    @Override
    public void invoked(int count) {
        this.builder.expectingInvocationCount(count);
    }
}
