// 替身（stand-in）：Minecraft 1.21.1 的物品容器接口。
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

/**
 * Only getItem of Minecraft's Container methods.
 */
public interface Container {
    ItemStack getItem(int slot);
}
