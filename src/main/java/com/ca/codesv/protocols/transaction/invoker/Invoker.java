package com.ca.codesv.protocols.transaction.invoker;

import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.dsl.CodeSvDsl;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * Protocol-specific executor of DSL transactions. InvokerFactory hands the input to the first
 * invoker whose canHandleProtocol accepts it.
 */
public interface Invoker {
    /**
     * Invoke transaction of the given class represented by the given statement.
     * @param className
     * @param statement
     */
    public void invoke(String className, JsonNode statement);

    public void invokeHttpDefault(String className, String method, String url);

    /**
     * httpsConfig may be null; InvokerFactory.invoke(String) passes null.
     */
    void invoke(CodeSvDsl dsl, HttpConnection.HttpsConfigurationBuilder httpsConfig);

    /**
     * Determine whether this invoker can handle the protocol being used.
     * Example: should we make HTTP or MQ request?
     */
    public boolean canHandleProtocol(String json);

    public boolean canHandleProtocol(JsonNode json);
}
