/*
 * Matches a string multimap when a named element is missing. With no subkey, it checks the keys
 * for an exact name. With a subkey, it splits each non-null value stored under that subkey on "; "
 * and fails if any part starts with name followed by "=".
 */
package com.ca.codesv.api.matchers;

import com.google.common.collect.ListMultimap;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeDiagnosingMatcher;

public class ElementAbsenceMatcher extends TypeSafeDiagnosingMatcher<ListMultimap<String, String>>{
    private String key;
    private String subkey;

    public ElementAbsenceMatcher(String key, String subkey) {
        this.key = key;
        this.subkey = subkey;
    }

    @Override
    protected boolean matchesSafely(ListMultimap<String, String> item, Description mismatchDescription) {
        Set<String> toFind = item.keySet();
        if(subkey!=null){
            toFind = new HashSet<>();
            // A subkey with no entries yields an empty list from ListMultimap.get, so the element
            // counts as absent.
            for(String s : item.get(subkey)){
                if(s != null) {
                    // For example, the value "a=1; b=2" splits into a=1 and b=2, so key "b" is
                    // found and the match fails. A prefix such as "b" alone, with no "=", would
                    // not count.
                    String[] splitted = s.split("; ");
                    toFind.addAll(Arrays.asList(splitted));
                }
            }
        }

        for(String value : toFind){
            if(subkey!=null) {
                if (value.startsWith(key+"=")) {
                    return false;
                }
            } else if (value.equals(key)){
                return false;
            }
        }

        return true;
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("Element is found, should be absent");
    }
}
