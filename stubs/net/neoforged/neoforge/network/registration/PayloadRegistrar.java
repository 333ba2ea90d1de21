// 替身（stand-in）：NeoForge 21.1 的 PayloadRegistrar，只保留本模组调用的成员。
package net.neoforged.neoforge.network.registration;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public class PayloadRegistrar {
    private static final Map<ResourceLocation, Registration<?>> REGISTRATIONS = new ConcurrentHashMap<>();

    // 替身里的“客户端”就在同一进程：排队的任务立刻执行。
    private static final IPayloadContext IMMEDIATE_CONTEXT = task -> {
        task.run();
        return CompletableFuture.completedFuture(null);
    };

    /**
     * The version is ignored; NeoForge checks it against the other side's.
     */
    public PayloadRegistrar(String version) {
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type,
            StreamCodec<? super FriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {
        REGISTRATIONS.put(type.id(), new Registration<>(codec, handler));
        return this;
    }

    // 替身专用：启动器查询某个包是否已注册。
    public static boolean isRegistered(ResourceLocation id) {
        return REGISTRATIONS.containsKey(id);
    }

    // 替身专用：ServerPlayer 发包时调用，编码、再解码后交给客户端处理器。
    public static void sendToClient(CustomPacketPayload payload) {
        ResourceLocation id = payload.type().id();
        Registration<?> registration = REGISTRATIONS.get(id);
        if (registration == null) {
            throw new IllegalStateException("payload not registered: " + id);
        }
        deliver(registration, payload);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Registration<T> registration, CustomPacketPayload payload) {
        FriendlyByteBuf buf = new FriendlyByteBuf();
        registration.codec().encode(buf, (T) payload);
        T decoded = registration.codec().decode(buf);
        // The handler runs synchronously inside sendToClient, before it returns, unlike real
        // delivery over the network.
        registration.handler().handle(decoded, IMMEDIATE_CONTEXT);
    }

    private record Registration<T extends CustomPacketPayload>(
            StreamCodec<? super FriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {
    }
}
