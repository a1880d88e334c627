/*
 * Turns a RawRequest built from an HTTP call into a Request. The body is the raw payload,
 * decompressed first when a single non-empty Content-Encoding value is present; gzip and deflate
 * are the only accepted values. The operation is "METHOD URI", taken from the HTTP_METHOD and
 * HTTP_URI entries, each of which must hold exactly one value. Header and argument entries have
 * their prefixes stripped and are copied into the request's meta and arguments, and the protocol
 * value is added to meta.
 */
package com.ca.codesv.protocols.http;

import com.ca.codesv.protocols.http.exception.CompressingException;
import com.ca.codesv.sdk.RawRequest;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.RequestTransformer;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRequestTransformer implements RequestTransformer {

    private final static Logger logger = LoggerFactory.getLogger(HttpRequestTransformer.class);

    @Override
    public Request transform(RawRequest rawRequest) {
        logger.debug("Transforming RawRequest to Request");

        Request request = new Request();

        // Both lists come from a ListMultimap, so a missing key gives an empty list, which the
        // check below rejects.
        List<String> operation = rawRequest.getMeta().get(HttpConstants.HTTP_METHOD);
        List<String> path = rawRequest.getMeta().get(HttpConstants.HTTP_URI);

        // handle decompressing content of payload, if body is compressed and Content-Encoding header is presented into metas
        ListMultimap<String, String> meta = rawRequest.getMeta();
        // The key is HEADER_ plus the header name as stored by HttpRawRequestBuilder, and the
        // lookup is case-sensitive.
        List<String> contentEncodingList = meta.get(HttpConstants.HEADER_PREFIX + HttpConstants.HEADER_CONTENT_ENCODING);
        // Decompression needs a payload and a non-empty first encoding value; otherwise the
        // payload, possibly null, is used as is.
        if (rawRequest.getRawBody().getPayload() != null && contentEncodingList != null && !contentEncodingList.isEmpty() && !contentEncodingList.get(0).isEmpty()) {
            // More than one encoding value is rejected with CompressingException instead of
            // applying several decodings.
            if (contentEncodingList.size() != 1) {
                throw new CompressingException(
                        "There was problem with " + HttpConstants.HEADER_CONTENT_ENCODING + " header in Request");
            }
            request.setBody(decompressPayload(rawRequest, contentEncodingList.get(0)));
        } else {
            request.setBody(rawRequest.getRawBody().getPayload());
        }


        // Exactly one method and one URI are required; for example, "POST" and "/orders" give the
        // operation "POST /orders".
        if (operation.isEmpty() || path.isEmpty() || operation.size() != 1 || path.size() != 1) {
            throw new IllegalArgumentException("Request has problem with Operation header or with path! Operation list contains " + operation.size() + " entries and Path list contains " + path.size() + " entries.");
        }

        StringBuffer operationBuffer = new StringBuffer(operation.get(0)).append(" ").append(path.get(0));

        request.setOperation(operationBuffer.toString());
        setMetadata(request, rawRequest.getMeta());
        setArguments(request, rawRequest.getMeta());
        // The protocol is read with get(0), so a RawRequest without an HTTP_PROTOCOL entry fails
        // here with IndexOutOfBoundsException.
        request.getMeta().put(HttpConstants.HTTP_PROTOCOL, rawRequest.getMeta().get(HttpConstants.HTTP_PROTOCOL).get(0));

        return request;
    }

    private void setArguments(Request request, ListMultimap<String, String> meta) {
        request.getArguments().putAll(parseMetaWithPrefix(HttpConstants.ARGUMENT_PREFIX, meta));
    }

    private void setMetadata(Request request, ListMultimap<String, String> meta) {
        request.getMeta().putAll(parseMetaWithPrefix(HttpConstants.HEADER_PREFIX, meta));
    }

    /**
     * Copies every value of each key that starts with prefix under the key minus the prefix, so
     * HEADER_Accept becomes Accept; keys without the prefix are skipped.
     */
    private ListMultimap<String, String> parseMetaWithPrefix(String prefix, ListMultimap<String, String> meta) {
        ListMultimap<String, String> parsedMeta = ArrayListMultimap.create();

        Set<String> keys = meta.keySet();

        if(keys != null) {
            for(String key : keys) {
                if(key.startsWith(prefix)) {
                    parsedMeta.putAll(key.substring(prefix.length()), meta.get(key));
                }
            }
        }
        return parsedMeta;
    }

    /**
     * Handles decompressing given rawRequest payload in standard way. Supports gzip and deflate content-encoding
     * compression types. Throws CompressingException for other cases.
     * @param rawRequest original rawRequest, to get compressed payload, if provided
     * @param contentEncoding determines correct algorithm how to decompress byte[] to human readable form
     * @return raw content of body which was sent in rawRequest byte[]
     */
    private byte[] decompressPayload(RawRequest rawRequest, String contentEncoding) {

        // Collects the whole decompressed payload in memory.
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        ByteArrayInputStream byteInputStream = new ByteArrayInputStream(rawRequest.getRawBody().getPayload());
        InflaterInputStream inflaterInputStream = null;

        try {
            // Encoding names are compared exactly, so values such as "GZIP" or "gzip, deflate" are
            // treated as unsupported.
            if ("gzip".equals(contentEncoding)) {

                inflaterInputStream = new GZIPInputStream(byteInputStream);
            }
            else if ("deflate".equals(contentEncoding)) {

                inflaterInputStream = new InflaterInputStream(byteInputStream);
            }
            else {

                logger.error("Unsupported content encoding: " + contentEncoding + " specified in header "
                        + HttpConstants.HEADER_CONTENT_ENCODING + " for decompressing payload of request");
                // As an unchecked exception it passes the IOException handler without being
                // wrapped, and the finally block still closes the streams.
                throw new CompressingException(
                        "Unsupported content encoding: " + contentEncoding + " specified in header "
                                + HttpConstants.HEADER_CONTENT_ENCODING + " for decompressing payload of request");
            }
            // A corrupt or truncated stream raises IOException here, or for gzip already in the
            // GZIPInputStream constructor, and is rethrown wrapped in CompressingException.
            IOUtils.copy(inflaterInputStream, byteOutputStream);
            return byteOutputStream.toByteArray();
        } catch (IOException e) {
            logger.error("There was a error when decompressing payload from Request: ", e);
            throw new CompressingException("There was a error when decompressing payload from Request", e);
        } finally {
            try {

                // Closing the byte-array streams does not affect data already copied; closing the
                // inflater stream also releases its Inflater.
                byteInputStream.close();
                byteOutputStream.close();
                if (inflaterInputStream != null) {
                    inflaterInputStream.close();
                }
            } catch (IOException e) {
                logger.error(
                        "There was and error while trying to close ByteArrayInputStream after decompressing " + "byte[] from RawRequest.",
                        e);
            }

        }

    }
}
