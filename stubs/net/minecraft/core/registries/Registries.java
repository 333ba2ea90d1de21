// 替身（stand-in）：Minecraft 1.21.1 的 Registries（注册表键）。
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.enchantment.Enchantment;

public final class Registries {
    public static final ResourceKey<Registry<Enchantment>> ENCHANTMENT = ResourceKey.create("enchantment");

    private Registries() {
    }
}
