package com.ca.codesv.sdk;

import com.google.common.collect.ListMultimap;

/**
 * Data Object that represents any server responses.
 * very generic and represents main parameters used to match / adapt mocking
 */
public class RawResponse {
    /**
     * Unlike RawRequest, meta has no default and setMeta accepts null, so getMeta can return null.
     * delay defaults to 0.
     */
    private ListMultimap<String, String> meta;
    private RawBody rawBody;
    private long delay;

    public ListMultimap<String, String> getMeta() {
        return meta;
    }

    public void setMeta(ListMultimap<String, String> meta) {
        this.meta = meta;
    }

    public RawBody getRawBody() {
        return rawBody;
    }

    public void setRawBody(RawBody rawBody) {
        this.rawBody = rawBody;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }
}
