// 替身（stand-in）：Minecraft 1.21.1 的 ChatFormatting，只有本模组用到的样式。
package net.minecraft;

public enum ChatFormatting {
    DARK_RED,
    BOLD,
    ITALIC
}
