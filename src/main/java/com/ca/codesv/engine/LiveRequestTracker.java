/*
 * Records each transformed live request and counts how many of them a transaction's request
 * matches. For each recorded request, a copy is run through the transaction's request parser and
 * published in the thread's request context for matchers that read it. The copy is then tested
 * against the request matcher and cleared from the context.
 */
package com.ca.codesv.engine;

import com.ca.codesv.api.matchers.GenericMatchers;
import com.ca.codesv.sdk.Request;

import java.util.ArrayList;
import java.util.List;

public class LiveRequestTracker {

    private List<Request> transformedRequests = new ArrayList<>();

    LiveRequestTracker() {

    }

    protected void addTransformedRequest(Request request) {
        transformedRequests.add(request);
    }

    protected int getMatchedRequestsCount(VirtualTransaction virtualTransaction) {
        int matchCount = 0;
        for (Request request : transformedRequests) {
            // Parsing a copy keeps the recorded request unchanged for later verifications.
            Request requestCopy = request.createCopy();
            virtualTransaction.getRequest().getRequestParser().accept(requestCopy);

            // need to set thread local with requestCopy before matchers are invoked
            RequestMatcherContext context = new RequestMatcherContext(requestCopy);
            GenericMatchers.setRequestAccessor(context);
            try {
                if (virtualTransaction.getRequest().getRequestMatcher().matches(requestCopy)) {
                    matchCount++;
                }
            }finally {
                // Cleared even when the matcher throws, so no request stays on the thread.
                RequestMatcherContext.clearThreadRequest();
            }

        }
        // For example, with three recorded requests of which two match, the result is two.
        return  matchCount;
    }

    protected void reset() {
        if (transformedRequests != null && transformedRequests.size() > 0) {
            transformedRequests.clear();
        }
    }

    protected List<Request> getTransformedRequests() {
        // Returns the live list, not a copy.
        return transformedRequests;
    }
}
