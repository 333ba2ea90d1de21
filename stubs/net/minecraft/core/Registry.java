// 替身（stand-in）：Minecraft 1.21.1 的 Registry（按 ID 登记的注册表），只保留本模组调用的成员。
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> implements Iterable<T> {
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new IdentityHashMap<>();

    /**
     * Re-registering an id silently replaces the old entry here; Minecraft's registry throws on a
     * duplicate key.
     */
    public Holder.Reference<T> register(ResourceLocation id, T value) {
        Holder.Reference<T> old = byId.get(id);
        if (old != null) {
            byValue.remove(old.value());
        }
        Holder.Reference<T> holder = new Holder.Reference<>(id, value);
        byId.put(id, holder);
        byValue.put(value, id);
        return holder;
    }

    public ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    public T get(ResourceLocation id) {
        Holder.Reference<T> holder = byId.get(id);
        return holder == null ? null : holder.value();
    }

    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().stream().map(Holder.Reference::value).iterator();
    }
}
