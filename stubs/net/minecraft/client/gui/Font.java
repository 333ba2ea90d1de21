// 替身（stand-in）：Minecraft 1.21.1 的字体：按字符估算像素宽度（§ 格式码不占宽度）。
package net.minecraft.client.gui;

public class Font {
    public int width(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '§') {
                i++;
            } else {
                // Fixed widths here; Minecraft's Font measures each glyph.
                width += c < 128 ? 6 : 9;
            }
        }
        return width;
    }
}
