// 替身（stand-in）：Minecraft 1.21.1 的 HolderLookup，只有存档读写传递的 Provider。
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
