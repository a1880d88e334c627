/*
 * Checks two fluent rules: a transaction's invoked(2) count is enforced when its rule ends, and
 * forGet is refused once no rule is running. It also checks how createPath and createConnection
 * split a URL. Each callInRule call runs a fresh VirtualServerRule around one statement that
 * registers a GET and sends a given number of requests.
 */
package com.ca.codesv.protocols.http.fluent;

import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.forGet;
import static com.ca.codesv.protocols.http.fluent.HttpFluentInterface.okMessage;
import static com.ca.codesv.protocols.http.fluent.impl.HttpFluentUtils.createConnection;
import static com.ca.codesv.protocols.http.fluent.impl.HttpFluentUtils.createPath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.ca.codesv.engine.junit4.VirtualServerRule;
import com.ca.codesv.protocols.http.HttpConnection;

import org.junit.Test;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * Rules the fluent jobs rest on: the end-of-rule count check, the DSL outside a rule, and the
 * split of a URL into connection and path.
 */
public class FluentRulesTest {

    @Test
    public void invokedCountIsCheckedWhenTheRuleEnds() throws Throwable {
        // One request against invoked(2) fails the count check, so evaluating the rule throws
        // AssertionError.
        assertThrows(AssertionError.class, () -> callInRule("http://fluent-rule1.test/x", 1));
        // A failed rule stops its server, so the next rule serves the same host afresh.
        callInRule("http://fluent-rule1.test/x", 2);
        // Two requests meet the expected count, so the rule ends without error.
        callInRule("http://fluent-rule2.test/x", 2);
        // By now every rule has ended, so the fluent DSL has no server to register on.
        assertThrows(IllegalStateException.class, () -> forGet("http://fluent-rule2.test/x"));
    }

    @Test
    public void urlsSplitIntoConnectionAndPath() {
        // The query and fragment are dropped, while the {id} placeholder and the trailing wildcard
        // stay in the path.
        assertEquals("/users/{id}/*", createPath("http://fluent.test:8080/users/{id}/*?q=1#f"));
        // With no path before the query, the result is "/", even though the query itself holds a
        // slash.
        assertEquals("/", createPath("https://fluent.test?q=/a"));
        assertEquals(HttpConnection.to("fluent.test").port(8080), createConnection("http://fluent.test:8080/x?y=1"));
        // When the URL names no port, the scheme gives it: 80 for http and 443 for https.
        assertEquals(HttpConnection.to("fluent.test").port(80), createConnection("http://fluent.test/x"));
        assertEquals(HttpConnection.to("fluent.test").port(443), createConnection("https://fluent.test"));
    }

    /**
     * The rule's evaluate runs the statement first and then checks the invoked count, so a count
     * mismatch surfaces from this call.
     */
    private static void callInRule(final String url, final int calls) throws Throwable {
        new VirtualServerRule().apply(new Statement() {
            @Override
            public void evaluate() throws Throwable {
                forGet(url).doReturn(okMessage().withStringBody("x")).invoked(2);
                for (int i = 0; i < calls; i++) {
                    // Sends one request per loop pass, so calls is the number of invocations the
                    // count check sees.
                    FluentJobsTest.call("GET", url, null);
                }
            }
        }, Description.EMPTY).evaluate();
    }
}
