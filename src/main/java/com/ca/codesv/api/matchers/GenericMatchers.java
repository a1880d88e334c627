package com.ca.codesv.api.matchers;

import com.ca.codesv.api.RequestAccessor;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Predicate;

import java.util.regex.Pattern;

import org.hamcrest.Matcher;

public class GenericMatchers {

    /**
     * A single accessor is shared process-wide. It is null until setRequestAccessor is called.
     */
    private static RequestAccessor requestAccessor;

    public static Matcher<Request> hasMeta(String metaName) {
        // With a null chained matcher, only the presence of the name is checked.
        return new MetaLoadingMatcher(new ListMultimapLoadingMatcher(metaName, null));
    }

    /**
     * N.B. Inner matcher is tried against each meta name individually.
     */
    public static Matcher<Request> hasMeta(Matcher<String> metaNameMatcher) {
        return new MetaLoadingMatcher(new ListMultimapLoadingMatcher(null, metaNameMatcher));
    }

    /**
     * N.B. By contract any of collection elements can match.
     * 
     * @param metaName
     *            Meta name
     * @param metaValue
     *            Matcher for a single meta value
     */
    public static Matcher<Request> hasMetaEntry(String metaName, Matcher<?> metaValue) {
        return new MetaLoadingMatcher(new ListMultimapLoadingMatcher(metaName, new ListLoadingMatcher(metaValue)));
    }

    public static Matcher<Request> absentHeader(String name){
        // Matches when no meta name equals name exactly. The comparison is case-sensitive.
        return new MetaLoadingMatcher(new ElementAbsenceMatcher(name, null));
    }

    public static Matcher<Request> absentCookie(String name){
        // Searches Cookie meta values, split on "; ", for a pair starting with name=.
        return new MetaLoadingMatcher(new ElementAbsenceMatcher(name, "Cookie"));
    }

    public static Matcher<Request> hasArgument(String argumentName) {
        // Only the presence of the argument name is checked.
        return new ArgumentsLoadingMatcher(new ListMultimapLoadingMatcher(argumentName, null));
    }

    /**
     * @param argumentName
     *            Argument name
     * @param argumentValue
     *            Matcher for a single argument value
     */
    public static Matcher<Request> hasArgumentEntry(String argumentName, Matcher<?> argumentValue) {
        // Passes if any single value under argumentName matches argumentValue.
        return new ArgumentsLoadingMatcher(new ListMultimapLoadingMatcher(argumentName, new ListLoadingMatcher(argumentValue)));
    }

    public static Matcher<Request> absentArgumentEntry(String argumentName){
        // Compared exactly and case-sensitively against argument names.
        return new ArgumentsLoadingMatcher(new ElementAbsenceMatcher(argumentName, null));
    }

    public static Matcher<Request> hasAttribute(String attributeName) {
        // Only the presence of the attribute name is checked.
        return new AttributesLoadingMatcher(new ListMultimapLoadingMatcher(attributeName, null));
    }

    /**
     * @param attributeName
     *            Attribute name
     * @param attributeValue
     *            Matcher for a single attribute value
     */
    public static Matcher<Request> hasAttributeEntry(String attributeName, Matcher<?> attributeValue) {
        // Passes if any single value under attributeName matches attributeValue.
        return new AttributesLoadingMatcher(new ListMultimapLoadingMatcher(attributeName, new ListLoadingMatcher(attributeValue)));
    }

    /**
     * Used to provide custom Request hamcrest matching logic
     */
    public static Matcher<Request> customMatcher(Predicate<Request> requestPredicate) {
        // A null predicate throws NullPointerException here, not later during matching.
        return PredicateMatcher.customMatcher(requestPredicate);
    }

    /**
     * Determines if String value matches regex
     */
    public static Matcher<String> matchesPattern(Pattern pattern) {
        return new RegexMatcher(pattern);
    }

    /**
     * Determines if String value matches regex
     */
    public static Matcher<String> matchesPattern(String pattern) {
        // An invalid regex throws PatternSyntaxException when the matcher is built.
        return new RegexMatcher(Pattern.compile(pattern));
    }

    public static Matcher<String> matchesTemplate(String pattern) {
        return new TemplateMatcher(pattern);
    }

    public static RequestAccessor getRequestAccessor() {
        return requestAccessor;
    }

    public static void setRequestAccessor(RequestAccessor requestAccessor) {
        GenericMatchers.requestAccessor = requestAccessor;
    }
}
