/*
 * Holds the parts of a raw HTTP message as byte arrays, filled in through setters: operation line,
 * headers, arguments and payload. getBody joins the parts into one message, and getCompositeBody
 * returns them as a four-part list.
 */
package com.ca.codesv.protocols.http;

import com.ca.codesv.sdk.RawBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRawBody implements RawBody {

    private static final Logger logger = LoggerFactory.getLogger(HttpRawBody.class);

    private byte[] operationLine;
    private byte[] payload;
    private byte[] headers;
    private byte[] arguments;

    @Override
    public byte[] getBody() {

        // The order is the operation line, then the headers, then a platform line separator
        // followed by the payload; the arguments are not part of the joined body, and missing
        // headers or a missing payload are skipped.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        try {
            outputStream.write(getOperationLine());
            if (headers != null) {
                outputStream.write(headers);
            }
            if (payload != null) {
                outputStream.write(String.format("%n").getBytes());
                outputStream.write(payload);
            }
        } catch (IOException e) {
            logger.error("Problem during generating body.", e);
        }

        return outputStream.toByteArray();
    }

    @Override
    public List<byte[]> getCompositeBody() {
        // The list always has four entries in this fixed order; the operation line and arguments
        // are never null here, while headers and payload can be.
        return Arrays.asList(getOperationLine(), getHeaders(), getArguments(), getPayload());
    }

    @Override
    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getHeaders() {
        return headers;
    }

    public void setHeaders(byte[] headers) {
        this.headers = headers;
    }

    public byte[] getArguments() {
        // Null arguments read back as an empty array.
        return arguments == null ? "".getBytes() : arguments;
    }

    public void setArguments(byte[] arguments) {
        this.arguments = arguments;
    }

    public byte[] getOperationLine() {
        // A missing operation line is logged as an error and read back as an empty array rather
        // than null.
        if (operationLine == null) {
            logger.error("Operation line shouldn't be null/empty!");
            return "".getBytes();
        }
        return operationLine;
    }

    public void setOperationLine(byte[] operationLine) {
        this.operationLine = operationLine;
    }
}
