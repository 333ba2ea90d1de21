// 替身（stand-in）：Minecraft 1.21.1 的 Player：背包、主手物品与能力。
package net.minecraft.world.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    private final Inventory inventory = new Inventory();
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory);
    private final Abilities abilities = new Abilities();

    public Player(EntityType<?> type, Level level) {
        super(type, level);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public ItemStack getMainHandItem() {
        return inventory.getItem(inventory.selected);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        // An off-hand stack is dropped silently here, unlike Minecraft, which stores it in the
        // offhand slot.
        if (hand == InteractionHand.MAIN_HAND) {
            inventory.setItem(inventory.selected, stack);
        }
    }
}
