/*
 * Adds start, stop and reset operations to the verification list a server exposes.
 */
package com.ca.codesv.api;

public interface RuntimeServer extends TransactionVerificationProvider {

    void start();

    void stop();

    void resetAllTracking();

    void resetAll();
}
