/*
 * Converts an HttpServletRequest into a RawRequest. Headers and parameters go into a metadata
 * multimap under the HEADER_ and ARGUMENT_ prefixes and also into raw byte blocks. Then the
 * method, URI, protocol and any non-empty query are added and used to build the request line. The
 * body stream is read fully as the payload, and an operation name is formed from the method and
 * path. HttpRequestTransformer reads these same metadata keys back.
 */
package com.ca.codesv.protocols.http;

import com.ca.codesv.protocols.http.parsers.HttpRawMessageWrapper;
import com.ca.codesv.sdk.RawRequest;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for building request with HTTP protocol.
 */
public class HttpRawRequestBuilder {

    private final static Logger logger = LoggerFactory.getLogger(HttpRawRequestBuilder.class);

    public HttpRawRequestBuilder() {
    }

    public RawRequest buildRequestMessage(HttpServletRequest httpRequest) throws IOException {
        logger.debug("Building RawRequest from HttpServletRequest");
        // A multimap, so repeated keys keep all their values; generateRequestLine reads only the
        // first value of each key.
        final ListMultimap<String, String> metadata = ArrayListMultimap.create();
        HttpRawBody rawBody = new HttpRawBody();

        // Fills the header and argument blocks first; the request line is generated only after the
        // method, URI and protocol entries are stored, because generateRequestLine reads them from
        // metadata.
        parse(httpRequest, metadata, rawBody);

        try {
            metadata.put(HttpConstants.HTTP_METHOD, httpRequest.getMethod());
            metadata.put(HttpConstants.HTTP_URI, httpRequest.getRequestURI());
            // http version
            metadata.put(HttpConstants.HTTP_PROTOCOL, httpRequest.getProtocol());

            String query = httpRequest.getQueryString();
            if (query != null && !query.isEmpty()) {
                metadata.put(HttpConstants.HTTP_QUERY, query);
            }

            // For example, GET on /a/b with query x=1 over HTTP/1.1 gives "GET /a/b?x=1 HTTP/1.1"
            // followed by a line separator.
            rawBody.setOperationLine(generateRequestLine(metadata).getBytes(HttpRawMessageWrapper.HEADER_CHARSET));

            ServletInputStream inputStream = httpRequest.getInputStream();
            RawRequest rawRequest = new RawRequest();

            // The payload is read only when a stream is returned; otherwise it stays null and
            // getBody skips it.
            if (inputStream != null) {
                byte[] payload = IOUtils.toByteArray(inputStream);
                rawBody.setPayload(payload);
            }

            rawRequest.setRawBody(rawBody);
            rawRequest.setOperationName(generateOperationName(httpRequest));
            rawRequest.setMeta(metadata);

            return rawRequest;

        } catch (IOException e) {
            // The IOException is logged and rethrown unchanged.
            logger.error("Cannot build raw request. Unable to parse http request and create internal raw request object",
                    e);
            throw e;
        }
    }

    /**
     * The lowercased method followed by the URI with every slash turned into an underscore: GET
     * /users/42 gives "get_users_42".
     */
    private String generateOperationName(HttpServletRequest httpRequest) {

        final StringBuffer nameBuffer = new StringBuffer();
        nameBuffer.append(httpRequest.getMethod().toLowerCase()).append(
                httpRequest.getRequestURI().replaceAll("/", "_"));
        return nameBuffer.toString();
    }

    /**
     * Method extracts various meaningful request contents from <code>HttpServletRequest</code> for Request Builder.
     *
     *
     * @param httpRequest request itself
     * @param metadata holder for storing meaningful request headers for Request
     * @param rawBody for storing that what will be returned with {@link RawRequest#getRawBody()}
     */
    private void parse(final HttpServletRequest httpRequest, ListMultimap<String, String> metadata, HttpRawBody rawBody) {
        // Each header is read once with getHeader, so only its first value is kept when a name
        // repeats; each line ends with the platform line separator.
        Enumeration<String> headerNames = httpRequest.getHeaderNames();
        StringBuffer buffer = new StringBuffer();
        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            String headerValue = httpRequest.getHeader(headerName);
            metadata.put(HttpConstants.HEADER_PREFIX + headerName, headerValue);
            buffer.append(headerName).append(": ").append(headerValue).append(String.format("%n"));
        }
        rawBody.setHeaders(buffer.toString().getBytes(HttpRawMessageWrapper.HEADER_CHARSET));
        // Clears the buffer so it can be reused for the argument string.
        buffer.setLength(0);
        Enumeration<String> parameterNames = httpRequest.getParameterNames();
        while(parameterNames.hasMoreElements()) {
            String parameterName = parameterNames.nextElement();
            String parameterValue = httpRequest.getParameter(parameterName);
            // For example, parameters a=1 and b=2 give "a=1&b=2"; the separator is added only when
            // another name follows, and getParameter yields the first value of each name.
            buffer.append(parameterName).append("=").append(parameterValue);
            if(parameterNames.hasMoreElements()) {
                buffer.append("&");
            }
            metadata.put(HttpConstants.ARGUMENT_PREFIX + parameterName, parameterValue);
        }
        rawBody.setArguments(buffer.toString().getBytes(HttpRawMessageWrapper.HEADER_CHARSET));
    }

    private String generateRequestLine(ListMultimap<String, String> meta) {
        StringBuffer buffer = new StringBuffer();
        buffer.append(meta.get(HttpConstants.HTTP_METHOD).get(0))
                .append(" ")
                .append(meta.get(HttpConstants.HTTP_URI).get(0));

        List<String> query = meta.get(HttpConstants.HTTP_QUERY);

        // A ListMultimap returns an empty list for an absent key, so "?" and the query are added
        // only when buildRequestMessage stored a non-empty query.
        if (!query.isEmpty()) {
            buffer.append("?")
                    .append(query.get(0));
        }

        buffer.append(" ")
                .append(meta.get(HttpConstants.HTTP_PROTOCOL).get(0))
                .append(String.format("%n"));

        return buffer.toString();
    }
}
