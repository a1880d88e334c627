package com.ca.codesv.agent.hijack;

/**
 * When a {@link HijackBehavior} runs relative to the body of the hijacked method.
 */
public enum HijackMode {
    /**
     * The behaviour runs before the method body and its result is returned instead of the body's,
     * unless it called {@link HijackContext#setContinueExecution(boolean)} with true, in which case
     * the original body runs.
     */
    REPLACE_BODY,
    /**
     * The behaviour runs after the method body returned normally; its result is ignored.
     */
    AFTER_METHOD
}
