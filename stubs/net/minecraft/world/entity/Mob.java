// 替身（stand-in）：Minecraft 1.21.1 的 Mob：攻击目标（经 LivingChangeTargetEvent）、寻路走向实体、近身攻击。
package net.minecraft.world.entity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;

public class Mob extends LivingEntity {
    private LivingEntity target;
    private final PathNavigation navigation = new PathNavigation();
    private final LookControl lookControl = new LookControl();
    private int attackCooldown;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity newTarget) {
        if (!NeoForge.EVENT_BUS.post(new LivingChangeTargetEvent(this, newTarget)).isCanceled()) {
            target = newTarget;
        }
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public LookControl getLookControl() {
        return lookControl;
    }

    @Override
    public void tick() {
        super.tick();
        if (target != null && !target.isAlive()) {
            target = null;
        }
        // Unlike Minecraft, where chasing and melee hits come from AI goals, this stub's tick
        // itself walks toward a live target and strikes it at 2 blocks or closer, then waits 20
        // ticks.
        if (target != null) {
            if (distanceTo(target) > 2.0F) {
                stepToward(target, 0.3);
            } else if (attackCooldown <= 0) {
                float damage = (float) getAttribute(Attributes.ATTACK_DAMAGE).getValue();
                if (damage > 0.0F) {
                    System.out.println("[世界] " + getType() + " 攻击 " + target.getType() + "（" + damage + "）");
                    target.hurt(new DamageSource(this), damage);
                }
                attackCooldown = 20;
            }
        } else if (navigation.isInProgress()) {
            if (distanceTo(navigation.getGoal()) <= 2.0F) {
                navigation.stop();
            } else {
                stepToward(navigation.getGoal(), 0.25 * navigation.getSpeed());
            }
        }
        attackCooldown--;
    }

    private void stepToward(Entity goal, double speed) {
        double dx = goal.getX() - getX();
        double dz = goal.getZ() - getZ();
        double length = Math.sqrt(dx * dx + dz * dz);
        if (length < 1.0E-6) {
            return;
        }
        double step = Math.min(speed, length);
        double nx = getX() + dx / length * step;
        double nz = getZ() + dz / length * step;
        // Moves by teleporting onto the top of the column, with none of Minecraft's collision or
        // physics.
        teleportTo(nx, level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(nx), (int) Math.floor(nz)), nz);
    }
}
