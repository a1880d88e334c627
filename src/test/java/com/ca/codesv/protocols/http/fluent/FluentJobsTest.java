/*
 * Exercises the fluent HTTP DSL the way a test author would: transactions are declared with static
 * builders inside the rule's virtual server, and plain HttpURLConnection calls go to them through
 * call and open. The tests cover serving per method, choosing among transactions with header,
 * query, cookie, authorization, path, predicate and body matchers, and shaping responses with
 * delay, gzip and magic strings. They also cover a catch-all transaction for a host and counting
 * invocations with verify. call flattens each answer to "status body" so an expected outcome fits
 * in one string.
 */
package com.ca.codesv.protocols.http.fluent;

import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.aMessage;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.contains;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.equalsToJson;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.forAnyRequest;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.forDelete;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.forGet;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.forPost;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.forPut;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.lessThan;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.matchesJsonPath;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.matchesXPath;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.moreThan;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.okMessage;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.verify;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.verifyGet;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ca.codesv.engine.junit4.VirtualServerRule;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.LocalDate;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;

/**
 * The jobs of the fluent HTTP API, as a test writer uses them: declared with the static DSL,
 * called with a plain {@link HttpURLConnection}.
 */
public class FluentJobsTest {

    /**
     * Shared by most declarations and calls; the default test uses its own host so its catch-all
     * transaction cannot catch these requests.
     */
    private static final String BASE = "http://fluent.test:8080";

    @Rule
    public VirtualServerRule vs = new VirtualServerRule();

    @Test
    public void servesDeclaredResponses() throws Exception {
        // The four declarations share one path and differ only in method, so the method alone
        // picks the response.
        forGet(BASE + "/items").doReturn(okMessage().withHeader("X-Shop", "fluent").withJsonBody("{\"items\":1}"));
        forPost(BASE + "/items").doReturn(aMessage(201).withXmlBody("<ok/>"));
        forPut(BASE + "/items").doReturn(okMessage().withStringBody("put"));
        forDelete(BASE + "/items").doReturn(aMessage(202).withBody(new byte[] {1, 2, 3}));

        HttpURLConnection get = open("GET", BASE + "/items", null);
        assertEquals(200, get.getResponseCode());
        assertEquals("fluent", get.getHeaderField("X-Shop"));
        // withJsonBody sets the content type that this line reads back.
        assertEquals("application/json", get.getContentType());
        assertEquals("{\"items\":1}", new String(get.getInputStream().readAllBytes(), UTF_8));
        assertEquals("201 <ok/>", call("POST", BASE + "/items", "x"));
        assertEquals("200 put", call("PUT", BASE + "/items", "x"));
        HttpURLConnection delete = open("DELETE", BASE + "/items", null);
        assertEquals(202, delete.getResponseCode());
        assertArrayEquals(new byte[] {1, 2, 3}, delete.getInputStream().readAllBytes());
    }

