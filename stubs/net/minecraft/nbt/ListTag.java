// 替身（stand-in）：Minecraft 1.21.1 的 ListTag。
package net.minecraft.nbt;

import java.util.ArrayList;

public class ListTag extends ArrayList<Tag> implements Tag {
    public CompoundTag getCompound(int index) {
        // An out-of-range index throws here, whereas Minecraft returns an empty tag.
        return get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }
}
