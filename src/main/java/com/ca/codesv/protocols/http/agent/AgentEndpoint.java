/*
 * Bridges a client's byte streams to a JettyEndPoint, with an SSL layer in between when the
 * connection is secure. Bytes the client writes to getOutputStream pass through
 * ConsumableOutputStream, which calls addInput and addInputEof here. In plain mode these go
 * straight to the endpoint; in secure mode they go to the SslServer, whose consumer passes what it
 * produces on to the endpoint. The endpoint is given either the raw pipe or the SslServer output
 * stream. Whatever is written into the pipe is what the client reads from getInputStream.
 */
package com.ca.codesv.protocols.http.agent;

import com.ca.codesv.protocols.http.HttpConnectionWrapper;
import com.ca.codesv.protocols.ssl.SslServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;

public class AgentEndpoint implements OutputStreamConsumer {

    private final JettyEndPoint endPoint;

    private final SslServer sslServer;
    
    /**
     * Output stream consisting requests from agent, which are assigned to this endPoint
     */
    private ConsumableOutputStream clientOutputStream;
    /**
     * Input stream producing response from server to the client
     */
    private PipedInputStream clientInputStream;
    
    /**
     * The pipe is connected only in the last step, when the PipedInputStream is built on
     * clientWriteStream. Any failure while setting up SSL is rethrown unchecked, so no half-built
     * endpoint is returned.
     */
    public AgentEndpoint(JettyEndPoint endPoint) throws IOException {
        PipedOutputStream clientWriteStream = new PipedOutputStream();
        HttpConnectionWrapper connectionWrapper = endPoint.getConnectionHolder().getConnection();
        OutputStream serverOutputStream;
        if (connectionWrapper.isSecure()) {
            try {
                // The SslServer writes into the pipe end, so its output is what getInputStream()
                // returns.
                sslServer = new SslServer(connectionWrapper.getHttpsConfiguration(), clientWriteStream, new OutputStreamConsumer() {
                    @Override
                    public void addInput(ByteBuffer data) {
                        endPoint.addInput(data);
                    }

                    @Override
                    public void addInputEof() {
                        endPoint.addInputEof();
                    }
                });
                serverOutputStream = sslServer.getOutputStream();
                sslServer.start();
            } catch (Exception e) {
                throw new RuntimeException("SSL server cannot be initialized.", e);
            }
        } else {
            serverOutputStream = clientWriteStream;
            sslServer = null;
        }
        
        this.endPoint = endPoint;
        // The endpoint gets the stream chosen above: the SslServer output stream when secure, or
        // the plain pipe end otherwise.
        this.endPoint.setOutputStreamReference(serverOutputStream);
        clientOutputStream = new ConsumableOutputStream(this);
        // A PipedInputStream built this way has a 1024-byte buffer, and writes into the pipe block
        // while it is full until the client reads from getInputStream.
        clientInputStream = new PipedInputStream(clientWriteStream);
    }
    
    @Override
    public void addInput(ByteBuffer data) {
        // A non-null sslServer marks a secure connection, so client bytes must be decrypted before
        // they reach the endpoint.
        if (sslServer != null) {
            sslServer.addClientInput(data);
        } else {
            endPoint.addInput(data);
        }
    }

    @Override
    public void addInputEof() {
        if (sslServer != null) {
            sslServer.addClientInputEof();
        } else {
            endPoint.addInputEof();
        }
    }

    public OutputStream getOutputStream() {
        return clientOutputStream;
    }

    public InputStream getInputStream() {
        return clientInputStream;
    }
}