    @Test
    public void matchersSelectTransactions() throws Exception {
        // The three /m transactions each need one different detail, and each request below
        // provides exactly one of them.
        forGet(BASE + "/m").matchesHeader("X-Kind", "a").doReturn(okMessage().withStringBody("header"));
        forGet(BASE + "/m").matchesQuery("q", contains("b")).doReturn(okMessage().withStringBody("query"));
        forGet(BASE + "/m").matchesCookie("c", "d").doReturn(okMessage().withStringBody("cookie"));
        forGet(BASE + "/auth").matchesBasicAuthorization("u", "p").doReturn(okMessage().withStringBody("basic"));
        forGet(BASE + "/auth").matchesAuthorization("Token t").doReturn(okMessage().withStringBody("token"));
        forGet(BASE + "/auth").matchesBasicAuthorization("v", "p:q").doReturn(okMessage().withStringBody("colon"));
        forGet(BASE + "/auth").matchesBasicAuthorization("w", "").doReturn(okMessage().withStringBody("no password"));
        forGet(BASE + "/absent").absentHeader("X-Kind").doReturn(okMessage().withStringBody("no header"));
        forGet(BASE + "/users/{id}").matchesPathParameter("id", "7").doReturn(okMessage().withStringBody("user 7"));
        forGet(BASE + "/files/*").doReturn(okMessage().withStringBody("file"));
        forGet(BASE + "/pred").matchesMessage(r -> r.getOperation().endsWith("/pred")).doReturn(okMessage().withStringBody("pred"));
        forPost(BASE + "/text").matchesBody("plain").doReturn(okMessage().withStringBody("body"));
        forPost(BASE + "/text").absentBodyPayload().doReturn(okMessage().withStringBody("empty"));
        forPost(BASE + "/json").matchesBodyPayload(matchesJsonPath("$.a", "1")).doReturn(okMessage().withStringBody("path"));
        forPost(BASE + "/json").matchesBodyPayload(equalsToJson("{\"b\":2}")).doReturn(okMessage().withStringBody("equal"));
        forPost(BASE + "/xml").matchesBodyPayload(matchesXPath("/r/a", "1")).doReturn(okMessage().withStringBody("xpath"));

        assertEquals("200 header", call("GET", BASE + "/m", null, "X-Kind", "a"));
        assertEquals("200 query", call("GET", BASE + "/m?q=abc", null));
        assertEquals("200 cookie", call("GET", BASE + "/m", null, "Cookie", "c=d"));
        // A request meeting none of the /m matchers gets the default 404 answer with the body "Not
        // found.".
        assertEquals("404 Not found.", call("GET", BASE + "/m?q=x", null, "X-Kind", "z", "Cookie", "c=e"));
        // The Authorization values are pre-encoded Basic credentials. Only values matching a
        // declared user and password pair are answered 200; the one that matches none gets 404.
        assertEquals("200 basic", call("GET", BASE + "/auth", null, "Authorization", "Basic dTpw"));
        assertEquals("200 token", call("GET", BASE + "/auth", null, "Authorization", "Token t"));
        assertEquals("404 Not found.", call("GET", BASE + "/auth", null, "Authorization", "Basic dTpx"));
        assertEquals("200 colon", call("GET", BASE + "/auth", null, "Authorization", "Basic djpwOnE="));
        assertEquals("200 no password", call("GET", BASE + "/auth", null, "Authorization", "Basic dzo="));
        assertEquals("200 no header", call("GET", BASE + "/absent", null));
        assertEquals("404 Not found.", call("GET", BASE + "/absent", null, "X-Kind", "a"));
        // The {id} placeholder must equal 7, so /users/8 is refused.
        assertEquals("200 user 7", call("GET", BASE + "/users/7", null));
        assertEquals("404 Not found.", call("GET", BASE + "/users/8", null));
        // The * matches more than one path segment, as a/b.txt shows.
        assertEquals("200 file", call("GET", BASE + "/files/a/b.txt", null));
        assertEquals("200 pred", call("GET", BASE + "/pred", null));
        assertEquals("200 body", call("POST", BASE + "/text", "plain"));
        // An empty body counts as an absent payload, while any other text that is not "plain" gets
        // 404.
        assertEquals("200 empty", call("POST", BASE + "/text", ""));
        assertEquals("404 Not found.", call("POST", BASE + "/text", "other"));
        assertEquals("200 path", call("POST", BASE + "/json", "{\"a\":\"1\"}"));
        // Whitespace differs from the declared JSON yet matches, so the comparison is on JSON
        // content, not on text.
        assertEquals("200 equal", call("POST", BASE + "/json", "{ \"b\" : 2 }"));
        assertEquals("404 Not found.", call("POST", BASE + "/json", "{\"a\":\"2\"}"));
        assertEquals("200 xpath", call("POST", BASE + "/xml", "<r><a>1</a></r>"));
        assertEquals("404 Not found.", call("POST", BASE + "/xml", "<r><a>2</a></r>"));
    }

