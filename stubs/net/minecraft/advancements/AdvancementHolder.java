// 替身（stand-in）：Minecraft 1.21.1 的 AdvancementHolder（进度 ID + 内容）。
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

public record AdvancementHolder(ResourceLocation id, Advancement value) {
}
