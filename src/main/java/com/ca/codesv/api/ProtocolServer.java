/*
 * Binding a connection of the protocol's connection type yields a ConnectedServer that uses the
 * protocol's response builder type.
 */
package com.ca.codesv.api;

import com.ca.codesv.sdk.Connection;
import com.ca.codesv.sdk.ResponseBuilder;

public interface ProtocolServer <T extends Connection, R extends ResponseBuilder> extends RuntimeServer {

    public ConnectedServer<R> withConnection(T connection);

}
