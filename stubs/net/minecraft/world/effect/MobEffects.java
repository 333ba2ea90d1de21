// 替身（stand-in）：Minecraft 1.21.1 的 MobEffects，只有本模组用到的效果，登记在 MOB_EFFECT 注册表里。
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only nine of Minecraft's effects, each bare, without the category or colour that Minecraft's
 * have.
 */
public final class MobEffects {
    public static final Holder<MobEffect> MOVEMENT_SPEED = register("speed");
    public static final Holder<MobEffect> DIG_SPEED = register("haste");
    public static final Holder<MobEffect> DAMAGE_BOOST = register("strength");
    public static final Holder<MobEffect> REGENERATION = register("regeneration");
    public static final Holder<MobEffect> DAMAGE_RESISTANCE = register("resistance");
    public static final Holder<MobEffect> FIRE_RESISTANCE = register("fire_resistance");
    public static final Holder<MobEffect> WATER_BREATHING = register("water_breathing");
    public static final Holder<MobEffect> NIGHT_VISION = register("night_vision");
    public static final Holder<MobEffect> ABSORPTION = register("absorption");

    private MobEffects() {
    }

    private static Holder<MobEffect> register(String name) {
        return BuiltInRegistries.MOB_EFFECT.register(ResourceLocation.parse(name), new MobEffect());
    }

    public static void bootstrap() {
    }
}
