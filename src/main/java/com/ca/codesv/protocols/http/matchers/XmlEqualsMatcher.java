/*
 * Compares an XML payload with an expected XML string by DOM node equality. The payload's parsed
 * document is normalized in place. The expected string is parsed with a factory set to drop
 * comments and to merge CDATA into text, then normalized as well, and the two documents are
 * compared with isEqualNode. Any failure while configuring or parsing counts as no match. A
 * payload that is not an XmlHttpPayload raises IllegalArgumentException instead.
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

/**
 * Matcher comparing the XML document of the payload with the expected XML.
 *
 */
public class XmlEqualsMatcher extends TypeSafeDiagnosingMatcher<HttpPayload> {

    private String expected;
    private String matcherName = "XmlEqualsMatcher";

    public XmlEqualsMatcher(String expected) {
        this.expected = expected;
    }

    @Override
    protected boolean matchesSafely(HttpPayload item, Description mismatchDescription) {

        if (item instanceof XmlHttpPayload) {
            Document document = ((XmlHttpPayload) item).getDocument();
            // Normalizing merges adjacent text nodes so that text split differently on the two
            // sides can still compare equal. It changes the payload's own document.
            document.normalizeDocument();

            // These factory settings affect only how the expected string is parsed, not the
            // payload document.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setIgnoringElementContentWhitespace(true);
            dbf.setIgnoringComments(true);
            dbf.setCoalescing(true);
            DocumentBuilder db = null;
            try {
                // do not resolve external entities or DTDs
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                db = dbf.newDocumentBuilder();
                InputSource is = new InputSource(new StringReader(expected));
                Document expectedXml = db.parse(is);
                expectedXml.normalizeDocument();
                // isEqualNode needs equal node names, values and attributes, and children in the
                // same order, so reordered child elements do not match.
                return document.isEqualNode(expectedXml);
            } catch (Exception e) {
                return false;
            }

        }
        throw new IllegalArgumentException(
                "Object for matching of XPath wasn't object of class XmlHttpPayload. It was: " + item.getClass());
    }

    @Override
    public void describeTo(Description description) {
        description.appendText("Actual request xml body is not equal to provided xml document");
    }
}
