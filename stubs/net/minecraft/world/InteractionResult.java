// 替身（stand-in）：Minecraft 1.21.1 的 InteractionResult。
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL
}
