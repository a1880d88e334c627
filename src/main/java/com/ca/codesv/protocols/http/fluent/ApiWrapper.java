package com.ca.codesv.protocols.http.fluent;

import com.ca.codesv.protocols.http.HttpConnection;

import org.hamcrest.Matcher;

/**
 * HTTP fluent API engine provider.
 */
public interface ApiWrapper {
    /**
     * Creates a request builder for the given method and path.
     *
     * @param method request method
     * @param path   request path
     * @return the request builder
     */
    AbstractHttpTransactionBuilder createRequestBuilder(String method, String path);

    /**
     * Creates a request builder for the given method and path.
     *
     * @param method                       request method
     * @param path                         request path
     * @param httpsConfigurationBuilder    HTTPS configuration
     * @return the request builder
     */
    AbstractHttpTransactionBuilder createRequestBuilder(String method, String path,
            HttpConnection.HttpsConfigurationBuilder httpsConfigurationBuilder);

    /**
     * Creates a default response builder.
     *
     * @param path request matcher
     * @return the response builder
     */
    HttpResponseBuilder createDefaultResponseBuilder(String path);

    /**
     * Creates a response message builder.
     *
     * @param statusCode response HTTP status code
     * @return the response message builder
     */
    HttpResponseMessageBuilder createResponseBuilder(int statusCode);

    /**
     * Creates a request verification builder based on the given transaction reference.
     *
     * @param transactionReference transaction reference to verify
     * @return the verification builder
     */
    AbstractHttpRequestVerificationBuilder createVerificationBuilder(HttpTransactionReference transactionReference);

    /**
     * Creates a request verification builder based on the given method and path.
     *
     * @param method the request method
     * @param path   the request path
     * @return the verification builder
     */
    AbstractHttpRequestVerificationBuilder createVerificationBuilder(String method, String path);

    /**
     * Creates a matcher that accepts a value only if it is equal to the given value.
     *
     * @param value the expected value
     * @return matcher
     */
    Matcher<String> isEqualTo(String value);

    /**
     * Creates a matcher that accepts a value only if it is equal (ignoring case) to the given value.
     *
     * @param value the expected value
     * @return matcher
     */
    Matcher<String> isEqualIgnoringCaseTo(String value);

    /**
     * Creates a matcher that accepts a value only if it contains the given value.
     *
     * @param value the expected value
     * @return matcher
     */
    Matcher<String> contains(String value);

    /**
     * Creates a matcher that accepts a value only if it matches the given regular expression.
     *
     * @param regex regular expression to match
     * @return matcher
     */
    Matcher<String> matchesRegex(String regex);

    /**
     * Creates an accepting matcher based on a JSON path.
     *
     * @param path JSON path
     * @return the matcher
     */
    Matcher<HttpPayload> matchesJsonPath(String path);

    /**
     * Creates an accepting matcher based on a JSON path and a value matcher.
     *
     * @param path         JSON path
     * @param valueMatcher matcher to verify JSON value
     * @return the matcher
     */
    Matcher<HttpPayload> matchesJsonPath(String path, Matcher valueMatcher);

    /**
     * Creates an accepting matcher based on a XPath.
     *
     * @param path XPath
     * @return the matcher
     */
    Matcher<HttpPayload> matchesXPath(String path);

    /**
     * Creates an accepting matcher based on a XPath and a value matcher.
     *
     * @param path         XPath
     * @param valueMatcher matcher to verify XPath value
     * @return the matcher
     */
    Matcher<HttpPayload> matchesXPath(String path, Matcher<String> valueMatcher);

    /**
     * Creates a matcher that accepts a XML body only if it is equal to the given XML body.
     *
     * @param xmlBody xml body to comply with
     * @return matcher
     */
    Matcher<HttpPayload> equalsToXML(String xmlBody);

    /**
     * Creates a matcher that accepts a JSON body only if it is equal to the given JSON body.
     *
     * @param jsonBody json body to comply with
     * @return matcher
     */
    Matcher<HttpPayload> equalsToJson(String jsonBody);

    /**
     * Creates an accepting matcher for the given number.
     *
     * @param number value
     * @return the matcher
     */
    Matcher<Integer> exactly(int number);

    /**
     * Creates an accepting matcher if the value is more than the given number.
     *
     * @param number value
     * @return the matcher
     */
    Matcher<Integer> moreThan(int number);

    /**
     * Creates an accepting matcher if the value is more than or equal to the given number.
     *
     * @param number value
     * @return the matcher
     */
    Matcher<Integer> moreThanOrEqualTo(int number);

    /**
     * Creates an accepting matcher if the value is less than the given number.
     *
     * @param number value
     * @return the matcher
     */
    Matcher<Integer> lessThan(int number);

    /**
     * Creates an accepting matcher if the value is less than or equal to the given number.
     *
     * @param number value
     * @return the matcher
     */
    Matcher<Integer> lessThanOrEqualTo(int number);
}
