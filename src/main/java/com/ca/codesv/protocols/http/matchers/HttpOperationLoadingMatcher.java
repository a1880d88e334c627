/*
 * Checks the HTTP method of a request by taking the first whitespace-separated token of its
 * operation string and passing it to a chained string matcher. equals and hashCode compare the
 * chained matcher by class and by its toString text.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.sdk.Request;

import java.util.Arrays;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;

public class HttpOperationLoadingMatcher extends TypeSafeDiagnosingMatcher<Request> {

    private Matcher<String> chainedMatcher;

    public HttpOperationLoadingMatcher(Matcher<String> chainedMatcher) {
        this.chainedMatcher = chainedMatcher;
    }

    @Override
    protected boolean matchesSafely(Request item, Description mismatchDescription) {
        // For 'GET /orders/7' the split yields ['GET', '/orders/7'], and 'GET' is the token
        // tested.
        String[] splitStr = item.getOperation().split("\\s+");

        // The mismatch text is written before matching, whether or not the match succeeds.
        chainedMatcher.describeMismatch(splitStr[0], mismatchDescription);
        return chainedMatcher.matches(splitStr[0]);
    }

    @Override
    public void describeTo(Description description) {
        chainedMatcher.describeTo(description);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HttpOperationLoadingMatcher that = (HttpOperationLoadingMatcher) o;
        // Instances are equal when their chained matchers share a class and describe themselves
        // alike, so two separately built equalTo("GET") matchers compare equal.
        return chainedMatcher.toString().equals(that.chainedMatcher.toString()) && chainedMatcher.getClass().equals(that.chainedMatcher.getClass());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] { chainedMatcher.toString(), chainedMatcher.getClass() });
    }
}
