/* Stand-in for the Bukkit API: only what AFKWarden calls. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

/** A click in an open inventory; fired on the main thread. */
public class InventoryClickEvent extends Event implements Cancellable {

    private final HumanEntity whoClicked;
    private final int rawSlot;
    private final InventoryAction action;
    private boolean cancelled;

    public InventoryClickEvent(HumanEntity whoClicked, int rawSlot, InventoryAction action) {
        this.whoClicked = whoClicked;
        this.rawSlot = rawSlot;
        this.action = action;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    public InventoryAction getAction() {
        return action;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
