/*
 * Adds a text view of the body to RawHttpPayload; the caller supplies the text, and nothing here
 * derives it from the bytes.
 */
package com.ca.codesv.protocols.http.fluent.impl.payload;

import com.ca.codesv.protocols.http.fluent.HttpPayload;

public class TextHttpPayload extends RawHttpPayload implements HttpPayload {
    private String text;

    public TextHttpPayload(String contentType, String charset, byte[] payload, String text) {
        super(contentType, charset, payload);
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
