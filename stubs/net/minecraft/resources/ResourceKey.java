// 替身（stand-in）：Minecraft 1.21.1 的 ResourceKey（注册表键 / 维度键）。
package net.minecraft.resources;

/**
 * Only a location, whereas Minecraft's keys also hold a registry name.
 */
public record ResourceKey<T>(ResourceLocation location) {
    public static <T> ResourceKey<T> create(String id) {
        return new ResourceKey<>(ResourceLocation.parse(id));
    }
}
