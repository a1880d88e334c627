/*
 * Creates VirtualServer instances found through the JDK ServiceLoader. The first provider found
 * serves only as a prototype: its class is instantiated again on each call, so each caller gets a
 * separate server. A missing provider or a failed construction surfaces as
 * ServiceConfigurationError.
 */
package com.ca.codesv.api;

import java.util.Iterator;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

public final class VirtualServerFactory {

    private static ServiceLoader<VirtualServer> vss = ServiceLoader.load(VirtualServer.class);

    public static VirtualServer getVirtualServer() {
        final Iterator<VirtualServer> servers = vss.iterator();
        if (!servers.hasNext()) {
            throw new ServiceConfigurationError("Could not find a VirtualServer instance on the classpath.");
        }
        final VirtualServer prototype = servers.next();
        final Class<? extends VirtualServer> instanceType = prototype.getClass();
        try {
            // newInstance needs an accessible no-argument constructor, and anything it throws is
            // wrapped below.
            return instanceType.newInstance();
        } catch (Throwable ex) {
            throw new ServiceConfigurationError("Could not instantiate VirtualServer: " + instanceType.getName(), ex);
        }
    }

}
