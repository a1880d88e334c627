/*
 * Collects request conditions for checking how often a request was received. Each Matcher-based
 * condition is forwarded to a wrapped request message builder, and the method returns this object
 * so the chain continues. The String and Predicate overloads inherited from the base class land in
 * these Matcher overrides, so conditions always reach the wrapped builder rather than this object.
 * A chain ends with invoked, which builds the matcher from the wrapped builder and passes it,
 * together with a count matcher, to the subclass's buildVerification. Conditions therefore have to
 * be added before invoked, because that is when the matcher is built.
 */
package com.ca.codesv.protocols.http.fluent;

import com.ca.codesv.protocols.http.matchers.BodyAbsenceMatcher;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Consumer;

import org.hamcrest.Matcher;

/**
 * Base implementation for {@link HttpRequestVerificationBuilder}.
 */
public abstract class AbstractHttpRequestVerificationBuilder
        extends AbstractHttpRequestMessageBuilder<HttpRequestVerificationBuilder>
        implements HttpRequestVerificationBuilder {
    /**
     * Holds every condition of this chain. Its methods return the raw base type, so their results
     * are ignored and this builder returns itself instead.
     */
    private final AbstractHttpRequestMessageBuilder<AbstractHttpRequestMessageBuilder> requestMessageBuilder;

    /**
     * Creates a new request message verification builder.
     *
     * @param apiWrapper         matcher builder
     * @param requestMessageBuilder request message builder
     */
    protected AbstractHttpRequestVerificationBuilder(ApiWrapper apiWrapper,
                                                     AbstractHttpRequestMessageBuilder<AbstractHttpRequestMessageBuilder> requestMessageBuilder) {
        super(apiWrapper);
        this.requestMessageBuilder = requestMessageBuilder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpRequestVerificationBuilder usingRequestParser(Consumer<Request> parser) {
        // The parser is stored on the wrapped builder, because that is the object whose matcher
        // invoked builds later.
        requestMessageBuilder.usingRequestParser(parser);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpRequestVerificationBuilder matchesMessage(Matcher<Request> requestMessage) {
        requestMessageBuilder.matchesMessage(requestMessage);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpRequestVerificationBuilder matchesHeader(String name, Matcher<String> matcher) {
        requestMessageBuilder.matchesHeader(name, matcher);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpRequestVerificationBuilder absentHeader(String name) {
        requestMessageBuilder.absentHeader(name);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpRequestVerificationBuilder matchesHeaderField(Matcher<String> nameMatcher) {
        requestMessageBuilder.matchesHeaderField(nameMatcher);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpRequestVerificationBuilder matchesHeaderFromFile(String filePath, String headerName) {
        requestMessageBuilder.matchesHeaderFromFile(filePath, headerName);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpRequestVerificationBuilder matchesQuery(String queryParameterName,
                                                       Matcher<String> queryParameterMatcher) {
        requestMessageBuilder.matchesQuery(queryParameterName, queryParameterMatcher);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpRequestVerificationBuilder absentQuery(String name) {
        requestMessageBuilder.absentQuery(name);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpRequestVerificationBuilder matchesBodyPayload(Matcher<HttpPayload> bodyMatcher) {
        requestMessageBuilder.matchesBodyPayload(bodyMatcher);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpRequestVerificationBuilder absentBodyPayload() {
        // Absence of a body is expressed as a body payload condition using BodyAbsenceMatcher,
        // rather than by calling absentBodyPayload on the wrapped builder.
        requestMessageBuilder.matchesBodyPayload(new BodyAbsenceMatcher());
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpRequestVerificationBuilder matchesBody(Matcher<String> bodyMatcher) {
        requestMessageBuilder.matchesBody(bodyMatcher);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpRequestVerificationBuilder matchesBodyFromFile(String filePath) {
        requestMessageBuilder.matchesBodyFromFile(filePath);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpRequestVerificationBuilder matchesCookie(String cookieName, Matcher<String> cookieValueMatcher) {
        requestMessageBuilder.matchesCookie(cookieName, cookieValueMatcher);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpRequestVerificationBuilder absentCookie(String name) {
        requestMessageBuilder.absentCookie(name);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpRequestVerificationBuilder matchesBasicAuthorization(Matcher<String> usernameMatcher,
                                                                    Matcher<String> passwordMatcher) {
        requestMessageBuilder.matchesBasicAuthorization(usernameMatcher, passwordMatcher);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpRequestVerificationBuilder matchesPathParameter(String parameterName, Matcher<String> parameterMatcher) {
        requestMessageBuilder.matchesPathParameter(parameterName, parameterMatcher);
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected RequestMessageMatcher buildMatcherInternal() {
        // Reached through the inherited buildMatcher. It returns the wrapped builder's matcher,
        // because this object never stores conditions itself.
        return requestMessageBuilder.buildMatcher();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void invoked(Matcher<Integer> countMatcher) {
        // The matcher is built at this point, so it reflects the conditions added so far in the
        // chain.
        RequestMessageMatcher requestMatcher = buildMatcher();
        buildVerification(requestMatcher, countMatcher);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void invoked(int count) {
        RequestMessageMatcher requestMatcher = buildMatcher();
        // A plain count becomes an exact count matcher from the shared ApiWrapper, so invoked(2)
        // behaves the same as invoked(exactly(2)).
        buildVerification(requestMatcher, this.apiWrapper.exactly(count));
    }

    /**
     * Builds the actual verification using the given request message matcher and count matcher.
     *
     * @param requestMatcher request matcher
     * @param countMatcher   count matcher
     */
    protected abstract void buildVerification(RequestMessageMatcher requestMatcher, Matcher<Integer> countMatcher);
}
