// 替身（stand-in）：NeoForge 21.1 的 RegisterEvent，只保留本模组调用的成员。
package net.neoforged.neoforge.registries;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    public RegisterEvent() {
    }
}
