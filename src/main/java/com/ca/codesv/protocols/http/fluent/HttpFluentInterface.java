package com.ca.codesv.protocols.http.fluent;

import com.ca.codesv.api.StaticApiProvider;
import com.ca.codesv.api.VirtualServiceBuilder;
import com.ca.codesv.protocols.http.HttpConnection;

import org.hamcrest.Matcher;

/**
 * Fluent interface for building HTTP transactions and verifications.
 */
public final class HttpFluentInterface {

	/**
	 * Per-thread cache of the wrapper. It is valid only for the builder recorded in
	 * vsBuilderReference on the same thread.
	 */
	private static final  ThreadLocal<ApiWrapper> engineProviderReference =
			new ThreadLocal<ApiWrapper>();

	/**
	 * The builder that the cached wrapper was created for. It is used to detect when
	 * StaticApiProvider has switched to another builder.
	 */
	private static final  ThreadLocal<VirtualServiceBuilder> vsBuilderReference =
			new ThreadLocal<VirtualServiceBuilder>();

    /**
     * Static entry points only; never instantiated.
     */
    private HttpFluentInterface() {
    }

    /**
     * Builds a GET request to the given URL.
     *
     * @param url the URL to match
     * @return the transaction builder
     */
    public static AbstractHttpTransactionBuilder forGet(String url) {
        // Every entry point resolves the wrapper for the current builder. It throws
        // IllegalStateException when StaticApiProvider has no current builder.
        return getEngineProvider().createRequestBuilder("GET", url);
    }

    /**
     * Builds a POST request to the given URL.
     *
     * @param url the URL to match
     * @return the transaction builder
     */
    public static AbstractHttpTransactionBuilder forPost(String url) {
        return getEngineProvider().createRequestBuilder("POST", url);
    }

    /**
     * Builds a PUT request to the given URL.
     *
     * @param url the URL to match
     * @return the transaction builder
     */
    public static AbstractHttpTransactionBuilder forPut(String url) {
        return getEngineProvider().createRequestBuilder("PUT", url);
    }

    /**
     * Builds a DELETE request to the given URL.
     *
     * @param url the URL to match
     * @return the transaction builder
     */
    public static AbstractHttpTransactionBuilder forDelete(String url) {
        return getEngineProvider().createRequestBuilder("DELETE", url);
    }

    /**
     * Builds a HEAD request to the given URL.
     *
     * @param url the URL to match
     * @return the transaction builder
     */
    public static AbstractHttpTransactionBuilder forHead(String url) {
        return getEngineProvider().createRequestBuilder("HEAD", url);
    }

    /**
     * Builds an OPTIONS request to the given URL.
     *
     * @param url the URL to match
     * @return the transaction builder
     */
    public static AbstractHttpTransactionBuilder forOptions(String url) {
        return getEngineProvider().createRequestBuilder("OPTIONS", url);
    }

    /**
     * Builds an request of the given method to the given URL.
     *
     * @param method the request method
     * @param url    the URL to match
     * @return the transaction builder
     */
    public static AbstractHttpTransactionBuilder forHttpMethod(String method, String url) {
        // The method string is passed on exactly as given. No case normalization or validation is
        // done here.
        return getEngineProvider().createRequestBuilder(method, url);
    }

	/**
	 * This does not call getEngineProvider, so it works without an active virtual service builder.
	 */
	public static HttpConnection.HttpsConfigurationBuilder withSecureProtocol(String secureProtocol) {
		return HttpConnection.HttpsConfigurationBuilder.secureProtocol(secureProtocol);
	}

    /**
     * Builds an default response to the given URL.
     *
     * @param url the Url to match
     * @return the default response builder
     */
    public static HttpResponseBuilder forAnyRequest(String url) {
        return getEngineProvider().createDefaultResponseBuilder(url);
    }

    /**
     * Builds a response message with the given HTTP status code.
     *
     * @param statusCode response HTTP status code
     * @return the response builder
     */
    public static HttpResponseMessageBuilder aMessage(int statusCode) {
        return getEngineProvider().createResponseBuilder(statusCode);
    }

    /**
     * Builds the response message with HTTP 200 status code.
     *
     * @return the response builder
     */
    public static HttpResponseMessageBuilder okMessage() {
        // The named helpers are shortcuts for aMessage with a fixed code. For example, okMessage()
        // equals aMessage(200).
        return getEngineProvider().createResponseBuilder(200);
    }

    /**
     * Builds the response message with HTTP 404 status code.
     *
     * @return the response builder
     */
    public static HttpResponseMessageBuilder notFoundMessage() {
        return getEngineProvider().createResponseBuilder(404);
    }

    /**
     * Builds the response message with HTTP 403 status code.
     *
     * @return the response builder
     */
    public static HttpResponseMessageBuilder forbiddenMessage() {
        return getEngineProvider().createResponseBuilder(403);
    }

