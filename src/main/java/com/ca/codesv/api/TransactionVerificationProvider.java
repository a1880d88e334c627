/*
 * Interface for reading the Verification objects a server holds.
 */
package com.ca.codesv.api;

import java.util.List;

public interface TransactionVerificationProvider {

    List<Verification> getVerifications();

}
