package com.ca.codesv.protocols.http.parsers;

import com.ca.codesv.protocols.http.HttpRawBody;
import com.ca.codesv.sdk.RawRequest;

public class HttpRequestParser extends AbstractLineHandlingParser<RawRequest> {

    @Override
    protected void parseFirstLine(String lineContent) {
        // "GET /a HTTP/1.1" stores method "GET" and URI "/a". A line with fewer than two parts
        // throws ArrayIndexOutOfBoundsException, which parseMessage does not wrap.
        String[] split = lineContent.split(SPACE);
        metadata.put("HTTP_METHOD", split[0]);
        metadata.put("HTTP_URI", split[1]);
    }

    @Override
    protected String generateFirstLine(RawRequest message) {
        return null;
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
