package com.ca.codesv.sdk.function;

/**
 * The Interface Consumer.
 *
 * @param <T> the generic type
 */
public interface Consumer<T> {

  /**
   * Accept.
   *
   * @param value the value
   */
  public void accept(T value);
}
