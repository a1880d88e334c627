package com.ca.codesv.engine;

/**
 * Receives the transactions that the engine builders finish. A connected server stores them, a
 * verifier checks them against the recorded requests instead.
 */
public interface VirtualTransactionStoreDelegate {

    /**
     * Takes a finished transaction.
     *
     * @param virtualTransaction the transaction built by a builder
     */
    void addVirtualTransaction(VirtualTransaction virtualTransaction);
}
