package com.ca.codesv.sdk;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

/**
 * Data Object that represents any server request.
 * very generic and represents main parameters used to match / adapt mocking
 */
public class RawRequest {
    /**
     * meta is never null, because setMeta replaces null with an empty multimap. getMeta returns
     * the live multimap.
     */
    private ListMultimap<String, String> meta = ArrayListMultimap.create();
    private RawBody rawBody;
    /**
     * Defaults to construction time in milliseconds since the epoch; setCreationTimestamp
     * overrides it.
     */
    private long creationTimestamp = System.currentTimeMillis();
    private String operationName;

    /**
     * Parameters do not have to be defined in the same format. (GET /users => path = '/users')
     * But they have to be defined in the same order: (GET /users?name=John&lastname=Doe => {name -> John,
     * lastname -> Doe})
     */
    public ListMultimap<String, String> getMeta() {
        return meta;
    }

    public void setMeta(ListMultimap<String, String> meta) {
        if (meta != null) {
            this.meta = meta;
        } else {
            this.meta = ArrayListMultimap.create();
        }
    }

    public RawBody getRawBody() {
        return rawBody;
    }

    /**
     * rawBody and operationName stay null until set.
     */
    public void setRawBody(RawBody rawBody) {
        this.rawBody = rawBody;
    }

    public void setCreationTimestamp(long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }
}
