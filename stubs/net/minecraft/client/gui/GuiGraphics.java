// 替身（stand-in）：Minecraft 1.21.1 的 GuiGraphics：每次绘制打印一行。
package net.minecraft.client.gui;

public class GuiGraphics {
    public void fill(int x1, int y1, int x2, int y2, int color) {
        System.out.printf("[HUD] 矩形 (%d,%d)-(%d,%d) 颜色 0x%08X%n", x1, y1, x2, y2, color);
    }

    public int drawString(Font font, String text, int x, int y, int color) {
        System.out.printf("[HUD] 文字 (%d,%d) 颜色 0x%06X：%s%n", x, y, color, text);
        return x + font.width(text);
    }
}
