/*
 * Collects the request conditions of a transaction and then pairs them with a response. Each
 * Matcher-based condition is forwarded to a wrapped request message builder, including conditions
 * reached through the base class's String and Predicate overloads, and each call returns this
 * builder. doReturn ends the chain in three steps: it builds the request matcher from the wrapped
 * builder, builds the response from the given response builder, and hands both to the subclass's
 * buildTransaction. The result of buildTransaction lets the caller continue with verification.
 */
package com.ca.codesv.protocols.http.fluent;

import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Consumer;

import org.hamcrest.Matcher;

/**
 * Base implementation for {@link HttpTransactionBuilder}.
 */
public abstract class AbstractHttpTransactionBuilder
        extends AbstractHttpRequestMessageBuilder<HttpTransactionBuilder>
        implements HttpTransactionBuilder {
    /**
     * Holds every condition of this chain. Its own return values are ignored, so callers always
     * get this builder back with its narrower type.
     */
    private final AbstractHttpRequestMessageBuilder<AbstractHttpRequestMessageBuilder> requestMessageBuilder;

    /**
     * Creates a new transaction builder.
     *
     * @param apiWrapper            matcher builder
     * @param requestMessageBuilder request message builder
     */
    protected AbstractHttpTransactionBuilder(ApiWrapper apiWrapper,
                                             AbstractHttpRequestMessageBuilder<AbstractHttpRequestMessageBuilder> requestMessageBuilder) {
        super(apiWrapper);
        this.requestMessageBuilder = requestMessageBuilder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpTransactionBuilder usingRequestParser(Consumer<Request> parser) {
        // Stored on the wrapped builder so that the parser becomes part of the matcher that
        // doReturn builds.
        this.requestMessageBuilder.usingRequestParser(parser);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpTransactionBuilder matchesMessage(Matcher<Request> requestMessage) {
        this.requestMessageBuilder.matchesMessage(requestMessage);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpTransactionBuilder matchesHeader(String name, Matcher<String> matcher) {
        requestMessageBuilder.matchesHeader(name, matcher);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpTransactionBuilder absentHeader(String name) {
        requestMessageBuilder.absentHeader(name);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpTransactionBuilder matchesHeaderFromFile(String filePath, String headerName) {
        requestMessageBuilder.matchesHeaderFromFile(filePath, headerName);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpTransactionBuilder matchesHeaderField(Matcher<String> nameMatcher) {
        requestMessageBuilder.matchesHeaderField(nameMatcher);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpTransactionBuilder matchesQuery(String queryParameterName,
                                               Matcher<String> queryParameterMatcher) {
        requestMessageBuilder.matchesQuery(queryParameterName, queryParameterMatcher);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpTransactionBuilder absentQuery(String name) {
        requestMessageBuilder.absentQuery(name);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpTransactionBuilder matchesBodyPayload(Matcher<HttpPayload> bodyMatcher) {
        requestMessageBuilder.matchesBodyPayload(bodyMatcher);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpTransactionBuilder matchesBody(Matcher<String> bodyMatcher) {
        requestMessageBuilder.matchesBody(bodyMatcher);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpTransactionBuilder absentBodyPayload() {
        // Unlike the verification builder, this forwards to the wrapped builder's own
        // absentBodyPayload and leaves it to decide how absence is matched.
        requestMessageBuilder.absentBodyPayload();
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpTransactionBuilder matchesBodyFromFile(String filePath) {
        requestMessageBuilder.matchesBodyFromFile(filePath);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpTransactionBuilder matchesCookie(String cookieName, Matcher<String> cookieValueMatcher) {
        requestMessageBuilder.matchesCookie(cookieName, cookieValueMatcher);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpTransactionBuilder absentCookie(String name) {
        requestMessageBuilder.absentCookie(name);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpTransactionBuilder matchesBasicAuthorization(Matcher<String> usernameMatcher,
                                                            Matcher<String> passwordMatcher) {
        requestMessageBuilder.matchesBasicAuthorization(usernameMatcher, passwordMatcher);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpTransactionBuilder matchesPathParameter(String parameterName, Matcher<String> parameterMatcher) {
        requestMessageBuilder.matchesPathParameter(parameterName, parameterMatcher);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected RequestMessageMatcher buildMatcherInternal() {
        // Called through the inherited buildMatcher from doReturn. The wrapped builder holds all
        // the conditions, so its matcher is the result.
        return requestMessageBuilder.buildMatcher();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpTransactionVerificationBuilder doReturn(HttpResponseMessageBuilder responseMessageBuilder) {
        // The request matcher is built first and the response second, and both are finished before
        // buildTransaction sees them. Conditions added to this builder after doReturn are
        // therefore not part of that call.
        RequestMessageMatcher requestMatcher = buildMatcher();
        HttpResponseMessage responseMessage = responseMessageBuilder.build();
        return buildTransaction(requestMatcher, responseMessage);
    }

    /**
     * Creates a {@link HttpTransactionVerificationBuilder} using the given {@link RequestMessageMatcher} and
     * {@link HttpResponseMessage}.
     *
     * @param requestMatcher  request to match
     * @param responseMessage response to return
     * @return the expected transaction
     */
    protected abstract HttpTransactionVerificationBuilder buildTransaction(RequestMessageMatcher requestMatcher,
                                                                           HttpResponseMessage responseMessage);
}
