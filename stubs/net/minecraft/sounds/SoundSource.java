// 替身（stand-in）：Minecraft 1.21.1 的声音类别。
package net.minecraft.sounds;

/**
 * Only two of Minecraft's ten categories.
 */
public enum SoundSource {
    HOSTILE,
    PLAYERS
}
