/*
 * A Hamcrest matcher over Request that accepts any non-null request and is created through the
 * static identity factory; its description reads "a non-null Request".
 */
package com.ca.codesv.engine.matchers;

import com.ca.codesv.sdk.Request;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;

public class IdentityMatcher extends TypeSafeMatcher<Request> {

    public static IdentityMatcher identity() {
        return new IdentityMatcher();
    }

    @Override
    protected boolean matchesSafely(Request actual) {
        return actual != null;
    }

    @Override
    public void describeTo(final Description description) {
        description.appendText( "a non-null Request" );
    }
}
