/*
 * Holds one HTTP request and passes its single outcome, either a response or an exception, from
 * the thread that produces it to a thread blocked in waitForOutputRawResponse. The outcome travels
 * in two volatile fields, and responseLock is used for wait and notifyAll. The send methods check
 * their field both before and inside the lock. A second response is rejected with
 * SendResponseException and a second exception with IllegalStateException. responseNotVirtualized
 * supplies a 404 "Not found." response in place of a real one.
 */
package com.ca.codesv.protocols.http;

import com.ca.codesv.protocols.exception.SendResponseException;
import com.ca.codesv.protocols.http.exception.HttpResponseException;
import com.ca.codesv.sdk.ClientRequest;
import com.ca.codesv.sdk.GenericResponseBuilder;
import com.ca.codesv.sdk.RawRequest;
import com.ca.codesv.sdk.RawResponse;
import com.ca.codesv.sdk.Response;

/**
 * Http specific request object.
 */
public class HttpClientRequest implements ClientRequest {
    
    /**
     * Length of each wait in milliseconds, so the loop rechecks both fields and the deadline about
     * once a second even without a notification.
     */
    private static final long WAIT_TIMEOUT = 1000l;
    
    private final RawRequest request;
    
    private final Object responseLock = new Object();
    
    private HttpResponseTransformer transformer = new HttpResponseTransformer();

    private volatile RawResponse response;
    
    private volatile Throwable throwable;

    /**
     * Creates http request based on <code>request</code>
     * @param request
     *        original request
     */
    public HttpClientRequest(final RawRequest request) {
        this.request = request;
    }
    
    /**
     * Waits for {@link RawResponse} for 120 seconds. If response was not set until then, exception is
     * thrown.
     *
     * @return {@link RawResponse} for original request
     *
     * @throws Throwable
     *             if some exception occurs
     */
    public RawResponse waitForOutputRawResponse() throws Throwable {
        // The deadline is RESPONSE_TIMEOUT_SECS times 1000 ms from now: with 120 s, that is now
        // plus 120000 ms. The loop ends when either field is set, or it throws
        // HttpResponseException once a wait finishes past the deadline.
        final long terminationTime = HttpConstants.RESPONSE_TIMEOUT_SECS * 1000 + System.currentTimeMillis();
        while (response == null && throwable == null) {
            synchronized (responseLock) {
                responseLock.wait(WAIT_TIMEOUT);
            }
            
            if (terminationTime < System.currentTimeMillis()) {
                throw new HttpResponseException(
                        "No response received in " + HttpConstants.RESPONSE_TIMEOUT_SECS + " seconds.");
            }
        }
        
        // A stored exception takes precedence over a response and is rethrown unchanged to the
        // waiting caller.
        if (throwable != null) {
            throw throwable;
        }
        
        return response;
    }

    @Override
    public RawRequest getRequest() {
        return request;
    }

    @Override
    public boolean sendResponse(RawResponse response) {
        // The first check fails fast without taking the lock; the second, inside the lock, catches
        // a response stored by another thread in between. The method either returns true or
        // throws.
        verifyNoResponseSet();
        synchronized (responseLock) {
            verifyNoResponseSet();
            this.response = response;
            responseLock.notifyAll();
        }
        return true;
    }

    @Override
    public boolean sendException(final Throwable throwable) {
        verifyNoThrowableSet();
        synchronized (responseLock) {
            verifyNoThrowableSet();
            // An exception cannot follow a response: if a response is already stored, this throws
            // SendResponseException.
            verifyNoResponseSet();
            
            this.throwable = throwable;
            responseLock.notifyAll();
        }
        return true;
    }

    private void verifyNoThrowableSet() {
        if (throwable != null) {
            throw new IllegalStateException(
                    "Already tried to send exception for this request. ");
        }
    }

    @Override
    public void responseNotVirtualized() {
        verifyNoResponseSet();
        synchronized (responseLock) {
            verifyNoResponseSet();

            final Response resp = GenericResponseBuilder.get()
                    .withBody(HttpConstants.NOT_FOUND_MESSAGE)
                    .withMetaDataEntry(HttpConstants.RESPONSE_HEADER_STATUS, HttpConstants.NOT_FOUND_STATUS)
                    .build();
            
            // The 404 response is converted by HttpResponseTransformer into the raw form that a
            // waiting caller receives.
            this.response = transformer.transformResponse(resp);
            responseLock.notifyAll();
        }
    }

    private void verifyNoResponseSet() {
        if (response != null) {
            throw new SendResponseException(
                    "Already tried to send response for this request. Protocol does not "
                            + "support sending multiple responses for one request.");
        }
    }
}
