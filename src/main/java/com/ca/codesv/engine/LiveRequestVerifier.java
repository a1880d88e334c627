/*
 * Checks, as soon as a verified transaction is added, that the number of recorded requests it
 * matches satisfies its expected invocation count, and throws AssertionError otherwise.
 */
package com.ca.codesv.engine;

public class LiveRequestVerifier implements VirtualTransactionStoreDelegate {

    private LiveRequestTracker liveRequestTracker;

    LiveRequestVerifier(LiveRequestTracker liveRequestTracker) {
        this.liveRequestTracker = liveRequestTracker;
    }

    @Override
    public void addVirtualTransaction(VirtualTransaction virtualTransaction) throws AssertionError{
        int matchedRequestsCount = liveRequestTracker.getMatchedRequestsCount(virtualTransaction);
        boolean requestMatches = virtualTransaction.getRequest().expectedInvocationsMatcher().matches(matchedRequestsCount);
        
        // Expecting 2 with 0 matches gives this message, and expecting 2 with 1 match gives the
        // next one. Expecting 0 with 0 matches passes.
        if (matchedRequestsCount == 0 && !requestMatches) {
            throw new AssertionError("No matching requests found.");
        }
        if (!requestMatches){
            throw new AssertionError("Invocation count did not match for matching request.");
        }

    }
}
