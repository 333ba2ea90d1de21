// 替身（stand-in）：Minecraft 1.21.1 的 BuiltInRegistries：物品、实体类型、状态效果，带少量原版条目。
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>();
    public static final Registry<EntityType<?>> ENTITY_TYPE = new Registry<>();
    public static final Registry<MobEffect> MOB_EFFECT = new Registry<>();

    static {
        // Only these items exist, each with just a stack size; Minecraft registers every item
        // through its Items class.
        String[][] items = {
            {"diamond", "64"}, {"emerald", "64"}, {"iron_ingot", "64"}, {"gold_ingot", "64"},
            {"netherite_ingot", "64"}, {"golden_apple", "64"}, {"ender_pearl", "16"}, {"bread", "64"},
            {"rotten_flesh", "64"}, {"stone", "64"}, {"diamond_sword", "1"}, {"diamond_pickaxe", "1"},
            {"bow", "1"}, {"totem_of_undying", "1"}
        };
        for (String[] item : items) {
            ITEM.register(ResourceLocation.parse(item[0]), new Item(new Item.Properties().stacksTo(Integer.parseInt(item[1]))));
        }
        EntityType.bootstrap();
        MobEffects.bootstrap();
    }

    private BuiltInRegistries() {
    }
}
