// 替身（stand-in）：Minecraft 1.21.1 的玩家网络连接：模组负载经已注册的 StreamCodec 编码、解码后交给客户端处理器。
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class ServerGamePacketListenerImpl {
    /** 原版网络包（如槽位同步）：替身客户端没有要更新的界面。 */
    public void send(Packet packet) {
    }

    /**
     * Hands the payload to a local handler, whereas Minecraft sends it over the connection.
     */
    public void send(CustomPacketPayload payload) {
        PayloadRegistrar.sendToClient(payload);
    }
}
