package com.ca.codesv.protocols.http.agent.hijack;

import com.ca.codesv.agent.hijack.HijackBehavior;
import com.ca.codesv.agent.hijack.HijackContext;
import com.ca.codesv.agent.hijack.HijackMode;
import com.ca.codesv.protocols.http.agent.SocketRouter;
import com.ca.codesv.protocols.http.agent.WrapSocketImpl;

import java.lang.reflect.Field;
import java.net.Socket;
import java.net.SocketImpl;

/**
 * Runs after the hijacked Socket method and swaps the socket's impl for a router wrapper.
 * {@code setImpl} covers sockets made by {@code new Socket()}; {@code createImpl} covers those made
 * by {@code new Socket(Proxy)}, which sets its impl without calling {@code setImpl}.
 */
public class SocketHijackBehavior implements HijackBehavior {
    @Override
    public HijackMode getHijackMode() {
        return HijackMode.AFTER_METHOD;
    }

    @Override
    public Object execute(HijackContext context) throws Exception {
        SocketRouter routerObj = SocketRouter.INSTANCE;
        Socket socket = ((Socket) context.getContext());
        Class clazz = socket.getClass();
        // getDeclaredField sees only a class's own fields, and impl is declared on Socket, so
        // climb from any subclass up to Socket.
        while (clazz != null && !clazz.equals(Socket.class)) {
            clazz = clazz.getSuperclass();
        }
        Field implField = clazz.getDeclaredField("impl");
        implField.setAccessible(true);
        SocketImpl impl = (SocketImpl) implField.get(socket);
        // Both hijacked methods can run for one socket; it is wrapped once, and only when it has an impl.
        if (impl == null || impl instanceof WrapSocketImpl) {
            return null;
        }
        SocketImpl wrapped = routerObj.wrapSocket(impl);
        // The swap happens in place on this socket object through reflection.
        implField.set(socket, wrapped);
        return null;
    }
}
