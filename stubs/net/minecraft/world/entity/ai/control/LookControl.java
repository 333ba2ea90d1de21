// 替身（stand-in）：Minecraft 1.21.1 的视线控制，只记住注视的实体。
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;

public class LookControl {
    private Entity lookAt;

    /**
     * Only stores the entity; the speeds are ignored and the mob never turns.
     */
    public void setLookAt(Entity entity, float yawSpeed, float pitchSpeed) {
        this.lookAt = entity;
    }

    public Entity getLookAt() {
        return lookAt;
    }
}
