/*
 * Holds a JSON request body both as raw bytes and as a parsed JSONObject; the text given to
 * TextHttpPayload is the object's toString() rather than a decoding of the bytes, so its
 * formatting can differ from the bytes.
 */
package com.ca.codesv.protocols.http.fluent.impl.payload;

import com.ca.codesv.protocols.http.fluent.HttpPayload;

import org.json.JSONObject;

public class JsonHttpPayload extends TextHttpPayload implements HttpPayload {
    private JSONObject jsonObject;

    public JsonHttpPayload(String contentType, String charset, byte[] payload, JSONObject jsonObject) {
        // jsonObject must be non-null, because toString() is called on it before the field is
        // assigned.
        super(contentType, charset, payload, jsonObject.toString());
        this.jsonObject = jsonObject;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }
}
