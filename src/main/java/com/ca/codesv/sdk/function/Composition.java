package com.ca.codesv.sdk.function;

import com.google.common.base.Preconditions;

/**
 * Function composition.
 */
public final class Composition {
  /**
   * There are no instances. Compositions come only from the static factories.
   */
  private Composition() {
  }

  /**
   * Compose.
   *
   * @param <T>      the generic type
   * @param <R>      the generic type
   * @param original the original
   * @return the function composition
   */
  public static <T, R> FunctionComposition<T,R> compose(Function<T,R> original) {
    // Only the original is checked. A null is rejected with NullPointerException at compose time
    // rather than on first use.
    Preconditions.checkNotNull(original, "Must provide non-null Function");
    return new FunctionCompositions<T, R>(original);
  }

  /**
   * Compose.
   *
   * @param <T> the generic type
   * @param original the original
   * @return the consumer composition
   */
  public static <T> ConsumerComposition<T> compose(Consumer<T> original) {
    Preconditions.checkNotNull(original, "Must provide non-null Consumer");
    return new ConsumerCompositions<T>(original);
  }

  /**
   * Compose.
   *
   * @param <T> the generic type
   * @param original the original
   * @return the predicate composition
   */
  public static <T> PredicateComposition<T> compose(Predicate<T> original)
  {
    Preconditions.checkNotNull(original, "Must provide non-null predicate");
    return new PredicateCompositions<T>(original);
  }

  /**
   * Checks if is equal.
   *
   * @param <T> the generic type
   * @param value the value
   * @return the predicate<T>
   */
  public static <T> Predicate<T> isEqual(final Object value) {
    // Null matches only null. Otherwise value's equals decides, so isEqual("a") is false for a
    // null input.
    return new Predicate<T>() {

      @Override
      public boolean test(T t) {
        if (value == null)
          return t == null;

        return value.equals(t);
      }

    };

  }

  /**
   * The Interface FunctionComposition.
   *
   * @param <T> the generic type
   * @param <R> the generic type
   */
  public interface FunctionComposition<T,R> {

    /**
     * And then.
     *
     * @param <S> the generic type
     * @param then the then
     * @return the function
     */
    public <S> Function<T,S> andThen(Function<R,S> then);

    /**
     * After.
     *
     * @param <S> the generic type
     * @param before the before
     * @return the function
     */
    public <S> Function<S,R> after(Function<S,T> before);
  }

  /**
   * The Interface ConsumerComposition.
   *
   * @param <T> the generic type
   */
  public interface ConsumerComposition<T> {

    /**
     * And then.
     *
     * @param next the next
     * @return the consumer
     */
    public Consumer<T> andThen(Consumer<T> next);
  }

  /**
   * The Interface PredicateComposition.
   *
   * @param <T> the generic type
   */
  public interface PredicateComposition<T> {
    Predicate<T> and(Predicate<? super T> other);
    Predicate<T> negate();
    Predicate<T> or(Predicate<? super T> other);
  }


  /**
   * The Class ConsumerCompositions.
   *
   * @param <T> the generic type
   */
  private static class ConsumerCompositions<T> implements ConsumerComposition<T> {
    Consumer<T> orig;

    /**
     * Instantiates a new consumer compositions.
     *
     * @param orig the orig
     */
    private ConsumerCompositions(Consumer<T> orig) {
      this.orig = orig;
    }

    /* (non-Javadoc)
     * @see com.ca.codesv.sdk.function.Composition.ConsumerComposition#andThen(com.ca.codesv.sdk.function.Consumer)
     */
    @Override
    public Consumer<T> andThen(final Consumer<T> next) {
      // Runs orig, then next, on the same input. If orig throws, next never runs. A null next
      // fails only on first accept, after orig has run.
      return new Consumer<T>() {
        public void accept(T input) {
          orig.accept(input);
          next.accept(input);
        }
      };
    }
  }

  /**
   * The Class PredicateCompositions.
   *
   * @param <T> the generic type
   */
  private static class PredicateCompositions<T> implements PredicateComposition<T> {
    Predicate<T> orig;

    /**
     * Instantiates a new predicate compositions.
     *
     * @param orig the orig
     */
    private PredicateCompositions(Predicate<T> orig) {
      this.orig = orig;
    }

    /* (non-Javadoc)
     * @see com.ca.codesv.sdk.function.Composition.PredicateComposition#and(com.ca.codesv.sdk.function.Predicate)
     */
    @Override
    public Predicate<T> and(final Predicate<? super T> other) {
      return new Predicate<T>() {
        @Override
        public boolean test(T t) {
          // Short-circuits, so other is not evaluated when orig returns false.
          return orig.test(t) && other.test(t);
        }
      };
    }

    /* (non-Javadoc)
     * @see com.ca.codesv.sdk.function.Composition.PredicateComposition#negate()
     */
    @Override
    public Predicate<T> negate() {
      return new Predicate<T>() {
        @Override
        public boolean test(T t) {
          // Negation is applied on each call, so it follows any change in what orig returns.
          return !orig.test(t);
        }
      };
    }

    /* (non-Javadoc)
     * @see com.ca.codesv.sdk.function.Composition.PredicateComposition#or(com.ca.codesv.sdk.function.Predicate)
     */
    @Override
    public Predicate<T> or(final Predicate<? super T> other) {
      return new Predicate<T>() {
        @Override
        public boolean test(T t) {
          // Short-circuits, so other is not evaluated when orig returns true.
          return orig.test(t) || other.test(t);
        }
      };
    }
  }
  
  /**
   * The Class FunctionCompositions.
   *
   * @param <T> the generic type
   * @param <R> the generic type
   */
  private static class FunctionCompositions<T, R> implements FunctionComposition<T,R> {
    Function<T,R> orig;

    /**
     * Instantiates a new function compositions.
     *
     * @param orig the orig
     */
    private FunctionCompositions(Function<T, R> orig) {
      this.orig = orig;
    }

    /* (non-Javadoc)
     * @see com.ca.codesv.sdk.function.Composition.FunctionComposition#andThen(com.ca.codesv.sdk.function.Function)
     */
    @Override
    public <S> Function<T,S> andThen(final Function<R,S> then) {
      return new Function<T,S>() {
        public S apply(T input) {
          // orig runs first and its result feeds then. With orig x+1 and then x*2, input 3 gives
          // 4, then 8.
          return then.apply(orig.apply(input));
        }
      };
    }

    /* (non-Javadoc)
     * @see com.ca.codesv.sdk.function.Composition.FunctionComposition#after(com.ca.codesv.sdk.function.Function)
     */
    @Override
    public <S> Function<S,R> after(final Function<S,T> before) {
      return new Function<S,R>() {
        public R apply(S input) {
          // before runs first and its result feeds orig. With before x*2 and orig x+1, input 3
          // gives 6, then 7.
          return orig.apply(before.apply(input));
        }
      };
    }
  }
}
