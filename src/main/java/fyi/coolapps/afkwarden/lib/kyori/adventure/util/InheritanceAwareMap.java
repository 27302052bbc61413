package fyi.coolapps.afkwarden.lib.kyori.adventure.util;

import fyi.coolapps.afkwarden.lib.kyori.adventure.builder.AbstractBuilder;

import org.jetbrains.annotations.CheckReturnValue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A map that accounts for inheritance when obtaining a value by class.
 *
 * @param <C> the base type
 * @param <V> the value type
 */
public interface InheritanceAwareMap<C, V> {
  /**
   * Returns an empty map.
   *
   * @param <K> type
   * @param <E> type
   * @return an empty map
   */
  static <K, E> @NotNull InheritanceAwareMap<K, E> empty() {
    //noinspection unchecked
    return (InheritanceAwareMap<K, E>) InheritanceAwareMapImpl.EMPTY;
  }

  /**
   * Returns a new builder.
   *
   * @param <K> type
   * @param <E> type
   * @return a new builder
   */
  static <K, E> @NotNull Builder<K, E> builder() {
    // Each call gets a fresh builder, so no two callers ever share builder state.
    return new InheritanceAwareMapImpl.BuilderImpl<>();
  }

  /**
   * Returns a new builder with this map's values.
   *
   * @param map the initial map
   * @param <K> type
   * @param <E> type
   * @return a new builder
   */
  static <K, E> @NotNull Builder<K, E> builder(final @NotNull InheritanceAwareMap<? extends K, ? extends E> map) {
    // The explicit type arguments are needed because a diamond on a chained call would infer
    // Object for both parameters. The wildcards let a map of narrower key and value types seed a
    // builder of wider ones.
    return new InheritanceAwareMapImpl.BuilderImpl<K, E>().putAll(map);
  }

  /**
   * Returns if a value keyed with the provided class can be found.
   *
   * @param key the key class
   * @return whether a value keyed with the provided type can be found
   */
  boolean containsKey(final @NotNull Class<? extends C> key);

  /**
   * Gets a value by class, looking for types it inherits from if it cannot be found normally.
   *
   * @param key the key class
   * @return the value, if it can be found
   */
  @Nullable V get(final @NotNull Class<? extends C> key);

  /**
   * Returns a new map with the provided key/value, merged with this map's existing elements.
   *
   * @param key the key to add
   * @param value the value to add
   * @return the new map with merged elements
   */
  @CheckReturnValue
  @NotNull InheritanceAwareMap<C, V> with(final @NotNull Class<? extends C> key, final @NotNull V value);

  /**
   * Returns a new map with the provided key removed.
   *
   * @param key the key to remove
   * @return the new map without the provided key
   */
  @CheckReturnValue
  @NotNull InheritanceAwareMap<C, V> without(final @NotNull Class<? extends C> key);

  /**
   * Builds {@link InheritanceAwareMap}s.
   *
   * @param <C> the base type
   * @param <V> the value type
   */
  interface Builder<C, V> extends AbstractBuilder<InheritanceAwareMap<C, V>> {
    /**
     * Sets whether this map is strict, i.e. if class extensions must be exact in contrast to being inherited.
     * When a map is used to obtain a value from a class, strictly keyed maps require exact matching,
     * whereas non-strict maps will inherit values of superclasses and implemented interfaces.
     *
     * @param strict whether the built map should be strict
     * @return this builder
     */
    @NotNull Builder<C, V> strict(final boolean strict);

    /**
     * Adds a value to this map.
     *
     * @param key the key class
     * @param value the value
     * @return this builder
     */
    @NotNull Builder<C, V> put(final @NotNull Class<? extends C> key, final @NotNull V value);

    /**
     * Removes a key from this map.
     *
     * @param key the key class
     * @return this builder
     */
    @NotNull Builder<C, V> remove(final @NotNull Class<? extends C> key);

    /**
     * Adds multiple values to this map.
     *
     * @param values the values to add
     * @return this builder
     */
    @NotNull Builder<C, V> putAll(final @NotNull InheritanceAwareMap<? extends C, ? extends V> values);
  }
}
