// 替身（stand-in）：NeoForge 21.1 的 RegisterKeyMappingsEvent，只保留本模组调用的成员。
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> mappings = new ArrayList<>();

    public RegisterKeyMappingsEvent() {
    }

    public void register(KeyMapping key) {
        // Only listed here, whereas NeoForge also adds it to the options' key mappings.
        mappings.add(key);
    }

    // 替身专用：启动器读取已注册的按键。
    public List<KeyMapping> getMappings() {
        return Collections.unmodifiableList(mappings);
    }
}
