package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.api.ConnectedServer;
import com.ca.codesv.api.ProtocolServer;
import com.ca.codesv.api.VirtualServiceBuilder;
import com.ca.codesv.api.VirtualTransactionBuilder;
import com.ca.codesv.api.matchers.GenericMatchers;
import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.agent.HttpAgentProtocol;
import com.ca.codesv.protocols.http.fluent.AbstractHttpDefaultResponseBuilder;
import com.ca.codesv.protocols.http.fluent.AbstractHttpRequestVerificationBuilder;
import com.ca.codesv.protocols.http.fluent.AbstractHttpTransactionBuilder;
import com.ca.codesv.protocols.http.fluent.ApiWrapper;
import com.ca.codesv.protocols.http.fluent.HttpPayload;
import com.ca.codesv.protocols.http.fluent.HttpResponseBuilder;
import com.ca.codesv.protocols.http.fluent.HttpResponseMessage;
import com.ca.codesv.protocols.http.fluent.HttpResponseMessageBuilder;
import com.ca.codesv.protocols.http.fluent.HttpTransactionReference;
import com.ca.codesv.protocols.http.fluent.HttpTransactionVerificationBuilder;
import com.ca.codesv.protocols.http.fluent.RequestMessageMatcher;
import com.ca.codesv.protocols.http.matchers.JsonEqualsMatcher;
import com.ca.codesv.protocols.http.matchers.JsonLoadingMatcher;
import com.ca.codesv.protocols.http.matchers.XmlEqualsMatcher;
import com.ca.codesv.protocols.http.matchers.XmlLoadingMatcher;
import com.ca.codesv.sdk.GenericResponseBuilder;
import com.jayway.jsonpath.matchers.JsonPathMatchers;

import org.hamcrest.Matcher;
import org.hamcrest.Matchers;
import org.hamcrest.xml.HasXPath;

/**
 * {@link ApiWrapper} of one {@link VirtualServiceBuilder}: the fluent API's transactions and
 * verifications go to that builder's HTTP protocol server, on the connection named by each URL.
 */
public class ApiWrapperImpl implements ApiWrapper {

    private final VirtualServiceBuilder virtualServiceBuilder;

    /**
     * Creates the wrapper of the given virtual service builder.
     *
     * @param virtualServiceBuilder builder that the transactions are registered on
     */
    public ApiWrapperImpl(VirtualServiceBuilder virtualServiceBuilder) {
        this.virtualServiceBuilder = virtualServiceBuilder;
    }

    /**
     * All {@link HttpAgentProtocol} instances are equal, so every call gives the same protocol
     * server of the builder.
     */
    private ProtocolServer<HttpConnection, GenericResponseBuilder> getProtocolServer() {
        return virtualServiceBuilder.forProtocol(new HttpAgentProtocol());
    }

    @Override
    public AbstractHttpTransactionBuilder createRequestBuilder(String method, String path) {
        return new HttpTransactionBuilderImpl(this, getProtocolServer(), method, path);
    }

    @Override
    public AbstractHttpTransactionBuilder createRequestBuilder(String method, String path,
            HttpConnection.HttpsConfigurationBuilder httpsConfigurationBuilder) {
        return new HttpTransactionBuilderImpl(this, getProtocolServer(), method, path, httpsConfigurationBuilder);
    }

    @Override
    public HttpResponseBuilder createDefaultResponseBuilder(String path) {
        return new DefaultResponseBuilder(getProtocolServer(), path);
    }

    @Override
    public HttpResponseMessageBuilder createResponseBuilder(int statusCode) {
        return new HttpResponseMessageBuilderImpl(this, statusCode);
    }

    /**
     * The verification counts the requests to the reference's server that have its method and
     * path and match its request matcher, parsed by its request parser when it has one.
     */
    @Override
    public AbstractHttpRequestVerificationBuilder createVerificationBuilder(HttpTransactionReference transactionReference) {
        if (transactionReference.getMethod() == null) {
            throw new IllegalArgumentException("A default transaction has no method and path to verify; "
                    + "use invoked(...) on the transaction instead");
        }
        AbstractHttpRequestVerificationBuilder verificationBuilder = new HttpRequestVerificationBuilderImpl(this,
                transactionReference.getServer(), transactionReference.getMethod(), transactionReference.getPath());
        RequestMessageMatcher requestMatcher = transactionReference.getRequestMessageMatcher();
        if (requestMatcher != null) {
            verificationBuilder.matchesMessage(requestMatcher);
            if (requestMatcher.getRequestParser() != null) {
                verificationBuilder.usingRequestParser(requestMatcher.getRequestParser());
            }
        }
        return verificationBuilder;
    }

