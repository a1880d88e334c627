/*
 * Serves intercepted client requests from the stored virtual transactions. handleClientRequest
 * hands each request to a shared pool. There the request is transformed, recorded in the live
 * request tracker for later verification, matched through the navigator, and counted if the
 * matched transaction verifies invocations. The request is then either reported as not virtualized
 * or answered. Answering copies the transaction's responses, runs them through the magic string
 * filter and then the magic date filter, and turns them into raw responses. All of them go to the
 * protocol bundler, and each is scheduled at its own delay measured from the request's creation
 * time.
 */
package com.ca.codesv.engine;

import com.ca.codesv.engine.filter.MagicDateFilter;
import com.ca.codesv.engine.filter.MagicStringFilter;
import com.ca.codesv.engine.filter.TransactionFilter;
import com.ca.codesv.sdk.ClientRequest;
import com.ca.codesv.sdk.ClientRequestHandler;
import com.ca.codesv.sdk.Protocol;
import com.ca.codesv.sdk.RawRequest;
import com.ca.codesv.sdk.RawResponse;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.Response;
import com.ca.codesv.sdk.ResponseTransformer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class IpvClientRequestHandler implements ClientRequestHandler {

    private static final Logger logger = LoggerFactory.getLogger(IpvClientRequestHandler.class);

    /**
     * Static, so one cached pool serves every handler instance and adds threads as concurrent
     * requests arrive.
     */
    private static ExecutorService requestHandlerPool = Executors.newCachedThreadPool();
    /**
     * Three threads, shared by all handlers, send every scheduled response.
     */
    private static ScheduledExecutorService responseSender = Executors.newScheduledThreadPool(3);

    private final Protocol protocol;
    private final TransactionNavigator navigator;
    private final LiveRequestTracker liveRequestTracker;
    /**
     * Filters run in insertion order, so the date filter receives what the string filter returned.
     */
    private final List<TransactionFilter> transactionFilters = new LinkedList<>();

    IpvClientRequestHandler(Protocol protocol,
                            TransactionNavigator navigator,
                            LiveRequestTracker liveRequestTracker) {
        this.protocol = protocol;
        this.navigator = navigator;
        this.liveRequestTracker = liveRequestTracker;
        transactionFilters.add(new MagicStringFilter());
        transactionFilters.add(new MagicDateFilter());
    }

    @Override
    public void handleClientRequest(ClientRequest clientRequest) {
        // Returns at once; all work, including any failure report to the client, happens on a pool
        // thread.
        submitRequestEvent(clientRequest);
    }

    private void submitRequestEvent(final ClientRequest clientRequest) {
        requestHandlerPool.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    RawRequest rawReq = clientRequest.getRequest();
                    Request req = protocol.getRequestTransformer().transform(rawReq);
                    // The request is recorded before matching, so verification later sees every
                    // request, matched or not.
                    storeRequestForPostCallVerification(req);
                    VirtualTransaction vtxn = findMatchingTransaction(req);
                    trackRequest(vtxn);
                    sendResponses(rawReq, vtxn, clientRequest);
                }
                catch (Throwable t) {
                    // A failure in transforming, matching, filtering or scheduling is logged and
                    // passed back to the client. Failures while sending a scheduled response are
                    // handled in getSender instead and are only logged.
                    logger.error("Failed to produce responses for '{}'", clientRequest, t);
                    clientRequest.sendException(t);
                }
            }
        });
    }

    private void storeRequestForPostCallVerification(Request request) {
        liveRequestTracker.addTransformedRequest(request);
    }

    private VirtualTransaction findMatchingTransaction(Request req) {
        return navigator.findMatchingTransactionIfAny(req);
    }

    private void trackRequest(VirtualTransaction vtxn) {
        // Only transactions that verify invocation counts are counted; a null match counts
        // nothing.
        if (vtxn != null && vtxn.isVerifyingInvocationCount())
            vtxn.trackInvocation();
    }

    private void sendResponses(RawRequest rawReq, VirtualTransaction vtxn, ClientRequest clientRequest) {
        // With no match, or a match that does not virtualize a response, the client handles the
        // request as not virtualized.
        if (vtxn == null || !vtxn.isVirtualizingResponse())
            clientRequest.responseNotVirtualized();
        else
            scheduleResponses(rawReq, vtxn, clientRequest);
    }

    private void scheduleResponses(RawRequest rawRequest, VirtualTransaction vtxn, ClientRequest client) {
        List<RawResponse> rawResponses = prepareResponses(rawRequest, vtxn);
        // The bundler receives the full list before any response is scheduled.
        protocol.getBundler().send(rawRequest, rawResponses);
        for (RawResponse rsp : rawResponses) {
            Runnable sender = getSender(client, rsp);
            scheduleResponse(rawRequest.getCreationTimestamp(), rsp.getDelay(), sender);
        }
    }

    private List<RawResponse> prepareResponses(RawRequest rawRequest, VirtualTransaction vtxn) {
        List<RawResponse> rawResponses = new ArrayList<RawResponse>();
        ResponseTransformer protocolTransformer = protocol.getResponseTransformer();

        // take the stored copy of the request, handed to the filters
        Request request = navigator.getCopyRequests().remove(protocol.getRequestTransformer().transform(rawRequest));
        List<Response> processedResponses = new ArrayList<>();
        // Responses are copied, so the filters never change the transaction's stored responses.
        for (Response response : vtxn.getResponses()) {
            processedResponses.add(response.createCopy());
        }

        for (TransactionFilter filter : transactionFilters) {
            processedResponses = filter.process(rawRequest, request, processedResponses);
        }

        // If the last filter yields null, no raw responses are produced and nothing is bundled or
        // scheduled.
        if (processedResponses != null)
            for (Response rsp : processedResponses) {
                rawResponses.add(transformResponse(protocolTransformer, rsp));
            }

        return rawResponses;
    }

    private RawResponse transformResponse(ResponseTransformer protocolTransformer, Response rsp) {
        // The delay is read before transforming and set on the raw result, so scheduling always
        // uses the filtered response's delay.
        long delay = rsp.getDelay();
        RawResponse rawRsp = protocolTransformer.transformResponse(rsp);
        rawRsp.setDelay(delay);
        return rawRsp;
    }

    private Runnable getSender(final ClientRequest client, final RawResponse rsp) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    client.sendResponse(rsp);
                }
                catch (Throwable t) {
                    logger.error("Failed to send response '{}' for '{}'", rsp, client, t);
                }
                finally {
                    // Clears this pooled thread's request context after each send, so no request
                    // carries over to the next scheduled task.
                    RequestMatcherContext.clearThreadRequest();
                }
            }
        };
    }

    private void scheduleResponse(final long txnStart, final long delay, final Runnable sender) {
        // The delay counts from the request's creation, not from now. A request created at 1000 ms
        // with a 500 ms delay and scheduled at 1200 ms waits 300 ms; a result of zero or less
        // sends at once.
        final long delayRemaining = delay - (System.currentTimeMillis() - txnStart);
        responseSender.schedule(sender, delayRemaining, TimeUnit.MILLISECONDS);
    }

}
