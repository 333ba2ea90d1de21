// 替身（stand-in）：Minecraft 1.21.1 的界面基类。
package net.minecraft.client.gui.screens;

public class Screen {
}
