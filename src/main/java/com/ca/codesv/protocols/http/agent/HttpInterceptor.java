/*
 * startInterception installs agent hijacks on Socket.setImpl, Socket.createImpl and
 * InetAddress.getAddressesFromNameService. It then registers the connection and its request
 * handler with the shared SocketRouter. stopInterception only removes that route and leaves the
 * hijacks installed. Two interceptors are equal when their connections are equal.
 */
package com.ca.codesv.protocols.http.agent;

import com.ca.codesv.agent.Agent;
import com.ca.codesv.agent.AgentException;
import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.agent.hijack.InetAddressHijackBehavior;
import com.ca.codesv.protocols.http.agent.hijack.SocketHijackBehavior;
import com.ca.codesv.sdk.ClientRequestHandler;
import com.ca.codesv.sdk.Interceptor;

public class HttpInterceptor implements Interceptor {

  private final Agent agent = Agent.getInstance();
  private final SocketRouter socketRouter = SocketRouter.INSTANCE;

  /**
   * volatile ensures that each thread calling start or stop sees the connection set in the
   * constructor.
   */
  private volatile HttpConnection httpConnection;

  HttpInterceptor(HttpConnection connection) {
    this.httpConnection = connection;
  }

  @Override
  public void startInterception(ClientRequestHandler clientRequestHandler) {
    registerHijacks();
    socketRouter.addConnection(httpConnection, clientRequestHandler);
  }

  private void registerHijacks() {
    try {
      agent.handleHijack("java.net.Socket", "setImpl", new SocketHijackBehavior());
      agent.handleHijack("java.net.Socket", "createImpl", new SocketHijackBehavior());
      agent.handleHijack("java.net.InetAddress", "getAddressesFromNameService", new InetAddressHijackBehavior());
    } catch (AgentException e) {
      // An AgentException stops startInterception before addConnection runs, so no route is added.
      throw new RuntimeException("Cannot load initialize agent with HTTP Protocol.", e);
    }
  }

  @Override
  public void stopInterception() {
    socketRouter.removeConnection(httpConnection);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    HttpInterceptor that = (HttpInterceptor) o;

    // Null-safe comparison, consistent with hashCode below, which returns 0 for a null connection.
    return httpConnection != null ? httpConnection.equals(that.httpConnection) : that.httpConnection == null;
  }

  @Override
  public int hashCode() {
    return httpConnection != null ? httpConnection.hashCode() : 0;
  }
}
