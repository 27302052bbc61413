package fyi.coolapps.afkwarden.lib.kyori.adventure.translation;

import org.jetbrains.annotations.NotNull;

/**
 * Represents an object that has a translation key.
 */
public interface Translatable {
  /**
   * Get the translation key.
   *
   * @return the translation key
   */
  @NotNull String translationKey();
}
