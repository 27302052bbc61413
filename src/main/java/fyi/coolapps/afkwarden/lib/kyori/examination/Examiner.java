package fyi.coolapps.afkwarden.lib.kyori.examination;

import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An examiner.
 *
 * @param <R> the examination result type
 */
public interface Examiner<R> {
  /**
   * Examine an examinable.
   *
   * @param examinable the examinable
   * @return the examination result
   */
  default @NotNull R examine(final @NotNull Examinable examinable) {
    // Java picks overloads at compile time. An Examinable held as Object goes to examine(Object)
    // instead of here. The name is read before the properties, by Java's left-to-right argument
    // order.
    return this.examine(examinable.examinableName(), examinable.examinableProperties());
  }

  /**
   * Examine some object with a name and a set of properties.
   *
   * @param name the name
   * @param properties the properties
   * @return the examination result
   */
  @NotNull R examine(final @NotNull String name, final @NotNull Stream<? extends ExaminableProperty> properties);

  /**
   * Examine some object value.
   *
   * @param value the object value
   * @return the examination result
   */
  @NotNull R examine(final @Nullable Object value);

  /**
   * Examine a boolean value.
   *
   * @param value the value
   * @return the examination result
   */
  @NotNull R examine(final boolean value);

  /**
   * Examine an array of boolean values.
   *
   * @param values the values
   * @return the examination result
   */
  @NotNull R examine(final boolean @Nullable [] values);

  /**
   * Examine a byte value.
   *
   * @param value the value
   * @return the examination result
   */
  @NotNull R examine(final byte value);

  /**
   * Examine an array of byte values.
   *
   * @param values the values
   * @return the examination result
   */
  @NotNull R examine(final byte @Nullable [] values);

  /**
   * Examine a char value.
   *
   * @param value the value
   * @return the examination result
   */
  @NotNull R examine(final char value);

  /**
   * Examine an array of char values.
   *
   * @param values the values
   * @return the examination result
   */
  @NotNull R examine(final char @Nullable [] values);

  /**
   * Examine a double value.
   *
   * @param value the value
   * @return the examination result
   */
  @NotNull R examine(final double value);

  /**
   * Examine an array of double values.
   *
   * @param values the values
   * @return the examination result
   */
  @NotNull R examine(final double @Nullable [] values);

  /**
   * Examine a float value.
   *
   * @param value the value
   * @return the examination result
   */
  @NotNull R examine(final float value);

  /**
   * Examine an array of float values.
   *
   * @param values the values
   * @return the examination result
   */
  @NotNull R examine(final float @Nullable [] values);

  /**
   * Examine an int value.
   *
   * @param value the value
   * @return the examination result
   */
  @NotNull R examine(final int value);

  /**
   * Examine an array of int values.
   *
   * @param values the values
   * @return the examination result
   */
  @NotNull R examine(final int @Nullable [] values);

  /**
   * Examine a long value.
   *
   * @param value the value
   * @return the examination result
   */
  @NotNull R examine(final long value);

  /**
   * Examine an array of long values.
   *
   * @param values the values
   * @return the examination result
   */
  @NotNull R examine(final long @Nullable [] values);

  /**
   * Examine a short value.
   *
   * @param value the value
   * @return the examination result
   */
  @NotNull R examine(final short value);

  /**
   * Examine an array of short values.
   *
   * @param values the values
   * @return the examination result
   */
  @NotNull R examine(final short @Nullable [] values);

  /**
   * Examine a string value.
   *
   * @param value the value
   * @return the examination result
   */
  @NotNull R examine(final @Nullable String value);
}