    @Test
    public void shapesResponses() throws Exception {
        // The response is held for 300 ms; the elapsed time is measured in milliseconds by
        // dividing nanoseconds by 1_000_000.
        forGet(BASE + "/slow").doReturn(okMessage().withStringBody("slow").withThinkTime(300));
        forGet(BASE + "/zip").doReturn(okMessage().withHeader("Content-Encoding", "gzip").withStringBody("zipped"));
        // The magic strings fill in the path parameter who, the query parameter q and the current
        // time. For /hello/bob?q=x the body starts with "hi bob x on " followed by today's date
        // and T.
        forGet(BASE + "/hello/{who}").doReturn(okMessage().withStringBody("hi ${who} ${q} on ${now}"));
        // With magic strings disabled, the placeholder stays as literal text.
        forGet(BASE + "/plain/{who}").doReturn(okMessage().withStringBody("hi ${who}").disableMagicStrings());

        long start = System.nanoTime();
        assertEquals("200 slow", call("GET", BASE + "/slow", null));
        assertTrue((System.nanoTime() - start) / 1_000_000 >= 300);
        HttpURLConnection zip = open("GET", BASE + "/zip", null);
        assertEquals("gzip", zip.getHeaderField("Content-Encoding"));
        // HttpURLConnection does not decompress, so the gzip-encoded body is unzipped here.
        assertEquals("zipped", new String(new GZIPInputStream(zip.getInputStream()).readAllBytes(), UTF_8));
        assertTrue(call("GET", BASE + "/hello/bob?q=x", null).startsWith("200 hi bob x on " + LocalDate.now() + "T"));
        assertEquals("200 hi ${who}", call("GET", BASE + "/plain/bob", null));
    }

    @Test
    public void defaultAnswersWhatNothingElseMatches() throws Exception {
        forGet("http://fluent-default.test/known").doReturn(okMessage().withStringBody("known"));
        // The catch-all answers anything on the host that no specific transaction matches,
        // including a POST to a path declared only for GET.
        forAnyRequest("http://fluent-default.test").doReturn(aMessage(418).withStringBody("default"));

        assertEquals("200 known", call("GET", "http://fluent-default.test/known", null));
        assertEquals("418 default", call("POST", "http://fluent-default.test/known", "x"));
        assertEquals("418 default", call("GET", "http://fluent-default.test/other", null));
    }

    @Test
    public void verifiesInvocations() throws Exception {
        // Only the second and third calls below lack the Accept header and land here, giving the
        // two invocations declared.
        forGet(BASE + "/count").doReturn(okMessage().withStringBody("any")).invoked(2);
        HttpTransactionReference json = forGet(BASE + "/count").matchesHeader("Accept", "application/json")
                .doReturn(okMessage().withStringBody("json"));

        assertEquals("200 json", call("GET", BASE + "/count", null, "Accept", "application/json"));
        assertEquals("200 any", call("GET", BASE + "/count", null));
        call("GET", BASE + "/count", null);

        // Counts every GET to /count whichever transaction answered: one json call plus two others
        // gives 3.
        verifyGet(BASE + "/count").invoked(3);
        verifyGet(BASE + "/count").matchesHeader("Accept", "application/json").invoked(moreThan(0));
        verify(json).invoked(1);
        verify(json).invoked(lessThan(2));
        // The json transaction was called once, so expecting 2 must fail.
        assertThrows(AssertionError.class, () -> verify(json).invoked(2));
        // Three calls are not more than 3, so this check must fail.
        assertThrows(AssertionError.class, () -> verifyGet(BASE + "/count").invoked(moreThan(3)));
    }

    static String call(String method, String url, String body, String... headers) throws IOException {
        HttpURLConnection connection = open(method, url, body, headers);
        int status = connection.getResponseCode();
        // Error statuses throw from getInputStream, so their body is read from the error stream,
        // which can be null. A null stream gives an empty body text.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        return status + " " + (in == null ? "" : new String(in.readAllBytes(), UTF_8));
    }

    /**
     * The varargs are name and value pairs at even and odd positions, so an odd count runs past
     * the end of the array.
     */
    private static HttpURLConnection open(String method, String url, String body, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // Without a content type, the default form type makes the server read the body as parameters.
        connection.setRequestProperty("Content-Type", "text/plain");
        // Headers are applied after the default content type, so a Content-Type passed by a caller
        // replaces it.
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        // A null body leaves output off, as GET and DELETE calls need.
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(UTF_8));
        }
        return connection;
    }
}
