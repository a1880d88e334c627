package com.ca.codesv.sdk.transaction;

/**
 * The {@code Repository} interface provides the tools necessary to be able to interact with a group of transactions.
 *
 */
public interface Repository {

  /**
   * The rule carries virtual service names, tags, a transaction name and a DSL type.
   */
  public void invokeTransactions(TransactionRule rule);

  public void invokeDefaultInitTransaction(String txnListName, String dslType, String transactionUrl);
  public boolean checkVirtualServiceName(String virtualServiceName);
}
