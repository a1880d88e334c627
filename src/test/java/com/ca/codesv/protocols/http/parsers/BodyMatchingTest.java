/*
 * Registers several POST transactions on one URL that differ only in their body matcher, then
 * checks that each posted body reaches the intended response. Other tests build Request objects
 * directly and run the matchers without a server, to check charset decoding from Content-Type and
 * that a failed match does not affect the next request. The post helper sends an optional
 * text/plain body and turns non-200 answers into "status body" strings.
 */
package com.ca.codesv.protocols.http.parsers;

import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.equalsToJson;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.equalsToXML;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.forPost;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.matchesJsonPath;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.matchesXPath;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.okMessage;
import static org.hamcrest.CoreMatchers.equalTo;
import static org.hamcrest.CoreMatchers.not;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.codesv.engine.junit4.VirtualServerRule;
import com.ca.codesv.protocols.http.fluent.HttpPayload;
import com.ca.codesv.protocols.http.fluent.impl.HttpRequestMessageMatcher;
import com.ca.codesv.protocols.http.matchers.HttpMatchers;
import com.ca.codesv.protocols.http.matchers.JsonLoadingMatcher;
import com.ca.codesv.protocols.http.matchers.MultipartContainsMatcher;
import com.ca.codesv.protocols.http.matchers.PlainTextLoadingMatcher;
import com.ca.codesv.sdk.Request;
import com.jayway.jsonpath.matchers.JsonPathMatchers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.hamcrest.Matcher;
import org.junit.Rule;
import org.junit.Test;

/**
 * Body matching: the payload matchers select among transactions of one URL, and the parsing
 * under them (format found from the bytes, charset from Content-Type) decides match or mismatch.
 */
public class BodyMatchingTest {

    /**
     * Every transaction in the first test shares this URL, so only the body matchers can tell them
     * apart.
     */
    private static final String URL_ORDERS = "http://parsers.test:8092/orders";

    /**
     * Transactions registered in a test are served by the server this rule manages.
     */
    @Rule
    public VirtualServerRule vs = new VirtualServerRule();

    @Test
    public void bodyMatchersSelectTheTransaction() throws Exception {
        // Each transaction returns a distinct body, so the response text shows which matcher
        // selected the request.
        forPost(URL_ORDERS).matchesBodyPayload(matchesJsonPath("$.kind", "json")).doReturn(okMessage().withStringBody("json path"));
        forPost(URL_ORDERS).matchesBodyPayload(equalsToJson("{\"kind\":\"whole\"}")).doReturn(okMessage().withStringBody("json equal"));
        forPost(URL_ORDERS).matchesBodyPayload(matchesXPath("/order/kind", "xpath")).doReturn(okMessage().withStringBody("xpath"));
        forPost(URL_ORDERS).matchesBodyPayload(equalsToXML("<order><kind>xml</kind></order>")).doReturn(okMessage().withStringBody("xml equal"));
        forPost(URL_ORDERS).matchesBody("plain words").doReturn(okMessage().withStringBody("text"));
        // Matches only when the request has no body; post("") below sends none.
        forPost(URL_ORDERS).absentBodyPayload().doReturn(okMessage().withStringBody("empty"));

        assertEquals("json path", post("{\"kind\": \"json\"}"));
        // The extra field does not stop the equalsToJson transaction from matching. The JSON path
        // transaction is not chosen, because kind is "whole".
        assertEquals("json equal", post("{\"extra\": 1, \"kind\": \"whole\"}"));
        assertEquals("xpath", post("<order><kind>xpath</kind></order>"));
        assertEquals("xml equal", post("<order><kind>xml</kind></order>"));
        assertEquals("text", post("plain words"));
        // The empty string makes post skip both the body and the Content-Type header.
        assertEquals("empty", post(""));
        // A text body against the JSON and XML matchers is a mismatch, not an error.
        assertEquals("404 Not found.", post("other words"));
    }

