/*
 * Adapts a Predicate into a Hamcrest matcher. Instances come only from customMatcher, which uses
 * Guava Preconditions to reject a null predicate with NullPointerException. TypeSafeMatcher treats
 * a null item as a mismatch, so the predicate never sees null.
 */
package com.ca.codesv.api.matchers;

import com.ca.codesv.sdk.function.Predicate;
import com.google.common.base.Preconditions;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;

public class PredicateMatcher<T> extends TypeSafeMatcher<T> {

    private final Predicate<T> requestPredicate;

    private PredicateMatcher(Predicate<T> requestPredicate) {
        this.requestPredicate = requestPredicate;
    }

    public static <T> PredicateMatcher<T> customMatcher(Predicate<T> requestPredicate) {
        Preconditions.checkNotNull(requestPredicate, "Must provide non-null Predicate");
        return new PredicateMatcher<T>(requestPredicate);
    }

    @Override
    protected boolean matchesSafely(T item) {
        // The predicate decides the match on its own, and any exception it throws propagates to
        // the caller.
        return requestPredicate.test(item);
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("Request should match Predicate");
    }

    @Override
    protected void describeMismatchSafely(T item, Description mismatchDescription) {
        // The mismatch text is fixed and gives no detail about the item or why the predicate
        // rejected it.
        mismatchDescription.appendText("didn't");
    }
}
