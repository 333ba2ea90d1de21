// 替身（stand-in）：Minecraft 1.21.1 的高度图类型。
package net.minecraft.world.level.levelgen;

public final class Heightmap {
    /**
     * One of Minecraft's six types.
     */
    public enum Types {
        MOTION_BLOCKING_NO_LEAVES
    }
}
