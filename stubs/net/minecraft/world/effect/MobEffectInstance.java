// 替身（stand-in）：Minecraft 1.21.1 的 MobEffectInstance：效果、剩余时长和等级。
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;

public class MobEffectInstance {
    private final net.minecraft.core.Holder<MobEffect> effect;
    private int duration;
    private final int amplifier;

    public MobEffectInstance(net.minecraft.core.Holder<MobEffect> effect, int duration, int amplifier,
                             boolean ambient, boolean visible, boolean showIcon) {
        // ambient, visible and showIcon are dropped here; Minecraft keeps them on the instance.
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public net.minecraft.core.Holder<MobEffect> getEffect() {
        return effect;
    }

    public int getAmplifier() {
        return amplifier;
    }

    public int getDuration() {
        return duration;
    }

    /** 每刻减少时长，到期返回 false。 */
    public boolean tick() {
        return --duration > 0;
    }

    @Override
    public String toString() {
        return BuiltInRegistries.MOB_EFFECT.getKey(effect.value()) + " " + (amplifier + 1) + "级 " + duration + "刻";
    }
}
