// 替身（stand-in）：NeoForge 21.1（FML）的 ModConfig，只保留本模组调用的成员。
package net.neoforged.fml.config;

public final class ModConfig {
    private ModConfig() {
    }

    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP
    }
}
