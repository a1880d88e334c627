/*
 * Callback that receives a ClientRequest to handle.
 */
package com.ca.codesv.sdk;

public interface ClientRequestHandler
{
    void handleClientRequest(ClientRequest clientRequest);
}
