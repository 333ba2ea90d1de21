// 替身（stand-in）：Minecraft 1.21.1 的方块类型。
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String name;
    private final BlockState defaultState = new BlockState(this);

    public Block(String name) {
        this.name = name;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    /**
     * Minecraft prints Block{id} instead.
     */
    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
