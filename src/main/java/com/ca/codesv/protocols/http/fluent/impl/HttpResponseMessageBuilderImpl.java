/*
 * Accumulates the status, headers, body bytes with their charset, delay and magic flags of a
 * virtual HTTP response, then freezes them into an HttpResponseMessageImpl in build. The text body
 * methods encode the string with the chosen charset and clear the binary flag, so that charset is
 * later used to decode the body; withBody stores raw bytes and marks them binary. Each body call
 * replaces the previous body, while headers accumulate. Magic strings and magic dates start
 * enabled.
 */
package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.protocols.http.HttpConstants;
import com.ca.codesv.protocols.http.HttpHeader;
import com.ca.codesv.protocols.http.fluent.ApiWrapper;
import com.ca.codesv.protocols.http.fluent.HttpResponseMessage;
import com.ca.codesv.protocols.http.fluent.HttpResponseMessageBuilder;
import com.ca.codesv.protocols.http.parsers.FileParser;
import com.ca.codesv.protocols.http.parsers.HttpResponseParser;
import com.ca.codesv.protocols.http.parsers.ParserFactory;
import com.ca.codesv.sdk.RawResponse;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpResponseMessageBuilderImpl extends HttpResponseMessageBuilder {

    private static final Logger logger = LoggerFactory.getLogger(HttpResponseMessageBuilderImpl.class);

    private final int statusCode;
    private final List<HttpHeader> headers = new ArrayList<>();
    /**
     * Stays null if no body method is called; the response then passes the null body through as
     * raw bytes.
     */
    private byte[] body;
    /**
     * Left unchanged by withBody; the binary flag decides whether it is used.
     */
    private Charset bodyCharset;
    /**
     * Delay in milliseconds, passed to the response as a fixed delay; 0 by default.
     */
    private long thinkTime = 0;
    private boolean binary;
    private boolean magicStrings = true;
    private boolean magicDates = true;

    public HttpResponseMessageBuilderImpl(ApiWrapper wrapper, int statusCode) {
        super(wrapper);
        this.statusCode = statusCode;
    }

    @Override
    public HttpResponseMessageBuilder withHeader(String name, Object... values) {
        // headers are collected here and applied when the response is built
        for (Object object : values) {
            // Each value becomes its own header with the same name, so withHeader("Accept", "a",
            // "b") adds two entries; every value is cast, so each must be a String.
            headers.add(new HttpHeader(name, (String) object));
        }
        return this;
    }

    @Override
    public HttpResponseMessageBuilder withBodyFile(String fileName) {
        // The file is parsed as a full HTTP response, but only its meta (for the charset) and its
        // raw body bytes are used here.
        RawResponse rawResponse = new FileParser<RawResponse>().parseFile(fileName, new HttpResponseParser());

        String charset;
        try {
            charset = ParserFactory.getCharset(rawResponse.getMeta());
        } catch (Exception e) {
            logger.info("Failed to detect file '" + fileName + "' charset", e);
            charset = HttpConstants.DEFAULT_CHARSET;
        }
        this.body = rawResponse.getRawBody().getPayload();
        // The bytes are kept as read from the file; the charset is used only to decode them later.
        bodyCharset = Charset.forName(charset);
        binary = false;
        return this;
    }

    @Override
    public HttpResponseMessageBuilder withStringBody(String body) {
        return withStringBody(body, HttpConstants.DEFAULT_CHARSET);
    }

    @Override
    public HttpResponseMessageBuilder withStringBody(String body, String charset) {
        // The charset is written into the content type, for example "text/plain; charset=UTF-8",
        // and Charset.forName rejects unknown names.
        withContentType("text/plain; charset=" + charset);
        bodyCharset = Charset.forName(charset);
        this.body = body.getBytes(bodyCharset);
        this.binary = false;
        return this;
    }

    @Override
    public HttpResponseMessageBuilder withJsonBody(String json) {
        return withJsonBody(json, HttpConstants.DEFAULT_CHARSET);
    }

    @Override
    public HttpResponseMessageBuilder withJsonBody(String json, String charset) {
        // Unlike plain text, the JSON content type carries no charset parameter, although the
        // bytes are still encoded with the given charset.
        withContentType("application/json");
        bodyCharset = Charset.forName(charset);
        this.body = json.getBytes(bodyCharset);
        this.binary = false;
        return this;
    }

    @Override
    public HttpResponseMessageBuilder withXmlBody(String xml) {
        return withXmlBody(xml, HttpConstants.DEFAULT_CHARSET);
    }

    @Override
    public HttpResponseMessageBuilder withXmlBody(String xml, String charset) {
        // As with JSON, the content type has no charset parameter.
        withContentType("application/xml");
        bodyCharset = Charset.forName(charset);
        this.body = xml.getBytes(bodyCharset);
        this.binary = false;
        return this;
    }

    @Override
    public HttpResponseMessageBuilder withBody(byte[] body) {
        this.body = body;
        // Binary bodies skip decoding when the response is applied, whatever charset an earlier
        // call set.
        this.binary = true;
        return this;
    }

    @Override
    public HttpResponseMessageBuilder withThinkTime(long milliseconds) {
        this.thinkTime = milliseconds;
        return this;
    }

    @Override
    public HttpResponseMessageBuilder enableMagicStrings() {
        this.magicStrings = true;
        return this;
    }

    @Override
    public HttpResponseMessageBuilder disableMagicStrings() {
        this.magicStrings = false;
        return this;
    }

    @Override
    public HttpResponseMessageBuilder disableMagicDates() {
        this.magicDates = false;
        return this;
    }

    @Override
    public HttpResponseMessageBuilder enableMagicDates() {
        this.magicDates = true;
        return this;
    }

    @Override
    protected HttpResponseMessage build() {
        // The header list is passed by reference; the other values are copied as they stand now.
        return new HttpResponseMessageImpl(statusCode, headers, body, bodyCharset, thinkTime, binary, magicStrings, magicDates);
    }
}
