// 替身（stand-in）：NeoForge 21.1 的 ConfigurationScreen，只保留本模组调用的成员。
package net.neoforged.neoforge.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ConfigurationScreen extends Screen {
    private final ModContainer container;

    /**
     * The parent screen is ignored here; NeoForge's screen returns to it on close.
     */
    public ConfigurationScreen(ModContainer container, Screen parent) {
        this.container = container;
    }

    // 替身专用：以文字列出界面上会显示的配置项，如 "COMMON AI.enableAI = true"。
    public List<String> entries() {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<ModConfig.Type, ModConfigSpec> config : container.getConfigs().entrySet()) {
            for (ModConfigSpec.ConfigValue<?> value : config.getValue().getValues()) {
                lines.add(config.getKey() + " " + String.join(".", value.getPath()) + " = " + value.get());
            }
        }
        return lines;
    }
}
