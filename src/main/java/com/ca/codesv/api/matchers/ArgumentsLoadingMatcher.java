/*
 * Hamcrest matcher over a Request that passes the request's argument collection to a chained
 * matcher, such as a multimap or absence matcher. Its descriptions prefix the chained matcher's
 * text.
 */
package com.ca.codesv.api.matchers;

import com.ca.codesv.sdk.Request;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;

public class ArgumentsLoadingMatcher extends TypeSafeDiagnosingMatcher<Request> {

    private Matcher<?> chainedMatcher;

    public ArgumentsLoadingMatcher(Matcher<?> matcher){
        chainedMatcher = matcher;
    }

    @Override
    protected boolean matchesSafely(Request item, Description mismatchDescription) {
        mismatchDescription.appendText("Argument ");
        // The mismatch text is written before matching and regardless of the result. A plain
        // matches call passes a discarding description, so this text appears only when Hamcrest
        // describes a failure.
        chainedMatcher.describeMismatch(item.getArguments(), mismatchDescription);
        return chainedMatcher.matches(item.getArguments());
    }

    @Override
    public void describeTo(Description description) {
        description
                .appendText("Request containing argument with name ");
        chainedMatcher.describeTo(description);
    }
}
