/*
 * Hamcrest matcher over a Request that passes the request's meta multimap to a chained matcher. In
 * GenericMatchers this meta holds headers, including the Cookie entry that absentCookie searches.
 */
package com.ca.codesv.api.matchers;

import com.ca.codesv.sdk.Request;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;

public class MetaLoadingMatcher extends TypeSafeDiagnosingMatcher<Request> {

    private Matcher<?> chainedMatcher;

    public MetaLoadingMatcher(Matcher<?> matcher){
        chainedMatcher = matcher;
    }

    @Override
    protected boolean matchesSafely(Request item, Description mismatchDescription) {
        mismatchDescription.appendText("Meta ");
        // The mismatch text is gathered before matching. It appears only when Hamcrest asks for a
        // description after a failed match.
        chainedMatcher.describeMismatch(item.getMeta(), mismatchDescription);
        return chainedMatcher.matches(item.getMeta());
    }

    @Override
    public void describeTo(Description description) {
        description
                .appendText("Request containing meta with name ");
        chainedMatcher.describeTo(description);
    }
}
