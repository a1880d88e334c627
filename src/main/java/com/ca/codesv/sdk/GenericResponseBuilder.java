/*
 * Builds Response objects through chained calls that all change one Response held by the builder.
 * get creates a new builder each time, and build returns the held Response's createCopy result, so
 * the builder can keep changing and building. Body setters record whether the body is binary and
 * which charset it uses. Metadata calls edit the response's meta entries, delay calls install a
 * function of the Response that yields the delay, and the magic date and string switches go
 * straight to the Response.
 */
package com.ca.codesv.sdk;

import com.ca.codesv.sdk.function.Function;

import java.nio.charset.Charset;
import java.security.SecureRandom;

/**
 * Generic response builder implementation
 */

public final class GenericResponseBuilder implements ResponseBuilder {

    private Response rsp;

    private GenericResponseBuilder() {
        rsp = new Response();
    }

    public static GenericResponseBuilder get() {
        return new GenericResponseBuilder();
    }

    /**
     * Encodes with the platform default charset and records that same charset, so the stored bytes
     * and charset agree; each body call replaces the previous body.
     */
    public GenericResponseBuilder withBody(String body) {
        rsp.setBinary(false);
        rsp.setCharset(Charset.defaultCharset());
        rsp.setBody(body.getBytes(Charset.defaultCharset()));
        return this;
    }

    public GenericResponseBuilder withBody(String body, Charset charset) {
        rsp.setBinary(false);
        rsp.setCharset(charset);
        rsp.setBody(body.getBytes(charset));
        return this;
    }

    /**
     * The bytes are stored as given and marked binary, and the charset is cleared.
     */
    public GenericResponseBuilder withBody(byte[] body) {
        rsp.setBinary(true);
        rsp.setCharset(null);
        rsp.setBody(body);
        return this;
    }

    public GenericResponseBuilder withMetaDataEntry(String key, String value) {
        rsp.getMeta().put(key, value);
        return this;
    }

    /**
     * Removes only the entry that pairs this key with this value, whereas removeMetaDataEntries
     * drops every value under the key.
     */
    public GenericResponseBuilder removeMetaDataEntry(String key, String value) {
        rsp.getMeta().remove(key, value);
        return this;
    }

    public GenericResponseBuilder removeMetaDataEntries(String key) {
        rsp.getMeta().removeAll(key);
        return this;
    }

    public GenericResponseBuilder clearMetaData() {
        rsp.getMeta().clear();
        return this;
    }

    /**
     * Each delay method replaces the previous delay provider, so the last one called decides the
     * delay.
     */
    public GenericResponseBuilder withFixedDelay(final long fixedDelay)
    {
        rsp.setDelayProvider(new Function<Response, Long>() {
            @Override
            public Long apply(Response o) {
                return fixedDelay;
            }
        });
        return this;
    }

    public GenericResponseBuilder withRandomDelay(long lowerBound, long upperBound)
    {
        rsp.setDelayProvider(new Function<Response, Long>() {
            @Override
            public Long apply(Response o) {
                SecureRandom rnd = new SecureRandom();
                // The result lies in [lowerBound, upperBound). For example, 100 and 200 give 100
                // to 199; equal bounds give that fixed delay. A new SecureRandom is created on every
                // call.
                return upperBound == lowerBound ? lowerBound
                        : lowerBound + Math.abs(rnd.nextLong()) % (upperBound - lowerBound);
            }
        });
        return this;
    }

    public GenericResponseBuilder withComputedDelay(Function<Response, Long> delayProvider)
    {
        rsp.setDelayProvider(delayProvider);
        return this;
    }

    public GenericResponseBuilder disableMagicDates() {
        rsp.disableMagicDates();
        return this;
    }

    public GenericResponseBuilder enableMagicDates() {
        rsp.enableMagicDates();
        return this;
    }

    public GenericResponseBuilder disableMagicStrings() {
        rsp.disableMagicStrings();
        return this;
    }

    public GenericResponseBuilder enableMagicStrings() {
        rsp.enableMagicStrings();
        return this;
    }

    @Override
    public Response build() {
        return rsp.createCopy();
    }
}
