package com.ca.codesv.sdk.transaction;

import java.util.Set;

/**
 * TransactionRule is the interface that introduces the rules of a transaction.
 *
 */
public interface TransactionRule {
    /**
     * These are sets, so each name or tag appears at most once.
     */
    Set<String> getVirtualServiceNames();
    Set<String> getTags();
    String getTxnName();
    String getDslType();

}
