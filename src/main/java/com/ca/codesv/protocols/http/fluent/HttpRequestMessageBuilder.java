package com.ca.codesv.protocols.http.fluent;

import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Consumer;
import com.ca.codesv.sdk.function.Predicate;

import org.hamcrest.Matcher;

/**
 * Conditions on an HTTP request. Every condition added must hold for a request to match.
 *
 * @param <T> builder type returned for chaining
 */
public interface HttpRequestMessageBuilder<T extends HttpRequestMessageBuilder> {
    /**
     * Runs the given parser on a copy of each request before it is matched.
     *
     * @param parser request parser
     * @return this builder
     */
    T usingRequestParser(Consumer<Request> parser);

    /**
     * Adds a condition on the whole request.
     *
     * @param requestMessage request matcher
     * @return this builder
     */
    T matchesMessage(Matcher<Request> requestMessage);

    /**
     * Adds a condition on the whole request.
     *
     * @param requestMessage request predicate
     * @return this builder
     */
    T matchesMessage(Predicate<Request> requestMessage);

    /**
     * Adds a condition on a header value.
     *
     * @param name    header name
     * @param matcher header value matcher
     * @return this builder
     */
    T matchesHeader(String name, Matcher<String> matcher);

    /**
     * Adds a condition on a header value.
     *
     * @param name      header name
     * @param predicate header value predicate
     * @return this builder
     */
    T matchesHeader(String name, Predicate<String> predicate);

    /**
     * Adds a condition that a header equals the given value.
     *
     * @param name  header name
     * @param value expected header value
     * @return this builder
     */
    T matchesHeader(String name, String value);

    /**
     * Adds a condition that the request has no header of the given name.
     *
     * @param name header name
     * @return this builder
     */
    T absentHeader(String name);

    /**
     * Adds a condition that the request has a header whose name matches.
     *
     * @param nameMatcher header name matcher
     * @return this builder
     */
    T matchesHeaderField(Matcher<String> nameMatcher);

    /**
     * Adds a condition that the request has a header whose name matches.
     *
     * @param namePredicate header name predicate
     * @return this builder
     */
    T matchesHeaderField(Predicate<String> namePredicate);

    /**
     * Adds a condition that the request has a header of the given name.
     *
     * @param name header name
     * @return this builder
     */
    T matchesHeaderField(String name);

    /**
     * Adds a condition that a header equals the one of a request file.
     *
     * @param filePath   request file
     * @param headerName header name
     * @return this builder
     */
    T matchesHeaderFromFile(String filePath, String headerName);

    /**
     * Adds a condition on a query parameter.
     *
     * @param queryParameterName    query parameter name
     * @param queryParameterMatcher query parameter value matcher
     * @return this builder
     */
    T matchesQuery(String queryParameterName, Matcher<String> queryParameterMatcher);

    /**
     * Adds a condition on a query parameter.
     *
     * @param queryParameterName      query parameter name
     * @param queryParameterPredicate query parameter value predicate
     * @return this builder
     */
    T matchesQuery(String queryParameterName, Predicate<String> queryParameterPredicate);

    /**
     * Adds a condition that a query parameter equals the given value.
     *
     * @param queryParameterName  query parameter name
     * @param queryParameterValue expected value
     * @return this builder
     */
    T matchesQuery(String queryParameterName, String queryParameterValue);

    /**
     * Adds a condition that the request has no query parameter of the given name.
     *
     * @param name query parameter name
     * @return this builder
     */
    T absentQuery(String name);

    /**
     * Adds a condition on the parsed body.
     *
     * @param bodyMatcher payload matcher
     * @return this builder
     */
    T matchesBodyPayload(Matcher<HttpPayload> bodyMatcher);

    /**
     * Adds a condition on the parsed body.
     *
     * @param bodyPredicate payload predicate
     * @return this builder
     */
    T matchesBodyPayload(Predicate<HttpPayload> bodyPredicate);

