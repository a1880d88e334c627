package com.ca.codesv.engine;

import com.ca.codesv.api.Verification;
import com.ca.codesv.engine.matchers.IdentityMatcher;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Composition;
import com.ca.codesv.sdk.function.Consumer;

import java.util.concurrent.atomic.AtomicInteger;

import org.hamcrest.Matcher;
import org.hamcrest.StringDescription;

/**
 * The request side of a virtual transaction: the matcher selecting requests, the parsers run on a
 * copy of each request before matching, the expected invocation count and the count observed so
 * far. Builders keep configuring an instance after the transaction holding it has been stored, so
 * every answer is read from the current state.
 */
public class VirtualRequest implements Verification {

    /**
     * Parser used while none has been added; leaves the request as it is.
     */
    private static final Consumer<Request> NO_OP_PARSER = new Consumer<Request>() {
        @Override
        public void accept(Request value) {
        }
    };

    private final Matcher<Request> constructorRequestMatcher;
    private final Matcher<Request> requestMatcher;
    private volatile Consumer<Request> requestParser;
    private volatile Matcher<Integer> invocationCountMatcher;
    private final AtomicInteger invocationCount = new AtomicInteger();

    /**
     * @param requestMatcher the matcher selecting requests, or null for a transaction matching
     *                       every request (the global fallback)
     */
    public VirtualRequest(Matcher<Request> requestMatcher) {
        this.constructorRequestMatcher = requestMatcher;
        this.requestMatcher = requestMatcher != null ? requestMatcher : IdentityMatcher.identity();
    }

    /**
     * @return the matcher given to the constructor, null for the global fallback
     */
    public Matcher<Request> getConstructorRequestMatcher() {
        return constructorRequestMatcher;
    }

    /**
     * @return the matcher selecting requests; never null, a null constructor matcher matches all
     */
    @Override
    public Matcher<Request> getRequestMatcher() {
        return requestMatcher;
    }

    /**
     * Adds a parser that runs after the parsers added before it.
     *
     * @param parser the parser to add
     */
    public synchronized void addRequestParser(Consumer<Request> parser) {
        if (parser == null) {
            return;
        }
        requestParser = requestParser == null ? parser : Composition.compose(requestParser).andThen(parser);
    }

    /**
     * @return all added parsers composed in order, a parser doing nothing when none was added
     */
    public Consumer<Request> getRequestParser() {
        Consumer<Request> parser = requestParser;
        return parser != null ? parser : NO_OP_PARSER;
    }

    /**
     * @param countMatcher the matcher the number of invocations must satisfy
     */
    public void setInvocationCountMatcher(Matcher<Integer> countMatcher) {
        this.invocationCountMatcher = countMatcher;
    }

    /**
     * @return the invocation count matcher, null when no count is expected
     */
    @Override
    public Matcher<Integer> expectedInvocationsMatcher() {
        return invocationCountMatcher;
    }

    @Override
    public int observedInvocationCount() {
        return invocationCount.get();
    }

    /**
     * Counts one more invocation.
     */
    void trackInvocation() {
        invocationCount.incrementAndGet();
    }

    /**
     * Sets the observed invocation count back to zero.
     */
    void resetInvocationCount() {
        invocationCount.set(0);
    }

    @Override
    public String getRequestDescription() {
        return StringDescription.toString(requestMatcher);
    }

    @Override
    public String toString() {
        return "VirtualRequest{" + getRequestDescription() + "}";
    }
}
