package com.ca.codesv.protocols.http;

import com.ca.codesv.api.matchers.GenericMatchers;
import com.ca.codesv.protocols.http.exception.CompressingException;
import com.ca.codesv.protocols.http.exception.ResponseValidationException;
import com.ca.codesv.protocols.http.parsers.HttpRawMessageWrapper;
import com.ca.codesv.sdk.RawResponse;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.Response;
import com.ca.codesv.sdk.ResponseTransformer;
import com.google.common.collect.ListMultimap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.eclipse.jetty.http.HttpStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for transforming {@link Response} to {@link RawResponse}
 * in HTTP Protocol case.
 * 
 */
public class HttpResponseTransformer implements ResponseTransformer {
  
    private static final Logger logger = LoggerFactory.getLogger(HttpResponseTransformer.class);
    
    /**
     * Minimal set of required header fields in order to create HTTP response.
     */
    private String[] requiredHeaders = { "Status" };
    

    /**
     * Transforms {@link Response} to {@link RawResponse}.
     * 
     * {@inheritDoc}
     */
    @Override
    public RawResponse transformResponse(Response responseMessage) throws ResponseValidationException {
        
        logger.debug("Transforming Response to RawResponse");
        // Validation runs first so that a missing or empty Status is reported before any
        // compression. generateFirstResponseLine later reads Status.get(0) without checking it.
        validateResponseConfiguration(responseMessage);
        
        RawResponse rawResponse = new RawResponse();
        
        ListMultimap<String, String> meta = responseMessage.getMetaData();
        
        // ListMultimap.get returns an empty list, not null, for an absent key. A null body or a
        // blank first Content-Encoding value leaves the payload as is.
        List<String> contentEncodingList = meta.get("Content-Encoding");
        
        HttpRawBody rawBody = new HttpRawBody();
        
        // Compress payload
        if (responseMessage.getBody() != null && contentEncodingList != null
                && !contentEncodingList.isEmpty() && !contentEncodingList.get(0).isEmpty()) {

            if (contentEncodingList.size() > 1 || contentEncodingList.size() == 0) {
                // Only one encoding is supported
                throw new CompressingException(
                        "There was problem with Content-Type header in Response ");
            }

            // An unknown encoding or a write failure comes back as CompressingException, so no
            // response is built.
            byte[] compressedPayload = compressPayload(responseMessage, contentEncodingList.get(0));
            rawBody.setPayload(compressedPayload);
        } else {
            rawBody.setPayload(responseMessage.getBody());
        }
        // The meta goes out unchanged, so the Content-Encoding header still names the compression
        // applied above.
        rawResponse.setMeta(responseMessage.getMetaData());
        processHeaders(rawBody, responseMessage.getMetaData());
        rawBody.setOperationLine(generateFirstResponseLine(responseMessage.getMetaData())
                .getBytes(HttpRawMessageWrapper.HEADER_CHARSET));
        
        rawResponse.setRawBody(rawBody);
        
        return rawResponse;
    }

    /**
     * Processes header field list (except status code field) which is being used
     * for building the HTTP response header field overall message 
     * and passing it into {@link HttpRawBody}.
     * 
     * @param rawBody   Raw body receiving the headers
     * @param metaData  Meta information 
     */
    private void processHeaders(HttpRawBody rawBody, ListMultimap<String, String> metaData) {

        StringBuffer headersBody = new StringBuffer();
        
        if (metaData.size() > 0) {
            for (String key : metaData.keySet()) {
                // Status goes into the first line, not the header block, and is matched ignoring
                // case. Each value of a multi-valued key gets its own "Key: value" line, ended by
                // the platform line separator (%n).
                if (!key.equalsIgnoreCase("Status")) {
                    for (String header : metaData.get(key)) {
                        headersBody.append(key).append(": ").append(header)
                                .append(String.format("%n"));
                    }
                }
            }
        }
        rawBody.setHeaders(
                headersBody.toString().getBytes(HttpRawMessageWrapper.HEADER_CHARSET));
    }
    
