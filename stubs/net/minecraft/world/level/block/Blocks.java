// 替身（stand-in）：Minecraft 1.21.1 的 Blocks，只有平坦世界和本模组用到的方块。
package net.minecraft.world.level.block;

/**
 * Plain, unregistered blocks, whereas Minecraft registers each with its properties.
 */
public final class Blocks {
    public static final Block AIR = new Block("air");
    public static final Block STONE = new Block("stone");
    public static final Block GRASS_BLOCK = new Block("grass_block");
    public static final Block CHEST = new Block("chest");
    public static final Block TRAPPED_CHEST = new Block("trapped_chest");
    public static final Block SPAWNER = new Block("spawner");
    public static final Block OAK_SIGN = new Block("oak_sign");

    private Blocks() {
    }
}
