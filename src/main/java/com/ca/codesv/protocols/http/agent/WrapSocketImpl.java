/*
 * Forwards SocketImpl operations by reflection to a wrapped real SocketImpl until a connect asks
 * SocketRouter and gets an AgentEndpoint back; from then on the streams come from that endpoint.
 * The static block looks up the protected members of SocketImpl and SocketOptions once per class,
 * and a member that can't be found is only logged, leaving its handle null. create reaches the
 * real socket before any connect, since the choice is made only in connect. connect(InetAddress,
 * int) never consults the router.
 */
package com.ca.codesv.protocols.http.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.SocketOptions;
import java.util.concurrent.atomic.AtomicBoolean;

import com.google.common.base.Throwables;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SocketImpl that decides at connect time whether to use the real socket or a virtual endpoint.
 * Once virtualized, calls that would reach the real socket, close aside, are skipped and return
 * null.
 */
public class WrapSocketImpl extends SocketImpl {
  private static final Logger logger = LoggerFactory.getLogger(WrapSocketImpl.class);

  private static Field refAddress;
  private static Field refFileDescriptor;
  private static Field refLocalPort;
  private static Field refPort;
  private static Method refCreate;
  private static Method refConnect1;
  private static Method refConnect2;
  private static Method refConnect3;
  private static Method refBind;
  private static Method refListen;
  private static Method refAccept;
  private static Method refGetInputStream;
  private static Method refGetOutputStream;
  private static Method refAvailable;
  private static Method refClose;
  private static Method refSendUrgentData;
  private static Method refGetInetAddress;
  private static Method refGetPort;
  private static Method refGetLocalPort;
  private static Method refSetOption;
  private static Method refGetOption;

  static {
    try {
      refAddress = SocketImpl.class.getDeclaredField("address");
      refAddress.setAccessible(true);
      refFileDescriptor = SocketImpl.class.getDeclaredField("fd");
      refFileDescriptor.setAccessible(true);
      refLocalPort = SocketImpl.class.getDeclaredField("localport");
      refLocalPort.setAccessible(true);
      refPort = SocketImpl.class.getDeclaredField("port");
      refPort.setAccessible(true);
      refCreate = SocketImpl.class.getDeclaredMethod("create", boolean.class);
      refCreate.setAccessible(true);
      refConnect1 = SocketImpl.class.getDeclaredMethod("connect", String.class, int.class);
      refConnect1.setAccessible(true);
      refConnect2 = SocketImpl.class.getDeclaredMethod("connect", InetAddress.class, int.class);
      refConnect2.setAccessible(true);
      refConnect3 = SocketImpl.class.getDeclaredMethod("connect", SocketAddress.class, int.class);
      refConnect3.setAccessible(true);
      refBind = SocketImpl.class.getDeclaredMethod("bind", InetAddress.class, int.class);
      refBind.setAccessible(true);
      refListen = SocketImpl.class.getDeclaredMethod("listen", int.class);
      refListen.setAccessible(true);
      refAccept = SocketImpl.class.getDeclaredMethod("accept", SocketImpl.class);
      refAccept.setAccessible(true);
      refGetInputStream = SocketImpl.class.getDeclaredMethod("getInputStream");
      refGetInputStream.setAccessible(true);
      refGetOutputStream = SocketImpl.class.getDeclaredMethod("getOutputStream");
      refGetOutputStream.setAccessible(true);
      refAvailable = SocketImpl.class.getDeclaredMethod("available");
      refAvailable.setAccessible(true);
      refClose = SocketImpl.class.getDeclaredMethod("close");
      refClose.setAccessible(true);
      refSendUrgentData = SocketImpl.class.getDeclaredMethod("sendUrgentData", int.class);
      refSendUrgentData.setAccessible(true);
      refGetInetAddress = SocketImpl.class.getDeclaredMethod("getInetAddress");
      refGetInetAddress.setAccessible(true);
      refGetPort = SocketImpl.class.getDeclaredMethod("getPort");
      refGetPort.setAccessible(true);
      refGetLocalPort = SocketImpl.class.getDeclaredMethod("getLocalPort");
      refGetLocalPort.setAccessible(true);
      // SocketImpl takes setOption and getOption from the SocketOptions interface, so they are
      // looked up there; invoking them on the real socket still runs its own implementation.
      refSetOption = SocketOptions.class.getDeclaredMethod("setOption", int.class, Object.class);
      refSetOption.setAccessible(true);
      refGetOption = SocketOptions.class.getDeclaredMethod("getOption", int.class);
      refGetOption.setAccessible(true);
    } catch (NoSuchMethodException e) {
      logger.error("Failed to find wrapped method", e);
    } catch (NoSuchFieldException e) {
      logger.error("Failed to find wrapped field", e);
    }
  }

  private final SocketImpl realSocket;
  private final SocketRouter socketRouter;
  /**
   * Only ever switched from false to true, so once a connect is virtualized every later call stays
   * on the virtual path.
   */
  private final AtomicBoolean isVirtualized = new AtomicBoolean(false);
  /**
   * Set only when a connect found a route; close uses it to tell whether virtual streams exist.
   */
  private volatile AgentEndpoint endpoint;

  public WrapSocketImpl(SocketImpl realSocket, SocketRouter socketRouter) {
    this.realSocket = realSocket;
    this.socketRouter = socketRouter;
    logger.trace("Wrap socket has been initialized.");
  }

  /**
   * Runs on the real socket for every wrapped socket, because no connect has chosen the virtual
   * path yet.
   */
  protected void create(boolean stream) throws IOException {
    conditionallyInvokeMethodOnSocket(refCreate, stream);
  }

