/*
 * Line-handling parser for response files. The second token of the first line is stored as the
 * "Status" entry. The collected body bytes and metadata form a RawResponse, and the global file is
 * meta-rsp.properties. When writing, the status goes back into the first line with the reason
 * phrase from Jetty's HttpStatus.
 */
package com.ca.codesv.protocols.http.parsers;

import com.ca.codesv.protocols.http.HttpConstants;
import com.ca.codesv.protocols.http.HttpRawBody;
import com.ca.codesv.sdk.RawResponse;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.util.List;

import org.eclipse.jetty.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpResponseParser extends AbstractLineHandlingParser<RawResponse> {
    private final static Logger logger = LoggerFactory.getLogger(HttpResponseParser.class);

    @Override
    protected void parseFirstLine(String lineContent) {
        String[] split = lineContent.split(SPACE);
        // Example: "HTTP/1.1 404 Not Found" stores "404", and the protocol and reason are dropped.
        // A line with one token makes split[1] throw ArrayIndexOutOfBoundsException.
        metadata.put("Status", split[1]);
    }

    /**
     * "HTTP/1.1 STATUS REASON" from the Status entry. Parsing the line back keeps only the status.
     */
    @Override
    protected String generateFirstLine(RawResponse message) {
        // A response with no metadata at all is treated like one with no status and rejected.
        List<String> status = message.getMeta() == null ? null : message.getMeta().get(HttpConstants.RESPONSE_HEADER_STATUS);
        if (status == null || status.isEmpty()) {
            throw new IllegalArgumentException("Response has no " + HttpConstants.RESPONSE_HEADER_STATUS + " entry.");
        }
        String reason = "";
        try {
            // Example: "200" gives "OK". The number is trimmed before parsing, but the status is
            // written back exactly as stored.
            reason = HttpStatus.getMessage(Integer.parseInt(status.get(0).trim()));
        } catch (NumberFormatException e) {
            // Example: status "abc" gives the line "HTTP/1.1 abc " with a trailing space.
            logger.debug("Status '" + status.get(0) + "' is not a number, no reason phrase written.");
        }
        return "HTTP/1.1" + SPACE + status.get(0) + SPACE + reason;
    }

    @Override
    protected ListMultimap<String, String> getMetadata(RawResponse message) {
        // An empty multimap means no header lines are written instead of failing on null.
        return message.getMeta() == null ? ArrayListMultimap.<String, String>create() : message.getMeta();
    }

    @Override
    protected byte[] getPayload(RawResponse message) {
        return message.getRawBody() == null ? null : message.getRawBody().getPayload();
    }

    @Override
    protected boolean isFirstLineEntry(String metaName) {
        return HttpConstants.RESPONSE_HEADER_STATUS.equals(metaName);
    }

    @Override
    public RawResponse assembleMessage() {
        RawResponse response = new RawResponse();
        HttpRawBody rawBody = new HttpRawBody();
        rawBody.setPayload(bodyBuffer.toByteArray());

        response.setMeta(metadata);
        response.setRawBody(rawBody);
        return response;
    }

    @Override
    public String getGlobalMetadataFileName() {
        return "meta-rsp.properties";
    }

}
