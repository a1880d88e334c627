package com.ca.codesv.protocols.http.parsers;

import com.ca.codesv.protocols.http.HttpRawBody;
import com.ca.codesv.sdk.RawResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpResponseParser extends AbstractLineHandlingParser<RawResponse> {
    private final static Logger logger = LoggerFactory.getLogger(HttpResponseParser.class);

    @Override
    protected void parseFirstLine(String lineContent) {
        String[] split = lineContent.split(SPACE);
        // "HTTP/1.1 200 OK" stores Status "200". The protocol and reason phrase are not kept. A
        // line without a space throws ArrayIndexOutOfBoundsException.
        metadata.put("Status", split[1]);
    }

    @Override
    protected String generateFirstLine(RawResponse message) {
        return null;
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
