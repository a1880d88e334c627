/*
 * Jetty connector with no network socket. connect() puts a JettyEndPoint for a ConnectionHolder on
 * a queue. Jetty's acceptor threads call accept, which waits on that queue, opens the endpoint,
 * creates a connection from the default HttpConnectionFactory and opens it. Closed endpoints are
 * reported back through invokeOnEndPointClosed.
 */
package com.ca.codesv.protocols.http.agent;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.server.AbstractConnector;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentLocalConnector extends AbstractConnector {

    private static final Logger logger = LoggerFactory.getLogger(AgentLocalConnector.class);

    private final BlockingQueue<JettyEndPoint> endpoints = new LinkedBlockingQueue<>();

    public AgentLocalConnector(Server server) {
        // The nulls leave executor, scheduler and buffer pool to AbstractConnector's defaults, and
        // -1 leaves the acceptor count to Jetty. The idle timeout is 30000 ms.
        super(server, null, null, null, -1, new HttpConnectionFactory());
        setIdleTimeout(30000);
    }

    @Override
    public Object getTransport() {
        return this;
    }

    /**
     * Creates a new endpoint for the provided connection holder and queues it to be accepted.
     *
     * @param connectionHolder The connection holder the endpoint belongs to.
     * @return The new local endpoint
     */
    public JettyEndPoint connect(ConnectionHolder connectionHolder) {
        logger.debug("connect");
        JettyEndPoint agentLocalEndPoint = new JettyEndPoint(connectionHolder, this);
        endpoints.add(agentLocalEndPoint);
        return agentLocalEndPoint;
    }

    @Override
    protected void accept(int id) throws IOException, InterruptedException {
        if (logger.isDebugEnabled()) {
            logger.debug("accepting {}", id);
        }
        // take() blocks the acceptor thread until connect() queues an endpoint, and throws
        // InterruptedException when the thread is interrupted.
        JettyEndPoint endPoint = endpoints.take();
        endPoint.onOpen();
        onEndPointOpened(endPoint);
        Connection connection = getDefaultConnectionFactory().newConnection(this, endPoint);
        // The connection is attached to the endpoint before connection.onOpen, so the endpoint
        // already has it once the connection starts.
        endPoint.setConnection(connection);

        connection.onOpen();
    }

    /**
     * Public bridge to onEndPointClosed, which AbstractConnector keeps protected.
     */
    public void invokeOnEndPointClosed(JettyEndPoint jettyEndPoint) {
        onEndPointClosed(jettyEndPoint);
    }

}
