/*
 * Tests whether a JSON payload equals an expected JSON text under JSONAssert's lenient mode, where
 * the actual body may carry extra fields and array order is ignored. Any other payload type throws
 * an exception instead of reporting a mismatch.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.protocols.http.fluent.HttpPayload;
import com.ca.codesv.protocols.http.fluent.impl.payload.JsonHttpPayload;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeDiagnosingMatcher;
import org.json.JSONObject;
import org.skyscreamer.jsonassert.JSONCompare;
import org.skyscreamer.jsonassert.JSONCompareMode;

public class JsonEqualsMatcher extends TypeSafeDiagnosingMatcher<HttpPayload> {
    private String expected;
    private String matcherName = "JsonEqualsMatcher";

    public JsonEqualsMatcher(String expected) {
        this.expected = expected;
    }

    @Override
    protected boolean matchesSafely(HttpPayload item, Description mismatchDescription) {
        if (item instanceof JsonHttpPayload) {
            // expected is parsed again on every match and must be a JSON object, so malformed text
            // fails here with a JSONException; for example, {"a":1} passes against {"a":1,"b":2}.
            return JSONCompare.compareJSON(new JSONObject(expected), ((JsonHttpPayload) item).getJsonObject(), JSONCompareMode.LENIENT).passed();
        } else {
            throw new IllegalArgumentException("Object for matching of JSONPath wasn't object of class JsonHttpPayload. It was: " + item.getClass());
        }
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("Actual request json body is not equal to provided xml document");
    }
}
