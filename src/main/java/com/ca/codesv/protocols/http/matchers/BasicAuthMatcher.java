/*
 * Matches an HTTP Basic Authorization value: it strips the 'Basic ' prefix, Base64-decodes the
 * rest as UTF-8, splits the text at the first colon and tests the username and the password with
 * separate matchers. A missing prefix, or decoded text with no colon, fails with a mismatch
 * message; both parts must match to succeed.
 */
package com.ca.codesv.protocols.http.matchers;

import java.nio.charset.Charset;

import org.apache.commons.codec.binary.Base64;
import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;

public class BasicAuthMatcher extends TypeSafeDiagnosingMatcher<String> {
    private Matcher usernameMatcher;
    private Matcher passwordMatcher;

    public BasicAuthMatcher(Matcher usernameMatcher, Matcher passwordMatcher) {
        this.usernameMatcher = usernameMatcher;
        this.passwordMatcher = passwordMatcher;
    }

    @Override
    protected boolean matchesSafely(String item, Description mismatchDescription) {
        if (!item.startsWith("Basic ")) {
            mismatchDescription.appendText("Authorization value does not start with 'Basic ' prefix.");
            return false;
        }
        // Six is the length of 'Basic ', so only the encoded credentials are decoded.
        String auth = new String(Base64.decodeBase64(item.substring(6)), Charset.forName("UTF-8"));
        // Split at the first ':' only, so a password may contain ':' or be empty ("user:").
        String[] split = auth.split(":", 2);
        // Decoded text without any colon, such as 'user', gives a single element and falls through
        // to the failure below.
        if (split.length == 2) {
            usernameMatcher.describeMismatch(auth, mismatchDescription);
            passwordMatcher.describeMismatch(auth, mismatchDescription);
            // Both matchers must accept, and && skips the password matcher once the username
            // fails.
            return usernameMatcher.matches(split[0]) && passwordMatcher.matches(split[1]);
        }
        mismatchDescription.appendText("Encoded string couldn't be decoded correctly");
        return false;
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("Enconded string that matches againt provided matchers for username and password: ")
            .appendDescriptionOf(usernameMatcher)
            .appendDescriptionOf(passwordMatcher);
    }
}
