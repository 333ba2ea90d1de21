// 替身（stand-in）：Minecraft 1.21.1 的聊天文本 Component，只保留纯文本和样式。
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.ChatFormatting;

/**
 * Plain text and a style list, whereas Minecraft's Component is an interface with siblings and a
 * merged Style.
 */
public class Component {
    private final String text;
    private final List<ChatFormatting> styles = new ArrayList<>();

    private Component(String text) {
        this.text = text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    public Component withStyle(ChatFormatting... formats) {
        styles.addAll(Arrays.asList(formats));
        return this;
    }

    public String getString() {
        return text;
    }

    public List<ChatFormatting> getStyles() {
        return styles;
    }
}
