package fyi.coolapps.afkwarden.lib.kyori.adventure.text.serializer.legacy;

import fyi.coolapps.afkwarden.lib.kyori.adventure.text.format.TextFormat;

/**
 * A text format that represents the reset/empty char.
 */
public enum Reset implements TextFormat {
  /**
   * The only constant. As an enum value it is a singleton and compares by identity.
   */
  INSTANCE;
}
