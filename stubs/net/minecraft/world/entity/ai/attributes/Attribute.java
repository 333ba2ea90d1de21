// 替身（stand-in）：Minecraft 1.21.1 的属性类型。
package net.minecraft.world.entity.ai.attributes;

/**
 * Minecraft's Attribute is a class with a description id.
 */
public record Attribute(String name, double defaultValue) {
}
