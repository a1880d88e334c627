package com.ca.codesv.agent.hijack;

/**
 * One call of a hijacked method, as seen by its {@link HijackBehavior}.
 */
public class HijackContext {

    private final Object context;
    private final Object[] methodArgs;
    private boolean continueExecution;

    /**
     * Creates the context of one call.
     *
     * @param context the object the method runs on, null for a static method
     * @param methodArgs the arguments of the call
     */
    public HijackContext(Object context, Object[] methodArgs) {
        this.context = context;
        this.methodArgs = methodArgs;
    }

    /**
     * Returns the object the hijacked method runs on.
     *
     * @return the called object, null for a static method
     */
    public Object getContext() {
        return context;
    }

    /**
     * Returns the arguments of the call, primitives boxed.
     *
     * @return the method arguments
     */
    public Object[] getMethodArgs() {
        return methodArgs;
    }

    /**
     * Asks for the original method body to run after a {@link HijackMode#REPLACE_BODY} behaviour;
     * the behaviour's result is then ignored.
     *
     * @param continueExecution true to run the original body
     */
    public void setContinueExecution(boolean continueExecution) {
        this.continueExecution = continueExecution;
    }

    /**
     * Tells whether the original method body is to run after the behaviour.
     *
     * @return true when the behaviour asked for the original body
     */
    public boolean isContinueExecution() {
        return continueExecution;
    }
}
