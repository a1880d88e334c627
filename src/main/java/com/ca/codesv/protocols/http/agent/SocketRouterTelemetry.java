/*
 * Listener given the host and port of each connect to a bound route.
 */
package com.ca.codesv.protocols.http.agent;

public interface SocketRouterTelemetry {

  public void onConnect(String host, int port);

}
