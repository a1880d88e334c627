package com.ca.codesv.sdk.function;

/**
 * The Interface Function.
 *
 * @param <T> the generic type
 * @param <R> the generic type
 */
public interface Function<T, R> {
  /**
   * Apply.
   *
   * @param input the input
   * @return the result
   */
  public R apply(T input);
}
