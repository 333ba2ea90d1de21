// 替身（stand-in）：Minecraft 1.21.1 的闪电：存在十刻后消失，可设为纯视觉。
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private boolean visualOnly;
    private int life;

    public LightningBolt(EntityType<LightningBolt> type, Level level) {
        super(type, level);
    }

    public void setVisualOnly(boolean visualOnly) {
        this.visualOnly = visualOnly;
    }

    @Override
    public void tick() {
        if (++life >= 10) {
            discard();
        }
    }
}
