/*
 * Matches a list of strings when at least one element satisfies the chained matcher. Elements are
 * checked in order, stopping at the first hit, so an empty list never matches.
 */
package com.ca.codesv.api.matchers;

import java.util.List;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;

public class ListLoadingMatcher extends TypeSafeDiagnosingMatcher<List<String>> {

    private Matcher<?> chainedMatcher;

    public ListLoadingMatcher(Matcher<?> chainedMatcher) {
        this.chainedMatcher = chainedMatcher;
    }

    @Override
    protected boolean matchesSafely(List<String> item, Description mismatchDescription) {
        for (String value : item) {
            boolean match = chainedMatcher.matches(value);
            if (match) {
                return match;
            }
        }

        // The mismatch is described against the whole list, not against a single element.
        chainedMatcher.describeMismatch(item, mismatchDescription);

        return false;
    }

    @Override
    public void describeTo(Description description) {
        // Starts with " and value " because, in GenericMatchers, this text follows the key written
        // by ListMultimapLoadingMatcher.
        description.appendText(" and value ");
        chainedMatcher.describeTo(description);
    }

}
