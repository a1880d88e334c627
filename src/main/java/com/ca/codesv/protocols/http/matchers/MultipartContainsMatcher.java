/*
 * Parses an expected XML string and tests whether it is node-for-node equal to an XML payload's
 * parsed document, after normalizing both. Any parse or configuration failure gives false rather
 * than an exception, while a non-XML payload throws IllegalArgumentException.
 */
package com.ca.codesv.protocols.http.matchers;

import com.ca.codesv.protocols.http.fluent.HttpPayload;
import com.ca.codesv.protocols.http.fluent.impl.payload.XmlHttpPayload;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.hamcrest.Description;
import org.hamcrest.TypeSafeDiagnosingMatcher;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class MultipartContainsMatcher extends TypeSafeDiagnosingMatcher<HttpPayload> {
    private String expected;
    private String matcherName = "XmlEqualsMatcher";

    public MultipartContainsMatcher(String expected) {
        this.expected = expected;
    }

    @Override
    protected boolean matchesSafely(HttpPayload item, Description mismatchDescription) {
        if (item instanceof XmlHttpPayload) {
            Document document = ((XmlHttpPayload) item).getDocument();
            // Normalizes the payload's own Document in place, so the change remains in the shared
            // object after the match.
            document.normalizeDocument();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = null;
            try {
                // External general and parameter entities are switched off before the builder is
                // created, so the expected text cannot pull in outside content.
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                db = dbf.newDocumentBuilder();
                InputSource is = new InputSource(new StringReader(expected));
                Document expectedXml = db.parse(is);
                expectedXml.normalizeDocument();
                // isEqualNode compares names, attributes and child order, and whitespace text
                // nodes count, so '<a><b/></a>' and '<a> <b/></a>' differ.
                return document.isEqualNode(expectedXml);
            } catch (Exception e) {
                // An unsupported feature, malformed expected XML or a read error is each reported
                // as a non-match.
                return false;
            }
        } else {
            throw new IllegalArgumentException("Object for matching of XPath wasn't object of class XmlHttpPayload. It was: " + item.getClass());
        }
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("Actual request body does not contain part with provided name");
    }
}
