/*
 * Checks the request path by taking the second whitespace-separated token of the operation string
 * and passing it to a chained string matcher. equals and hashCode compare the chained matcher by
 * class and by its toString text.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.sdk.Request;

import java.util.Arrays;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpPathLoadingMatcher extends TypeSafeDiagnosingMatcher<Request> {
    private static final Logger logger = LoggerFactory.getLogger(HttpPathLoadingMatcher.class);

    private Matcher<String> chainedMatcher;

    public HttpPathLoadingMatcher(Matcher<String> chainedMatcher) {
        this.chainedMatcher = chainedMatcher;
    }

    @Override
    protected boolean matchesSafely(Request item, Description mismatchDescription) {
        // For 'GET /orders/7 HTTP/1.1' the tokens are ['GET', '/orders/7', 'HTTP/1.1'] and index 1
        // is tested; a query string stays in that token, and an operation with a single token
        // makes index 1 throw ArrayIndexOutOfBoundsException.
        String[] splitStr = item.getOperation().split("\\s+");

        chainedMatcher.describeMismatch(splitStr[1], mismatchDescription);
        return chainedMatcher.matches(splitStr[1]);
    }

    @Override
    public void describeTo(Description description) {
        chainedMatcher.describeTo(description);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HttpPathLoadingMatcher that = (HttpPathLoadingMatcher) o;
        return chainedMatcher.toString().equals(that.chainedMatcher.toString()) && chainedMatcher.getClass().equals(that.chainedMatcher.getClass());
    }

    @Override
    public int hashCode() {
        // Hashes the same two values that equals compares, so equal instances get equal hash
        // codes.
        return Arrays.hashCode(new Object[] { chainedMatcher.toString(), chainedMatcher.getClass() });
    }
}
