/*
 * Line-handling parser for request files. A first line such as "GET /path HTTP/1.1" gives the
 * HTTP_METHOD and HTTP_URI metadata entries. The collected body bytes become an HttpRawBody in a
 * RawRequest together with the metadata multimap. Writing uses the constants in HttpConstants for
 * the first line, and the global file is meta-req.properties.
 */
package com.ca.codesv.protocols.http.parsers;

import com.ca.codesv.protocols.http.HttpConstants;
import com.ca.codesv.protocols.http.HttpRawBody;
import com.ca.codesv.sdk.RawRequest;
import com.google.common.collect.ListMultimap;

import java.util.List;

public class HttpRequestParser extends AbstractLineHandlingParser<RawRequest> {

    private static final String DEFAULT_PROTOCOL = "HTTP/1.1";

    @Override
    protected void parseFirstLine(String lineContent) {
        // Example: "GET /a HTTP/1.1" gives ["GET", "/a", "HTTP/1.1"], and the third token is not
        // used. A line with only one token makes split[1] throw ArrayIndexOutOfBoundsException.
        String[] split = lineContent.split(SPACE);
        metadata.put("HTTP_METHOD", split[0]);
        metadata.put("HTTP_URI", split[1]);
    }

    /**
     * "METHOD URI PROTOCOL" from the HTTP_METHOD, HTTP_URI and HTTP_PROTOCOL entries, the protocol
     * HTTP/1.1 when absent. Parsing the line back keeps only method and URI.
     */
    @Override
    protected String generateFirstLine(RawRequest message) {
        ListMultimap<String, String> meta = message.getMeta();
        if (meta.get(HttpConstants.HTTP_METHOD).isEmpty() || meta.get(HttpConstants.HTTP_URI).isEmpty()) {
            throw new IllegalArgumentException("Request has no " + HttpConstants.HTTP_METHOD + " or " + HttpConstants.HTTP_URI + " entry.");
        }
        List<String> protocol = meta.get(HttpConstants.HTTP_PROTOCOL);
        // Only the first value of each entry is used, even when more are present.
        return meta.get(HttpConstants.HTTP_METHOD).get(0) + SPACE + meta.get(HttpConstants.HTTP_URI).get(0) + SPACE
                + (protocol.isEmpty() ? DEFAULT_PROTOCOL : protocol.get(0));
    }

    @Override
    protected ListMultimap<String, String> getMetadata(RawRequest message) {
        return message.getMeta();
    }

    @Override
    protected byte[] getPayload(RawRequest message) {
        // A missing body gives null, so only the first line and header lines are written.
        return message.getRawBody() == null ? null : message.getRawBody().getPayload();
    }

    @Override
    protected boolean isFirstLineEntry(String metaName) {
        // These entries are carried by the first line, so generateFileData leaves them out of the
        // header lines.
        return HttpConstants.HTTP_METHOD.equals(metaName) || HttpConstants.HTTP_URI.equals(metaName)
                || HttpConstants.HTTP_PROTOCOL.equals(metaName);
    }

    @Override
    protected RawRequest assembleMessage() {
        RawRequest request = new RawRequest();
        request.setMeta(metadata);

        HttpRawBody rawBody = new HttpRawBody();
        rawBody.setPayload(bodyBuffer.toByteArray());
        request.setRawBody(rawBody);
        return request;
    }

    @Override
    public String getGlobalMetadataFileName() {
        return "meta-req.properties";
    }
}
