// 替身（stand-in）：Minecraft 1.21.1 的闪电：存在十刻后消失，不伤人也不点火。
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LightningBolt extends Entity {
    private int life;

    public LightningBolt(EntityType<LightningBolt> type, Level level) {
        super(type, level);
    }

    // 这里的闪电本来就只是视觉，纯视觉与否没有区别。
    public void setVisualOnly(boolean visualOnly) {
    }

    @Override
    public void tick() {
        if (++life >= 10) {
            discard();
        }
    }
}
