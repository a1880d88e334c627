/*
 * Builds a virtual transaction step by step: a request matcher fixed at construction, then
 * optional request parsers and an invocation count, then one response. Each with method finishes
 * the chain. It wraps the response in a single-element list, attaches it to a new transaction over
 * the builder's request, stores that through the delegate and returns the parent connected server.
 */
package com.ca.codesv.engine;

import com.ca.codesv.api.ConnectedServer;
import com.ca.codesv.api.VirtualTransactionBuilder;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.Response;
import com.ca.codesv.sdk.ResponseBuilder;
import com.ca.codesv.sdk.ResponseBuilderProvider;
import com.ca.codesv.sdk.function.Consumer;

import java.util.Collections;
import java.util.List;

import org.hamcrest.CoreMatchers;
import org.hamcrest.Matcher;

class IpvVirtualTransactionBuilder<R extends ResponseBuilder> implements VirtualTransactionBuilder<R> {

    private final ConnectedServer<R> parent;
    private final VirtualRequest req;
    /**
     * The protocol, as passed by IpvConnectedServer, supplies fresh response builders and simple
     * responses.
     */
    private final ResponseBuilderProvider<R> provider;
    private final VirtualTransactionStoreDelegate txnDelegate;

    IpvVirtualTransactionBuilder(ConnectedServer<R> parent,
                                 Matcher<Request> reqMatcher,
                                 ResponseBuilderProvider<R> provider,
                                 VirtualTransactionStoreDelegate txnDelegate){
        this.parent = parent;
        // A null matcher, as passed for all-request virtualization, is kept as it is.
        this.req = new VirtualRequest(reqMatcher);
        this.provider = provider;
        this.txnDelegate = txnDelegate;
    }

    @Override
    public VirtualTransactionBuilder<R> usingRequestParser(Consumer<Request> requestParser) {
        req.addRequestParser(requestParser);
        return this;
    }

    @Override
    public VirtualTransactionBuilder<R> expectingInvocationCount(Matcher<Integer> countMatcher) {
        // Unlike in the verified builder, setting a count here does not finish the chain.
        req.setInvocationCountMatcher(countMatcher);
        return this;
    }

    @Override
    public VirtualTransactionBuilder<R> expectingInvocationCount(int count) {
        req.setInvocationCountMatcher(CoreMatchers.is(count));
        return this;
    }

    @Override
    public ConnectedServer<R> withSimpleResponse(String responseBody) {
        buildAndAddTransaction(Collections.singletonList(provider.buildSimpleResponse(responseBody)));
        return parent;
    }

    @Override
    public ConnectedServer<R> withResponse(Response response) {
        buildAndAddTransaction(Collections.singletonList(response));
        return parent;
    }

    @Override
    public ConnectedServer<R> withResponse(Consumer<R> responseConfigurer) {
        // A new builder from the provider is filled by the caller's configurer and then built into
        // the response.
        R builder = provider.getResponseBuilder();
        responseConfigurer.accept(builder);
        buildAndAddTransaction(Collections.singletonList(builder.build()));
        return parent;
    }

    private void buildAndAddTransaction(List<Response> rs) {
        // Every call builds a new transaction over the same request object, so calling a with
        // method twice stores two transactions that share one request.
        VirtualTransaction vt = new VirtualTransaction(req);
        for (Response r : rs) {
            vt.addResponse(r);
        }
        txnDelegate.addVirtualTransaction(vt);
    }
}
