/*
 * A JUnit rule that starts a virtual server before each test. After the test it checks the
 * recorded invocation counts, stops and resets the server, and clears the static API instance.
 * While a test runs, the rule is registered with StaticApiProvider, so static API calls reach
 * forProtocol, which passes protocol setup to the server. The cleanup in after is nested so that
 * each step runs even when an earlier one throws.
 */
package com.ca.codesv.engine.junit4;

import com.ca.codesv.api.ProtocolServer;
import com.ca.codesv.api.StaticApiProvider;
import com.ca.codesv.api.Verification;
import com.ca.codesv.api.VirtualServer;
import com.ca.codesv.api.VirtualServerFactory;
import com.ca.codesv.api.VirtualServiceBuilder;
import com.ca.codesv.sdk.Connection;
import com.ca.codesv.sdk.Protocol;
import com.ca.codesv.sdk.ResponseBuilder;

import java.util.List;

import junit.framework.AssertionFailedError;

import org.hamcrest.StringDescription;
import org.junit.rules.ExternalResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VirtualServerRule extends ExternalResource implements VirtualServiceBuilder {

    private static final Logger logger = LoggerFactory.getLogger(VirtualServerRule.class);

    /**
     * Obtained once for each rule instance from the factory; every lifecycle step and every
     * forProtocol call uses this same server.
     */
    private VirtualServer virtualServer = VirtualServerFactory.getVirtualServer();

    @Override
    protected void before() throws Throwable {
        // Registered before the server starts, so any static API call made during the test is
        // routed through this rule.
        StaticApiProvider.getInstance().setApiInstance(this);

        logger.debug("Starting virtual server");
        virtualServer.start();
    }

    @Override
    protected void after() {
        try {
            try {
                // Verification runs first. If it throws, stop and resetAll still run, and the
                // outer finally block still clears the static API instance.
                verify();
            } finally {
                logger.debug("Stopping virtual server");
                virtualServer.stop();

                logger.debug("Resetting virtual server");
                virtualServer.resetAll();
            }
        } finally {
            StaticApiProvider.getInstance().cleanApiInstance();
        }
    }

    /**
     * Compares each verification's expected-count matcher with its observed count and throws on
     * the first mismatch, so later verifications are not checked; a null or empty list passes.
     */
    private void verify() {
        logger.debug("Running verification for virtual server.");
        List<Verification> verifications = virtualServer.getVerifications();

        if (verifications == null || verifications.isEmpty()) {
            logger.debug("No verifications has been found.");
            return;
        }

        logger.debug("Founded {} verifications.", verifications.size());

        for (final Verification v : verifications) {

            if (!v.expectedInvocationsMatcher().matches(v.observedInvocationCount())) {
                // The failure text joins the matcher's own description and its mismatch text,
                // separated by one space.
                final StringDescription dsc = new StringDescription();
                dsc.appendDescriptionOf(v.expectedInvocationsMatcher());
                dsc.appendText(" ");
                v.expectedInvocationsMatcher()
                        .describeMismatch(v.observedInvocationCount(), dsc);
                throw new AssertionFailedError("Matching failed! Description: " + dsc.toString());
            }
        }
    }

    /**
     * Delegates to the server, which lets the rule serve as the VirtualServiceBuilder that
     * StaticApiProvider holds.
     */
    @Override
    public <T extends Connection, R extends ResponseBuilder> ProtocolServer<T, R> forProtocol(Protocol<T, R> protocol) {
        return virtualServer.forProtocol(protocol);
    }
}
