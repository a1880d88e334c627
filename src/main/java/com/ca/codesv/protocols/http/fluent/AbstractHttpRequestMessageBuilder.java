/*
 * Gives every request-matching builder its convenience overloads by reducing them to the
 * Matcher-taking overloads that subclasses implement. Each Predicate variant is wrapped with
 * PredicateMatcher.customMatcher, and each String variant becomes an equality matcher from the
 * shared ApiWrapper. Every Authorization overload is routed to the header overloads under the
 * fixed header name "Authorization". The type parameter T lets each overload return the concrete
 * builder type, so a chain keeps its type. buildMatcher is package-private and delegates to the
 * abstract buildMatcherInternal, so builders in this package can obtain a finished matcher without
 * that entry point being public.
 */
package com.ca.codesv.protocols.http.fluent;

import com.ca.codesv.api.matchers.PredicateMatcher;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Predicate;

import org.hamcrest.Matcher;

/**
 * Base implementation for {@link HttpRequestMessageBuilder}.
 *
 * @param <T> builder type
 */
public abstract class AbstractHttpRequestMessageBuilder<T extends HttpRequestMessageBuilder>
        implements HttpRequestMessageBuilder<T> {
    /**
     * Shared with subclasses. Here it supplies equality matchers, and the verification builder
     * also uses it for count matchers, so every String overload depends on it being set by the
     * constructor.
     */
    protected final ApiWrapper apiWrapper;

    /**
     * Creates a new HTTP request message builder.
     *
     * @param apiWrapper matcher builder
     */
    protected AbstractHttpRequestMessageBuilder(ApiWrapper apiWrapper) {
        this.apiWrapper = apiWrapper;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T matchesMessage(Predicate<Request> requestMessage) {
        // Converts the predicate to a Hamcrest matcher and passes it to the Matcher overload, so
        // each rule ends up in the single place where the subclass stores conditions.
        return matchesMessage(PredicateMatcher.customMatcher(requestMessage));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T matchesHeader(String name, Predicate<String> predicate) {
        return matchesHeader(name, PredicateMatcher.customMatcher(predicate));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T matchesHeader(String name, String value) {
        // A String value means exact equality. For example, matchesHeader("Accept", "text/xml")
        // becomes matchesHeader("Accept", apiWrapper.isEqualTo("text/xml")).
        return matchesHeader(name, apiWrapper.isEqualTo(value));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T matchesHeaderField(Predicate<String> namePredicate) {
        return matchesHeaderField(PredicateMatcher.customMatcher(namePredicate));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T matchesHeaderField(String name) {
        return matchesHeaderField(apiWrapper.isEqualTo(name));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T matchesQuery(String queryParameterName, Predicate<String> queryParameterPredicate) {
        return matchesQuery(queryParameterName, PredicateMatcher.customMatcher(queryParameterPredicate));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T matchesQuery(String queryParameterName, String queryParameterValue) {
        return matchesQuery(queryParameterName, apiWrapper.isEqualTo(queryParameterValue));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T matchesBodyPayload(Predicate<HttpPayload> bodyPredicate) {
        return matchesBodyPayload(PredicateMatcher.customMatcher(bodyPredicate));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T matchesBody(Predicate<String> bodyPredicate) {
        return matchesBody(PredicateMatcher.customMatcher(bodyPredicate));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T matchesBody(String body) {
        // A plain body string is compared for equality through the same ApiWrapper matcher as the
        // other String overloads, not through a payload matcher.
        return matchesBody(apiWrapper.isEqualTo(body));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T matchesCookie(String cookieName, Predicate<String> cookieValuePredicate) {
        return matchesCookie(cookieName, PredicateMatcher.customMatcher(cookieValuePredicate));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T matchesCookie(String cookieName, String cookieValue) {
        return matchesCookie(cookieName, apiWrapper.isEqualTo(cookieValue));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T matchesAuthorization(String authorizationValue) {
        // Authorization is handled as an ordinary header. A String value goes through
        // matchesHeader(String, String), which in turn builds the equality matcher.
        return this.matchesHeader("Authorization", authorizationValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T matchesAuthorization(Matcher<String> authorizationValue) {
        return this.matchesHeader("Authorization", authorizationValue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T matchesAuthorization(Predicate<String> authorizationValuePredicate) {
        return this.matchesHeader("Authorization", PredicateMatcher.customMatcher(authorizationValuePredicate));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T matchesBasicAuthorization(Predicate<String> usernamePredicate, Predicate<String> passwordPredicate) {
        // The two predicates are wrapped separately, so the Matcher overload judges the username
        // and the password independently.
        return matchesBasicAuthorization(PredicateMatcher.customMatcher(usernamePredicate),
                PredicateMatcher.customMatcher(passwordPredicate));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T matchesBasicAuthorization(String username, String password) {
        return matchesBasicAuthorization(apiWrapper.isEqualTo(username), apiWrapper.isEqualTo(password));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T matchesPathParameter(String parameterName, Predicate<String> parameterValuePredicate) {
        return matchesPathParameter(parameterName, PredicateMatcher.customMatcher(parameterValuePredicate));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T matchesPathParameter(String parameterName, String parameterValue) {
        // Path parameters follow the same rule as queries and cookies: a String value becomes an
        // equality matcher before it reaches the Matcher overload.
        return matchesPathParameter(parameterName, apiWrapper.isEqualTo(parameterValue));
    }

    /**
     * Builds the request message matcher.
     *
     * @return the request matcher
     */
    RequestMessageMatcher buildMatcher() {
        // Package-private entry point that sibling builders call on a wrapped builder to obtain
        // its finished matcher.
        return buildMatcherInternal();
    }

    /**
     * Builds the request message matcher.
     *
     * @return the request matcher
     */
    protected abstract RequestMessageMatcher buildMatcherInternal();
}
