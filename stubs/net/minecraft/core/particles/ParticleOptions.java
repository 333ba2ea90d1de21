// 替身（stand-in）：Minecraft 1.21.1 的粒子类型，只有名字。
package net.minecraft.core.particles;

/**
 * A record here, whereas Minecraft's ParticleOptions is an interface.
 */
public record ParticleOptions(String name) {
}
