/*
 * Converts JSON bytes into JsonHttpPayload objects and back, using JsonPath's default JSON
 * provider. A static block installs JsonDefaults as the default when the class loads. getPayload
 * parses with the given charset and accepts only a top-level JSONObject. getRawData serializes the
 * payload's object with the payload's own charset.
 */
package com.ca.codesv.protocols.http.parsers;

import com.ca.codesv.protocols.http.exception.PayloadParsingException;
import com.ca.codesv.protocols.http.fluent.impl.payload.JsonHttpPayload;
import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.InvalidJsonException;
import com.jayway.jsonpath.JsonPathException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parser class for json payloads.
 */
public class JsonParser implements PayloadParser<JsonHttpPayload> {

    private final static Logger logger = LoggerFactory.getLogger(JsonParser.class);

    static {
        // Configuration.setDefaults changes the defaults for all JsonPath use in the JVM, not just
        // for this class.
        Configuration.setDefaults(new JsonDefaults());
    }

    @Override
    public boolean canHandleData(String dataType) {
        // A case-insensitive substring test. "Application/JSON; charset=UTF-8" matches, and so
        // does "application/json-patch+json". A null type makes toLowerCase throw
        // NullPointerException.
        return dataType.toLowerCase().contains("application/json");
    }

    @Override
    public JsonHttpPayload getPayload(byte[] input, String charset) throws PayloadParsingException {
        // Null or empty input gives a null payload, not an exception.
        if (input == null || input.length == 0) {
            return null;
        }
        ByteArrayInputStream is = new ByteArrayInputStream(input);
        try {
            Object object = Configuration.defaultConfiguration().jsonProvider().parse(is, charset);
            // The parse can succeed and still return something other than a JSONObject, as with a
            // top-level array; such input is rejected.
            if (!(object instanceof JSONObject)) {
                throw new PayloadParsingException("Unable to parse byte[] into JsonObject.");
            }
            // The content type is always set to "application/json", and the original input bytes
            // are kept alongside the parsed object.
            return new JsonHttpPayload("application/json", charset, input, (JSONObject) object);
        } catch (IllegalStateException e) {
            logger.error("Unable to parse byte[] into JsonObject: ", e);
            throw new PayloadParsingException("Unable to parse byte[] into JsonObject.", e);
        } catch (InvalidJsonException e) {
            logger.error("Unable to parse byte[] into JsonObject: ", e);
            throw new PayloadParsingException("Unable to parse byte[] into JsonObject.", e);
        } catch (JsonPathException e) {
            logger.error("Unable to parse byte[] into JsonObject: ", e);
            throw new PayloadParsingException("Unable to parse byte[] into JsonObject.", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                logger.error("There was and error while trying to close " +
                        "ByteArrayInputStream after parsing byte[] into JsonObject failed.", e);
            }
        }
    }

    @Override
    public byte[] getRawData(JsonHttpPayload input) throws PayloadParsingException {

        try {
            // The bytes come from the object's toString, so spacing and key order may differ from
            // the bytes first parsed.
            return input.getJsonObject().toString().getBytes(input.getCharset());
        } catch (UnsupportedEncodingException e) {
            logger.error("Unable to parse JsonObject to byte[]: {}", e);
            throw new PayloadParsingException("Unable to parse JsonObject to byte[].", e);
        }

    }
}
