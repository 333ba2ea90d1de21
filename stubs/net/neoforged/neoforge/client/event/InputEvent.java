// 替身（stand-in）：NeoForge 21.1 的 InputEvent，只保留本模组调用的成员。
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public class InputEvent extends Event {
    public static class Key extends InputEvent {
        private final int key;

        /**
         * Keeps only the key code; scan code, action and modifiers are dropped.
         */
        public Key(int key, int scanCode, int action, int modifiers) {
            this.key = key;
        }

        public int getKey() {
            return key;
        }
    }
}
