// 替身（stand-in）：NeoForge 21.1 的 PlayerEvent，只保留本模组调用的成员。
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

// 抽象：事件总线要求抽象事件（如 PlayerTickEvent）的父类也是抽象的。
public abstract class PlayerEvent extends Event {
    private final Player player;

    protected PlayerEvent(Player player) {
        this.player = player;
    }

    public Player getEntity() {
        return player;
    }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) {
            super(player);
        }
    }
}
