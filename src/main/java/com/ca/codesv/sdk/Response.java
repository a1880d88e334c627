package com.ca.codesv.sdk;

import com.ca.codesv.sdk.function.Function;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ListMultimap;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * A {@code Response} contains metadata as well as a body including any data necessary to create a reply to a request.
 *
 */
public class Response {

    /**
     * Stateless, so one shared instance serves every response that has no delay provider or is
     * given a null one.
     */
    private static final Function<Response, Long> ZERO_DELAY_FUNC = new Function<Response, Long>() {
        @Override
        public Long apply(Response input) {
            return 0L;
        }
    };

    private ListMultimap<String, String> meta;
    private byte[] body;
    private Function<Response, Long> delayFunc;
    private boolean magicDatesEnabled;
    private boolean magicStringsEnabled;
    private boolean  binary;
    private Charset charset;

    /**
     * Instantiates a new response.
     */
    Response() {
        this.meta = ArrayListMultimap.create();
        this.delayFunc = ZERO_DELAY_FUNC;
    }

    /**
     * Gets the meta data.
     *
     * @return the meta data
     */
    public ListMultimap<String, String> getMetaData() {
        // Returns an immutable snapshot. Later changes to this response are not reflected, and
        // callers cannot change metadata through it.
        return ImmutableListMultimap.copyOf(meta);
    }

    /**
     * Internal accessor for mutable meta
     *
     * @return the meta
     */
    ListMultimap<String, String> getMeta() {
        // Returns the live multimap, so package code that changes it changes this response
        // directly.
        return meta;
    }

    /**
     * Sets the meta.
     *
     * @param meta the new meta
     */
    void setMeta(ListMultimap<String, String> meta) {
        // The given map is kept as is, not copied. Null clears the current entries instead, so
        // meta is never null.
        if(meta != null) {
            this.meta = meta;
        } else {
            this.meta.clear();
        }
    }

    /**
     * Gets the raw body of the {@code Response}.
     *
     * @return the body
     */
    public byte[] getBody() {
        // The array itself is returned, not a copy. Writing into it changes this response.
        return body;
    }

    /**
     * Sets the body.
     *
     * @param body the new body
     */
    public void setBody(byte[] body) {
        this.body = body;
    }

    /**
     * Gets the delay for the {@code Response}.
     *
     * @return the delay
     */
    public long getDelay() {
        // Evaluated on every call against this response's current state. A function returning null
        // makes the unboxing throw NullPointerException.
        return delayFunc.apply(this);
    }

    /**
     * Sets the delay provider.
     *
     * @param delayFunction the function that will calculate the delay of a response
     */
    void setDelayProvider(Function<Response, Long> delayFunction) {
        // Null falls back to zero delay, so delayFunc is never null.
        this.delayFunc = (delayFunction != null) ? delayFunction : ZERO_DELAY_FUNC;
    }

    /**
     * Are magic dates enabled.
     *
     * @return true, if magic dates are enabled
     */
    public boolean areMagicDatesEnabled() {
        return magicDatesEnabled;
    }

    /**
     * Disable magic dates.
     */
    void disableMagicDates() {
        this.magicDatesEnabled = false;
    }

    /**
     * Enable magic dates.
     */
    void enableMagicDates() {
        this.magicDatesEnabled = true;
    }

    /**
     * Are magic strings enabled.
     *
     * @return true, if magic strings are enabled
     */
    public boolean areMagicStringsEnabled() {
        return magicStringsEnabled;
    }

    /**
     * Disable magic strings.
     */
    void disableMagicStrings() {
        this.magicStringsEnabled = false;
    }

    /**
     * Enable magic strings.
     */
    void enableMagicStrings() {
        this.magicStringsEnabled = true;
    }

    /**
     * Checks if is binary.
     *
     * @return true, if is binary
     */
    public boolean isBinary() {
        return this.binary;
    }

    /**
     * Sets the binary.
     *
     * @param binary whether or not the body is binary
     */
    void setBinary(boolean binary) {
        this.binary = binary;
    }

    /**
     * Null until setCharset is called. The constructor leaves it unset.
     */
    public Charset getCharset() {
        return charset;
    }

    void setCharset(Charset charset) {
        this.charset = charset;
    }

    /**
     * Creates a copy of the {@code Response}.
     *
     * @return the copy of the response
     */
    public Response createCopy() {
        return createCopyWithMeta(meta);
    }

    /**
     * Creates a copy of the {@code Response} with modified meta data.
     *
     * @param modifiedMeta the modified meta data to apply to the copy
     * @return the copy of the response
     */
    public Response createCopyWithMeta(ListMultimap<String, String> modifiedMeta) {
        // The copy gets its own body array and its own multimap built from modifiedMeta. The delay
        // function and charset are shared with the original, and a null body stays null.
        Response copy = new Response();
        if (body != null) {
            copy.body = Arrays.copyOf(body, body.length);
        }
        if (meta != null) {
            copy.meta = ArrayListMultimap.create(modifiedMeta);
        }
        if (delayFunc != null) {
            // The function is shared, but getDelay on the copy passes the copy as input.
            copy.delayFunc = delayFunc;
        }
        if (charset != null) {
            copy.charset = charset;
        }
        copy.binary = binary;
        copy.magicDatesEnabled = magicDatesEnabled;
        copy.magicStringsEnabled = magicStringsEnabled;

        return copy;
    }
}
