// 替身（stand-in）：Minecraft 1.21.1 的 Item，只有最大堆叠数。
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;

/**
 * Holds only a stack size, whereas Minecraft's Item carries a component map.
 */
public class Item {
    private final int maxStackSize;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }

    public static class Properties {
        private int maxStackSize = 64;

        public Properties stacksTo(int size) {
            this.maxStackSize = size;
            return this;
        }
    }
}
