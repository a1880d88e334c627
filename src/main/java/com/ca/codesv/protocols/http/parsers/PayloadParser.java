package com.ca.codesv.protocols.http.parsers;

import com.ca.codesv.protocols.http.exception.PayloadParsingException;
import com.ca.codesv.protocols.http.fluent.HttpPayload;

/**
 * Parser of one kind of message payload: turns the raw bytes of a body into a typed
 * {@link HttpPayload} and back.
 *
 * @param <T> payload type produced by the parser
 */
public interface PayloadParser<T extends HttpPayload> {

    /**
     * Tells whether this parser handles data of the given content type.
     *
     * @param dataType content type of the data, e.g. "application/json; charset=UTF-8"
     * @return true when the parser can turn such data into its payload type
     */
    boolean canHandleData(String dataType);

    /**
     * Parses the raw bytes into a payload.
     *
     * @param input raw body bytes
     * @param charset name of the charset the bytes are encoded with
     * @return the parsed payload
     * @throws PayloadParsingException when the bytes are not of this parser's format
     */
    T getPayload(byte[] input, String charset) throws PayloadParsingException;

    /**
     * Turns a payload back into raw bytes.
     *
     * @param input payload to serialize
     * @return the bytes of the payload in its charset
     * @throws PayloadParsingException when the payload cannot be serialized
     */
    byte[] getRawData(T input) throws PayloadParsingException;
}
