// 替身（stand-in）：Minecraft 1.21.1 的 NBT Tag，只有类型编号。
package net.minecraft.nbt;

public interface Tag {
    int TAG_LIST = 9;
    int TAG_COMPOUND = 10;
}
