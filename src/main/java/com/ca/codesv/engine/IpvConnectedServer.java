/*
 * Holds the virtual transactions and recorded live requests for one connection of one protocol.
 * The builders returned by the virtualize methods call back into addVirtualTransaction, which
 * stores each transaction in the virtual service under write access. The verify builders instead
 * get a LiveRequestVerifier that checks already recorded requests at once. start creates the
 * protocol's interceptor for the connection and a request handler sharing this server's navigator
 * and tracker. stop drops the interceptor and the recorded requests, so a later start attaches a
 * fresh one.
 */
package com.ca.codesv.engine;

import com.ca.codesv.api.ConnectedServer;
import com.ca.codesv.api.Verification;
import com.ca.codesv.api.VerifiedTransactionBuilder;
import com.ca.codesv.api.VirtualTransactionBuilder;
import com.ca.codesv.api.matchers.GenericMatchers;
import com.ca.codesv.sdk.Connection;
import com.ca.codesv.sdk.Interceptor;
import com.ca.codesv.sdk.Protocol;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.ResponseBuilder;
import com.ca.codesv.sdk.function.Consumer;
import com.ca.codesv.sdk.function.Predicate;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.hamcrest.Matcher;

class IpvConnectedServer<C extends Connection, R extends ResponseBuilder> implements ConnectedServer<R>,
                                                                                     VirtualTransactionStoreDelegate {
    /**
     * Every method here reads or writes it only through its thread-safe accessor; the navigator
     * searches this same service.
     */
    private final VirtualService vs = new VirtualService();
    private final TransactionNavigator vsNavigator = new TransactionNavigator(vs);
    /**
     * Shared with the request handler, which records each live request, and with every
     * LiveRequestVerifier created here.
     */
    private final LiveRequestTracker liveRequestTracker = new LiveRequestTracker();

    private final C connection;
    private final Protocol<C, R> protocol;
    /**
     * Null while stopped; start and stop are synchronized, so at most one interceptor is active at
     * a time.
     */
    private Interceptor interceptor;

    IpvConnectedServer(C connection, Protocol<C, R> protocol) {
        this.connection = connection;
        this.protocol = protocol;
    }

    @Override
    public VirtualTransactionBuilder<R> virtualizeRequestsMatching(final Predicate<Request> requestPredicate) {
        // The predicate is wrapped as a matcher, so both overloads build transactions the same
        // way.
        return virtualizeRequestsMatching(GenericMatchers.customMatcher(requestPredicate));
    }

    @Override
    public VirtualTransactionBuilder<R> virtualizeRequestsMatching(Matcher<Request> matcher) {
        Preconditions.checkNotNull(matcher, "Matcher cannot be null.");
        return new IpvVirtualTransactionBuilder<R>(this, matcher, protocol, this);
    }

    @Override
    public VirtualTransactionBuilder<R> virtualizeAllRequests() {
        // The null matcher makes the built transaction the fallback for all requests; see
        // addVirtualTransaction.
        return new IpvVirtualTransactionBuilder<R>(this, null, protocol, this);
    }

    @Override
    public VerifiedTransactionBuilder<R> verifyInvokedRequestMatching(final Predicate<Request> requestPredicate) {
        return verifyInvokedRequestMatching(GenericMatchers.customMatcher(requestPredicate));
    }

    @Override
    public VerifiedTransactionBuilder<R> verifyInvokedRequestMatching(Matcher<Request> matcher) {
        Preconditions.checkNotNull(matcher, "Matcher cannot be null.");
        // Verified transactions go to a LiveRequestVerifier, not to this server, so the expected
        // count is checked against requests already recorded.
        return new IpvVerifiedTransactionBuilder<>(this, matcher, new LiveRequestVerifier(liveRequestTracker));
    }

    @Override
    public void addVirtualTransaction(final VirtualTransaction txn) {
        vs.getThreadSafeAccessor().writeAction(new Consumer<VirtualService>() {
            @Override
            public void accept(VirtualService input) {
                // A request without a constructor matcher becomes the global fallback instead of a
                // regular transaction.
                if (txn.getRequest().getConstructorRequestMatcher() != null)
                {
                    IpvConnectedServer.this.vs.addVirtualTransaction(txn);
                }
                else
                {
                    IpvConnectedServer.this.vs.setGlobalFallback(txn);
                }
            }
        });
    }

    @Override
    public List<Verification> getVerifications() {
        // Holder that carries the list out of the accessor callback, which cannot assign a local
        // variable.
        final AtomicReference<List<Verification>> verifications = new AtomicReference<>();
        vs.getThreadSafeAccessor().readAction(new Consumer<VirtualService>() {
            @Override
            public void accept(VirtualService input) {
                verifications.set(Lists.newArrayList(Iterables.transform(vs.getVerifiedTransactions(), new Function<VirtualTransaction, Verification>() {
                    @Override
                    public Verification apply(VirtualTransaction txn) {
                        // Each verified transaction is exposed through its request.
                        return txn.getRequest();
                    }
                })));
            }
        });
        return verifications.get();
    }

    @Override
    public synchronized void start() {
        // Repeated starts do nothing while an interceptor is active.
        if (interceptor == null) {
            interceptor = protocol.getInterceptor(connection);
            interceptor.startInterception(new IpvClientRequestHandler(protocol, vsNavigator, liveRequestTracker));
        }
    }

    @Override
    public synchronized void stop() {
        if (interceptor != null) {
            // Recorded requests are cleared first, so verifications after a restart see only new
            // traffic.
            liveRequestTracker.reset();
            interceptor.stopInterception();
            interceptor = null;
        }
    }

    @Override
    public void resetAllTracking() {
        vs.getThreadSafeAccessor().readAction(new Consumer<VirtualService>() {
            @Override
            public void accept(VirtualService input) {
                // Only invocation counts are reset; the transactions themselves remain stored.
                for (VirtualTransaction tx : vs.getVerifiedTransactions()) {
                    tx.resetInvocationCount();
                }
            }
        });
    }

    @Override
    public void resetAll() {
        vs.getThreadSafeAccessor().writeAction(new Consumer<VirtualService>() {
            @Override
            public void accept(VirtualService input) {
                // Removes the stored transactions; the recorded live requests are left as they
                // are.
                vs.clearVirtualTransactions();
            }
        });
    }
}
