/*
 * Immutable pair of an HTTP connection wrapper and the client request handler that answers its
 * intercepted requests. BoundSocketConnections stores these, and endpoints later read them.
 */
package com.ca.codesv.protocols.http.agent;

import com.ca.codesv.protocols.http.HttpConnectionWrapper;
import com.ca.codesv.sdk.ClientRequestHandler;

/**
 * Holds configuration info for single HTTP interception session.
 *
 */
public class ConnectionHolder {
    private final HttpConnectionWrapper connection;
    private final ClientRequestHandler requestHandler;

    public ConnectionHolder(HttpConnectionWrapper connection, ClientRequestHandler requestHandler) {
        this.connection = connection;
        this.requestHandler = requestHandler;
    }

    public HttpConnectionWrapper getConnection() {
        return connection;
    }

    public ClientRequestHandler getRequestHandler() {
        return requestHandler;
    }
}
