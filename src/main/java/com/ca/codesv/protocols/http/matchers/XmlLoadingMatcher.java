/*
 * Passes the DOM document of an XML payload to a wrapped Node matcher and returns that matcher's
 * result. The description and the mismatch text also come from the wrapped matcher. A payload that
 * is not an XmlHttpPayload raises IllegalArgumentException instead of being reported as a
 * mismatch.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.protocols.http.fluent.HttpPayload;
import com.ca.codesv.protocols.http.fluent.impl.payload.XmlHttpPayload;
import com.ca.codesv.protocols.http.parsers.ParserFactory;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Matcher which propagates parsed Xml document to chained matcher.
 *
 */
public class XmlLoadingMatcher extends TypeSafeDiagnosingMatcher<HttpPayload> {

    private Matcher<Node> chainedMatcher;
    private String matcherName;
    private final static Logger logger = LoggerFactory.getLogger(ParserFactory.class);

    public XmlLoadingMatcher(Matcher<Node> simpleXpathMatcher) {
        this.chainedMatcher = simpleXpathMatcher;
        // Holds Class.toString of the wrapped matcher, which has the form "class " plus the full
        // class name. getMatcherName returns it.
        this.matcherName = simpleXpathMatcher.getClass().toString();
    }

    public String getMatcherName() {
        return this.matcherName;
    }

    public Matcher<Node> getChainedMatcher() {
        return this.chainedMatcher;
    }

    @Override
    protected boolean matchesSafely(HttpPayload item, Description mismatchDescription) {

        if (item instanceof XmlHttpPayload) {
            Document document = ((XmlHttpPayload) item).getDocument();
            // The mismatch text is written before matching, whatever the result turns out to be.
            chainedMatcher.describeMismatch(document, mismatchDescription);
            return chainedMatcher.matches(document);
        }
        throw new IllegalArgumentException(
                "Object for matching of XPath wasn't object of class XmlHttpPayload. It was: " + item.getClass());
    }

    @Override
    public void describeTo(Description description) {
        chainedMatcher.describeTo(description);
    }
}
