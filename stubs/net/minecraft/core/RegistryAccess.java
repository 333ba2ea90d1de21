// 替身（stand-in）：Minecraft 1.21.1 的 RegistryAccess（服务器的数据驱动注册表，如附魔）。
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceKey;

public class RegistryAccess implements HolderLookup.Provider {
    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    /**
     * Minecraft has no such method, and its RegistryAccess is an interface over frozen registries.
     */
    public <E> void add(ResourceKey<? extends Registry<E>> key, Registry<E> registry) {
        registries.put(key, registry);
    }

    @SuppressWarnings("unchecked")
    public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<?> registry = registries.get(key);
        if (registry == null) {
            throw new IllegalStateException("Missing registry: " + key.location());
        }
        return (Registry<E>) registry;
    }
}
