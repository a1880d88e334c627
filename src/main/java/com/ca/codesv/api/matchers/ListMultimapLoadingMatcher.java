/*
 * Matches a string-to-strings multimap in one of two modes. With a null key and a chained matcher,
 * it succeeds if any single key satisfies that matcher. Otherwise it requires the fixed key to be
 * present. When a chained matcher is also set, that key's whole value list is passed to it, often
 * wrapped in a ListLoadingMatcher that accepts any one value.
 */
package com.ca.codesv.api.matchers;

import com.google.common.collect.ListMultimap;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;

public class ListMultimapLoadingMatcher  extends TypeSafeDiagnosingMatcher<ListMultimap<String, String>> {

    private String key;
    private Matcher<?> chainedMatcher;

    public ListMultimapLoadingMatcher(String key, Matcher<?> chainedMatcher) {
        this.key = key;
        this.chainedMatcher = chainedMatcher;
    }

    @Override
    protected boolean matchesSafely(ListMultimap<String, String> item, Description mismatchDescription) {
        if(this.key == null && chainedMatcher!=null){// no key given: try the chained matcher against every key individually
            for(String key : item.keySet()){
                boolean match = chainedMatcher.matches(key);
                if(match){
                    return true;
                }
            }

            // In this mode no mismatch text is written, and an empty multimap never matches.
            return false;
        }
        mismatchDescription
                .appendText("with name ")
                .appendValue(this.key)
                .appendText(" ");
        if (item.containsKey(this.key)) {
            if(chainedMatcher!=null) {
                chainedMatcher.describeMismatch(item.get(this.key), mismatchDescription);
                // The chained matcher receives the full list for the key. For example, "id" mapped
                // to ["1","2"] passes ["1","2"], not each value separately.
                return chainedMatcher.matches(item.get(this.key));
            } else {
                return true;
            }
        } else {
            // A missing key fails even when a chained matcher would accept an empty list.
            mismatchDescription.appendText("didn't exist");
            return false;
        }
    }

    @Override
    public void describeTo(Description description) {
        // Both branches write the key first; in key-less mode it prints as null.
        if(chainedMatcher!=null) {
            description.appendValue(key);
            chainedMatcher.describeTo(description);
        } else {
            description.appendValue(key);
        }
    }
}
