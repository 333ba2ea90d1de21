// 替身（stand-in）：Minecraft 1.21.1 的寻路：记住要走向的实体与速度，由 Mob 每刻前进一步。
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;

public class PathNavigation {
    private Entity goal;
    private double speed;

    /**
     * Always true and no path is computed, whereas Minecraft returns false when none is found.
     */
    public boolean moveTo(Entity entity, double speed) {
        this.goal = entity;
        this.speed = speed;
        return true;
    }

    public void stop() {
        goal = null;
    }

    public boolean isInProgress() {
        return goal != null && goal.isAlive();
    }

    public Entity getGoal() {
        return goal;
    }

    public double getSpeed() {
        return speed;
    }
}
