// 替身（stand-in）：NeoForge 21.1 的 DeferredRegister，只保留本模组调用的成员。
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private final String modid;
    private final Supplier<Registry<T>> registry;
    private final List<Entry<T, ? extends T>> entries = new ArrayList<>();

    DeferredRegister(String modid, Supplier<Registry<T>> registry) {
        this.modid = modid;
        this.registry = registry;
    }

    public static Items createItems(String modid) {
        return new Items(modid);
    }

    public void register(IEventBus modBus) {
        // Every RegisterEvent triggers registration here, without NeoForge's check that the event
        // is for this registry, so a second event registers the entries again.
        modBus.addListener(RegisterEvent.class, event -> registerAll());
    }

    <I extends T> DeferredHolder<T, I> add(String name, Supplier<I> factory) {
        DeferredHolder<T, I> holder = new DeferredHolder<>(ResourceLocation.fromNamespaceAndPath(modid, name));
        entries.add(new Entry<>(holder, factory));
        return holder;
    }

    private void registerAll() {
        Registry<T> target = registry.get();
        for (Entry<T, ? extends T> entry : entries) {
            entry.registerInto(target);
        }
    }

    private record Entry<T, I extends T>(DeferredHolder<T, I> holder, Supplier<I> factory) {
        void registerInto(Registry<T> target) {
            I value = factory.get();
            target.register(holder.getId(), value);
            holder.bind(value);
        }
    }

    public static class Items extends DeferredRegister<Item> {
        Items(String modid) {
            super(modid, () -> BuiltInRegistries.ITEM);
        }

        public DeferredHolder<Item, Item> registerSimpleItem(String name, Item.Properties props) {
            return add(name, () -> new Item(props));
        }
    }
}
