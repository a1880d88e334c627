/*
 * Collects Hamcrest matchers that describe an expected HTTP request and hands them to an
 * HttpRequestMessageMatcher. The constructor always seeds one matcher for the method and one for
 * the path, and each fluent call appends one more matcher and returns the same builder. Matchers
 * go into one of two lists: those tested against the whole Request, and payload matchers tested
 * against the parsed body, which the built matcher runs only after every request-level matcher has
 * passed. An optional request parser is stored and passed on unchanged when buildMatcherInternal
 * hands off the collected state.
 */
package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.api.matchers.GenericMatchers;
import com.ca.codesv.protocols.http.fluent.AbstractHttpRequestMessageBuilder;
import com.ca.codesv.protocols.http.fluent.ApiWrapper;
import com.ca.codesv.protocols.http.fluent.HttpPayload;
import com.ca.codesv.protocols.http.fluent.RequestMessageMatcher;
import com.ca.codesv.protocols.http.matchers.BasicAuthMatcher;
import com.ca.codesv.protocols.http.matchers.BodyAbsenceMatcher;
import com.ca.codesv.protocols.http.matchers.CookieMatcher;
import com.ca.codesv.protocols.http.matchers.FileLoadingMatcher;
import com.ca.codesv.protocols.http.matchers.HttpMatchers;
import com.ca.codesv.protocols.http.matchers.PlainTextLoadingMatcher;
import com.ca.codesv.protocols.http.matchers.UrlParameterLoadingMatcher;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.hamcrest.Matcher;
import org.hamcrest.Matchers;

public class HttpRequestMessageBuilderImpl extends AbstractHttpRequestMessageBuilder<AbstractHttpRequestMessageBuilder> {

    /**
     * Absence checks go into the request-level list, so they are evaluated before any body parsing
     * happens.
     */
    @Override
    public AbstractHttpRequestMessageBuilder absentHeader(String name) {
        matchers.add(GenericMatchers.absentHeader(name));
        return this;
    }

    @Override
    public AbstractHttpRequestMessageBuilder absentQuery(String name) {
        matchers.add(GenericMatchers.absentArgumentEntry(name));
        return this;
    }

    @Override
    public AbstractHttpRequestMessageBuilder absentCookie(String name) {
        matchers.add(GenericMatchers.absentCookie(name));
        return this;
    }

    /**
     * Request-level matchers in insertion order; the first two are always the method and path
     * matchers added by the constructor.
     */
    private final List<Matcher> matchers = new ArrayList<>();
    /**
     * Matchers run against the HttpPayload parsed from the body, never against the raw Request.
     */
    private final List<Matcher<HttpPayload>> payloadMatchers = new ArrayList<>();

    /**
     * Null means no parser was set; the verification and transaction builders attach it only when
     * it is non-null.
     */
    private Consumer<Request> parser = null;

    protected HttpRequestMessageBuilderImpl(ApiWrapper wrapper, String method, String path) {
        super(wrapper);
        // The method is compared with String equality, so "GET" and "get" are different methods.
        matchers.add(HttpMatchers.method(Matchers.equalTo(method)));
        if (path != null && path.contains("*")) {
            matchers.add(HttpMatchers.path(Matchers.startsWith(path.substring(0, path.indexOf("*")))));
        } else {
            // A path with a braced segment of letters, digits, '_' or '-', such as "/users/{id}",
            // is matched by UrlParameterLoadingMatcher, which also stores the segment values as
            // attributes for matchesPathParameter.
            if (Pattern.matches(".*\\{([a-zA-Z0-9_\\-]*)\\}.*", path)) {
                matchers.add(new UrlParameterLoadingMatcher(path));
            } else {
                matchers.add(HttpMatchers.path(Matchers.equalTo(path)));
            }
        }

    }

    @Override
    public HttpRequestMessageBuilderImpl usingRequestParser(Consumer<Request> parser) {
        // Only the most recently set parser is kept.
        this.parser = parser;
        return this;
    }

    @Override
    public HttpRequestMessageBuilderImpl matchesMessage(Matcher<Request> customMatcher) {
        matchers.add(customMatcher);
        return this;
    }

    @Override
    public HttpRequestMessageBuilderImpl matchesHeader(String headerName, Matcher<String> headerValue) {
        matchers.add(GenericMatchers.hasMetaEntry(headerName, headerValue));
        return this;
    }

    @Override
    public AbstractHttpRequestMessageBuilder matchesHeaderFromFile(String fileName, String headerName) {
        // This file matcher goes into the request-level list with the header name to check.
        matchers.add(new FileLoadingMatcher(fileName, headerName));
        return this;
    }

    @Override
    public HttpRequestMessageBuilderImpl matchesHeaderField(Matcher<String> nameMatcher) {
        // Only header names are tested here; values are not checked.
        matchers.add(GenericMatchers.hasMeta(nameMatcher));
        return this;

    }

    @Override
    public HttpRequestMessageBuilderImpl matchesQuery(String queryParamName, Matcher<String> queryParamValue) {
        matchers.add(GenericMatchers.hasArgumentEntry(queryParamName, queryParamValue));
        return this;
    }

    @Override
    public HttpRequestMessageBuilderImpl matchesBodyPayload(Matcher<HttpPayload> bodyPayloadMatcher) {
        payloadMatchers.add(bodyPayloadMatcher);
        return this;
    }

    @Override
    public HttpRequestMessageBuilderImpl matchesBody(Matcher<String> bodyMatcher) {
        // The string matcher is wrapped so that it runs against the parsed payload's text rather
        // than against the Request.
        payloadMatchers.add(new PlainTextLoadingMatcher(bodyMatcher));
        return this;
    }

    @Override
    public AbstractHttpRequestMessageBuilder absentBodyPayload() {
        payloadMatchers.add(new BodyAbsenceMatcher());
        return this;
    }

    @Override
    public AbstractHttpRequestMessageBuilder matchesBodyFromFile(String fileName) {
        // A null header name makes the file matcher check the body; it sits in the request-level
        // list, so it sees the whole Request, not the parsed payload.
        matchers.add(new FileLoadingMatcher(fileName, null));
        return this;
    }

    @Override
    public HttpRequestMessageBuilderImpl matchesCookie(String cookieName, Matcher<String> cookieValue) {
        // Cookies are matched inside the "Cookie" header value by CookieMatcher.
        matchers.add(GenericMatchers.hasMetaEntry("Cookie", new CookieMatcher(cookieName, cookieValue)));
        return this;
    }

    @Override
    public HttpRequestMessageBuilderImpl matchesBasicAuthorization(Matcher<String> user, Matcher<String> password) {
        // Basic credentials are matched inside the "Authorization" header value.
        matchers.add(GenericMatchers.hasMetaEntry("Authorization", new BasicAuthMatcher(user, password)));
        return this;
    }

    @Override
    public HttpRequestMessageBuilderImpl matchesPathParameter(String parameterName,
                                                              Matcher<String> parameterValueMatcher) {
        // UrlParameterLoadingMatcher stores each {name} segment of the path in the attributes.
        matchers.add(GenericMatchers.hasAttributeEntry(parameterName, parameterValueMatcher));
        return this;
    }

    @Override
    protected RequestMessageMatcher buildMatcherInternal() {
        // The matcher copies both lists with addAll, so builder calls made after this point do not
        // change the built matcher.
        return new HttpRequestMessageMatcher(matchers, payloadMatchers, parser);
    }

}
