package com.ca.codesv.sdk.transaction;

/**
 * The Interface RepositoryStore.
 */
public interface RepositoryStore {

  /**
   * Applies the given transaction rule.
   *
   * @param rule the rule
   */
  public void applyUseTransactionRule(TransactionRule rule);
}
