// 替身（stand-in）：Minecraft 1.21.1 的 ServerPlayer：所在服务器、网络连接、消息显示、死亡后在出生点重生。
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();
    private final String name;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name) {
        super(EntityType.PLAYER, level);
        this.server = server;
        this.name = name;
        // 离线模式：UUID 由名字决定，重启后不变
        setUUID(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public Component getName() {
        return Component.literal(name);
    }

    public void sendSystemMessage(Component message) {
        System.out.println("[聊天] " + message.getString());
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        System.out.println((actionBar ? "[动作栏] " : "[聊天] ") + message.getString());
    }

    @Override
    protected void die() {
        // The same entity is restored at spawn at once here; Minecraft waits for the client's
        // respawn request and then makes a new player entity.
        System.out.println("[聊天] " + name + " 死了，在出生点重生");
        removeAllEffects();
        setHealth(getMaxHealth());
        moveTo(Vec3.atCenterOf(serverLevel().getSharedSpawnPos()).add(0, -0.5, 0));
    }
}
