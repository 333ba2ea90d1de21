// 替身（stand-in）：Minecraft 1.21.1 的 Advancement，只有显示信息（无显示的进度为空）。
package net.minecraft.advancements;

import java.util.Optional;

/**
 * Holds only display, unlike Minecraft's Advancement, which also has parent, rewards, criteria and
 * requirements.
 */
public record Advancement(Optional<DisplayInfo> display) {
}
