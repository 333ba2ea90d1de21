/*
 * Mod entry point for the "spore_ai" mod id. The constructor attaches the item register, the
 * common config and two listeners to the mod event bus. registerPayloads declares two
 * server-to-client packets. The stats packet copies three values into static client fields, while
 * the animation packet carries no data and only triggers a client call. Both handlers defer their
 * work through enqueueWork, so it runs on the client main thread instead of the network thread.
 */
package com.sx.sporeaimod;

import com.mojang.logging.LogUtils;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

/**
 * 模组入口：注册物品、配置和发往客户端的网络包。
 */
@Mod("spore_ai")
public class Sporeai {

    public static final Logger LOGGER = LogUtils.getLogger();

    public static final DeferredRegister.Items ITEMS =
        DeferredRegister.createItems("spore_ai");

    /**
     * Registered lazily as "spore_ai:hive_totem". The holder resolves only after ITEMS has been
     * attached to the bus in the constructor.
     */
    public static final DeferredHolder<Item, Item> HIVE_TOTEM =
        ITEMS.registerSimpleItem("hive_totem", new Item.Properties());

    public Sporeai(IEventBus modEventBus, ModContainer modContainer) {
        modEventBus.addListener(this::commonSetup);
        modEventBus.addListener(this::registerPayloads);
        // The deferred entries are added only when the item registry event fires on this bus, so
        // without this call the item would never be registered.
        ITEMS.register(modEventBus);

        modContainer.registerConfig(ModConfig.Type.COMMON, HiveConfig.SPEC);
    }

    private void commonSetup(final FMLCommonSetupEvent event) {
        LOGGER.info("🍄 孢子心智 AI 模块正在加载...");
    }

    private void registerPayloads(final RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("spore_ai");

        registrar.playToClient(
            SyncStatsPayload.TYPE,
            SyncStatsPayload.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(() -> {
                // Copies the three synced values into the client's static fields inside enqueued
                // work, not on the network thread.
                SporeaiClient.ClientData.affection = payload.affection();
                SporeaiClient.ClientData.hivePoints = payload.hivePoints();
                SporeaiClient.ClientData.playerPoints = payload.playerPoints();
            })
        );

        registrar.playToClient(
            TriggerAnimPayload.TYPE,
            TriggerAnimPayload.STREAM_CODEC,
            (payload, context) -> context.enqueueWork(SporeaiClient::playHiveTotemAnimation)
        );
    }

    /**
     * The wire format is one double followed by two ints, in this order. The buffer constructor
     * must read them in exactly the order write() writes them, or the values shift.
     */
    public record SyncStatsPayload(double affection, int hivePoints, int playerPoints)
        implements CustomPacketPayload {

        public static final Type<SyncStatsPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("spore_ai", "sync_stats"));

        public static final StreamCodec<FriendlyByteBuf, SyncStatsPayload> STREAM_CODEC =
            CustomPacketPayload.codec(SyncStatsPayload::write, SyncStatsPayload::new);

        public SyncStatsPayload(FriendlyByteBuf buf) {
            this(buf.readDouble(), buf.readInt(), buf.readInt());
        }

        public void write(FriendlyByteBuf buf) {
            buf.writeDouble(affection);
            buf.writeInt(hivePoints);
            buf.writeInt(playerPoints);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * An empty packet used only as a signal: write() writes nothing and the reading constructor
     * reads nothing.
     */
    public record TriggerAnimPayload() implements CustomPacketPayload {

        public static final Type<TriggerAnimPayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("spore_ai", "trigger_anim"));

        public static final StreamCodec<FriendlyByteBuf, TriggerAnimPayload> STREAM_CODEC =
            CustomPacketPayload.codec(TriggerAnimPayload::write, TriggerAnimPayload::new);

        public TriggerAnimPayload(FriendlyByteBuf buf) {
            this();
        }

        public void write(FriendlyByteBuf buf) {
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
