package com.ca.codesv.engine.filter;

import com.ca.codesv.sdk.RawRequest;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.Response;

import java.util.List;

/**
 * A step the request handler runs on copies of a transaction's responses before they are sent.
 * Filters run in a chain, each getting the previous one's output.
 */
public interface TransactionFilter {

    /**
     * @param rawRequest the request as received
     * @param request    the copy of the request the transaction matched, may be null
     * @param responses  the responses to process
     * @return the processed responses
     */
    List<Response> process(RawRequest rawRequest, Request request, List<Response> responses);
}
