package fyi.coolapps.afkwarden.lib.kyori.adventure.text.minimessage.tag.resolver;

import fyi.coolapps.afkwarden.lib.kyori.adventure.text.minimessage.tag.Tag;

import java.util.function.Supplier;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An argument queue provides access to the arguments to a tag in the order they appear in the
 * markup.
 */
@ApiStatus.NonExtendable
public interface ArgumentQueue {

  /**
   * Pops the next argument off of this queue.
   *
   * @return the next argument
   */
  Tag.@NotNull Argument pop();

  /**
   * Pops the next argument off this queue or uses the provided fallback if there is none.
   *
   * @param fallback the fallback argument
   * @return the next argument or the fallback
   */
  Tag.@NotNull Argument popOr(final @NotNull String fallback);

  /**
   * Pops the next argument off this queue or uses the provided fallback if there is none.
   *
   * @param fallback the fallback argument
   * @return the next argument or the fallback
   */
  Tag.@NotNull Argument popOr(final @NotNull Supplier<String> fallback);

  /**
   * Returns the next argument that will be popped of the queue.
   *
   * @return the next argument, if any
   */
  Tag.@Nullable Argument peek();

  /**
   * Checks if the argument queue has any more arguments on it.
   *
   * @return true if there is a next argument
   */
  boolean hasNext();

  /**
   * Resets the pointer of this queue to the first argument.
   */
  void reset();
}