    /**
     * Builds the response message with HTTP 401 status code.
     *
     * @return the response builder
     */
    public static HttpResponseMessageBuilder unauthorizedMessage() {
        return getEngineProvider().createResponseBuilder(401);
    }

    /**
     * Builds the response message with HTTP 500 status code.
     *
     * @return the response builder
     */
    public static HttpResponseMessageBuilder serverErrorMessage() {
        return getEngineProvider().createResponseBuilder(500);
    }

    /**
     * Builds a request verification based on the given transaction reference.
     *
     * @param transactionReference transaction reference to verify
     * @return the request verification builder
     */
    public static AbstractHttpRequestVerificationBuilder verify(HttpTransactionReference transactionReference) {
        // The reference is passed on unchanged. Matching its method and path is left to the
        // wrapper.
        return getEngineProvider().createVerificationBuilder(transactionReference);
    }

    /**
     * Builds a GET request verification for the given URL.
     *
     * @param url the URL to match
     * @return the request verification builder
     */
    public static AbstractHttpRequestVerificationBuilder verifyGet(String url) {
        return getEngineProvider().createVerificationBuilder("GET", url);
    }

    /**
     * Builds a POST request verification for the given URL.
     *
     * @param url the URL to match
     * @return the request verification builder
     */
    public static AbstractHttpRequestVerificationBuilder verifyPost(String url) {
        return getEngineProvider().createVerificationBuilder("POST", url);
    }

    /**
     * Builds a PUT request verification for the given URL.
     *
     * @param url the URL to match
     * @return the request verification builder
     */
    public static AbstractHttpRequestVerificationBuilder verifyPut(String url) {
        return getEngineProvider().createVerificationBuilder("PUT", url);
    }

    /**
     * Builds a DELETE request verification for the given URL.
     *
     * @param url the URL to match
     * @return the request verification builder
     */
    public static AbstractHttpRequestVerificationBuilder verifyDelete(String url) {
        return getEngineProvider().createVerificationBuilder("DELETE", url);
    }

    /**
     * Builds a HEAD request verification for the given URL.
     *
     * @param url the URL to match
     * @return the request verification builder
     */
    public static AbstractHttpRequestVerificationBuilder verifyHead(String url) {
        return getEngineProvider().createVerificationBuilder("HEAD", url);
    }

    /**
     * Builds an OPTIONS request verification for the given URL.
     *
     * @param url the URL to match
     * @return the request verification builder
     */
    public static AbstractHttpRequestVerificationBuilder verifyOptions(String url) {
        return getEngineProvider().createVerificationBuilder("OPTIONS", url);
    }

    /**
     * Builds an request verification for the given method and URL.
     *
     * @param method the request method
     * @param url    the URL to match
     * @return the request verification builder
     */
    public static AbstractHttpRequestVerificationBuilder verifyHttpMethod(String method, String url) {
        return getEngineProvider().createVerificationBuilder(method, url);
    }

    /**
     * Creates a matcher that accepts an input only if it is equal to the given value.
     *
     * @param expectedValue the expected value
     * @return matcher
     */
    public static Matcher<String> isEqualTo(String expectedValue) {
        return getEngineProvider().isEqualTo(expectedValue);
    }

    /**
     * Creates a matcher that accepts an input only if it is equal (ignoring case) to the given value.
     *
     * @param expectedValue the expected value
     * @return matcher
     */
    public static Matcher<String> isEqualIgnoringCaseTo(String expectedValue) {
        return getEngineProvider().isEqualIgnoringCaseTo(expectedValue);
    }

    /**
     * Creates a matcher that accepts an input only if it contains the given value.
     *
     * @param expectedValue the expected value
     * @return matcher
     */
    public static Matcher<String> contains(String expectedValue) {
        return getEngineProvider().contains(expectedValue);
    }

    /**
     * Creates a matcher that accepts an input only if it matches the given regular expression.
     *
     * @param regex regular expression to match
     * @return matcher
     */
    public static Matcher<String> matchesRegex(String regex) {
        return getEngineProvider().matchesRegex(regex);
    }

    /**
     * Creates an accepting matcher based on a JSON path.
     *
     * @param path JSON path
     * @return the matcher
     */
    public static Matcher<HttpPayload> matchesJsonPath(String path) {
        return getEngineProvider().matchesJsonPath(path);
    }

    /**
     * Creates an accepting matcher based on a JSON path and a value matcher.
     *
     * @param path JSON path
     * @param matcher matcher to verify JSON value
     * @return the matcher
     */
    public static Matcher<HttpPayload> matchesJsonPath(String path, Matcher<?> matcher) {
        // The wildcard matcher goes to the wrapper's raw Matcher parameter, so any value type is
        // accepted here.
        return getEngineProvider().matchesJsonPath(path, matcher);
    }

