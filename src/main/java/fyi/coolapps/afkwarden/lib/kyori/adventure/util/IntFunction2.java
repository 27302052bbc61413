package fyi.coolapps.afkwarden.lib.kyori.adventure.util;

/**
 * A variation on {@link java.util.function.IntFunction} for binary functions using
 * primitive types.
 *
 * @param <R> the function return type
 */
@FunctionalInterface
public interface IntFunction2<R> {
  /**
   * Calculate an output for an input of {@code a, b}.
   *
   * @param a input 1
   * @param b input 2
   * @return the output
   */
  R apply(final int a, final int b);
}
