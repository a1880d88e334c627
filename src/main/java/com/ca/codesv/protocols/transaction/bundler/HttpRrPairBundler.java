package com.ca.codesv.protocols.transaction.bundler;

import com.ca.codesv.sdk.Bundler;
import com.ca.codesv.sdk.RawRequest;
import com.ca.codesv.sdk.RawResponse;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is a bundler on request/response pairs, so if it is activated it will export on request all
 * request/response pairs from http connection
 */
public class HttpRrPairBundler implements Bundler {

    private static final Logger logger = LoggerFactory.getLogger(HttpRrPairBundler.class);

    /**
     * Send according to the <i>Bundler</i> interface method to send the http information
     *
     * @param request  The request being processed
     * @param responses The responses; only the first one is exported
     */
    @Override
    public void send(RawRequest request, List<RawResponse> responses) {
        // Both exports get the same first response, and each checks its own activation. The file
        // exporter runs first, and the cloud upload still runs if file export is off.
        if (request != null && responses != null && !responses.isEmpty()) {
            RrPairsExporter rrPairsExporter = new RrPairsExporter(request);
            rrPairsExporter.saveResponse(responses.get(0));
            CloudBundler cloudBundler = new CloudBundler(request);
            cloudBundler.sendRrPair(responses.get(0));
        } else {
            // A null request, a null list or an empty list all end up here, and nothing is
            // exported.
            logger.info("No response defined for request, skipping export rr pairs.");
        }
    }
}
