// 替身（stand-in）：Minecraft 1.21.1 的 Attributes，只有本模组用到的属性。
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    /**
     * Each value() call builds a new Attribute, unlike Minecraft's registered holders.
     */
    public static final Holder<Attribute> ATTACK_DAMAGE = () -> new Attribute("attack_damage", 2.0);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = () -> new Attribute("knockback_resistance", 0.0);

    private Attributes() {
    }
}
