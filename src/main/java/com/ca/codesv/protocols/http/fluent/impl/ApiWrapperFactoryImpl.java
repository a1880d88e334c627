package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.api.VirtualServiceBuilder;
import com.ca.codesv.protocols.http.fluent.ApiWrapper;
import com.ca.codesv.protocols.http.fluent.ApiWrapperFactory;

/**
 * {@link ApiWrapperFactory} registered in {@code META-INF/services}: gives an
 * {@link ApiWrapperImpl} of the given virtual service builder.
 */
public class ApiWrapperFactoryImpl implements ApiWrapperFactory {

    @Override
    public ApiWrapper create(VirtualServiceBuilder virtualServiceBuilder) {
        return new ApiWrapperImpl(virtualServiceBuilder);
    }
}
