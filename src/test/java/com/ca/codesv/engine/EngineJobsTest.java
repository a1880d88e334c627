/*
 * Tests drive the engine without the DSL and check invocation verification. Most tests use the
 * shared server with CapturingProtocol, whose interceptor stores the handler the engine passes to
 * startInterception under its HttpConnection. The send helper builds a RawRequest from HTTP meta
 * entries, wraps it in an HttpClientRequest, hands it to that stored handler and waits for the raw
 * response, which text turns into "status body". The first test instead runs its own server and
 * makes real HTTP calls, and the rule tests build a VirtualServerRule around a statement.
 */
package com.ca.codesv.engine;

import static com.ca.codesv.api.matchers.GenericMatchers.hasAttributeEntry;
import static com.ca.codesv.api.matchers.GenericMatchers.hasMetaEntry;
import static com.ca.codesv.api.matchers.GenericMatchers.matchesPattern;
import static com.ca.codesv.api.matchers.GenericMatchers.matchesTemplate;
import static com.ca.codesv.protocols.http.matchers.HttpMatchers.path;
import static org.hamcrest.CoreMatchers.equalTo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ca.codesv.api.ConnectedServer;
import com.ca.codesv.api.VirtualServer;
import com.ca.codesv.api.VirtualServerFactory;
import com.ca.codesv.engine.junit4.VirtualServerRule;
import com.ca.codesv.protocols.http.HttpClientRequest;
import com.ca.codesv.protocols.http.HttpConnection;
import com.ca.codesv.protocols.http.HttpRawBody;
import com.ca.codesv.protocols.http.agent.HttpAgentProtocol;
import com.ca.codesv.sdk.ClientRequestHandler;
import com.ca.codesv.sdk.GenericResponseBuilder;
import com.ca.codesv.sdk.Interceptor;
import com.ca.codesv.sdk.RawRequest;
import com.ca.codesv.sdk.RawResponse;
import com.ca.codesv.sdk.Request;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import junit.framework.AssertionFailedError;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * The engine API without the DSL, and invocation verification, through the engine.
 * Except for the first test, requests are handed to the handler the engine installs on the
 * interceptor, as HttpClientRequests, the way Jetty's handler does.
 */
public class EngineJobsTest {

    /**
     * The handler map is keyed by this instance, so send finds the handler registered for the
     * connection the transactions were defined on.
     */
    private static final HttpConnection CONNECTION = HttpConnection.to("engine.test").port(8087);

    private final CapturingProtocol protocol = new CapturingProtocol();
    private final VirtualServer server = VirtualServerFactory.getVirtualServer();

    /**
     * Runs after every test, including the first test and the rule tests, which never start this
     * shared server.
     */
    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void engineApiAnswersMatchingTransactionFallbackOr404() throws Exception {
        // This test uses its own server with a plain HttpAgentProtocol, and requests are real
        // HttpURLConnection calls to the configured host and ports.
        VirtualServer vs = VirtualServerFactory.getVirtualServer();
        HttpAgentProtocol http = new HttpAgentProtocol();
        // Three transactions on port 8085: an exact path, a predicate on the X-Kind meta entry,
        // then a catch-all, so "/other" gives "201 built" with kind "b" and "202 any" without it.
        vs.forProtocol(http).withConnection(HttpConnection.to("engine.test").port(8085))
                .virtualizeRequestsMatching(path(equalTo("/simple"))).withSimpleResponse("simple")
                .virtualizeRequestsMatching(req -> req.getMeta().containsEntry("X-Kind", "b"))
                .withResponse(b -> b.withBody("built").withMetaDataEntry("Status", "201"))
                .virtualizeAllRequests()
                .withResponse(GenericResponseBuilder.get().withBody("any").withMetaDataEntry("Status", "202").build());
        // Port 8086 has only "/only", so its "/other" gets the 404 answer and is not served by the
        // catch-all of port 8085.
        vs.forProtocol(http).withConnection(HttpConnection.to("engine.test").port(8086))
                .virtualizeRequestsMatching(path(equalTo("/only"))).withSimpleResponse("only");
        vs.start();
        try {
            assertEquals("200 simple", get("http://engine.test:8085/simple", null));
            assertEquals("201 built", get("http://engine.test:8085/other", "b"));
            assertEquals("202 any", get("http://engine.test:8085/other", null));
            assertEquals("200 only", get("http://engine.test:8086/only", null));
            assertEquals("404 Not found.", get("http://engine.test:8086/other", null));
        } finally {
            // Stopping in finally ends the server even when an assertion fails.
            vs.stop();
        }
    }

