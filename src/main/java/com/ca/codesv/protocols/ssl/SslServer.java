package com.ca.codesv.protocols.ssl;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.agent.ConsumableOutputStream;
import com.ca.codesv.protocols.http.agent.OutputStreamConsumer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server side of TLS for one virtualized connection, built on an {@link SSLEngine} in server mode.
 * Encrypted client bytes come in through {@link #addClientInput(ByteBuffer)} and their plain
 * content goes to the server consumer; plain server output written to {@link #getOutputStream()}
 * is encrypted and written to the client stream.
 *
 * <p>Everything for the client (handshake records and encrypted data) is written by one writer
 * thread of this server, so the client may read its stream on the same thread that writes its
 * requests. The writer ends, closing the client stream, once the engine has sent its close_notify.
 */
public class SslServer {

    private static final Logger logger = LoggerFactory.getLogger(SslServer.class);

    /**
     * Queued after the last record; the writer closes the client stream when it takes it.
     */
    private static final byte[] END_OF_OUTPUT = new byte[0];

    private static final ByteBuffer NO_DATA = ByteBuffer.allocate(0);

    private final SSLEngine engine;
    private final OutputStream toClient;
    private final OutputStreamConsumer toServer;
    /**
     * Delivers the decrypted bytes as a plain connection delivers the client's bytes: in pieces of
     * at most 8KB, with an empty buffer after each complete request.
     */
    private final ConsumableOutputStream toServerStream;
    private final OutputStream serverOutputStream = new EncryptingOutputStream();
    private final BlockingQueue<byte[]> clientQueue = new LinkedBlockingQueue<>();

    /**
     * Serializes client input, so that plain pieces reach the server in the order they came.
     */
    private final Object inputLock = new Object();

    /**
     * Encrypted client bytes not unwrapped yet (kept in write mode between calls).
     */
    private ByteBuffer clientData;
    private ByteBuffer plainData;
    private ByteBuffer recordData;
    private boolean outputEnded;

    /**
     * Creates the engine from the key store and protocol of the HTTPS configuration.
     *
     * @param config   the key store path (a file or a class-path resource), its password, the key
     *                 password (the key store password when not set) and the SSL context protocol
     * @param toClient stream receiving the encrypted bytes for the client
     * @param toServer consumer receiving the decrypted client data
     * @throws GeneralSecurityException when the key store or the protocol cannot be used
     * @throws IOException              when the key store cannot be read
     */
    public SslServer(HttpConnection.HttpsConfiguration config, OutputStream toClient, OutputStreamConsumer toServer)
            throws GeneralSecurityException, IOException {
        this.toClient = toClient;
        this.toServer = toServer;
        this.toServerStream = new ConsumableOutputStream(toServer);

        String protocol = config.getSecureProtocol();
        SSLContext context = SSLContext.getInstance(protocol);
        context.init(loadKeyManagerFactory(config).getKeyManagers(), null, null);
        engine = context.createSSLEngine();
        engine.setUseClientMode(false);
        // A context such as TLSv1.2 still accepts every version on the server side; a protocol
        // naming one version limits the engine to it.
        if (Arrays.asList(engine.getSupportedProtocols()).contains(protocol)) {
            engine.setEnabledProtocols(new String[] {protocol});
        }

        clientData = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        plainData = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
        recordData = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
    }

    /**
     * Readies the engine for the client's handshake and starts the thread writing to the client.
     *
     * @throws SSLException when the handshake cannot begin
     */
    public void start() throws SSLException {
        engine.beginHandshake();
        Thread writer = new Thread(this::writeToClient, "Ssl-writing-to-client");
        writer.setDaemon(true);
        writer.start();
    }

    /**
     * Takes a piece of the client's encrypted stream. Complete records are unwrapped, handshake
     * answers are sent to the client and the decrypted data of each record is passed to the server
     * consumer as a plain connection passes a write of the client. Empty buffers carry no data and
     * are ignored.
     *
     * @param data encrypted client bytes, in whatever pieces they arrive
     */
    public void addClientInput(ByteBuffer data) {
        if (!data.hasRemaining()) {
            return;
        }
        synchronized (inputLock) {
            List<byte[]> plainPieces = new ArrayList<>();
            synchronized (engine) {
                try {
                    unwrapClientData(data, plainPieces);
                    if (engine.isInboundDone()) {
                        // the client sent close_notify: nothing more will be asked of the server
                        closeOutbound();
                    }
                } catch (IOException e) {
                    logger.warn("TLS connection with the client failed: {}", e.getMessage());
                    logger.debug("TLS failure", e);
                    closeOutbound();
                }
            }
            for (byte[] piece : plainPieces) {
                toServerStream.write(piece, 0, piece.length);
            }
        }
    }

    /**
     * Passes the end of the client's input on to the server consumer.
     */
    public void addClientInputEof() {
        logger.trace("client input eof");
        synchronized (inputLock) {
            toServer.addInputEof();
        }
    }

    /**
     * Stream the server writes its plain output into; each write is encrypted and sent to the
     * client. Closing it sends close_notify and ends the output to the client.
     *
     * @return the encrypting stream
     */
    public OutputStream getOutputStream() {
        return serverOutputStream;
    }

    private void unwrapClientData(ByteBuffer data, List<byte[]> plainPieces) throws IOException {
        if (clientData.remaining() < data.remaining()) {
            clientData.flip();
            clientData = ByteBuffer.allocate(clientData.remaining() + data.remaining()).put(clientData);
        }
        clientData.put(data);
        clientData.flip();
        try {
            while (true) {
                SSLEngineResult.HandshakeStatus handshakeStatus = engine.getHandshakeStatus();
                if (handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                    runDelegatedTasks();
                } else if (handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                    if (outputEnded) {
                        break;
                    }
                    wrap(NO_DATA);
                } else if (clientData.hasRemaining() && !engine.isInboundDone()) {
                    SSLEngineResult result = engine.unwrap(clientData, plainData);
                    if (plainData.position() > 0) {
                        plainData.flip();
                        byte[] piece = new byte[plainData.remaining()];
                        plainData.get(piece);
                        plainPieces.add(piece);
                        plainData.clear();
                    }
                    if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                        plainData = ByteBuffer.allocate(Math.max(plainData.capacity() * 2,
                                engine.getSession().getApplicationBufferSize()));
                    } else if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
                        // the rest of the record has not arrived yet
                        break;
                    } else if (result.bytesConsumed() == 0 && result.bytesProduced() == 0
                            && engine.getHandshakeStatus() == handshakeStatus) {
                        break;
                    }
                } else {
                    break;
                }
            }
        } finally {
            clientData.compact();
        }
    }

    /**
     * Wraps all of the source (or, for an empty source, one handshake or closing step) and queues
     * the records for the client. Callers hold the engine lock.
     *
     * @return whether any record was produced
     */
    private boolean wrap(ByteBuffer source) throws IOException {
        boolean produced = false;
        while (true) {
            recordData.clear();
            SSLEngineResult result = engine.wrap(source, recordData);
            if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                recordData = ByteBuffer.allocate(Math.max(recordData.capacity() * 2,
                        engine.getSession().getPacketBufferSize()));
                continue;
            }
            if (recordData.position() > 0) {
                recordData.flip();
                byte[] record = new byte[recordData.remaining()];
                recordData.get(record);
                clientQueue.add(record);
                produced = true;
            }
            if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                runDelegatedTasks();
            }
            if (result.getStatus() == SSLEngineResult.Status.CLOSED) {
                if (source.hasRemaining()) {
                    throw new SSLException("TLS connection is closed, " + source.remaining() + " bytes not sent");
                }
                break;
            }
            if (!source.hasRemaining()) {
                break;
            }
            if (result.bytesConsumed() == 0 && result.bytesProduced() == 0
                    && engine.getHandshakeStatus() != SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                throw new SSLException("TLS engine cannot send data in handshake state " + engine.getHandshakeStatus());
            }
        }
        if (engine.isOutboundDone()) {
            endOutput();
        }
        return produced;
    }

    private void runDelegatedTasks() {
        Runnable task;
        while ((task = engine.getDelegatedTask()) != null) {
            task.run();
        }
    }

    /**
     * Sends close_notify (or a pending alert) and ends the output to the client.
     */
    private void closeOutbound() {
        synchronized (engine) {
            if (outputEnded) {
                return;
            }
            engine.closeOutbound();
            try {
                while (!engine.isOutboundDone() && wrap(NO_DATA)) {
                    logger.trace("closing record sent");
                }
            } catch (IOException e) {
                logger.debug("Failed to send close_notify", e);
            }
            endOutput();
        }
    }

    private void endOutput() {
        if (!outputEnded) {
            outputEnded = true;
            clientQueue.add(END_OF_OUTPUT);
        }
    }

    private void writeToClient() {
        try {
            byte[] record;
            while ((record = clientQueue.take()) != END_OF_OUTPUT) {
                toClient.write(record);
                toClient.flush();
            }
            logger.trace("output to the client ended");
            toClient.close();
        } catch (IOException e) {
            logger.debug("Failed to write to the client", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static KeyManagerFactory loadKeyManagerFactory(HttpConnection.HttpsConfiguration config)
            throws GeneralSecurityException, IOException {
        char[] keystorePassword = config.getKeystorePassword() == null ? null : config.getKeystorePassword().toCharArray();
        char[] keyPassword = config.getKeyPassword() == null ? keystorePassword : config.getKeyPassword().toCharArray();
        // The default type (PKCS12) also reads JKS files.
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = openKeystore(config.getKeystorePath())) {
            keyStore.load(in, keystorePassword);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keyStore, keyPassword);
        return factory;
    }

    private static InputStream openKeystore(String path) throws IOException {
        if (path == null) {
            throw new FileNotFoundException("No key store path is configured for HTTPS");
        }
        File file = new File(path);
        if (file.isFile()) {
            return new FileInputStream(file);
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = SslServer.class.getClassLoader();
        }
        InputStream in = loader.getResourceAsStream(path.startsWith("/") ? path.substring(1) : path);
        if (in == null) {
            throw new FileNotFoundException("Key store " + path + " is neither a file nor a class-path resource");
        }
        return in;
    }

    /**
     * Encrypts what the server writes and queues it for the client.
     */
    private class EncryptingOutputStream extends OutputStream {

        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            if (len == 0) {
                return;
            }
            synchronized (engine) {
                if (outputEnded) {
                    throw new IOException("TLS output to the client has ended");
                }
                wrap(ByteBuffer.wrap(b, off, len));
            }
        }

        @Override
        public void close() {
            logger.trace("close");
            closeOutbound();
        }
    }
}
