package com.ca.codesv.protocols.http.fluent;

import com.ca.codesv.api.VirtualServiceBuilder;

/**
 * Factory service to provide a {@link ApiWrapper}.
 */
public interface ApiWrapperFactory {
    /**
     * Creates a new instance of {@link ApiWrapper}.
     *
     * @param virtualServiceBuilder the current virtual service builder
     * @return the provider instance
     */
    ApiWrapper create(VirtualServiceBuilder virtualServiceBuilder);
}