    @Test
    public void laterDefinitionWinsAndEachTransactionMatchesItsOwnParsedCopy() throws Throwable {
        // Traces: "/items" fits both "/it.*" transactions and gets "second". "/x/p" is parsed to
        // parsed=yes and gets "parsed". "/x/items" is parsed to "no", so the last matcher fails,
        // while the unparsed matcher, seeing its own copy without the attribute, answers.
        server.forProtocol(protocol).withConnection(CONNECTION)
                .virtualizeRequestsMatching(path(matchesPattern("/it.*"))).withSimpleResponse("first")
                .virtualizeRequestsMatching(path(matchesPattern("/it.*"))).withSimpleResponse("second")
                // Must not see the attribute the parser of the next transaction puts into its copy.
                .virtualizeRequestsMatching(req -> req.getOperation().startsWith("GET /x/")
                        && !req.getAttributes().containsKey("parsed"))
                .withSimpleResponse("unparsed")
                .virtualizeRequestsMatching(hasAttributeEntry("parsed", equalTo("yes")))
                .usingRequestParser(req -> req.getAttributes().put("parsed", req.getOperation().endsWith("/p") ? "yes" : "no"))
                .withSimpleResponse("parsed");
        server.start();

        assertEquals("200 parsed", text(send("/x/p")));
        assertEquals("200 unparsed", text(send("/x/items")));
        assertEquals("200 second", text(send("/items")));
    }

    @Test
    public void verifyInvokedRequestMatchingPassesOnCountAndThrowsOnAnother() throws Throwable {
        // The ConnectedServer is kept because verification is asked of it.
        ConnectedServer<GenericResponseBuilder> cs = server.forProtocol(protocol).withConnection(CONNECTION);
        cs.virtualizeRequestsMatching(path(equalTo("/v"))).withSimpleResponse("v");
        server.start();
        send("/v");
        send("/v");

        cs.verifyInvokedRequestMatching(path(equalTo("/v"))).expectingInvocationCount(2);
        // Two calls were made, so a count of 3 fails, and a path never requested fails with its
        // own message unless the expected count is 0.
        assertVerificationFails(cs, "/v", 3, "Invocation count did not match for matching request.");
        assertVerificationFails(cs, "/never", 1, "No matching requests found.");
        cs.verifyInvokedRequestMatching(path(equalTo("/never"))).expectingInvocationCount(0);

        // resetAll drops the transactions, so the same request now gets the 404 answer.
        server.resetAll();
        assertEquals("404 Not found.", text(send("/v")));
    }

    @Test
    public void ruleChecksVirtualizedCountsAfterResetOfTracking() throws Throwable {
        // The transaction expects 2 calls but gets 1, so the rule must fail when its statement
        // ends.
        assertRuleFails(rule -> {
            ConnectedServer<GenericResponseBuilder> cs = rule.forProtocol(protocol).withConnection(CONNECTION);
            cs.virtualizeRequestsMatching(path(equalTo("/c"))).expectingInvocationCount(2).withSimpleResponse("c");
            send("/c");
        });
        // Two calls exceed the expected 1, but resetAllTracking clears the count and the
        // transaction keeps answering, so the third call leaves the rule satisfied.
        runRule(rule -> {
            ConnectedServer<GenericResponseBuilder> cs = rule.forProtocol(protocol).withConnection(CONNECTION);
            cs.virtualizeRequestsMatching(path(equalTo("/c"))).expectingInvocationCount(1).withSimpleResponse("c");
            send("/c");
            send("/c");
            cs.resetAllTracking();
            assertEquals("200 c", text(send("/c")));
        });
    }

    @Test
    public void magicStringsAndDatesAreReplacedUnlessDisabled() throws Throwable {
        String magic = "${id} ${q} ${Accept} ${unknown} ${now} ${now+1}";
        // "/users/7" with X-Plain=1 fits both transactions, and the later one, without magic
        // enabled, returns the string unchanged.
        server.forProtocol(protocol).withConnection(CONNECTION)
                .virtualizeRequestsMatching(path(matchesTemplate("/users/{id}")))
                .withResponse(b -> b.withBody(magic).withMetaDataEntry("Status", "200")
                        .withMetaDataEntry("X-User", "user ${id}").enableMagicStrings().enableMagicDates())
                .virtualizeRequestsMatching(hasMetaEntry("X-Plain", equalTo("1")))
                .withResponse(b -> b.withBody(magic).withMetaDataEntry("Status", "200"));
        server.start();

        // The template capture wins over the header of the same name.
        RawResponse rsp = send("/users/7", "ARGUMENT_q=query", "HEADER_Accept=text/plain", "HEADER_id=header");
        // Split on spaces: parts[0..4] are "200", "7", "query", "text/plain" and "${unknown}",
        // which has no source and stays as written, then parts[5] and parts[6] are the dates.
        String[] parts = text(rsp).split(" ");
        assertEquals("200 7 query text/plain ${unknown}", String.join(" ", parts[0], parts[1], parts[2], parts[3], parts[4]));
        assertEquals("user 7", rsp.getMeta().get("X-User").get(0));
        // The dates must parse as ISO local date-times and lie within a minute of now and of now
        // plus one day.
        assertCloseTo(LocalDateTime.now(), parts[5]);
        assertCloseTo(LocalDateTime.now().plusDays(1), parts[6]);

        assertEquals("200 " + magic, text(send("/users/7", "HEADER_X-Plain=1")));
    }

