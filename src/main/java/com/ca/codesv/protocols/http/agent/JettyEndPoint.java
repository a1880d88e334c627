package com.ca.codesv.protocols.http.agent;

import com.ca.codesv.protocols.http.HttpConnectionWrapper;
import com.ca.codesv.sdk.ClientRequestHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jetty.io.Connection;
import org.eclipse.jetty.io.EndPoint;
import org.eclipse.jetty.io.EofException;
import org.eclipse.jetty.util.BufferUtil;
import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-memory Jetty EndPoint for one virtualized connection. Input arrives as queued buffers through
 * addInput, and output goes from flush through outputQueue to a writer thread. There is no real
 * socket behind it.
 */
public class JettyEndPoint implements EndPoint {
  public static final InetSocketAddress NO_IP = new InetSocketAddress(0);
  private static final Logger logger = LoggerFactory.getLogger(JettyEndPoint.class);
  private final BlockingQueue<ByteBuffer> inputQueue = new LinkedBlockingQueue<>();
  private final BlockingQueue<ByteBuffer> outputQueue = new LinkedBlockingQueue<>();
  private final long created = System.currentTimeMillis();
  private AtomicReference<OutputStream> outputStreamReference = new AtomicReference<>();
  private final AtomicReference<Connection> connectionReference = new AtomicReference<>();
  private final AtomicReference<Callback> fillCallbackReference = new AtomicReference<>();
  private final AtomicBoolean open = new AtomicBoolean(true);
  private final AtomicBoolean inputShutdown = new AtomicBoolean(false);
  private final AtomicBoolean outputShutdown = new AtomicBoolean(false);

  private final ConnectionHolder connectionHolder;
  private final AgentLocalConnector localConnector;

  /**
   * Zero-length marker. ByteBuffer.equals compares only the remaining bytes, so any buffer with
   * nothing remaining is treated as this marker in addInput. In outputQueue this very instance ends
   * the output.
   */
  private static final ByteBuffer EOF = BufferUtil.allocate(0);

  public JettyEndPoint(ConnectionHolder connectionHolder, AgentLocalConnector localConnector) {
    this.connectionHolder = connectionHolder;
    this.localConnector = localConnector;
  }

  /**
   * Copies the backing array from arrayOffset for remaining() bytes. This matches the content only
   * while position is 0, which holds for the buffer flush builds.
   */
  private static byte[] extractData(ByteBuffer buffer) {
    if (logger.isTraceEnabled()) {
      logger.trace("extractData {} {} {} {}", buffer.position(), buffer.arrayOffset(),
              buffer.capacity(), buffer.remaining());
    }
    return Arrays.copyOfRange(buffer.array(), buffer.arrayOffset(), buffer.remaining());
  }

  @Override
  public InetSocketAddress getLocalAddress() {
    HttpConnectionWrapper httpConnection = connectionHolder.getConnection();
    // createUnresolved does no DNS lookup. The address is the host and port the virtual connection
    // was bound to.
    return InetSocketAddress.createUnresolved(httpConnection.getHost(), httpConnection.getPort());
  }

  @Override
  public InetSocketAddress getRemoteAddress() {
    return NO_IP;
  }

  @Override
  public boolean isOpen() {
    return open.get();
  }

  @Override
  public long getCreatedTimeStamp() {
    return created;
  }

  @Override
  public void shutdownOutput() {
    logger.trace("shutdownOutput");

    // The writer thread closes the stream after the output queued before, and then ends.
    if (!outputShutdown.getAndSet(true)) {
      outputQueue.add(EOF);
    }
  }

  @Override
  public boolean isOutputShutdown() {
    if (logger.isTraceEnabled()) {
      logger.trace("isOutputShutdown {}", outputShutdown.get());
    }
    return outputShutdown.get();
  }

  @Override
  public boolean isInputShutdown() {
    if (logger.isTraceEnabled()) {
      logger.trace("isInputShutdown {}", inputShutdown.get());
    }
    return inputShutdown.get();
  }

