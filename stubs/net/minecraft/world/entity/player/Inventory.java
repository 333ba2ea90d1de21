// 替身（stand-in）：Minecraft 1.21.1 的玩家背包，主手为当前选中的槽位。
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int SIZE = 36;

    /**
     * Holds only the 36 main slots, unlike Minecraft, which also keeps armor and offhand stacks.
     */
    private final ItemStack[] items = new ItemStack[SIZE];
    public int selected = 0;

    public Inventory() {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    @Override
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }
}
