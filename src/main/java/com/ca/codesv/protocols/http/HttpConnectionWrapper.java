/*
 * Exposes the package-private accessors of an HttpConnection as public methods, giving code
 * outside this package read-only access to its host, port, security flag and HTTPS settings.
 */
package com.ca.codesv.protocols.http;

public class HttpConnectionWrapper {

    private final HttpConnection httpConnection;

    public HttpConnectionWrapper(final HttpConnection httpConnection) {
        this.httpConnection = httpConnection;
    }

    public String getHost() {
        return httpConnection.getHost();
    }

    public int getPort() {
        return httpConnection.getPort();
    }

    public boolean isSecure() {
        return httpConnection.isSecure();
    }

    public HttpConnection.HttpsConfiguration getHttpsConfiguration() {
        return httpConnection.getHttpsConfiguration();
    }
}
