/*
 * Reads an HTTP-style message from a stream as ASCII header lines, then returns all remaining
 * bytes as the body. nextHeaderLine returns lines until the first empty line or the end of the
 * stream, and null from then on. readContent, called after that, starts right after the blank
 * line.
 */
package com.ca.codesv.protocols.http.parsers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

public class HttpRawMessageWrapper {

    public static final Charset HEADER_CHARSET = Charset.forName("ASCII");
    private static final int LF = 10;
    private static final int CR = 13;

    private final InputStream rawInputStream;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    /**
     * Once set, nextHeaderLine returns null without reading, so body bytes are never taken as
     * header lines.
     */
    private boolean headersExhausted;

    public HttpRawMessageWrapper(InputStream rawInputStream) {
        if (rawInputStream == null) {
            throw new IllegalArgumentException("Raw input stream cannot be null");
        }
        this.rawInputStream = rawInputStream;    
    }

    public String nextHeaderLine() throws IOException {
        if (headersExhausted) {
            return null;
        }
        readLine();
        byte[] data = buffer.toByteArray();
        buffer.reset();
        // An empty line and the end of the stream both leave zero bytes, so either one ends the
        // headers.
        if (data.length == 0) {
            headersExhausted = true;
            return null;
        }
        return new String(data, HEADER_CHARSET);
    }
    
    public byte[] readContent() throws IOException {
        return IOUtils.toByteArray(rawInputStream);
    }
    
    private void readLine() throws IOException {
        while (true) {
            int b = rawInputStream.read();
            if (b == CR) {
                // The byte after a CR is read and dropped whatever it is. Example: "a\rb" gives
                // line "a" and loses "b".
                rawInputStream.read(); // LF
                return;
            } else if (b == LF) {
                return;
            } else if (b < 0) { // EOS
                return;
            } else {
                buffer.write(b);
            }
        }
    }
}