  /**
   * open is cleared first so that any fill or flush racing with close throws. addInputEof raises
   * the flag and wakes a waiting reader, and queues nothing.
   */
  @Override
  public void close() {
    logger.trace("close");
    open.set(false);
    addInputEof();
    shutdownOutput();
    onClose();
  }

  @Override
  public int fill(ByteBuffer buffer) throws IOException {
    logger.trace("fill");
    if (logger.isTraceEnabled()) {
      logger.trace("fill: {}", new String(buffer.array(), "ASCII"));
    }

    // fill never blocks. It takes at most one queued buffer per call and returns 0 when the queue
    // is empty, or -1 when it is empty and the client's input has ended.
    if (!isOpen()) {
      throw new EofException("CLOSED");
    }
    int filled = 0;


    ByteBuffer in = inputQueue.poll();
    if (in != null) {
      filled += BufferUtil.append(buffer, in);
    } else if (inputShutdown.get()) {
      filled = -1;
    }

    if (logger.isTraceEnabled()) {
      logger.trace("filled {}", filled);
    }

    return filled;
  }

  @Override
  public boolean flush(ByteBuffer... buffers) throws IOException {
    logger.trace("flush");

    if (!isOpen()) {
      throw new IOException("CLOSED");
    }

    boolean flushed = true;
    // Jetty's BufferUtil keeps buffers in flush mode. flip on a fresh buffer sets limit to 0, so
    // appends start from empty. At most 16184 bytes fit per call.
    ByteBuffer out = ByteBuffer.allocate(16184);
    out.flip();
    for (ByteBuffer b : buffers) {
      if (BufferUtil.hasContent(b)) {
        if (logger.isTraceEnabled()) {
          logger.trace("flush buffer: {}", new String(b.array(), "ASCII"));
        }
        // append copies only what fits. Leftover bytes in b mean the aggregate is full, so the
        // loop stops and flush reports false.
        BufferUtil.append(out, b);
        if (BufferUtil.hasContent(b)) {
          flushed = false;
          break;
        }
      }
    }

    byte[] data = extractData(out);

    if (logger.isTraceEnabled()) {
      logger.trace("flush output stream: {}", new String(data, "ASCII"));
    }

    logger.trace("Flush after extract");
    // the writer thread started in setOutputStreamReference drains this queue
    outputQueue.add(ByteBuffer.wrap(data));

    return flushed;
  }

  @Override
  public Object getTransport() {
    logger.trace("getTransport");
    return null;
  }

  @Override
  public long getIdleTimeout() {
    logger.trace("getIdleTimeout");
    // setIdleTimeout stores nothing, so this always reports 0.
    return 0;
  }

  @Override
  public void setIdleTimeout(long idleTimeout) {
    if (logger.isTraceEnabled()) {
      logger.trace("setIdleTimeout: {}", idleTimeout);
    }
  }

  @Override
  public void fillInterested(Callback callback) {
    logger.trace("fillInterested");
    // Only one fill callback may be registered at a time.
    if (!tryFillInterested(callback)) {
      throw new IllegalArgumentException("Already registered");
    }
  }

  public boolean tryFillInterested(Callback callback) {
    logger.trace("tryFillInterested");
    if (!fillCallbackReference.compareAndSet(null, callback)) {
      return false;
    }
    // addInput notifies only for the EOF marker, and addInputEof for the end of input. Data or an
    // end queued before registration would otherwise wait.
    if (inputQueue.size() > 0 || inputShutdown.get()) {
      notifyFillCallback();
    }
    return true;
  }

  public boolean isFillInterested() {
    logger.trace("isFillInterested");
    return fillCallbackReference.get() != null;
  }

  @Override
  public void write(Callback callback, ByteBuffer... buffers) {
    logger.trace("write");
    try {
      // Completes synchronously. flush takes at most 16184 bytes a call, so it is called until the
      // buffers are drained; the callback then succeeds, and an IOException goes to failed instead.
      while (!flush(buffers)) {
        logger.trace("write: more data to flush");
      }
      if (callback != null) {
        callback.succeeded();
      }
    } catch (IOException e) {
      logger.error("Failed to write data", e);
      if (callback != null) {
        callback.failed(e);
      }
    }
  }

