// 替身（stand-in）：Minecraft 1.21.1 的 InteractionHand。
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
