// 替身（stand-in）：Minecraft 1.21.1 的掉落物实体。
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private final ItemStack stack;
    private int pickUpDelay;

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        super(EntityType.ITEM, level);
        this.stack = stack;
        teleportTo(x, y, z);
    }

    public ItemStack getItem() {
        return stack;
    }

    /**
     * Only stored; nothing in this stub reads it.
     */
    public void setPickUpDelay(int ticks) {
        this.pickUpDelay = ticks;
    }

    @Override
    public String toString() {
        return super.toString() + " 物品 " + stack;
    }
}