    /**
     * Creates an accepting matcher based on a JSON path and a value to match.
     *
     * @param path JSON path
     * @param value value to match
     * @return the matcher
     */
    public static Matcher<HttpPayload> matchesJsonPath(String path, String value) {
        // A String value becomes an exact-equality matcher through isEqualTo, which itself
        // resolves the wrapper again. The same holds for matchesXPath with a String.
        return getEngineProvider().matchesJsonPath(path, isEqualTo(value));
    }

    /**
     * Creates an accepting matcher based on a XPath.
     *
     * @param path XPath
     * @return the matcher
     */
    public static Matcher<HttpPayload> matchesXPath(String path) {
        return getEngineProvider().matchesXPath(path);
    }

    /**
     * Creates an accepting matcher based on a XPath and a value matcher.
     *
     * @param path XPath
     * @param matcher matcher to verify XPath value
     * @return the matcher
     */
    public static Matcher<HttpPayload> matchesXPath(String path, Matcher<String> matcher) {
        return getEngineProvider().matchesXPath(path, matcher);
    }

    /**
     * Creates an accepting matcher based on a XPath and a value to match.
     *
     * @param path XPath
     * @param value value to match
     * @return the matcher
     */
    public static Matcher<HttpPayload> matchesXPath(String path, String value) {
        return getEngineProvider().matchesXPath(path, isEqualTo(value));
    }

    /**
     * Creates a matcher that accepts a JSON body only if it is equal to the given JSON body.
     *
     * @param jsonBody JSON body to comply with
     * @return the matcher
     */
    public static Matcher<HttpPayload> equalsToJson(String jsonBody) {
        return getEngineProvider().equalsToJson(jsonBody);
    }

    /**
     * Creates a matcher that accepts a XML body only if it is equal to the given XML body.
     *
     * @param xmlBody XML body to comply with
     * @return the matcher
     */
    public static Matcher<HttpPayload> equalsToXML(String xmlBody) {
        return getEngineProvider().equalsToXML(xmlBody);
    }

    /**
     * Creates an accepting matcher for the given number.
     *
     * @param number value
     * @return the matcher
     */
    public static Matcher<Integer> exactly(int number) {
        // Count matchers are meant for invoked. For example, moreThan(1) accepts two or more
        // calls, while exactly(1) accepts one only.
        return getEngineProvider().exactly(number);
    }

    /**
     * Creates an accepting matcher if the value is more than the given number.
     *
     * @param number value
     * @return the matcher
     */
    public static Matcher<Integer> moreThan(int number) {
        return getEngineProvider().moreThan(number);
    }

    /**
     * Creates an accepting matcher if the value is more than or equal to the given number.
     *
     * @param number value
     * @return the matcher
     */
    public static Matcher<Integer> moreThanOrEqualTo(int number) {
        return getEngineProvider().moreThanOrEqualTo(number);
    }

    /**
     * Creates an accepting matcher if the value is less than the given number.
     *
     * @param number value
     * @return the matcher
     */
    public static Matcher<Integer> lessThan(int number) {
        return getEngineProvider().lessThan(number);
    }

    /**
     * Creates an accepting matcher if the value is less than or equal to the given number.
     *
     * @param number value
     * @return the matcher
     */
    public static Matcher<Integer> lessThanOrEqualTo(int number) {
        return getEngineProvider().lessThanOrEqualTo(number);
    }


    private static ApiWrapper getEngineProvider() {
		// The active builder is read on every call, so a switch between builders is picked up
		// without any explicit reset.
		VirtualServiceBuilder currentVsBuilder = StaticApiProvider.getInstance().getApiInstance();
		if (currentVsBuilder == null) {
			throw new IllegalStateException("You must use VirtualServerRule first");
		}
		VirtualServiceBuilder vsBuilder = vsBuilderReference.get();
		// Builders are compared by identity, not equals. A different instance, even an equal one,
		// discards the cached wrapper, so a wrapper is never reused across builders.
		if (vsBuilder == null || !(currentVsBuilder == vsBuilder)) {
			// The new builder is recorded first and the stale wrapper is then dropped, so the
			// lookup below creates a fresh wrapper for it.
			vsBuilderReference.set(currentVsBuilder);
			engineProviderReference.remove();
		}
    	// The wrapper is created lazily, at most once per thread per builder. Two threads using
    	// the same builder each get their own wrapper.
    	ApiWrapper result = engineProviderReference.get();
		if ( result == null) {
			// The ServiceLoader lookup runs only on a cache miss. It throws
			// ServiceConfigurationError when no factory is registered.
			ApiWrapperFactory engineProviderFactory = ApiWrapperFactoryProvider.provide();
			result = engineProviderFactory.create(currentVsBuilder);
			engineProviderReference.set(result);
		}
		return result;
	}

}
