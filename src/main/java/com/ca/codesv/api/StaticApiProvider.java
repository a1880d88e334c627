/*
 * Process-wide holder for one VirtualServiceBuilder, reached through the eagerly created singleton
 * from getInstance. The builder sits in an AtomicReference, so set, get and clean are visible
 * across threads without locking. getApiInstance returns null until a builder is set, and again
 * after cleanApiInstance.
 */
package com.ca.codesv.api;

import java.util.concurrent.atomic.AtomicReference;

public final class StaticApiProvider {

    private final static StaticApiProvider INSTANCE = new StaticApiProvider();

    private final AtomicReference<VirtualServiceBuilder> apiInstance;

    private StaticApiProvider() {
        apiInstance = new AtomicReference<>();
    }

    public static StaticApiProvider getInstance() {
        return INSTANCE;
    }

    public void cleanApiInstance() {
        apiInstance.set(null);
    }

    public VirtualServiceBuilder getApiInstance() {
        return apiInstance.get();
    }

    public void setApiInstance(VirtualServiceBuilder virtualServiceBuilder) {
        apiInstance.set(virtualServiceBuilder);
    }

}
