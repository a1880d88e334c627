package com.ca.codesv.api.matchers;

import java.util.regex.Pattern;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeMatcher;

/**
 * Matches a string that the regular expression matches as a whole. The expression is kept as a
 * string with its flags, so the matcher can be written out as JSON.
 */
public class RegexMatcher extends TypeSafeMatcher<String> {

    private final String pattern;
    private final int flags;

    /**
     * @param pattern the compiled expression; its text and flags are kept
     */
    public RegexMatcher(Pattern pattern) {
        this.pattern = pattern.pattern();
        this.flags = pattern.flags();
    }

    @Override
    protected boolean matchesSafely(String item) {
        return Pattern.compile(pattern, flags).matcher(item).matches();
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("a string matching the pattern ").appendValue(pattern);
    }
}
