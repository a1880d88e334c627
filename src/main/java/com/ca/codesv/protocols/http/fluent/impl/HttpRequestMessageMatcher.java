/*
 * Decides whether an incoming Request matches, in two stages. Every request-level matcher runs
 * first. Only when all of them pass and payload matchers exist is the body parsed with the charset
 * taken from the request meta, after which the payload matchers run against the result. Failed
 * matchers are gathered in the shared mismatches field and turned into a multi-line mismatch
 * description, and that list is cleared before each false return so the next call starts empty.
 */
package com.ca.codesv.protocols.http.fluent.impl;

import com.ca.codesv.protocols.http.exception.PayloadParsingException;
import com.ca.codesv.protocols.http.fluent.HttpPayload;
import com.ca.codesv.protocols.http.fluent.RequestMessageMatcher;
import com.ca.codesv.protocols.http.parsers.ParserFactory;
import com.ca.codesv.sdk.Request;
import com.ca.codesv.sdk.function.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeDiagnosingMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpRequestMessageMatcher extends TypeSafeDiagnosingMatcher<Request> implements RequestMessageMatcher {

    private static final Logger logger = LoggerFactory.getLogger(HttpRequestMessageMatcher.class);
    private final Consumer<Request> parser;
    /**
     * Private copies of the builder's lists, filled by the constructor.
     */
    private List<Matcher> matchers = new ArrayList<>();
    private List<Matcher<HttpPayload>> payloadMatchers = new ArrayList<>();
    /**
     * Per-call scratch list of failed matchers; it is empty between calls because a true result
     * needs it empty and every false result clears it.
     */
    private List<Matcher> mismatches = new ArrayList<>();

    public HttpRequestMessageMatcher(List<Matcher> matchers, List<Matcher<HttpPayload>> payloadMatchers,
                                     Consumer<Request> parser) {
        this.parser = parser;
        this.matchers.addAll(matchers);
        this.payloadMatchers.addAll(payloadMatchers);
    }

    /**
     * Payload-only form: with no request-level matchers the body is always parsed, and the parser
     * is null.
     */
    public HttpRequestMessageMatcher(Matcher<HttpPayload> payloadMatcher) {
        this.parser = null;
        this.payloadMatchers.add(payloadMatcher);
    }

    @Override
    public Consumer<Request> getRequestParser() {
        return parser;
    }


    @Override
    protected boolean matchesSafely(Request item, Description mismatchDescription) {
        // Every matcher runs even after one fails, so the description lists each failure.
        for (Matcher matcher : matchers) {
            if(!matcher.matches(item)) {
                mismatches.add(matcher);
            }
        }
        HttpPayload payload = null;
        try {
            // Parsing is skipped when any request matcher failed, leaving payload null; failures
            // are then described against the Request.
            if (!payloadMatchers.isEmpty() && mismatches.isEmpty()) {
                String charset = ParserFactory.getCharset(item.getMeta());
                payload = ParserFactory.getInstance().parse(item.getBody(), charset);
                for (Matcher<HttpPayload> matcher : payloadMatchers) {
                    if (!matcher.matches(payload)) {
                        mismatches.add(matcher);
                    }
                }
            }
        } catch (PayloadParsingException | IllegalArgumentException e) {
            // An undecodable body, a bad charset name or a payload of another kind than the
            // payload matcher reads (e.g. a text body for a JSON path) is a mismatch.
            logger.error(e.toString());
            // Cleared so that no stale failures leak into the next call; the description stays
            // empty for this case.
            mismatches.clear();
            return false;
        }
        if(mismatches.isEmpty()) {
            return true;
        } else {
            for (Matcher mismatch : mismatches) {
                // Each failed matcher adds a line of the form "<expected> BUT <actual>", the actual
                // being the parsed payload for a payload matcher.
                mismatchDescription.appendText("\n").appendDescriptionOf(mismatch).appendText(" BUT ");
                mismatch.describeMismatch(payloadMatchers.contains(mismatch) ? payload : item, mismatchDescription);
            }
            mismatches.clear();
            return false;
        }
    }

    @Override
    public void describeTo(Description description) {
        // Only request-level matchers are described, joined by "AND"; payload matchers do not
        // appear.
        description.appendList("\n", "\nAND ", "", matchers);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HttpRequestMessageMatcher that = (HttpRequestMessageMatcher) o;
        // Mismatches take part in equality, but the list is empty outside a call.
        return Objects.equals(parser, that.parser) &&
                Objects.equals(matchers, that.matchers) &&
                Objects.equals(payloadMatchers, that.payloadMatchers) &&
                Objects.equals(mismatches, that.mismatches);
    }

    @Override
    public int hashCode() {
        return Objects.hash(parser, matchers, payloadMatchers, mismatches);
    }
}
