package com.ca.codesv.engine;

import com.ca.codesv.sdk.Response;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A virtual request with the responses sent for it. The request may be shared with other
 * transactions of the same builder and is still configured after this transaction was stored, so
 * the invocation count answers are read from it on every call.
 */
public class VirtualTransaction {

    private final VirtualRequest request;
    private final List<Response> responses = new CopyOnWriteArrayList<>();

    /**
     * @param request the request side of this transaction
     */
    public VirtualTransaction(VirtualRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("Virtual request cannot be null");
        }
        this.request = request;
    }

    public VirtualRequest getRequest() {
        return request;
    }

    /**
     * @param response a response sent, in order of addition, for each matching request
     */
    public void addResponse(Response response) {
        responses.add(response);
    }

    /**
     * @return the responses in order of addition
     */
    public List<Response> getResponses() {
        return responses;
    }

    /**
     * @return whether this transaction answers requests, that is whether it has responses
     */
    public boolean isVirtualizingResponse() {
        return !responses.isEmpty();
    }

    /**
     * @return whether the request of this transaction expects an invocation count
     */
    public boolean isVerifyingInvocationCount() {
        return request.expectedInvocationsMatcher() != null;
    }

    /**
     * Counts one invocation of this transaction's request.
     */
    public void trackInvocation() {
        request.trackInvocation();
    }

    /**
     * Sets the invocation count of this transaction's request back to zero.
     */
    public void resetInvocationCount() {
        request.resetInvocationCount();
    }

    @Override
    public String toString() {
        return "VirtualTransaction{" + request + ", responses=" + responses.size() + "}";
    }
}