    /**
     * Adds a condition that the request has no body.
     *
     * @return this builder
     */
    T absentBodyPayload();

    /**
     * Adds a condition on the body text.
     *
     * @param bodyMatcher body text matcher
     * @return this builder
     */
    T matchesBody(Matcher<String> bodyMatcher);

    /**
     * Adds a condition on the body text.
     *
     * @param bodyPredicate body text predicate
     * @return this builder
     */
    T matchesBody(Predicate<String> bodyPredicate);

    /**
     * Adds a condition that the body text equals the given text.
     *
     * @param body expected body
     * @return this builder
     */
    T matchesBody(String body);

    /**
     * Adds a condition that the body equals the one of a request file.
     *
     * @param filePath request file
     * @return this builder
     */
    T matchesBodyFromFile(String filePath);

    /**
     * Adds a condition on a cookie value.
     *
     * @param cookieName         cookie name
     * @param cookieValueMatcher cookie value matcher
     * @return this builder
     */
    T matchesCookie(String cookieName, Matcher<String> cookieValueMatcher);

    /**
     * Adds a condition on a cookie value.
     *
     * @param cookieName           cookie name
     * @param cookieValuePredicate cookie value predicate
     * @return this builder
     */
    T matchesCookie(String cookieName, Predicate<String> cookieValuePredicate);

    /**
     * Adds a condition that a cookie equals the given value.
     *
     * @param cookieName  cookie name
     * @param cookieValue expected cookie value
     * @return this builder
     */
    T matchesCookie(String cookieName, String cookieValue);

    /**
     * Adds a condition that the request has no cookie of the given name.
     *
     * @param name cookie name
     * @return this builder
     */
    T absentCookie(String name);

    /**
     * Adds a condition that the Authorization header equals the given value.
     *
     * @param authorizationValue expected Authorization value
     * @return this builder
     */
    T matchesAuthorization(String authorizationValue);

    /**
     * Adds a condition on the Authorization header.
     *
     * @param authorizationValue Authorization value matcher
     * @return this builder
     */
    T matchesAuthorization(Matcher<String> authorizationValue);

    /**
     * Adds a condition on the Authorization header.
     *
     * @param authorizationValuePredicate Authorization value predicate
     * @return this builder
     */
    T matchesAuthorization(Predicate<String> authorizationValuePredicate);

    /**
     * Adds a condition on the credentials of a Basic Authorization header.
     *
     * @param usernameMatcher user name matcher
     * @param passwordMatcher password matcher
     * @return this builder
     */
    T matchesBasicAuthorization(Matcher<String> usernameMatcher, Matcher<String> passwordMatcher);

    /**
     * Adds a condition on the credentials of a Basic Authorization header.
     *
     * @param usernamePredicate user name predicate
     * @param passwordPredicate password predicate
     * @return this builder
     */
    T matchesBasicAuthorization(Predicate<String> usernamePredicate, Predicate<String> passwordPredicate);

    /**
     * Adds a condition that a Basic Authorization header carries the given credentials.
     *
     * @param username expected user name
     * @param password expected password
     * @return this builder
     */
    T matchesBasicAuthorization(String username, String password);

    /**
     * Adds a condition on a path parameter, a {@code {name}} segment of the path.
     *
     * @param parameterName    path parameter name
     * @param parameterMatcher path parameter value matcher
     * @return this builder
     */
    T matchesPathParameter(String parameterName, Matcher<String> parameterMatcher);

    /**
     * Adds a condition on a path parameter, a {@code {name}} segment of the path.
     *
     * @param parameterName           path parameter name
     * @param parameterValuePredicate path parameter value predicate
     * @return this builder
     */
    T matchesPathParameter(String parameterName, Predicate<String> parameterValuePredicate);

    /**
     * Adds a condition that a path parameter, a {@code {name}} segment of the path, equals the given value.
     *
     * @param parameterName  path parameter name
     * @param parameterValue expected value
     * @return this builder
     */
    T matchesPathParameter(String parameterName, String parameterValue);
}