    @Override
    public AbstractHttpRequestVerificationBuilder createVerificationBuilder(String method, String path) {
        ConnectedServer<GenericResponseBuilder> server =
                getProtocolServer().withConnection(HttpFluentUtils.createConnection(path));
        return new HttpRequestVerificationBuilderImpl(this, server, method, HttpFluentUtils.createPath(path));
    }

    @Override
    public Matcher<String> isEqualTo(String value) {
        return Matchers.equalTo(value);
    }

    @Override
    public Matcher<String> isEqualIgnoringCaseTo(String value) {
        return Matchers.equalToIgnoringCase(value);
    }

    @Override
    public Matcher<String> contains(String value) {
        return Matchers.containsString(value);
    }

    @Override
    public Matcher<String> matchesRegex(String regex) {
        return GenericMatchers.matchesPattern(regex);
    }

    @Override
    public Matcher<HttpPayload> matchesJsonPath(String path) {
        return new JsonLoadingMatcher(JsonPathMatchers.hasJsonPath(path));
    }

    @Override
    public Matcher<HttpPayload> matchesJsonPath(String path, Matcher valueMatcher) {
        return new JsonLoadingMatcher(JsonPathMatchers.hasJsonPath(path, valueMatcher));
    }

    @Override
    public Matcher<HttpPayload> matchesXPath(String path) {
        return new XmlLoadingMatcher(HasXPath.hasXPath(path));
    }

    @Override
    public Matcher<HttpPayload> matchesXPath(String path, Matcher<String> valueMatcher) {
        return new XmlLoadingMatcher(HasXPath.hasXPath(path, valueMatcher));
    }

    @Override
    public Matcher<HttpPayload> equalsToXML(String xmlBody) {
        return new XmlEqualsMatcher(xmlBody);
    }

    @Override
    public Matcher<HttpPayload> equalsToJson(String jsonBody) {
        return new JsonEqualsMatcher(jsonBody);
    }

    @Override
    public Matcher<Integer> exactly(int number) {
        return Matchers.is(number);
    }

    @Override
    public Matcher<Integer> moreThan(int number) {
        return Matchers.greaterThan(number);
    }

    @Override
    public Matcher<Integer> moreThanOrEqualTo(int number) {
        return Matchers.greaterThanOrEqualTo(number);
    }

    @Override
    public Matcher<Integer> lessThan(int number) {
        return Matchers.lessThan(number);
    }

    @Override
    public Matcher<Integer> lessThanOrEqualTo(int number) {
        return Matchers.lessThanOrEqualTo(number);
    }

    /**
     * Default answer of one connection: its response becomes the connection's global fallback,
     * served to every request that no other transaction matches.
     */
    private static class DefaultResponseBuilder extends AbstractHttpDefaultResponseBuilder {
        private final ProtocolServer<HttpConnection, GenericResponseBuilder> protocolServer;
        private final String url;

        DefaultResponseBuilder(ProtocolServer<HttpConnection, GenericResponseBuilder> protocolServer, String url) {
            this.protocolServer = protocolServer;
            this.url = url;
        }

        @Override
        protected HttpTransactionVerificationBuilder buildTransaction(HttpResponseMessage responseMessage) {
            ConnectedServer<GenericResponseBuilder> server =
                    protocolServer.withConnection(HttpFluentUtils.createConnection(url));
            VirtualTransactionBuilder<GenericResponseBuilder> builder = server.virtualizeAllRequests();
            builder.withResponse((HttpResponseMessageImpl) responseMessage);
            // No method and no request matcher: the fallback answers any request of the connection.
            return new HttpTransactionVerificationBuilderImpl(server, null, HttpFluentUtils.createPath(url), null, builder);
        }
    }
}
