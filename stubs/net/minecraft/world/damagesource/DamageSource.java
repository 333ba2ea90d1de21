// 替身（stand-in）：Minecraft 1.21.1 的伤害来源，只记攻击者。
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;

/**
 * Only an attacker, whereas Minecraft's also has a type, a direct entity and a position.
 */
public class DamageSource {
    private final Entity attacker;

    public DamageSource(Entity attacker) {
        this.attacker = attacker;
    }

    public Entity getEntity() {
        return attacker;
    }
}
