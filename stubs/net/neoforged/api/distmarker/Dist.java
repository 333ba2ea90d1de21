// 替身（stand-in）：NeoForge 21.1 的 Dist，只保留本模组调用的成员。
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
