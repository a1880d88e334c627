package com.ca.codesv.protocols.http.fluent;

/**
 * Body of an HTTP message together with its content type and charset.
 */
public interface HttpPayload {
    /**
     * @return content type of the payload
     */
    String getContentType();

    /**
     * @return charset of the payload
     */
    String getCharset();

    /**
     * @return the payload bytes
     */
    byte[] getPayload();
}
