/*
 * Passes a JSON payload's parsed JSONObject to a chained JSON-path matcher. The static block sets
 * JsonPath's global default configuration once, when the class loads, and that setting applies to
 * every later JsonPath use in the JVM. Non-JSON payloads throw, and equals and hashCode follow the
 * chained matcher's class and description.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.protocols.http.fluent.HttpPayload;
import com.ca.codesv.protocols.http.fluent.impl.payload.JsonHttpPayload;
import com.ca.codesv.protocols.http.parsers.JsonDefaults;
import com.jayway.jsonpath.Configuration;

import java.util.Arrays;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;

public class JsonLoadingMatcher extends TypeSafeDiagnosingMatcher<HttpPayload> {
    // Installs the JsonPath defaults used when the chained matchers evaluate JSON paths
    static {
        Configuration.setDefaults(new JsonDefaults());
    }
    /**
     * Raw type, so the JSONObject can be passed in without a cast.
     */
    private Matcher chainedMatcher;

    public JsonLoadingMatcher(Matcher chainedMatcher) {
        this.chainedMatcher = chainedMatcher;
    }

    public Matcher getChainedMatcher() {
        return chainedMatcher;
    }

    @Override
    protected boolean matchesSafely(HttpPayload item, Description mismatchDescription) {
        if (item instanceof JsonHttpPayload) {
            JsonHttpPayload payload = ((JsonHttpPayload) item);
            // The mismatch description is filled in before matching, whatever the outcome.
            chainedMatcher.describeMismatch(payload.getJsonObject(), mismatchDescription);
            return chainedMatcher.matches(payload.getJsonObject());
        } else {
            throw new IllegalArgumentException("Object for matching of JSONPath wasn't object of class JsonHttpPayload. It was: " + item.getClass());
        }
    }

    @Override
    public void describeTo(Description description) {
        chainedMatcher.describeTo(description);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        JsonLoadingMatcher that = (JsonLoadingMatcher) o;
        // Compares by class and description, so two separately built hasJsonPath("$.id") matchers
        // compare equal.
        return chainedMatcher.toString().equals(that.chainedMatcher.toString()) && chainedMatcher.getClass().equals(that.chainedMatcher.getClass());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { chainedMatcher.toString(), chainedMatcher.getClass() });
    }
}
