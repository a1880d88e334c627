/*
 * Holds the values of a virtual response and applies them to a GenericResponseBuilder when accept
 * is called. accept writes the status as a "Status" meta entry, sets both magic flags either way,
 * adds each header as a meta entry in list order, chooses between raw bytes and charset-decoded
 * text for the body, and finally sets the fixed delay. equals and hashCode compare the stored
 * values.
 */
package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.protocols.http.HttpHeader;
import com.ca.codesv.protocols.http.fluent.HttpResponseMessage;
import com.ca.codesv.sdk.GenericResponseBuilder;
import com.ca.codesv.sdk.function.Consumer;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

public class HttpResponseMessageImpl implements HttpResponseMessage, Consumer<GenericResponseBuilder> {

    private final int status;
    private final List<HttpHeader> headers;
    private final byte[] body;
    private final Charset bodyCharset;
    private final long thinkTime;
    private final boolean binary;
    private final boolean magicStrings;
    private final boolean magicDates;

    public HttpResponseMessageImpl(int status, List<HttpHeader> headers, byte[] body, Charset bodyCharset, long thinkTime, boolean binary, boolean magicStrings, boolean magicDates) {
        this.status = status;
        this.headers = headers;
        this.body = body;
        this.bodyCharset = bodyCharset;
        this.thinkTime = thinkTime;
        this.binary = binary;
        this.magicDates = magicDates;
        this.magicStrings = magicStrings;
    }

    public int getStatus() {
        return status;
    }

    public List<HttpHeader> getHeaders() {
        return headers;
    }

    public byte[] getBody() {
        return body;
    }

    public Charset getBodyCharset() {
        return bodyCharset;
    }

    public long getThinkTime() {
        return thinkTime;
    }

    public boolean isBinary() {
        return binary;
    }

    public boolean isMagicStrings() {
        return magicStrings;
    }

    public boolean isMagicDates() {
        return magicDates;
    }

    @Override
    public void accept(GenericResponseBuilder builder) {
        // The status goes in as a decimal string, so 404 becomes "404".
        builder.withMetaDataEntry("Status", Integer.toString(status));

        // Both branches are explicit, so each flag is always set on the builder rather than left
        // at its default.
        if (magicStrings) {
            builder.enableMagicStrings();
        } else {
            builder.disableMagicStrings();
        }
        if (magicDates) {
            builder.enableMagicDates();
        } else {
            builder.disableMagicDates();
        }
        for (HttpHeader header : headers) {
            builder.withMetaDataEntry(header.getName(), header.getValue());
        }

        // Raw bytes are passed when the body is binary, absent or has no charset; otherwise the
        // bytes are decoded, for example UTF-8 bytes back into the original JSON text, and that
        // text is passed together with its charset.
        if (binary || body == null || bodyCharset == null) {
            builder.withBody(body);
        } else {
            builder.withBody(new String(body, bodyCharset), bodyCharset);
        }

        // thinkTime is in milliseconds and is 0 unless set.
        builder.withFixedDelay(thinkTime);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HttpResponseMessageImpl that = (HttpResponseMessageImpl) o;

        if (status != that.status) return false;
        if (thinkTime != that.thinkTime) return false;
        if (binary != that.binary) return false;
        if (magicStrings != that.magicStrings) return false;
        if (magicDates != that.magicDates) return false;
        // Headers are compared by their string form, and bodyCharset plays no part in equality.
        if (!headers.toString().equals(that.headers.toString())) return false;
        return Arrays.equals(body, that.body);
    }

    @Override
    public int hashCode() {
        int result = status;
        result = 31 * result + (headers != null ? headers.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(body);
        // The long thinkTime is folded to an int by XOR-ing its high and low 32 bits.
        result = 31 * result + (int) (thinkTime ^ (thinkTime >>> 32));
        result = 31 * result + (binary ? 1 : 0);
        result = 31 * result + (magicStrings ? 1 : 0);
        result = 31 * result + (magicDates ? 1 : 0);
        return result;

    }

}
