package com.ca.codesv.sdk.function;

/**
 * The Interface Predicate.
 *
 * @param <T> the generic type
 */
public interface Predicate<T> {

  /**
   * Test.
   *
   * @param t the t
   * @return true, if successful
   */
  boolean test(T t);

}
