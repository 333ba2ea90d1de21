// 替身（stand-in）：Minecraft 1.21.1 的 Enchantment：最高等级、适用物品和互斥附魔。
package net.minecraft.world.item.enchantment;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ItemStack;

public class Enchantment {
    private final String id;
    private final int maxLevel;
    private final List<String> supportedSuffixes;
    private final List<String> exclusiveWith;

    public Enchantment(String id, int maxLevel, List<String> supportedSuffixes, List<String> exclusiveWith) {
        this.id = id;
        this.maxLevel = maxLevel;
        this.supportedSuffixes = supportedSuffixes;
        this.exclusiveWith = exclusiveWith;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    /**
     * Decides by the item's text ending with a listed suffix, unlike Minecraft, which checks the
     * enchantment's supported item tag.
     */
    public boolean isSupportedItem(ItemStack stack) {
        String item = String.valueOf(stack.getItem());
        return supportedSuffixes.stream().anyMatch(item::endsWith);
    }

    public static boolean areCompatible(Holder<Enchantment> first, Holder<Enchantment> second) {
        Enchantment a = first.value();
        Enchantment b = second.value();
        return !a.id.equals(b.id) && !a.exclusiveWith.contains(b.id) && !b.exclusiveWith.contains(a.id);
    }
}
