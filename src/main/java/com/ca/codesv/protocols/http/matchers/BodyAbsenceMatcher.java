/*
 * Matches only a null payload, so it accepts a request with no body and rejects any HttpPayload
 * object, even one whose bytes are empty.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.protocols.http.fluent.HttpPayload;

import org.hamcrest.BaseMatcher;
import org.hamcrest.Description;

public class BodyAbsenceMatcher extends BaseMatcher<HttpPayload> {
    @Override
    public boolean matches(Object o) {
        if (o != null) {
            return false;
        }
        return true;
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("Body has payload, should be empty");
    }
}
