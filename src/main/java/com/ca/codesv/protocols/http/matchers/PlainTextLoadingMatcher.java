/*
 * Applies a string matcher to the text view of a payload. It accepts TextHttpPayload and its JSON
 * and XML subclasses but throws for a plain RawHttpPayload, and equality and hashing follow the
 * chained matcher's class and description.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.protocols.http.fluent.HttpPayload;
import com.ca.codesv.protocols.http.fluent.impl.payload.TextHttpPayload;

import java.util.Arrays;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;

public class PlainTextLoadingMatcher extends TypeSafeDiagnosingMatcher<HttpPayload> {

    private Matcher<String> chainedMatcher;

    public PlainTextLoadingMatcher(Matcher<String> chainedMatcher) {
        this.chainedMatcher = chainedMatcher;
    }

    @Override
    protected boolean matchesSafely(HttpPayload item, Description mismatchDescription) {
        // instanceof also accepts JsonHttpPayload and XmlHttpPayload, so for JSON the tested text
        // is the JSONObject's toString output, not the raw bytes; a null payload is rejected by
        // the TypeSafeDiagnosingMatcher base before this method runs.
        if (item instanceof TextHttpPayload) {
            TextHttpPayload payload = ((TextHttpPayload) item);
            // The mismatch description is written before matching, even when the text matches.
            chainedMatcher.describeMismatch(payload.getText(), mismatchDescription);
            return chainedMatcher.matches(payload.getText());
        } else {
            throw new IllegalArgumentException("Object for matching of String body wasn't object of class TextHttpPayload. It was: " + item.getClass());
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

        PlainTextLoadingMatcher that = (PlainTextLoadingMatcher) o;
        // equalTo("x") built twice compares equal, while equalTo("x") and containsString("x")
        // differ at least by class.
        return chainedMatcher.toString().equals(that.chainedMatcher.toString()) && chainedMatcher.getClass().equals(that.chainedMatcher.getClass());
    }

    @Override
    public int hashCode() {
        // Hashes the same description and class that equals compares.
        return Arrays.hashCode(new Object[] { chainedMatcher.toString(), chainedMatcher.getClass() });
    }
}
