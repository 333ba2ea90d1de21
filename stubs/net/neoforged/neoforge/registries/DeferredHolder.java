// 替身（stand-in）：NeoForge 21.1 的 DeferredHolder，只保留本模组调用的成员。
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceLocation id;
    private volatile T value;

    DeferredHolder(ResourceLocation id) {
        this.id = id;
    }

    @Override
    public T get() {
        T current = value;
        if (current == null) {
            // NeoForge throws NullPointerException for an unbound holder, not this.
            throw new IllegalStateException("not registered yet: " + id);
        }
        return current;
    }

    public ResourceLocation getId() {
        return id;
    }

    void bind(T value) {
        this.value = value;
    }
}
