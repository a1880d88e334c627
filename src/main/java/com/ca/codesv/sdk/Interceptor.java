/*
 * Starts interception with a request handler, and stops it.
 */
package com.ca.codesv.sdk;

public interface Interceptor
{
    void startInterception(ClientRequestHandler requestHandler);
    void stopInterception();
}