    /**
     * Validates all required fields provided by the user in {@link Response}.
     * 
     * @param responseMessage
     * @throws ResponseValidationException
     */
    private void validateResponseConfiguration(Response responseMessage)
            throws ResponseValidationException {
        
        // Only the first value of each required header is checked.
        for (String requiredHeader : requiredHeaders) {

            List<String> headers = responseMessage.getMetaData().get(requiredHeader);
            StringBuffer sb = new StringBuffer().append("Header field \"").append(requiredHeader)
                    .append("\" is required to be configured.");
            
            if (headers.isEmpty()) {
                throw new ResponseValidationException(sb.toString());
            }
            
            String header = headers.get(0);
            if (header == null || header.isEmpty()) {
                throw new ResponseValidationException(sb.toString());
            }
        }
    }

    /**
     * Compress payload from provided {@link Response} based on
     * the Content-Encoding header field.
     * 
     * @param responseMessage {@link Response}
     * @param contentEncoding content encoding taken from the Content-Encoding header
     * @return Compressed payload
     */
    private byte[] compressPayload(Response responseMessage, String contentEncoding) {
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        DeflaterOutputStream deflaterOutputStream = null;
        try {
            // Names match case-sensitively, so only exactly "gzip" or "deflate" is accepted. A
            // plain DeflaterOutputStream writes zlib-wrapped data.
            if ("gzip".equals(contentEncoding)) {
                deflaterOutputStream = new GZIPOutputStream(byteOutputStream);
            } else if ("deflate".equals(contentEncoding)) {
                deflaterOutputStream = new DeflaterOutputStream(byteOutputStream);
            } else {
                logger.error("Unsupported content encoding: " + contentEncoding
                        + " specified in header " + "Content-Encoding"
                        + " for compressing payload of response");
                throw new CompressingException(
                        "Unsupported content encoding: " + contentEncoding
                                + " specified in header " + "Content-Encoding"
                                + " for compressing payload of response");
            }
            deflaterOutputStream.write(responseMessage.getBody());
            // finish() writes the remaining compressed data and, for gzip, the trailer. Without it
            // the array read on the next line would be cut short.
            deflaterOutputStream.finish();

            return byteOutputStream.toByteArray();
        } catch (IOException e) {
            logger.error("There was a error when compressing payload from Response: ", e);
            throw new CompressingException("There was a error when compressing payload from Response", e);
        } finally {
            // Closing the stream
            try {
                // This runs on both success and failure. A close failure is only logged and does
                // not change the returned bytes.
                if (deflaterOutputStream != null) {
                    deflaterOutputStream.close();
                }
                byteOutputStream.close();
            } catch (IOException e) {
                logger.error("There was and error while trying to close ByteArrayInputStream after compressing byte[] from Response.", e);
            }
        }
    }
    
    /**
     * Generates the first line of HTTP response.
     * 
     * @param meta Meta information
     * @return First line of HTTP response
     */
    private String generateFirstResponseLine(ListMultimap<String, String> meta) {

        StringBuffer firstLine = new StringBuffer();
        String httpProtocolVersion;

        List<String> httpProtocolVersionList = meta.get("HTTP_PROTOCOL");

        // Without HTTP_PROTOCOL in the response, the version comes from the request bound to the
        // current thread. This must therefore run on the thread handling that request.
        if (httpProtocolVersionList.isEmpty()) {
            // This field is present in request meta and there shouldn't be a case when
            // some source uses response without request.
            Request request = GenericMatchers.getRequestAccessor().getThreadRequest();
            httpProtocolVersion = request.getMeta().get("HTTP_PROTOCOL").get(0);
        } else {
            httpProtocolVersion = httpProtocolVersionList.get(0);
        }

        // Status must be a decimal integer, or Integer.valueOf throws NumberFormatException. A
        // code Jetty does not know gets an empty reason phrase.
        String statusCode = meta.get("Status").get(0);

        // Try if possible to get message for particular code
        HttpStatus.Code code = HttpStatus.getCode(Integer.valueOf(statusCode));
        String statusMessage = code == null ? "" : code.getMessage();

        // For example, version "HTTP/1.1" and Status "200" give "HTTP/1.1 200 OK" plus the line
        // separator.
        firstLine.append(httpProtocolVersion).append(" ").append(statusCode)
                .append(" ").append(statusMessage).append(String.format("%n"));

        return firstLine.toString();
    }
}
