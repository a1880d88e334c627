package com.ca.codesv.protocols.http.agent;

import java.util.Objects;

/**
 * Host and port of a virtualized socket connection.
 */
public class SocketEndpoint {
    private final String host;
    private final int port;

    /**
     * Creates an endpoint.
     *
     * @param host host name
     * @param port port number
     */
    public SocketEndpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SocketEndpoint that = (SocketEndpoint) o;
        return port == that.port && Objects.equals(host, that.host);
    }

    @Override
    public int hashCode() {
        return Objects.hash(host, port);
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}
