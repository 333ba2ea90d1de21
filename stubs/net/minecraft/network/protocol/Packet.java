// 替身（stand-in）：Minecraft 1.21.1 的原版网络包标记接口。
package net.minecraft.network.protocol;

/**
 * Minecraft's Packet is generic, with write and handle methods.
 */
public interface Packet {
}
