// 替身（stand-in）：Minecraft 1.21.1 的玩家能力（是否在飞行）。
package net.minecraft.world.entity.player;

/**
 * Only flying of Minecraft's ability flags.
 */
public class Abilities {
    public boolean flying;
}
