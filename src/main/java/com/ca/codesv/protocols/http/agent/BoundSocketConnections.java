/*
 * Registry that maps each host and port SocketEndpoint to the ConnectionHolder for it, in a
 * ConcurrentHashMap so threads can add, remove and look up at once. addConnection and
 * removeConnection validate the wrapper through createSocketEndpoint. The lookups by host and
 * port, or by host alone, return null when nothing matches.
 */
package com.ca.codesv.protocols.http.agent;

import com.ca.codesv.protocols.http.HttpConnectionWrapper;
import com.ca.codesv.sdk.ClientRequestHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores socket endpoints and related connections and request handlers.
 * <p>
 * One socket endpoint can handle only one connection at a time.
 * There always must be exactly one endpoint for one connection.
 *
 */
public class BoundSocketConnections {

    private final Map<SocketEndpoint, ConnectionHolder> endpoints = new ConcurrentHashMap<>();

    public static SocketEndpoint createSocketEndpoint(HttpConnectionWrapper connection) {
        if (connection.getHost() == null) {
            throw new IllegalArgumentException("Host cannot be null.");
        }
        if (connection.getHost().contains("http://") || connection.getHost().contains("https://")) {
            throw new IllegalArgumentException("Host cannot contain schema definition (http/https).");
        }
        if (connection.getPort() < 1 || connection.getPort() > 65535) {
            throw new IllegalArgumentException("Port must be withing allowed range 1 - 65535");
        }
        return new SocketEndpoint(connection.getHost(), connection.getPort());
    }

    public void addConnection(HttpConnectionWrapper connection, ClientRequestHandler requestHandler) {
        SocketEndpoint socketEndpoint = createSocketEndpoint(connection);
        // put replaces any holder already stored under an equal endpoint, so the latest
        // registration for a host and port wins.
        endpoints.put(socketEndpoint, new ConnectionHolder(connection, requestHandler));
    }

    public void removeConnection(HttpConnectionWrapper connection) {
        SocketEndpoint socketEndpoint = createSocketEndpoint(connection);
        endpoints.remove(socketEndpoint);
    }

    /**
     * Unlike add and remove, this lookup skips validation and builds the key straight from its
     * arguments.
     */
    public ConnectionHolder getConnectionHolder(String host, int port) {
        return endpoints.get(new SocketEndpoint(host, port));
    }

    /**
     * Matches the host alone with case-sensitive equals and returns the first endpoint found. The
     * map's iteration order is unspecified, so if one host is registered on several ports, any of
     * them may come back.
     */
    public SocketEndpoint getSocketEndpoint(String host) {
        for (SocketEndpoint endpoint : endpoints.keySet()) {
            if (endpoint.getHost().equals(host)) {
                return endpoint;
            }
        }
        return null;
    }
}
