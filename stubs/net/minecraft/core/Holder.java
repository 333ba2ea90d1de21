// 替身（stand-in）：Minecraft 1.21.1 的 Holder（注册项的引用）。
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface Holder<T> {
    T value();

    final class Reference<T> implements Holder<T> {
        private final ResourceLocation id;
        private final T value;

        Reference(ResourceLocation id, T value) {
            this.id = id;
            this.value = value;
        }

        public ResourceLocation id() {
            return id;
        }

        @Override
        public T value() {
            return value;
        }

        /**
         * Gives only the id, whereas Minecraft's Reference prints both key and value.
         */
        @Override
        public String toString() {
            return id.toString();
        }
    }
}
