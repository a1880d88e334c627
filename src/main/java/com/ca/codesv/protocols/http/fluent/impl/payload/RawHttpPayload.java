/*
 * Base HttpPayload that stores the content type, charset and body bytes exactly as given; the
 * text, JSON and XML payload types extend it and add parsed views.
 */
package com.ca.codesv.protocols.http.fluent.impl.payload;

import com.ca.codesv.protocols.http.fluent.HttpPayload;

public class RawHttpPayload implements HttpPayload {
    private String contentType;
    private byte[] payload;
    private String charset;

    public RawHttpPayload(String contentType, String charset, byte[] payload) {
        this.contentType = contentType;
        // The array is kept and returned as the same reference, so a caller's later changes to it
        // show through getPayload.
        this.payload = payload;
        this.charset = charset;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public String getCharset() {
        return charset;
    }

    @Override
    public byte[] getPayload() {
        return payload;
    }
}
