// 替身（stand-in）：Minecraft 1.21.1 的 Level：一个平坦主世界（顶层草方块在 y=63），记住放下的方块和告示牌文字。
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create("overworld");
    public static final int GROUND_TOP = 63;

    private final Map<BlockPos, BlockState> placed = new HashMap<>();
    private final Map<BlockPos, String[]> signTexts = new HashMap<>();

    public boolean isClientSide() {
        return false;
    }

    public ResourceKey<Level> dimension() {
        return OVERWORLD;
    }

    public int getMinBuildHeight() {
        return -64;
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = placed.get(pos);
        if (state != null) {
            return state;
        }
        if (pos.getY() > GROUND_TOP || pos.getY() < getMinBuildHeight()) {
            return Blocks.AIR.defaultBlockState();
        }
        return (pos.getY() == GROUND_TOP ? Blocks.GRASS_BLOCK : Blocks.STONE).defaultBlockState();
    }

    /**
     * Ignores flags and always returns true, whereas Minecraft returns false outside the build
     * height.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        placed.put(pos, state);
        signTexts.remove(pos);
        return true;
    }

    public boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).is(Blocks.AIR);
    }

    /** 该列最高的实心方块之上第一格的 y。 */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // Ignores the heightmap type and counts every placed non-air block, so leaves count too,
        // unlike Minecraft.
        int top = GROUND_TOP;
        for (Map.Entry<BlockPos, BlockState> entry : placed.entrySet()) {
            BlockPos pos = entry.getKey();
            if (pos.getX() == x && pos.getZ() == z && !entry.getValue().is(Blocks.AIR)) {
                top = Math.max(top, pos.getY());
            }
        }
        return top + 1;
    }

    public String[] getSignText(BlockPos pos) {
        return signTexts.computeIfAbsent(pos, p -> new String[] {"", "", "", ""});
    }

    public Map<BlockPos, String[]> getSignTexts() {
        return signTexts;
    }
}
