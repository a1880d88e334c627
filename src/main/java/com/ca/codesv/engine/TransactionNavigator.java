package com.ca.codesv.engine;

import com.ca.codesv.api.matchers.GenericMatchers;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Consumer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the transaction of a virtual service that answers a request. Each transaction is tried on
 * its own copy of the request, passed through that transaction's request parser and bound to the
 * current thread while its matcher runs, since matchers may read or write the thread's request.
 */
public class TransactionNavigator {

    private static final Logger logger = LoggerFactory.getLogger(TransactionNavigator.class);

    private final VirtualService virtualService;

    /**
     * The copy each matched request was matched on, keyed by the original request, until the
     * request handler takes it out to transform the responses.
     */
    private final Map<Request, Request> copyRequests = new ConcurrentHashMap<>();

    /**
     * @param virtualService the service whose transactions are searched
     */
    public TransactionNavigator(VirtualService virtualService) {
        this.virtualService = virtualService;
    }

    /**
     * Tries the transactions, the latest defined first so that a later definition of a request
     * wins over an earlier one, then the global fallback. The copy of the request that matched is
     * kept in {@link #getCopyRequests()} and stays bound to the current thread. When nothing
     * matches, the request itself is bound to the thread, as the reply telling the client so is
     * built from it.
     *
     * @param request the transformed request
     * @return the matching transaction, or null when none matches
     */
    public VirtualTransaction findMatchingTransactionIfAny(final Request request) {
        final AtomicReference<VirtualTransaction> found = new AtomicReference<>();
        virtualService.getThreadSafeAccessor().readAction(new Consumer<VirtualService>() {
            @Override
            public void accept(VirtualService service) {
                List<VirtualTransaction> transactions = service.getVirtualTransactions();
                for (int i = transactions.size() - 1; i >= 0; i--) {
                    if (tryTransaction(transactions.get(i), request)) {
                        found.set(transactions.get(i));
                        return;
                    }
                }
                VirtualTransaction fallback = service.getGlobalFallback();
                if (fallback != null && tryTransaction(fallback, request)) {
                    found.set(fallback);
                }
            }
        });
        if (found.get() == null) {
            logger.debug("No virtual transaction matches request '{}'", request.getOperation());
            bindToThread(request);
        }
        return found.get();
    }

    private boolean tryTransaction(VirtualTransaction txn, Request request) {
        Request copy = request.createCopy();
        VirtualRequest virtualRequest = txn.getRequest();
        virtualRequest.getRequestParser().accept(copy);
        bindToThread(copy);
        if (virtualRequest.getRequestMatcher().matches(copy)) {
            logger.debug("Request '{}' matches {}", request.getOperation(), txn);
            copyRequests.put(request, copy);
            return true;
        }
        return false;
    }

    private void bindToThread(Request request) {
        GenericMatchers.setRequestAccessor(new RequestMatcherContext(request));
    }

    /**
     * @return the matched copies of requests, keyed by the original request, that the request
     *         handler has not taken out yet
     */
    public Map<Request, Request> getCopyRequests() {
        return copyRequests;
    }
}
