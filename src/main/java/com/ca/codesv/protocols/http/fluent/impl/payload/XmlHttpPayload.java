/*
 * Carries an XML body's parsed DOM Document alongside its bytes; unlike the JSON payload, its text
 * is decoded from the bytes with the given charset.
 */
package com.ca.codesv.protocols.http.fluent.impl.payload;

import com.ca.codesv.protocols.http.fluent.HttpPayload;

import java.io.UnsupportedEncodingException;

import org.w3c.dom.Document;

public class XmlHttpPayload extends TextHttpPayload implements HttpPayload {
    private Document document;

    public XmlHttpPayload(String contentType, String charset, byte[] payload, Document document) throws UnsupportedEncodingException {
        // An unknown charset name makes new String throw UnsupportedEncodingException, and a null
        // charset throws NullPointerException.
        super(contentType, charset, payload, new String(payload, charset));
        this.document = document;
    }

    public Document getDocument() {
        return document;
    }
}
