package com.ca.codesv.agent.hijack;

/**
 * Code that the agent runs on every call of a hijacked method.
 */
public interface HijackBehavior {

    /**
     * Tells when the behaviour runs relative to the method body.
     *
     * @return the hijack mode
     */
    HijackMode getHijackMode();

    /**
     * Runs the behaviour for one call of the hijacked method.
     *
     * @param context the called object and the arguments of the call
     * @return the value the method returns instead of running its body, for
     *         {@link HijackMode#REPLACE_BODY}; ignored otherwise
     * @throws Exception when the behaviour fails; the failure is logged and the method runs as if
     *         not hijacked
     */
    Object execute(HijackContext context) throws Exception;
}
