// 替身（stand-in）：Minecraft 1.21.1 的方块状态，只有方块类型。
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

/**
 * Has no properties, unlike Minecraft's states.
 */
public record BlockState(Block block) {
    public boolean is(Block other) {
        return block == other;
    }
}
