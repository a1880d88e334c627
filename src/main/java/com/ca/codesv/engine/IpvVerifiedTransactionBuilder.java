/*
 * Collects a request matcher, optional request parsers and an expected invocation count, then
 * hands the finished transaction to its delegate. Setting the count ends the chain: the
 * transaction is built and passed on at once, and the parent connected server is returned for
 * further calls. When the delegate is a LiveRequestVerifier, a count mismatch surfaces right here
 * as an AssertionError.
 */
package com.ca.codesv.engine;

import com.ca.codesv.api.ConnectedServer;
import com.ca.codesv.api.VerifiedTransactionBuilder;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.ResponseBuilder;
import com.ca.codesv.sdk.function.Consumer;

import org.hamcrest.CoreMatchers;
import org.hamcrest.Matcher;

class IpvVerifiedTransactionBuilder<R extends ResponseBuilder> implements VerifiedTransactionBuilder<R> {

    private final ConnectedServer<R> parent;
    private final VirtualRequest req;
    private final VirtualTransactionStoreDelegate txnDelegate;

    IpvVerifiedTransactionBuilder(ConnectedServer<R> parent,
                                  Matcher<Request> reqMatcher,
                                  VirtualTransactionStoreDelegate txnDelegate) {
        this.parent = parent;
        req = new VirtualRequest(reqMatcher);
        this.txnDelegate = txnDelegate;
    }

    @Override
    public VerifiedTransactionBuilder<R> usingRequestParser(Consumer<Request> requestParser) {
        // Parsers added here are applied through the request's parser to copies of recorded
        // requests when they are matched.
        req.addRequestParser(requestParser);
        return this;
    }

    @Override
    public ConnectedServer<R> expectingInvocationCount(Matcher<Integer> countMatcher) {
        req.setInvocationCountMatcher(countMatcher);
        buildAndAddTransaction();
        return parent;
    }

    @Override
    public ConnectedServer<R> expectingInvocationCount(int count) {
        req.setInvocationCountMatcher(CoreMatchers.is(count));
        buildAndAddTransaction();
        return parent;
    }

    private void buildAndAddTransaction() {
        VirtualTransaction vt = new VirtualTransaction(req);
        txnDelegate.addVirtualTransaction(vt);
    }
}
