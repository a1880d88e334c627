/*
 * Hamcrest matcher over a Request that hands the request's attributes, not its arguments or meta,
 * to a chained matcher. It adds its own wording around the chained matcher's descriptions.
 */
package com.ca.codesv.api.matchers;

import com.ca.codesv.sdk.Request;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;

public class AttributesLoadingMatcher extends TypeSafeDiagnosingMatcher<Request> {

    private Matcher<?> chainedMatcher;

    public AttributesLoadingMatcher(Matcher<?> matcher){
        chainedMatcher = matcher;
    }

    @Override
    protected boolean matchesSafely(Request item, Description mismatchDescription) {
        mismatchDescription.appendText("Attribute ");
        // The chained mismatch is described first and the match is computed separately. This text
        // is kept only when Hamcrest asks for a mismatch description.
        chainedMatcher.describeMismatch(item.getAttributes(), mismatchDescription);
        return chainedMatcher.matches(item.getAttributes());
    }

    @Override
    public void describeTo(Description description) {
        description
                .appendText("Request containing attribute with name ");
        chainedMatcher.describeTo(description);
    }
}
