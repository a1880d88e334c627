/*
 * Routes client connections to an in-process Jetty server whose only connector is an
 * AgentLocalConnector, so requests to bound hosts never reach the network. The single instance
 * starts Jetty when the class is initialized. addConnection binds a host and port to a request
 * handler. connect looks that binding up and opens an endpoint on the local connector, and
 * WrapSocketImpl, made by wrapSocket, uses that endpoint in place of the real socket. lookupHost
 * maps bound names to loopback, and removeConnection drops a binding and closes its live
 * endpoints.
 */
package com.ca.codesv.protocols.http.agent;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.HttpConnectionWrapper;
import com.ca.codesv.sdk.ClientRequestHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketImpl;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SocketRouter {
  private static final Logger logger = LoggerFactory.getLogger(SocketRouter.class);

  /**
   * Built during class initialization, so a start failure thrown by initJetty surfaces as an
   * ExceptionInInitializerError on first use of the class.
   */
  public static final SocketRouter INSTANCE = new SocketRouter();

  private final BoundSocketConnections boundSocketConnections = new BoundSocketConnections();
  private final AtomicReference<SocketRouterTelemetry> telemetryReference = new AtomicReference<>();
  private Server jetty;
  private AgentLocalConnector localConnector;

  private SocketRouter() {
    initJetty();
  }

  private void initJetty() {
    try {
      System.setProperty("org.eclipse.jetty.http.HttpGenerator.STRICT", "true");
      jetty = new Server();
      localConnector = new AgentLocalConnector(jetty);
      jetty.setConnectors(new Connector[]{localConnector});
      jetty.setHandler(new CustomHttpHandler());
      jetty.start();
    } catch (Exception e) {
      throw new RuntimeException("Failed to start HTTP server", e);
    }
  }

  public SocketImpl wrapSocket(SocketImpl impl) {
    return new WrapSocketImpl(impl, this);
  }

  public void addConnection(HttpConnection connection, ClientRequestHandler requestHandler) {
    boundSocketConnections
            .addConnection(new HttpConnectionWrapper(connection), requestHandler);
  }

  public void removeConnection(HttpConnection conn) {
    HttpConnectionWrapper connection = new HttpConnectionWrapper(conn);
    // Looked up before the binding is removed, so that endpoints of this route can still be
    // matched by identity below.
    ConnectionHolder holder = boundSocketConnections.getConnectionHolder(connection.getHost(), connection.getPort());
    boundSocketConnections.removeConnection(connection);
    // Connections that clients keep alive end with the route, so their next request connects anew
    // instead of reaching the removed handler.
    for (EndPoint endPoint : localConnector.getConnectedEndPoints()) {
      if (endPoint instanceof JettyEndPoint && ((JettyEndPoint) endPoint).getConnectionHolder() == holder) {
        endPoint.close();
      }
    }
  }

  public void setTelemetry(SocketRouterTelemetry telemetry) {
    telemetryReference.set(telemetry);
  }

  /**
   * Returns null both when nothing is bound and when the local connector fails. Telemetry runs in
   * finally only when a binding was found, so it fires once per attempt even when the IOException
   * path returns null.
   */
  public AgentEndpoint connect(String host, int port) {
    ConnectionHolder connectionHolder = boundSocketConnections.getConnectionHolder(host, port);
    if (connectionHolder == null) {
      return null;
    }
    try {
      return new AgentEndpoint(localConnector.connect(connectionHolder));
    } catch (IOException e) {
      logger.error("Cannot create connection for host {} on port {}.", host, port);
      return null;
    } finally {
      notifyTelemetry(host, port);
    }
  }

  private void notifyTelemetry(String host, int port) {
    SocketRouterTelemetry telemetry = telemetryReference.get();
    // A failing listener, even one throwing an Error, is only logged, so it can never break the
    // connect.
    if (telemetry != null) {
      try {
        telemetry.onConnect(host, port);
      } catch (Throwable t) {
        logger.warn("Failed to notify telemetry", t);
      }
    }
  }

  public InetAddress lookupHost(String name) {
    logger.trace("Looking up " + name);

    SocketEndpoint se = boundSocketConnections.getSocketEndpoint(name);
    if (se != null) {
      try {
        return InetAddress.getByAddress(se.getHost(), new byte[]{127,0,0,1});
      } catch (Exception e) {
        logger.error("Failed to create InetAddress on {} localhost(127.0.0.1): {}", se.getHost(), e);
        return null;
      }
    } else {
      return null;
    }
  }
}
