package com.ca.codesv.sdk.transaction;

import java.util.List;

/**
 * The Interface TxnDefinition.
 */
public interface TxnDefinition {
  

    /**
     * Gets the transaction name.
     *
     * @return the transaction name
     */
    public String getTxnName();

    /**
     * Gets the tags.
     *
     * @return the tags
     */
    public List<String> getTags();
}
