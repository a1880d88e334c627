/*
 * Base for repositories filtered by virtual service name; a null name is kept as empty.
 */
package com.ca.codesv.protocols.transaction;

import com.ca.codesv.sdk.transaction.Repository;

/**
 * Base repository class from which various types of repositories inherit.
 */
public abstract class TxnRepository implements Repository {

    protected String virtualServiceName;

    public TxnRepository(String virtualServiceName) {
        this.virtualServiceName = (null == virtualServiceName) ? "" : virtualServiceName;
    }

    @Override
    public boolean checkVirtualServiceName(String virtualServiceName) {
        // An empty requested name matches any repository; otherwise names compare
        // case-insensitively, so an empty stored name matches only empty requests.
        if (virtualServiceName.isEmpty()) {
            return true;
        }
        return this.virtualServiceName.equalsIgnoreCase(virtualServiceName);
    }


}
