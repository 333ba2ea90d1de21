// 替身（stand-in）：Minecraft 1.21.1 的进度显示信息：标题和描述。
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

/**
 * Lacks Minecraft's icon, frame type and toast flags.
 */
public class DisplayInfo {
    private final Component title;
    private final Component description;

    public DisplayInfo(Component title, Component description) {
        this.title = title;
        this.description = description;
    }

    public Component getTitle() {
        return title;
    }

    public Component getDescription() {
        return description;
    }
}
