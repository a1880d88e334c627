/*
 * Finds a named cookie in a Cookie header string and passes its value to a chained matcher.
 */
package com.ca.codesv.protocols.http.matchers;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;

public class CookieMatcher extends TypeSafeDiagnosingMatcher<String> {
    private String cookieName;

    private Matcher chainedMatcher;

    public CookieMatcher(String cookieName, Matcher chainedMatcher) {
        this.cookieName = cookieName;
        this.chainedMatcher = chainedMatcher;
    }

    @Override
    protected boolean matchesSafely(String item, Description mismatchDescription) {
        // Pairs are split on ';' without trimming, so 'a=1; b=2' yields 'a=1' and ' b=2'.
        String[] cookiesSplit = item.split(";");

        for (String cookie: cookiesSplit) {
            // The first segment that contains the name decides the result; later segments are not
            // checked, and finding none returns false.
            if(cookie.contains(cookieName)) {
                // The value is everything after the first '=', so ' b=2' gives '2'; a segment with
                // no '=' gives indexOf -1, and then the whole segment is used.
                String cookieValue = cookie.substring(cookie.indexOf("=") + 1);
                return chainedMatcher.matches(cookieValue);
            }
        }
        return false;
    }

    @Override
    public void describeTo(Description description) {
        chainedMatcher.describeTo(description);
    }
}
