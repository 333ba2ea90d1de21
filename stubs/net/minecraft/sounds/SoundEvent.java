// 替身（stand-in）：Minecraft 1.21.1 的声音事件，只有名字。
package net.minecraft.sounds;

/**
 * Minecraft's holds a ResourceLocation and an optional fixed range.
 */
public record SoundEvent(String name) {
}
