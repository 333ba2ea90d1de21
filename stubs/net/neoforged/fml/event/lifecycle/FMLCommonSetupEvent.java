// 替身（stand-in）：NeoForge 21.1（FML）的 FMLCommonSetupEvent，只保留本模组调用的成员。
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLCommonSetupEvent extends Event implements IModBusEvent {
    public FMLCommonSetupEvent() {
    }
}
