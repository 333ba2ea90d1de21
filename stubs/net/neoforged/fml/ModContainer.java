// 替身（stand-in）：NeoForge 21.1（FML）的 ModContainer，只保留本模组调用的成员。
package net.neoforged.fml;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final Map<ModConfig.Type, ModConfigSpec> configs = new EnumMap<>(ModConfig.Type.class);
    private final Map<Class<?>, Object> extensionPoints = new HashMap<>();

    public ModContainer(String modId) {
        this.modId = modId;
    }

    public String getModId() {
        return modId;
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        // Only stores the spec by type; unlike FML, no ModConfig is built from it.
        configs.put(type, spec);
    }

    // 替身专用：启动器和配置界面通过它拿到已注册的配置。
    public Map<ModConfig.Type, ModConfigSpec> getConfigs() {
        return Collections.unmodifiableMap(configs);
    }

    public <T> void registerExtensionPoint(Class<T> type, T extension) {
        extensionPoints.put(type, extension);
    }

    public <T> Optional<T> getExtensionPoint(Class<T> type) {
        return Optional.ofNullable(type.cast(extensionPoints.get(type)));
    }
}