  @Override
  public Connection getConnection() {
    logger.trace("getConnection");
    return connectionReference.get();
  }

  @Override
  public void setConnection(Connection connection) {
    logger.trace("setConnection");
    connectionReference.set(connection);
  }

  @Override
  public void onOpen() {
    logger.trace("onOpen");
  }

  @Override
  public void onClose() {
    logger.trace("onClose");
    localConnector.invokeOnEndPointClosed(this);
  }

  public boolean isOptimizedForDirectBuffers() {
    logger.trace("isOptimizedForDirectBuffers");
    return false;
  }

  @Override
  public void upgrade(Connection connection) {
    logger.trace("upgrade");
    Connection oldConnection = getConnection();
    if (logger.isDebugEnabled()) {
      logger.debug("{} upgrading from {} to {}", this, oldConnection, connection);
    }

    // Bytes the old connection already read are handed to the new one. A new connection that
    // cannot take them must not silently drop them.
    ByteBuffer prefilled = (oldConnection instanceof Connection.UpgradeFrom)
            ? ((Connection.UpgradeFrom) oldConnection).onUpgradeFrom() : null;
    // The old connection is closed before the swap, and the new one opens only after it has
    // received any prefilled bytes.
    oldConnection.onClose();
    oldConnection.getEndPoint().setConnection(connection);
    if (connection instanceof Connection.UpgradeTo) {
      ((Connection.UpgradeTo) connection).onUpgradeTo(prefilled);
    } else if (BufferUtil.hasContent(prefilled)) {
      throw new IllegalStateException();
    }
    connection.onOpen();
  }


  public void addInput(ByteBuffer data) {
    if (logger.isTraceEnabled()) {
      logger.trace("addClientInput: {}", new String(data.array(), Charset.forName("ASCII")));
    }
    // Only the end marker wakes a waiting reader. Ordinary data is picked up on the next fill or
    // on registration.
    if (data.equals(EOF)) {
      logger.trace("addInput: Received the EOF buffer. Notifying callback");
      inputQueue.add(data);
      notifyFillCallback();
    } else {
      inputQueue.add(data);
    }
  }

  public void addInputEof() {
    logger.trace("input eof");
    inputShutdown.set(true);
    notifyFillCallback();
  }

  /**
   * Starts a new writer thread on every call. It ends when shutdownOutput has queued the end,
   * closing the stream so that the client reads the end of the connection.
   */
  public void setOutputStreamReference(OutputStream outputStream) {
    logger.trace("setOutput");
    this.outputStreamReference.set(outputStream);
    Thread t = new Thread() {

      @Override
      public void run() {
        Thread.currentThread().setName("Writing-to-output-stream");
        try {
          ByteBuffer out;
          // take blocks, and the queue never yields null. The loop ends on the end marker, an
          // IOException or an interrupt.
          while((out = outputQueue.take()) != EOF) {
            synchronized (outputStream) {
              logger.trace("Writing response to OutputStream");
              // Queued buffers come from ByteBuffer.wrap over an exact-length array, so array()
              // holds exactly the bytes to send.
              outputStream.write(out.array());
              outputStream.flush();
            }
          }
          outputStream.close();
        } catch (IOException e) {
          logger.error("Failed to write output", e);
        } catch (InterruptedException e) {
          logger.error("Failed to write output", e);
        }
      }
    };
    t.start();
  }

  public ConnectionHolder getConnectionHolder() {
    return connectionHolder;
  }

  public ClientRequestHandler getRequestHandler() {
    return connectionHolder.getRequestHandler();
  }

  private void notifyFillCallback() {
    Callback callback = fillCallbackReference.get();
    // compareAndSet clears the registration before succeeded runs. The callback then fires at most
    // once and may register again from inside succeeded.
    if (callback != null && fillCallbackReference.compareAndSet(callback, null)) {
      logger.trace("Fill callback notified");
      callback.succeeded();
    }
  }
}
