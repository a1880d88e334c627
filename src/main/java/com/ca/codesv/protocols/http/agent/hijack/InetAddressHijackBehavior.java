/*
 * Replaces the body of a hijacked method that returns InetAddress[]. Its first argument, taken as
 * a string, is looked up in the shared SocketRouter, and a found address is returned alone in a
 * one-element array.
 */
package com.ca.codesv.protocols.http.agent.hijack;

import com.ca.codesv.agent.hijack.HijackBehavior;
import com.ca.codesv.agent.hijack.HijackContext;
import com.ca.codesv.agent.hijack.HijackMode;
import com.ca.codesv.protocols.http.agent.SocketRouter;

import java.net.InetAddress;

public class InetAddressHijackBehavior implements HijackBehavior {

    @Override
    public HijackMode getHijackMode() {
        return HijackMode.REPLACE_BODY;
    }

    @Override
    public Object execute(HijackContext context) throws Exception {
        SocketRouter routerObj = SocketRouter.INSTANCE;
        Object[] args = context.getMethodArgs();
        InetAddress remoteHost = routerObj.lookupHost(String.valueOf(args[0]));
        if (remoteHost != null) {
            return new InetAddress[]{remoteHost};
        } else {
            // Host not routed: the flag asks for the original method to run, and null is returned.
            context.setContinueExecution(true);
        }
        return null;
    }
}