  protected void connect(String host, int port) throws IOException {
    if (logger.isTraceEnabled()) {
      logger.trace("connect (host:port) {}:{}", host, port);
    }
    // Null when the host and port are not bound or the endpoint could not be opened; the real
    // connect below then runs.
    AgentEndpoint endpoint = socketRouter.connect(host, port);
    // an endpoint means the host and port are bound to a virtual service
    if (endpoint != null) {
      isVirtualized.set(true);
      this.endpoint = endpoint;
    }
    // After a virtual match this call is skipped, so no network connection is attempted.
    conditionallyInvokeMethodOnSocket(refConnect1, host, port);
  }

  /**
   * Only a socket already virtualized by another connect avoids the real connect here.
   */
  protected void connect(InetAddress address, int port) throws IOException {
    if (logger.isTraceEnabled()) {
      logger.trace("connect (address:port) {}:{}", address, port);
    }
    conditionallyInvokeMethodOnSocket(refConnect2, address, port);
  }

  protected void connect(SocketAddress address, int timeout) throws IOException {
    if (logger.isTraceEnabled()) {
      logger.trace("connect {}, timeout {}", address, timeout);
    }
    // Other SocketAddress types skip the router.
    if (address instanceof InetSocketAddress) {
      InetSocketAddress inetSocketAddress = (InetSocketAddress) address;
      AgentEndpoint endpoint = socketRouter.connect(inetSocketAddress.getHostName(), inetSocketAddress.getPort());
      if (endpoint != null) {
        isVirtualized.set(true);
        this.endpoint = endpoint;
      }
    }
    conditionallyInvokeMethodOnSocket(refConnect3, address, timeout);
  }

  /**
   * bind, listen and accept are server-side calls; they reach the real socket unless a connect has
   * virtualized it.
   */
  protected void bind(InetAddress host, int port) throws IOException {
    conditionallyInvokeMethodOnSocket(refBind, host, port);
  }

  protected void listen(int backlog) throws IOException {
    conditionallyInvokeMethodOnSocket(refListen, backlog);
  }

  protected void accept(SocketImpl s) throws IOException {
    conditionallyInvokeMethodOnSocket(refAccept, s);
  }

  /**
   * When virtualized, closing the client's output ends the request input of the endpoint. The real
   * socket, created before connect, is closed either way.
   */
  protected void close() throws IOException {
    // A socket that was never virtualized has no endpoint and only closes the real socket.
    if (endpoint != null) {
      endpoint.getOutputStream().close();
      endpoint.getInputStream().close();
    }
    invokeMethodOnSocket(refClose);
  }

  protected void sendUrgentData(int data) throws IOException {
    conditionallyInvokeMethodOnSocket(refSendUrgentData, data);
  }

  /**
   * Once virtualized, options are neither stored nor applied, and getOption returns null.
   */
  public void setOption(int optId, Object value) throws SocketException {
    invokeOptionMethod(refSetOption, optId, value);
  }

  public Object getOption(int optId) throws SocketException {
    return invokeOptionMethod(refGetOption, optId);
  }

  /**
   * The option methods of the real socket throw only SocketException.
   */
  private Object invokeOptionMethod(Method refMethod, Object... objects) throws SocketException {
    // SocketException is a subclass of IOException, so it is caught first and rethrown as it is.
    // Any other IOException, such as the access failure from invokeMethodOnSocket, becomes a
    // SocketException that keeps only the message.
    try {
      return conditionallyInvokeMethodOnSocket(refMethod, objects);
    } catch (SocketException e) {
      throw e;
    } catch (IOException e) {
      throw new SocketException(e.getMessage());
    }
  }

  /**
   * The virtual path yields null, reported as 0 bytes available; a real result is an Integer
   * unboxed by the cast.
   */
  protected int available() throws IOException {
    Object result = conditionallyInvokeMethodOnSocket(refAvailable);
    if (result != null) {
      return (int) result;
    }
    return 0;
  }

  protected InputStream getInputStream() throws IOException {
    if (!isVirtualized.get()) {
      return (InputStream) invokeMethodOnSocket(refGetInputStream);
    }
    return endpoint.getInputStream();
  }

  protected OutputStream getOutputStream() throws IOException {
    if (!isVirtualized.get()) {
      return (OutputStream) invokeMethodOnSocket(refGetOutputStream);
    }
    return endpoint.getOutputStream();
  }

  /**
   * Central switch: on the virtual path the call is only traced and null is returned, which
   * callers read as no result.
   */
  private Object conditionallyInvokeMethodOnSocket(Method refMethod, Object... objects) throws IOException {
    if (!isVirtualized.get()) {
      return invokeMethodOnSocket(refMethod, objects);
    }

    if (logger.isTraceEnabled()) {
      logger.trace("Calling {} method on virtual with parameters: {}.",
              refMethod.getName(),
              objects);
    }

    return null;
  }

  /**
   * Method.invoke takes the arguments as an array and boxes or unboxes primitives, so one helper
   * serves every wrapped signature.
   */
  private Object invokeMethodOnSocket(Method refMethod, Object... objects) throws IOException {
    if (logger.isTraceEnabled()) {
      logger.trace("Calling {} method on real socket with parameters: {}.",
              refMethod.getName(),
              objects);
    }
    try {
      return refMethod.invoke(realSocket, objects);
    } catch (IllegalAccessException e) {
      throw new IOException("Failed to access " + refMethod.getName() + " method", e);
    } catch (InvocationTargetException e) {
      // An exception thrown by the real socket arrives wrapped here. It reaches the caller as
      // without the wrapper (e.g. a refused connect).
      Throwables.throwIfInstanceOf(e.getCause(), IOException.class);
      // Runtime exceptions and errors are rethrown as they are; any other checked cause is wrapped
      // in a new IOException.
      Throwables.throwIfUnchecked(e.getCause());
      throw new IOException(e.getCause());
    }
  }

}
