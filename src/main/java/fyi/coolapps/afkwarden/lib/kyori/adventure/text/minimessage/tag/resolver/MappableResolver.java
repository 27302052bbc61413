package fyi.coolapps.afkwarden.lib.kyori.adventure.text.minimessage.tag.resolver;

import fyi.coolapps.afkwarden.lib.kyori.adventure.text.minimessage.tag.Tag;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Package-private, so only resolvers in this package can offer tags this way. On false, target
 * must be left untouched.
 */
interface MappableResolver {

  /**
   * Adds name-tag key-values to {@code target} from this resolver.
   *
   * @param target the map to contribute to
   * @return true the tags were contributed to {@code target}, false otherwise and no effect occurred
   */
  boolean contributeToMap(final @NotNull Map<String, Tag> target);
}
