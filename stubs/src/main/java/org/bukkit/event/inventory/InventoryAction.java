/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit.event.inventory;

/** What an inventory click does. */
public enum InventoryAction {
    NOTHING,
    PICKUP_ALL,
    PLACE_ALL,
    SWAP_WITH_CURSOR
}
