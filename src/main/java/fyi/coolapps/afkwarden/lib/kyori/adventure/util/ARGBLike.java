package fyi.coolapps.afkwarden.lib.kyori.adventure.util;

import org.jetbrains.annotations.Range;

/**
 * A alpha-red-green-blue tuple of information.
 */
public interface ARGBLike extends RGBLike {
  /**
   * Gets the alpha component of this colour.
   *
   * @return the alpha component
   */
  @Range(from = 0, to = 255)
  int alpha();
}
