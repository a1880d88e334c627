package com.ca.codesv.sdk.transaction;

/**
 * The Interface Transaction.
 *
 */
public interface Transaction {

  /**
   * Virtualize.
   */
  public abstract void virtualize();

}
