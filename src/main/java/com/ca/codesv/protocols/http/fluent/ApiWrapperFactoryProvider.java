/*
 * Looks up ApiWrapperFactory implementations with the Java ServiceLoader and returns the first one
 * found. A missing provider and a failure while creating one both become a
 * ServiceConfigurationError.
 */
package com.ca.codesv.protocols.http.fluent;

import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

public final class ApiWrapperFactoryProvider {

	private static ServiceLoader<ApiWrapperFactory> serviceLoader = ServiceLoader.load(ApiWrapperFactory.class);
	
	public static ApiWrapperFactory provide() {
		Iterator<ApiWrapperFactory> engineProviders = serviceLoader.iterator();
		if (!engineProviders.hasNext()) {
			throw new ServiceConfigurationError("Could not find an ApiWrapper instance on the classpath.");
		}
		try {
			// next() instantiates the provider, so any failure it raises is caught here.
			return engineProviders.next();
		} catch (Throwable ex) {
			throw new ServiceConfigurationError("Could not return ApiWrapperFactory instance.", ex);
		}
	}
}
