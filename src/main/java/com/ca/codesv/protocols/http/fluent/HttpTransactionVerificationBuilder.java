package com.ca.codesv.protocols.http.fluent;

import com.ca.codesv.agent.Agent;
import com.ca.codesv.api.ConnectedServer;
import com.ca.codesv.api.StaticApiProvider;
import com.ca.codesv.api.VirtualServiceBuilder;
import com.ca.codesv.api.VirtualTransactionBuilder;
import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.agent.HttpAgentProtocol;
import com.ca.codesv.protocols.http.dsl.CodeSvDsl;
import com.ca.codesv.protocols.http.fluent.impl.HttpFluentUtils;
import com.ca.codesv.protocols.transaction.invoker.InvokeException;
import com.ca.codesv.protocols.transaction.invoker.Invoker;
import com.ca.codesv.protocols.transaction.invoker.InvokerFactory;
import com.ca.codesv.sdk.GenericResponseBuilder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Map;

import javassist.CannotCompileException;

import org.hamcrest.Matcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A defined virtual transaction whose expected number of invocations can be set; it is checked
 * when the virtual server rule ends.
 */
public interface HttpTransactionVerificationBuilder extends HttpTransactionReference {
    /**
     * Expects the number of invocations of this transaction to be accepted by the given matcher.
     *
     * @param countMatcher matcher of the number of invocations
     */
    void invoked(Matcher<Integer> countMatcher);

    /**
     * Expects exactly the given number of invocations of this transaction.
     *
     * @param count expected number of invocations
     */
    void invoked(int count);

    /**
     * Invoker of HTTP transactions: DSL documents exported by {@code HttpTransactionBuilderImpl},
     * JSON statements of {@link HttpFluentInterface} calls, and default transactions. Everything is
     * virtualized on the virtual service builder of the running {@code VirtualServerRule}.
     */
    class HttpInvoker implements Invoker {

        private static final Logger logger = LoggerFactory.getLogger(HttpInvoker.class);
        /**
         * The protocol value HttpTransactionBuilderImpl writes into exported DSL documents.
         */
        private static final String PROTOCOL_NAME = "HTTP";
        private static final String FLUENT_INTERFACE = HttpFluentInterface.class.getName() + ".";

        /**
         * Virtualizes the DSL's request matcher (with its request parser when set) with its
         * response, on the connection of its URL, over HTTPS when httpsConfig is given.
         */
        @Override
        public void invoke(CodeSvDsl dsl, HttpConnection.HttpsConfigurationBuilder httpsConfig) {
            VirtualServiceBuilder vsBuilder = StaticApiProvider.getInstance().getApiInstance();
            if (vsBuilder == null) {
                throw new IllegalStateException("You must use VirtualServerRule first");
            }
            logger.info("Virtualizing {} {} from DSL", dsl.getMethod(), dsl.getUrl());

            HttpConnection connection = HttpFluentUtils.createConnection(dsl.getUrl());
            if (httpsConfig != null) {
                connection = connection.useHttps(httpsConfig);
            }
            ConnectedServer<GenericResponseBuilder> server = vsBuilder.forProtocol(new HttpAgentProtocol())
                    .withConnection(connection);
            VirtualTransactionBuilder<GenericResponseBuilder> builder = server.virtualizeRequestsMatching(dsl.getRequest());
            if (dsl.getRequest().getRequestParser() != null) {
                builder = builder.usingRequestParser(dsl.getRequest().getRequestParser());
            }
            builder.withResponse(dsl.getResponse());
        }

        /**
         * Compiles the statement's fluent calls into method {@code virtualized()} of a new class
         * className and runs it. Each field of the statement is one call of the chain and its
         * value the argument: a JSON value, or an object holding a nested chain that starts with
         * another static call, e.g.
         * {@code {"forGet":"http://shop.test/items","doReturn":{"okMessage":"","withStringBody":"hi"}}}.
         * className must not name a class already loaded.
         */
        @Override
        public void invoke(String className, JsonNode statement) {
            InvokerFactory factory = InvokerFactory.getInstance();
            StringBuffer source = new StringBuffer(FLUENT_INTERFACE);
            Iterator<Map.Entry<String, JsonNode>> calls = statement.fields();
            while (calls.hasNext()) {
                Map.Entry<String, JsonNode> call = calls.next();
                ObjectNode single = JsonNodeFactory.instance.objectNode();
                single.set(call.getKey(), call.getValue());
                // Each call of the chain is generated on its own at level 1, so the first call of
                // every argument object (level 2) gets the interface prefix however many calls the
                // chain has. The last bracket closes the single-call object itself and is dropped.
                StringBuffer generated = factory.investigateNode(single, 1, FLUENT_INTERFACE);
                generated.setLength(generated.length() - 1);
                if (source.length() > FLUENT_INTERFACE.length()) {
                    source.append('.');
                }
                source.append(generated);
            }
            compileAndRun(className, source);
        }

        /**
         * Virtualizes {@code forHttpMethod(method, url).doReturn(okMessage())} through a class
         * compiled at run time, as {@link #invoke(String, JsonNode)} does.
         */
        @Override
        public void invokeHttpDefault(String className, String method, String url) {
            StringBuffer source = new StringBuffer(FLUENT_INTERFACE)
                    .append("forHttpMethod(").append(TextNode.valueOf(method)).append(", ")
                    .append(TextNode.valueOf(url)).append(").doReturn(")
                    .append(FLUENT_INTERFACE).append("okMessage())");
            compileAndRun(className, source);
        }

        @Override
        public boolean canHandleProtocol(String protocol) {
            return PROTOCOL_NAME.equals(protocol);
        }

        /**
         * Accepts a statement whose first field names a static method of
         * {@link HttpFluentInterface}.
         */
        @Override
        public boolean canHandleProtocol(JsonNode statement) {
            if (statement == null || !statement.isObject() || statement.size() == 0) {
                return false;
            }
            String firstField = statement.fieldNames().next();
            if (firstField.isEmpty()) {
                return false;
            }
            String methodName = InvokerFactory.getInstance().generateMethodName(firstField);
            for (Method method : HttpFluentInterface.class.getMethods()) {
                if (Modifier.isStatic(method.getModifiers()) && method.getName().equals(methodName)) {
                    return true;
                }
            }
            return false;
        }

        private void compileAndRun(String className, StringBuffer methodCall) {
            logger.debug("Invoking {} as class {}", methodCall, className);
            // javassist's toClass defines the class through java.lang.ClassLoader, which Java 17
            // opens to this library only once the agent is installed (it is otherwise installed
            // only when the compiled calls start their interceptor).
            Agent.getInstance();
            try {
                Class<?> clazz = InvokerFactory.getInstance().createClass(className, methodCall);
                Object instance = clazz.getDeclaredConstructor().newInstance();
                clazz.getMethod("virtualized").invoke(instance);
            } catch (CannotCompileException | ReflectiveOperationException e) {
                logger.error("Unable to invoke {} as class {}", methodCall, className, e);
                throw new InvokeException("Unable to invoke " + methodCall + " as class " + className, e);
            }
        }
    }
}
