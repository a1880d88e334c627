/*
 * Turns a Protocol into a ProtocolServer typed by that protocol's connection and response builder
 * types.
 */
package com.ca.codesv.api;

import com.ca.codesv.sdk.Connection;
import com.ca.codesv.sdk.Protocol;
import com.ca.codesv.sdk.ResponseBuilder;

public interface VirtualServiceBuilder {

    <T extends Connection, R extends ResponseBuilder> ProtocolServer<T, R> forProtocol(Protocol<T, R> protocol);

}