    @Test
    public void requestWithoutBodyIsCopied() {
        Request request = new Request();
        request.setOperation("GET /x");
        // Copying a request whose body was never set must still give an equal request.
        assertEquals(request, request.createCopy());
    }

    private static void assertCloseTo(LocalDateTime expected, String actual) {
        // The absolute value makes the check pass whether the reply is earlier or later than the
        // expected time.
        Duration difference = Duration.between(LocalDateTime.parse(actual), expected).abs();
        assertTrue(actual, difference.getSeconds() < 60);
    }

    private static void assertVerificationFails(ConnectedServer<GenericResponseBuilder> cs, String path, int count,
                                                String message) {
        try {
            // fail is called outside the try, so its AssertionError is not taken as the expected
            // verification failure.
            cs.verifyInvokedRequestMatching(path(equalTo(path))).expectingInvocationCount(count);
        } catch (AssertionError e) {
            assertEquals(message, e.getMessage());
            return;
        }
        fail("Verification of " + count + " requests to " + path + " passed");
    }

    private void assertRuleFails(RuleBody body) throws Throwable {
        try {
            runRule(body);
        } catch (AssertionFailedError e) {
            return;
        }
        fail("The rule passed a wrong invocation count");
    }

    private void runRule(RuleBody body) throws Throwable {
        VirtualServerRule rule = new VirtualServerRule();
        // Evaluating the applied statement runs the body inside the rule, which is where the
        // invocation counts of the first rule test are checked.
        rule.apply(new Statement() {
            @Override
            public void evaluate() throws Throwable {
                body.run(rule);
            }
        }, Description.EMPTY).evaluate();
    }

    private interface RuleBody {
        void run(VirtualServerRule rule) throws Throwable;
    }

    /**
     * Sends a GET with the given raw meta entries ("HEADER_name=value", "ARGUMENT_name=value").
     */
    private RawResponse send(String uri, String... meta) throws Throwable {
        RawRequest raw = new RawRequest();
        raw.getMeta().put("HTTP_METHOD", "GET");
        raw.getMeta().put("HTTP_URI", uri);
        raw.getMeta().put("HTTP_PROTOCOL", "HTTP/1.1");
        for (String entry : meta) {
            // Each entry is split at its first '=', so values may contain '='; an entry without
            // '=' makes substring throw.
            raw.getMeta().put(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
        }
        HttpRawBody body = new HttpRawBody();
        // An empty payload stands for a GET without a body.
        body.setPayload(new byte[0]);
        raw.setRawBody(body);
        HttpClientRequest request = new HttpClientRequest(raw);
        // The handler exists only while the engine intercepts this connection; before start or
        // after stop, get returns null and this call throws NullPointerException.
        protocol.handlers.get(CONNECTION).handleClientRequest(request);
        return request.waitForOutputRawResponse();
    }

    private static String text(RawResponse rsp) {
        // The first Status value and the body decoded with the default charset, e.g. "200 first".
        return rsp.getMeta().get("Status").get(0) + " " + new String(rsp.getRawBody().getPayload(), Charset.defaultCharset());
    }

    private static String get(String url, String kind) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (kind != null) {
            connection.setRequestProperty("X-Kind", kind);
        }
        int status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream for statuses of 400 and above, so the error
        // stream is read for the 404 case.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return status + " " + new String(in.readAllBytes(), Charset.defaultCharset());
        }
    }

    /**
     * The HTTP protocol with an interceptor that hands the engine's request handler to the test
     * instead of routing sockets to it.
     */
    private static class CapturingProtocol extends HttpAgentProtocol {
        /**
         * A concurrent map, because interception may start and stop on engine threads while the
         * test thread reads.
         */
        private final Map<HttpConnection, ClientRequestHandler> handlers = new ConcurrentHashMap<>();

        @Override
        public Interceptor getInterceptor(final HttpConnection connection) {
            return new Interceptor() {
                @Override
                public void startInterception(ClientRequestHandler requestHandler) {
                    handlers.put(connection, requestHandler);
                }

                @Override
                public void stopInterception() {
                    // After removal, send to this connection finds no handler.
                    handlers.remove(connection);
                }
            };
        }
    }
}
