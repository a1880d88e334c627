/*
 * Static factories for request matchers. Body checks wrap a payload-level matcher (XPath, XML
 * equality, JsonPath, JSON equality or plain text) in HttpRequestMessageMatcher, which applies it
 * to a Request; method and path return operation-line matchers that work on the Request directly.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.protocols.http.fluent.impl.HttpRequestMessageMatcher;
import com.ca.codesv.sdk.Request;
import com.jayway.jsonpath.matchers.JsonPathMatchers;

import javax.xml.namespace.NamespaceContext;

import org.hamcrest.CoreMatchers;
import org.hamcrest.Matcher;
import org.hamcrest.core.IsNot;
import org.hamcrest.xml.HasXPath;

public class HttpMatchers {

    /**
     * Prefixes in xpath are resolved through namespaceContext, and valueMatcher then tests the
     * selected text.
     */
    public static Matcher<Request> hasXPath(String xpath, NamespaceContext namespaceContext, Matcher<String> valueMatcher) {
        return new HttpRequestMessageMatcher(new XmlLoadingMatcher(HasXPath.hasXPath(xpath,namespaceContext,valueMatcher)));
    }
    public static Matcher<Request> hasXPath(String xpath) {
        return new HttpRequestMessageMatcher(new XmlLoadingMatcher(HasXPath.hasXPath(xpath)));
    }
    public static Matcher<Request> hasXPath(String xpath, Matcher<String> valueMatcher) {
        return new HttpRequestMessageMatcher(new XmlLoadingMatcher(HasXPath.hasXPath(xpath, valueMatcher)));
    }
    public static Matcher<Request> equalsToXML(String expected) {
        return new HttpRequestMessageMatcher(new XmlEqualsMatcher(expected));
    }
    /**
     * Checks only that the path exists; the overload with valueMatcher also tests the value found
     * there.
     */
    public static Matcher<Request> hasJsonPath(String jsonPath) {
        return new HttpRequestMessageMatcher(new JsonLoadingMatcher(JsonPathMatchers.hasJsonPath(jsonPath)));
    }
    public static Matcher<Request> hasJsonPath(String jsonPath, Matcher<?> valueMatcher) {
        return new HttpRequestMessageMatcher(new JsonLoadingMatcher(JsonPathMatchers.hasJsonPath(jsonPath, valueMatcher)));
    }
    public static Matcher<Request> equalsToJson(String expected) {
        return new HttpRequestMessageMatcher(new JsonEqualsMatcher(expected));
    }
    /**
     * Matches whenever the body text is non-null, so an empty string still counts as a body.
     */
    public static Matcher<Request> hasBody() {
        return new HttpRequestMessageMatcher(new PlainTextLoadingMatcher(IsNot.not(CoreMatchers.nullValue(String.class))));
    }
    public static Matcher<Request> hasBody(Matcher<String> valueMatcher) {
        return new HttpRequestMessageMatcher(new PlainTextLoadingMatcher(valueMatcher));
    }

    /**
     * Returns the concrete type rather than Matcher<Request>, and is not wrapped in
     * HttpRequestMessageMatcher.
     */
    public static HttpOperationLoadingMatcher method(Matcher<String> valueMatcher) {
        return new HttpOperationLoadingMatcher(valueMatcher);
    }

    public static HttpPathLoadingMatcher path(Matcher<String> valueMatcher) {
        return new HttpPathLoadingMatcher(valueMatcher);
    }
}
