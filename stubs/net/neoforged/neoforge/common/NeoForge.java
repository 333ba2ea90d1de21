// 替身（stand-in）：NeoForge 21.1 的 NeoForge（游戏事件总线），只保留本模组调用的成员。
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {
    }
}
