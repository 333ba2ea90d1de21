// 替身（stand-in）：Minecraft 1.21.1 的玩家背包界面（只有背包槽位）。
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId = 0;
    private int stateId;

    public InventoryMenu(Inventory inventory) {
        for (int i = 0; i < Inventory.SIZE; i++) {
            slots.add(new Slot(inventory, i));
        }
    }

    public int incrementStateId() {
        return ++stateId;
    }

    /**
     * Does nothing here; Minecraft sends changed slots to listening clients.
     */
    public void broadcastChanges() {
    }
}