    @Test
    public void bodyIsDecodedWithTheContentTypeCharset() {
        // Builds the matcher over a Request directly, so no server is involved in these checks.
        Matcher<Request> name = HttpMatchers.hasJsonPath("$.name", equalTo("Zoë"));
        // Java's UTF_16 encoder writes a byte-order mark followed by big-endian units. Read as
        // UTF-8, these bytes do not give back the JSON.
        byte[] utf16 = "{\"name\":\"Zoë\"}".getBytes(StandardCharsets.UTF_16);

        assertTrue(name.matches(request(utf16, "application/json; charset=UTF-16")));
        // The parameter name is matched regardless of case, and a quoted charset value is
        // accepted.
        assertTrue(name.matches(request(utf16, "application/json;Charset=\"utf-16\"")));
        // Bytes that do not decode in the named charset, or an unknown charset: no match.
        assertFalse(name.matches(request(utf16, "application/json; charset=UTF-8")));
        assertFalse(name.matches(request(utf16, "application/json; charset=no-such")));
    }

    @Test
    public void failedPayloadMatchLeavesNoStateForTheNextRequest() {
        // The text matcher rejects exactly "hello", and the JSON matcher needs an "a" member. A
        // request passes only if it meets both of the conditions tested below.
        List<Matcher<HttpPayload>> payloadMatchers = Arrays.asList(
                new PlainTextLoadingMatcher(not(equalTo("hello"))),
                new JsonLoadingMatcher(JsonPathMatchers.hasJsonPath("$.a")));
        // The matcher is built with no other request matchers, so only the payload matchers
        // decide.
        HttpRequestMessageMatcher matcher = new HttpRequestMessageMatcher(Collections.emptyList(), payloadMatchers, null);

        // The body "hello" fails the text matcher. The next request must be judged on its own body
        // despite this failure.
        assertFalse(matcher.matches(request("hello".getBytes(StandardCharsets.UTF_8), "text/plain")));
        // The body is valid JSON, has "a", and is not "hello", so both matchers accept it.
        assertTrue(matcher.matches(request("{\"a\":1}".getBytes(StandardCharsets.UTF_8), "application/json")));
        // Not JSON although it starts like it: handled as text.
        assertFalse(matcher.matches(request("{a".getBytes(StandardCharsets.UTF_8), "application/json")));
    }

    @Test
    public void xmlComparingMatcherMissesOtherPayloads() {
        // The string holds XML, so matching compares XML payloads.
        HttpRequestMessageMatcher matcher = new HttpRequestMessageMatcher(new MultipartContainsMatcher("<a>1</a>"));

        assertTrue(matcher.matches(request("<a>1</a>".getBytes(StandardCharsets.UTF_8), "application/xml")));
        // A JSON body is a miss for the XML comparison rather than an error.
        assertFalse(matcher.matches(request("{\"a\":1}".getBytes(StandardCharsets.UTF_8), "application/json")));
    }

    /**
     * Builds a POST with only an operation line, a Content-Type and body bytes, which is all that
     * the matchers above read.
     */
    private static Request request(byte[] body, String contentType) {
        Request request = new Request();
        request.setOperation("POST /orders");
        request.getMeta().put("Content-Type", contentType);
        request.setBody(body);
        return request;
    }

    /**
     * Returns the body text for 200. For any other status it returns "status body", for example
     * "404 Not found.".
     */
    private static String post(String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(URL_ORDERS).openConnection();
        connection.setRequestMethod("POST");
        // An empty body sends no body and no Content-Type header, so the request reaches the
        // matcher as having no body.
        if (!body.isEmpty()) {
            // Without a Content-Type the client sends a form type, whose body the server reads as parameters.
            connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        // For statuses of 400 and above, HttpURLConnection's getInputStream throws, so the error
        // stream holds the body instead.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return status == 200 ? text : status + " " + text;
        }
    }
}
