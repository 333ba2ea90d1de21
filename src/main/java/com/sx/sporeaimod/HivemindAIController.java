/*
 * Runs the per-player side of an AI-driven hive mind on a NeoForge server. Game events such as
 * chat, advancements, kills, damage, deaths and interactions become affection changes and queued
 * HiveEvents on a per-UUID PlayerMind. onPlayerTick acts as the scheduler: it syncs stats, steers
 * helper mobs, expires temporary minions and samples tracking, and it calls think when events are
 * pending or an ambient roll succeeds. think builds a prompt, asks DeepSeekClient off-thread and
 * hands the JSON reply back to the server thread. There executeDecision spends points on wishes
 * and forwards an action to HiveBrain, while affection and point balances persist through
 * HiveWorldData on the overworld.
 */
package com.sx.sporeaimod;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "spore_ai")
public final class HivemindAIController {
    /**
     * Cap on eventHistory. Older events fall off the front, which also bounds how far back
     * isDuplicateRecentEvent looks.
     */
    private static final int MAX_HISTORY_EVENTS = 30;
    /**
     * Cap on longTermMemories; rememberLongTerm drops the oldest entry as soon as a 13th is added.
     */
    private static final int MAX_LONG_TERM_MEMORIES = 12;
    /**
     * Minimum gap in ticks between AI requests for one player (100 ticks = 5 seconds at 20 ticks
     * per second), checked against lastApiTick in onPlayerTick and scheduleImmediate.
     */
    private static final long API_COOLDOWN = 100L;
    /**
     * Age in ticks (1200 = one minute) within which a real advancement lets a reply that mentions
     * achievements pass sanitizeChat.
     */
    private static final long ADVANCEMENT_WINDOW = 1200L;

    /**
     * Per-player state keyed by UUID. getMind creates it on first use, and it is cleared only when
     * the server starts, so it survives logout and relog within one run. It is a plain HashMap:
     * every access happens on the server thread, including handling of the AI reply, which think
     * marshals back through server.execute.
     */
    private static final Map<UUID, PlayerMind> MINDS = new HashMap<>();

    private HivemindAIController() {
    }

    /**
     * Shared entry point for spending points. The player's current affection is handed to
     * HiveBrain so the combined deduction can depend on it. A false result means nothing was
     * deducted, and every caller then skips its paid action entirely.
     */
    public static boolean tryDeductPoints(ServerPlayer player, int cost, boolean allowOverdraft) {
        PlayerMind mind = getMind(player);
        return HiveBrain.INSTANCE.tryDeductCombinedPoints(player, cost, allowOverdraft, mind.affection.get());
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        // Dropping all minds here keeps an earlier server run in the same process from carrying
        // pending events, timers and helpers into the new world. Failures in HiveBrain setup are
        // only logged, so startup continues.
        try {
            MINDS.clear();
            HiveBrain.INSTANCE.initialize(event.getServer());
        } catch (Exception exception) {
            System.err.println("[Spore AI] HiveBrain初始化失败：" + exception.getMessage());
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Errors while creating the Proto are swallowed so that the rest of the login setup below
        // still runs.
        try {
            HiveBrain.INSTANCE.ensureProto(player.server);
        } catch (Exception ignored) {
        }

        PlayerMind mind = getMind(player);
        // lastObservedGameTime is refreshed by every handler that reads the clock. onPlayerTick
        // compares against it to detect time running backwards, and hasRecentAdvancement measures
        // advancement age from it.
        long now = player.serverLevel().getGameTime();
        mind.lastObservedGameTime = now;
        // The tracker's origin is the hive origin HiveBrain reports for this player, the same
        // point a lethal rescue in teleport mode sends the player to.
        mind.tracking.initializeOrigin(HiveBrain.INSTANCE.getHiveOrigin(player));
        
        // 登录时从全服数据加载好感度
        HiveWorldData worldData = HiveWorldData.get(player.serverLevel().getServer().overworld());
        // Affection is read from the overworld's saved data, not from the in-memory mind, so any
        // value left in MINDS from earlier in the run is overwritten. A player with no stored
        // value starts at the configured initial affection.
        mind.affection.set(worldData.getStoredAffection(player.getUUID(), HiveConfig.INITIAL_AFFECTION.get()));
        
        mind.affectionInitialized = true;
        // The tracker receives the loaded affection right away; every handler that changes
        // affection repeats this call afterwards.
        mind.tracking.updateAffection(mind.affection);
    }

    /**
     * 同步玩家的好感度数值到持久化数据中
     */
    private static void syncAffection(ServerPlayer player, PlayerMind mind) {
        // Always writes to the overworld's data whatever dimension the player is in, so affection
        // is one shared record per UUID. Callers invoke this right after each affection change and
        // skip it when affection is disabled.
        if (player == null || player.serverLevel() == null) return;
        HiveWorldData worldData = HiveWorldData.get(player.serverLevel().getServer().overworld());
        worldData.setStoredAffection(player.getUUID(), mind.affection.get());
    }

    @SubscribeEvent
    public static void onServerChat(ServerChatEvent event) {
        ServerPlayer player = event.getPlayer();
        // Blank messages are ignored entirely: no affection change, no conversation entry and no
        // event.
        String message = event.getMessage().getString();
        if (message == null || message.isBlank()) {
            return;
        }

        PlayerMind mind = getMind(player);
        long now = player.serverLevel().getGameTime();
        mind.lastObservedGameTime = now;

        // isImportantSpeech matches hive-related and emotional keywords. An important line gives
        // an extra affection bump and raises the event's intensity.
        boolean important = isImportantSpeech(message);
        if (HiveConfig.ENABLE_AFFECTION.get()) {
            mind.affection.onChat();
            if (important) {
                mind.affection.onImportantChat();
            }
            syncAffection(player, mind);
        }

        mind.conversation.addPlayer(message);
        // onPlayerChat returns true when the tracker finds a location hint in the message. That
        // earns a further affection bump and swaps the queued description for one that does not
        // quote the text.
        boolean explicitLocation = mind.tracking.onPlayerChat(player, message, now);
        if (explicitLocation && HiveConfig.ENABLE_AFFECTION.get()) {
            mind.affection.onExplicitLocation();
            syncAffection(player, mind);
        }
        mind.tracking.updateAffection(mind.affection);

        // Intensity is 9 for a location hint, 6 for an important message and 3 otherwise; for
        // example, a line asking who the hive is, with no coordinates, yields 6.
        addPendingEvent(
                player,
                new HiveEvent(
                        HiveEvent.Type.PLAYER_CHAT,
                        now,
                        explicitLocation
                                ? "【玩家主动交流】玩家主动交流，并透露了位置线索。"
                                : "【玩家主动交流】玩家说：“" + message + "”",
                        explicitLocation ? 9 : (important ? 6 : 3),
                        true
                )
        );

        // scheduleImmediate only records a next-think tick. The request itself is issued by
        // onPlayerTick once it sees the pending event and API_COOLDOWN has passed.
        scheduleImmediate(player, mind);
    }

    @SubscribeEvent
    public static void onAdvancementEarn(AdvancementEvent.AdvancementEarnEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        PlayerMind mind = getMind(player);
        long now = player.serverLevel().getGameTime();
        mind.lastObservedGameTime = now;

        // Recipe unlocks only nudge affection and return early. They never enter the seen-id set,
        // never queue an event and never count as a real advancement.
        if (AdvancementAnalyzer.isRecipeAdvancement(event.getAdvancement())) {
            if (HiveConfig.ENABLE_AFFECTION.get()) {
                mind.affection.onRecipeUnlocked(AdvancementAnalyzer.isImportantRecipe(event.getAdvancement()));
                syncAffection(player, mind);
            }
            mind.tracking.updateAffection(mind.affection);
            return;
        }

        if (AdvancementAnalyzer.shouldIgnore(event.getAdvancement())) {
            return;
        }

        // Each advancement id is handled once. The id is kept in a set for lookup and in a FIFO
        // deque that records insertion order.
        String id = event.getAdvancement().id().toString();
        if (mind.seenAdvancementIds.contains(id)) {
            return;
        }

        mind.seenAdvancementIds.add(id);
        mind.advancementHistory.addLast(id);
        // With more than 256 ids remembered, the oldest is evicted from both structures, so the
        // set never holds more than 256 entries.
        while (mind.advancementHistory.size() > 256) {
            mind.seenAdvancementIds.remove(mind.advancementHistory.removeFirst());
        }

        // When analyze yields null, the id stays marked as seen but causes no affection change, no
        // event and no think.
        HiveEvent hiveEvent = AdvancementAnalyzer.analyze(event.getAdvancement(), now);
        if (hiveEvent == null) {
            return;
        }

        if (HiveConfig.ENABLE_AFFECTION.get()) {
            // Intensity bands choose the affection reward: 9 or more is major, 7 to 8 is
            // important, anything lower is normal. For example, intensity 8 calls
            // onImportantAdvancement.
            if (hiveEvent.intensity() >= 9) {
                mind.affection.onMajorAdvancement();
            } else if (hiveEvent.intensity() >= 7) {
                mind.affection.onImportantAdvancement();
            } else {
                mind.affection.onNormalAdvancement();
            }
            syncAffection(player, mind);
        }
        mind.tracking.onAdvancement(player, hiveEvent.intensity(), now);
        mind.tracking.updateAffection(mind.affection);
        addPendingEvent(player, hiveEvent);

        // hasRecentAdvancement checks this fact, letting the AI talk about achievements for
        // ADVANCEMENT_WINDOW ticks afterwards.
        mind.lastRealAdvancement = new AdvancementFact(now, hiveEvent.description());
        scheduleImmediate(player, mind);
    }

    @SubscribeEvent
    public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        PlayerMind mind = getMind(player);
        // Counts placements per player with no time limit. The 20th placement resets the counter
        // and queues one low-intensity building event, so 45 placements produce two events and
        // leave the counter at 5.
        mind.buildCounter++;

        if (mind.buildCounter >= 20) {
            mind.buildCounter = 0;
            addPendingEvent(
                    player,
                    new HiveEvent(
                            HiveEvent.Type.PLAYER_BUILDING,
                            player.serverLevel().getGameTime(),
                            "【环境事实】玩家最近进行了大量建筑。",
                            2,
                            false
                    )
            );
        }
    }

    @SubscribeEvent
    public static void onPlayerInteract(PlayerInteractEvent.RightClickBlock event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Only chests, trapped chests and spawners stamp lastSpecialInteractionTick; right-clicks
        // on any other block are ignored.
        BlockState state = event.getLevel().getBlockState(event.getPos());
        if (state.is(Blocks.CHEST) || state.is(Blocks.TRAPPED_CHEST) || state.is(Blocks.SPAWNER)) {
            getMind(player).lastSpecialInteractionTick = player.serverLevel().getGameTime();
        }
    }

    // 根据物品获取供奉值
    private static int getSacrificeValue(ItemStack stack) {
        // The value comes from substring tests on the item's registry path, and the first match
        // wins, so order matters. netherite_sword hits netherite for 500 before the diamond test,
        // golden_carrot hits gold for 20, and cooked_chicken hits chicken for 10. Anything
        // unmatched, even a stone block, is worth 1.
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath().toLowerCase(Locale.ROOT);
        if (path.contains("nether_star")) return 2000;
        if (path.contains("netherite")) return 500;
        if (path.contains("diamond") || path.contains("emerald")) return 100;
        if (path.contains("gold") || path.contains("iron")) return 20;
        if (path.contains("meat") || path.contains("beef") || path.contains("pork") || path.contains("mutton") || path.contains("chicken")) return 10;
        if (path.contains("rotten_flesh") || path.contains("bone") || path.contains("spider_eye")) return 5;
        return 1; // 其他破烂按1点算
    }

    @SubscribeEvent
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        if (event.getLevel().isClientSide()) {
            return;
        }
        // 只处理主手交互
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            // 取消非主手事件，防止刷屏
            if (event.getTarget() instanceof Mob m && (m.getTags().contains("spore_sacrificer") || m.getTags().contains("spore_enchanter"))) {
                // Right-click fires once per hand. Cancelling the off-hand pass on these two
                // helpers keeps a single click from being processed or answered twice.
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.FAIL);
            }
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (!(event.getTarget() instanceof Mob targetMob)) {
            return;
        }

        // 1. 祭祀体——喂食
        if (targetMob.getTags().contains("spore_sacrificer")) {
            // The event is cancelled before anything else, so the mob's own interaction never
            // runs, even on the empty-hand path.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.CONSUME);

            ItemStack heldItem = player.getMainHandItem();
            if (heldItem.isEmpty()) {
                player.displayClientMessage(Component.literal("§c[心智] 祭祀体在渴望血肉与珍宝，你空着手是在耍我吗？").withStyle(ChatFormatting.ITALIC), true);
                return;
            }

            // 收下物品
            int value = getSacrificeValue(heldItem);
            // Exactly one item is taken per click, whatever the stack size; broadcastChanges
            // pushes the shrunk stack to the client.
            heldItem.shrink(1);
            player.inventoryMenu.broadcastChanges();

            // 记录能量
            HiveWorldData data = HiveWorldData.get(player.serverLevel().getServer().overworld());
            // Points go to the player's own pool in HiveWorldData, not the hive's infection
            // points. The stat sync in onPlayerTick shows the new balance within 20 ticks.
            data.addPlayerPoints(player.getUUID(), value);

            // 效果
            player.serverLevel().playSound(null, targetMob.blockPosition(), SoundEvents.GENERIC_EAT, SoundSource.HOSTILE, 1.0F, 1.0F);
            player.serverLevel().sendParticles(ParticleTypes.CRIMSON_SPORE, targetMob.getX(), targetMob.getEyeY(), targetMob.getZ(), 30, 0.3, 0.3, 0.3, 0.05);
            
            // With a threshold of 100, diamonds, emeralds, netherite items and nether stars get
            // the warmer reply; everything else gets the snack line.
            if (value >= 100) {
                player.displayClientMessage(Component.literal("§d[心智] 真是充沛的能量……很好，你的献祭我记下了。").withStyle(ChatFormatting.ITALIC), true);
            } else {
                player.displayClientMessage(Component.literal("§d[心智] 勉强能当做零食吧。你的能量已汇入菌毯。").withStyle(ChatFormatting.ITALIC), true);
            }
            return;
        }

        // 2. 附魔体——注入附魔
        if (targetMob.getTags().contains("spore_enchanter")) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.CONSUME);

            PlayerMind mind = getMind(player);
            
            // 没有待定附魔
            if (mind.pendingEnchantId.isBlank()) {
                // pendingEnchantId is filled by executeDecision after the points were already
                // deducted, so an empty id means nothing has been paid and no refund is due here.
                player.serverLevel().playSound(null, targetMob.blockPosition(), SoundEvents.VILLAGER_NO, SoundSource.HOSTILE, 1.0F, 1.0F);
                player.displayClientMessage(Component.literal("§c[心智] 先告诉我你想附魔什么属性、几级，然后再来碰它！").withStyle(ChatFormatting.ITALIC), true);
                return;
            }

            ItemStack heldItem = player.getMainHandItem();
            if (heldItem.isEmpty()) {
                player.serverLevel().playSound(null, targetMob.blockPosition(), SoundEvents.VILLAGER_NO, SoundSource.HOSTILE, 1.0F, 1.0F);
                player.displayClientMessage(Component.literal("§c[心智] 空着手来干嘛？把要强化的东西拿在手里。").withStyle(ChatFormatting.ITALIC), true);
                return;
            }

            // Normalises the requested id: " Sharpness" becomes "minecraft:sharpness", while an id
            // that already has a namespace keeps it.
            String cleanId = mind.pendingEnchantId.trim().toLowerCase(Locale.ROOT);
            if (!cleanId.contains(":")) {
                cleanId = "minecraft:" + cleanId;
            }

            boolean success = false;
            boolean invalidId = false;
            boolean isConflict = false;
            boolean invalidItem = false;
            try {
                // Enchantments live in a data-driven registry, so the lookup goes through the
                // level's registryAccess. A malformed id makes ResourceLocation.parse throw; that
                // lands in the catch and is reported as an unknown enchantment.
                Registry<Enchantment> registry = player.serverLevel().registryAccess().registryOrThrow(Registries.ENCHANTMENT);
                Optional<Holder.Reference<Enchantment>> optEnchant = registry.getHolder(ResourceLocation.parse(cleanId));
                
                if (optEnchant.isPresent()) {
                    Holder.Reference<Enchantment> enchantHolder = optEnchant.get();
                    Enchantment enchantment = enchantHolder.value();
                    
                    // 1. 检查该魔咒能否应用于这个物品
                    if (!enchantment.isSupportedItem(heldItem)) {
                        invalidItem = true;
                    } else {
                        // 2. 检查是否有现有冲突（如 无限 和 经验修补 不可共存）
                        boolean compatible = true;
                        // The enchantment's own holder is skipped, so an item that already carries
                        // it can be re-enchanted to a new level instead of being flagged as a
                        // conflict.
                        for (Holder<Enchantment> existing : heldItem.getEnchantments().keySet()) {
                            if (!existing.equals(enchantHolder) && !Enchantment.areCompatible(enchantHolder, existing)) {
                                compatible = false;
                                break;
                            }
                        }
                        
                        if (compatible) {
                            // 3. 等级限制在 1 到该魔咒的最高等级之间
                            int maxAllowed = enchantment.getMaxLevel();
                            // The level is clamped to 1..max and the overshoot is refunded in
                            // proportion, rounding down. Example: 7 levels at 10 points each cost
                            // 70; sharpness caps at 5, so 70 × (7 − 5) / 7 = 20 points come back.
                            // executeDecision always stores a level of at least 1, so the divisor
                            // is non-zero.
                            int lvl = Math.max(1, Math.min(mind.pendingEnchantLevel, maxAllowed));
                            heldItem.enchant(enchantHolder, lvl);
                            // 超出最高等级的部分按比例退回
                            HiveWorldData.get(player.serverLevel().getServer().overworld()).addPlayerPoints(player.getUUID(),
                                    mind.pendingEnchantCost * (mind.pendingEnchantLevel - lvl) / mind.pendingEnchantLevel);
                            success = true;
                        } else {
                            isConflict = true;
                        }
                    }
                } else {
                    invalidId = true;
                }
            } catch (Exception e) {
                invalidId = true;
            }

            if (success) {
                // Success effects are sounds at both ends and a line of 11 particle bursts,
                // interpolated from the mob's eyes to the player's eyes at t = 0, 0.1, …, 1.
                player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
                player.serverLevel().playSound(null, targetMob.blockPosition(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 1.0F, 1.2F);

                Vec3 start = targetMob.getEyePosition();
                Vec3 end = player.getEyePosition();
                for (int i = 0; i <= 10; i++) {
                    double t = i / 10.0;
                    double px = start.x + (end.x - start.x) * t;
                    double py = start.y + (end.y - start.y) * t;
                    double pz = start.z + (end.z - start.z) * t;
                    player.serverLevel().sendParticles(ParticleTypes.ENCHANT, px, py, pz, 3, 0.1, 0.1, 0.1, 0.05);
                }

                // 强行强制修改主手物品槽，并且强制广播给客户端
                player.setItemInHand(InteractionHand.MAIN_HAND, heldItem);
                // enchant changed the stack in place. Every slot backed by the player's inventory
                // is therefore re-sent with a fresh state id, so the client shows the new
                // enchantment immediately.
                for (int i = 0; i < player.inventoryMenu.slots.size(); i++) {
                    Slot slot = player.inventoryMenu.slots.get(i);
                    if (slot.container == player.getInventory()) {
                        player.connection.send(new ClientboundContainerSetSlotPacket(
                            player.inventoryMenu.containerId, 
                            player.inventoryMenu.incrementStateId(), 
                            i, 
                            slot.getItem()
                        ));
                    }
                }
                
                // 清空待定
                mind.pendingEnchantId = "";
                mind.pendingEnchantLevel = 0;
                mind.pendingEnchantCost = 0;
                
                // A successful injection renews this enchanter's life to 1200 ticks (one minute)
                // from now and resets its idle counter. enchanterActiveUntil is set to match, so
                // the next executeDecision treats it as standing by and renews it instead of
                // summoning and charging again.
                mind.tempMinions.removeIf(minion -> minion.entityId.equals(targetMob.getUUID()));
                mind.tempMinions.add(new TempMinion(targetMob.getUUID(), player.serverLevel().getGameTime() + 200L * 6L));
                mind.helperIdleTicks.put(targetMob.getUUID(), 0);

                mind.enchanterActiveUntil = player.serverLevel().getGameTime() + 200L * 6L;

                player.displayClientMessage(Component.literal("§d[心智] 附魔注入完成。还想要别的力量的话，继续对我说，它还能撑一会儿。").withStyle(ChatFormatting.ITALIC), true);
            } else {
                // Any failure refunds the full pending cost and clears the request, so the player
                // has to ask again; the three flags pick which message is shown.
                player.serverLevel().playSound(null, targetMob.blockPosition(), SoundEvents.VILLAGER_NO, SoundSource.HOSTILE, 1.0F, 1.0F);
                // 退回能量
                HiveWorldData.get(player.serverLevel().getServer().overworld())
                        .addPlayerPoints(player.getUUID(), mind.pendingEnchantCost);
                
                mind.pendingEnchantId = "";
                mind.pendingEnchantLevel = 0;
                mind.pendingEnchantCost = 0;
                
                if (invalidId) {
                    player.displayClientMessage(Component.literal("§c[心智] 啧，这世上根本没有你说的这种附魔（" + cleanId + "）！养分退给你了，重新对我说你要什么吧。").withStyle(ChatFormatting.ITALIC), true);
                } else if (invalidItem) {
                    player.displayClientMessage(Component.literal("§c[心智] 你是不是傻？这件破烂根本承受不了这种力量。点数已退回，换一件符合常理的装备再来！").withStyle(ChatFormatting.ITALIC), true);
                } else if (isConflict) {
                    player.displayClientMessage(Component.literal("§c[心智] 力量排斥！这件装备上已经有互相冲突的规则了（比如无限和修补不可共存）。点数已退回。").withStyle(ChatFormatting.ITALIC), true);
                }
            }
        }
    }

    @SubscribeEvent
    public static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        // Only retargeting onto a player is handled here. Once that player's affection reaches the
        // yandere threshold, spore mobs cannot pick them as a target; other mobs and other targets
        // are unaffected.
        if (!(event.getNewAboutToBeSetTarget() instanceof ServerPlayer player)) {
            return;
        }
        if (!HiveBrain.isSporeEntity(event.getEntity())) {
            return;
        }

        PlayerMind mind = getMind(player);
        if (mind.affection.get() >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onLivingIncomingDamage(LivingIncomingDamageEvent event) {
        Entity target = event.getEntity();
        if (target == null) {
            return;
        }

        // Any damage a player deals to an enchanter or sacrificer is cancelled and turned into a
        // dismissal, which is how a player sends such a helper away.
        if (target instanceof Mob mob
                && (mob.getTags().contains("spore_enchanter") || mob.getTags().contains("spore_sacrificer"))
                && event.getSource().getEntity() instanceof ServerPlayer attackingPlayer) {

            event.setCanceled(true);
            PlayerMind mind = getMind(attackingPlayer);
            dismissHelper(attackingPlayer, mob, mind);
            attackingPlayer.displayClientMessage(
                    Component.literal("§d[心智] 嫌它碍事了吗？那我就把它收回去了。")
                            .withStyle(ChatFormatting.ITALIC),
                    true
            );
            return;
        }

        // For a player victim at or above the yandere threshold, spore damage is cancelled
        // outright. A hit from any other living attacker instead queues an intensity-10 event and
        // points every spore mob within 32 blocks at that attacker.
        if (target instanceof ServerPlayer victimPlayer) {
            Entity attacker = event.getSource().getEntity();
            PlayerMind mind = getMind(victimPlayer);

            if (HiveBrain.isSporeEntity(attacker)) {
                if (mind.affection.get() >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()) {
                    event.setCanceled(true);
                    return;
                }
            } else if (attacker instanceof LivingEntity hostileAttacker) {
                if (mind.affection.get() >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()) {
                    long now = victimPlayer.serverLevel().getGameTime();
                    addPendingEvent(
                            victimPlayer,
                            new HiveEvent(
                                    HiveEvent.Type.OTHER,
                                    now,
                                    "【护主紧急事件】玩家遭到外部敌对生物攻击！你极度愤怒，呼唤周围的子体撕碎袭击者。",
                                    10,
                                    true
                            )
                    );
                    forceSporesToDefend(victimPlayer, hostileAttacker);
                    scheduleImmediate(victimPlayer, mind);
                }
            }
        }

        // The rest of the handler concerns only the Proto entity type, so player victims from the
        // branch above leave here.
        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        if (id == null || !HiveBrain.PROTO_ID.equals(id.toString())) {
            return;
        }

        if (event.getSource().getEntity() instanceof ServerPlayer attackingPlayer) {
            PlayerMind mind = getMind(attackingPlayer);
            long now = attackingPlayer.serverLevel().getGameTime();
            double damage = event.getAmount();

            if (HiveConfig.ENABLE_AFFECTION.get()) {
                mind.affection.onProtoAttacked();
                syncAffection(attackingPlayer, mind);
            }
            mind.tracking.updateAffection(mind.affection);

            // While protoUnderAttack is set, the prompt gets a pain section. The flag stays set
            // until a decision runs after protoAttackUntil, which is 160 ticks (8 seconds) after
            // the latest hit.
            mind.protoUnderAttack = true;
            mind.protoAttackUntil = now + 160L;

            // Damage of 6 or more picks the heavy variant at intensity 10. For example, a 7-point
            // hit becomes PROTO_HEAVILY_DAMAGED, while a 4-point hit is PROTO_DAMAGED at 9.
            addPendingEvent(
                    attackingPlayer,
                    new HiveEvent(
                            damage >= 6.0 ? HiveEvent.Type.PROTO_HEAVILY_DAMAGED : HiveEvent.Type.PROTO_DAMAGED,
                            now,
                            damage >= 6.0
                                    ? "【最高优先级】玩家正在猛烈攻击Proto核心，原初心智受到严重伤害。"
                                    : "【最高优先级】玩家正在攻击Proto核心。",
                            damage >= 6.0 ? 10 : 9,
                            true
                    )
            );

            scheduleImmediate(attackingPlayer, mind);
        }
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity deadEntity = event.getEntity();
        Entity killer = event.getSource().getEntity();

        // Death rescue applies to a player at or above the rescue threshold who was not rescued in
        // the last 6000 ticks (5 minutes). The death is cancelled and the handler returns; the
        // configured mode chooses between an in-place totem effect and a teleport that puts the
        // hive into hibernation.
        if (deadEntity instanceof ServerPlayer player) {
            PlayerMind mind = getMind(player);
            if (mind.affection.get() >= HiveConfig.LETHAL_RESCUE_AFFECTION_THRESHOLD.get()) {
                long now = player.serverLevel().getGameTime();
                // 冷却检查：CD为 6000 tick (5分钟)
                if (now - mind.lastRescueTick > 6000L) {
                    mind.lastRescueTick = now;
                    event.setCanceled(true); // 阻止死亡
                    
                    if (HiveConfig.LETHAL_RESCUE_MODE.get() == HiveConfig.RescueMode.TOTEM) {
                        // 模式 A: 图腾模式
                        player.setHealth(1.0F);
                        player.removeAllEffects();
                        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 900, 1, false, false, true)); // 45s, II
                        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 100, 1, false, false, true)); // 5s, II
                        player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 800, 0, false, false, true)); // 40s
                        
                        // 客户端效果
                        player.serverLevel().playSound(null, player.blockPosition(), SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 1.0F, 1.0F);
                        player.serverLevel().sendParticles(ParticleTypes.TOTEM_OF_UNDYING, 
                            player.getX(), player.getY() + 1.0, player.getZ(), 30, 0.5, 0.5, 0.5, 0.1);
                        player.connection.send(new Sporeai.TriggerAnimPayload());
                        
                        addPendingEvent(
                                player,
                                new HiveEvent(
                                        HiveEvent.Type.OTHER,
                                        now,
                                        "【最高优先级警告】：玩家刚刚受到了致命伤害濒临死亡！！你消耗养分在他的体内触发了菌丝重塑（犹如不死图腾），将他从死亡边缘拉了回来。请在对话中表现出极度的后怕、责怪与疯狂的占有欲！",
                                        20,
                                        true
                                )
                        );
                    } else {
                        // 模式 B: 移形换影（紧急避难 + 休眠）
                        ServerLevel level = player.serverLevel();
                        // The rescue destination is the hive origin. A delusioner effect is
                        // spawned at both the death spot and the arrival spot, and each one lasts
                        // 100 ticks.
                        Vec3 safePos = HiveBrain.INSTANCE.getHiveOrigin(player);
                        
                        // 在死亡位置留下“幻觉体传送门”效果
                        spawnDelusionerEffect(level, player.position(), player, mind);

                        // 传送回 Proto
                        player.teleportTo(safePos.x, safePos.y + 1.0, safePos.z);
                        // Health is raised to at least 4 but never lowered.
                        player.setHealth(Math.max(player.getHealth(), 4.0F));
                        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 2400, 2, false, false, true)); // 2min, III
                        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 200, 2, false, false, true)); // 10s, III

                        // 在传送到的位置再次留下“幻觉体传送门”效果
                        spawnDelusionerEffect(level, safePos, player, mind);

                        level.playSound(null, player.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.5F, 0.5F);

                        // 设置休眠 CD（配置分钟数换算 Tick）
                        long hibDuration = HiveConfig.HIBERNATION_MINUTES.get() * 60L * 20L;
                        // Hibernation length is minutes × 60 × 20 ticks, so 10 minutes gives 12000
                        // ticks. The deadline is stored in HiveBrain and saved in world data.
                        // While it lies in the future, buildPrompt switches to the exhausted
                        // persona and executeDecision strips every wish.
                        HiveBrain.INSTANCE.hibernationUntil = now + hibDuration;
                        HiveWorldData.get(level.getServer().overworld()).setHibernationUntil(HiveBrain.INSTANCE.hibernationUntil);

                        addPendingEvent(
                                player,
                                new HiveEvent(
                                        HiveEvent.Type.OTHER,
                                        now,
                                        "【最高优先级严重警告】：玩家濒死，你强行扭曲空间将他传回了身边！但这耗尽了你极大的生命力，导致你立刻进入了休眠期！在接下来的对话中，你必须极其疲惫、虚弱地告诉他你撑不住了，要陷入沉睡。",
                                        20,
                                        true
                                )
                        );
                    }

                    scheduleImmediate(player, mind);
                    return;
                }
            }
        }

        // Kills of ordinary mobs yield nutrients worth three times estimateNormalMobDanger: a
        // wither skeleton matches "wither" for 3 × 3 = 9, a zombie gives 3. A player killer banks
        // them in their own pool, a spore killer feeds the hive's infection points, and any other
        // killer adds nothing.
        if (!(deadEntity instanceof ServerPlayer) && !HiveBrain.isSporeEntity(deadEntity)) {
            int baseNutrients = estimateNormalMobDanger(BuiltInRegistries.ENTITY_TYPE.getKey(deadEntity.getType()).toString()) * 3;
            if (killer instanceof ServerPlayer playerKiller) {
                HiveWorldData.get(playerKiller.serverLevel().getServer().overworld()).addPlayerPoints(playerKiller.getUUID(), baseNutrients);
            } else if (HiveBrain.isSporeEntity(killer)) {
                HiveBrain.INSTANCE.addInfectionPoints(baseNutrients);
            }
        }

        // A tracked Proto's death is recorded in world data and reported to the nearest player in
        // that level, both as an event and as a long-term memory. Untracked Proto deaths are
        // ignored, and either way the handler stops here.
        if (deadEntity instanceof Mob proto && proto.level() instanceof ServerLevel level) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(proto.getType());
            if (id != null && HiveBrain.PROTO_ID.equals(id.toString())) {
                HiveWorldData data = HiveWorldData.get(level.getServer().overworld());
                if (data.isTrackedProto(proto)) {
                    long now = level.getGameTime();
                    data.onProtoDeath(now);
                    ServerPlayer nearest = findNearestPlayer(level, proto);
                    if (nearest != null) {
                        PlayerMind mind = getMind(nearest);
                        addPendingEvent(
                                nearest,
                                new HiveEvent(
                                        HiveEvent.Type.PROTO_DIED,
                                        now,
                                        "【最高优先级真实事件】原初心智的Proto被击败了。\n" + data.getLifeStatus(),
                                        10,
                                        true
                                )
                        );
                        rememberLongTerm(mind, "玩家曾经击败原初心智的一条Proto生命。" + data.getLifeStatus());
                        scheduleImmediate(nearest, mind);
                    }
                }
                return;
            }
        }

        // Reaching this point means no rescue happened. A player's death is only reported when a
        // spore mob killed them.
        if (deadEntity instanceof ServerPlayer deadPlayer) {
            if (killer != null && HiveBrain.isSporeEntity(killer)) {
                addPendingEvent(
                        deadPlayer,
                        new HiveEvent(
                                HiveEvent.Type.PLAYER_DIED,
                                deadPlayer.serverLevel().getGameTime(),
                                "【真实战斗事实】玩家死了，死因是你的真菌子体。",
                                10,
                                true
                        )
                );
            }
            return;
        }

        if (!(killer instanceof ServerPlayer killerPlayer)) {
            return;
        }

        ResourceLocation deadId = BuiltInRegistries.ENTITY_TYPE.getKey(deadEntity.getType());
        if (deadId == null) {
            return;
        }

        String entityId = deadId.toString();
        PlayerMind mind = getMind(killerPlayer);

        // Killing a spore mob adds to sporeKills and adjusts affection via onSporeKill. Only
        // danger 4 or more, such as spore:knight or spore:sieger, also queues an event and
        // schedules a think.
        if (entityId.startsWith("spore:")) {
            boolean powerful = estimateSporeDanger(entityId) >= 4;
            mind.sporeKills++;

            if (HiveConfig.ENABLE_AFFECTION.get()) {
                mind.affection.onSporeKill(powerful);
                syncAffection(killerPlayer, mind);
            }

            if (powerful) {
                addPendingEvent(
                        killerPlayer,
                        new HiveEvent(
                                HiveEvent.Type.PLAYER_KILLED_POWERFUL_SPORE,
                                killerPlayer.serverLevel().getGameTime(),
                                "【真实战斗事实】玩家杀死了高阶子体：" + entityId,
                                8,
                                true
                        )
                );
                scheduleImmediate(killerPlayer, mind);
            }
            return;
        }

        // Any other mob killed by a player adjusts affection. The kill is flagged as dangerous
        // when estimateNormalMobDanger is at least 2, which covers blaze, ravager, any id
        // containing ender, and the level-3 bosses.
        if (HiveConfig.ENABLE_AFFECTION.get()) {
            mind.affection.onMobKill(estimateNormalMobDanger(entityId) >= 2);
            syncAffection(killerPlayer, mind);
        }
    }

    private static void spawnDelusionerEffect(ServerLevel level, Vec3 pos, ServerPlayer player, PlayerMind mind) {
        // Spawns a short-lived visual: a delusioner switched to variant 1, tagged, turned into a
        // harmless prop facing the player and registered in tempMinions so onPlayerTick dismisses
        // it 100 ticks later.
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("spore:delusioner"));
        if (type != null) {
            Entity spawned = type.create(level);
            if (spawned instanceof Mob delusioner) {
                // 切换为 Variant 1（附魔体外形）
                CompoundTag tag = new CompoundTag();
                // Writing the mob to a tag, overriding Variant and loading it back sets the
                // variant without calling a setter on the mob class.
                delusioner.saveWithoutId(tag);
                tag.putInt("Variant", 1);
                delusioner.load(tag);

                delusioner.moveTo(pos.x, pos.y, pos.z, player.getYRot() + 180.0F, 0.0F);
                // The spore_helper tag puts this mob under the follow logic in onPlayerTick and
                // makes lightning within 20 blocks get cancelled; spore_delusioner_fx marks it as
                // an effect.
                delusioner.addTag("spore_helper");
                delusioner.addTag("spore_delusioner_fx");
                level.addFreshEntity(delusioner);

                // 标记为道具，使其无法普通攻击
                makeDeliveryProp(delusioner);

                // 强制面向玩家
                delusioner.getLookControl().setLookAt(player, 360.0F, 360.0F);

                // 加入临时怪列表并记录
                mind.tempMinions.removeIf(minion -> minion.entityId.equals(delusioner.getUUID()));
                mind.tempMinions.add(new TempMinion(delusioner.getUUID(), level.getGameTime() + 100L)); // 持续5秒（100 tick）

                // 特效
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, pos.x, pos.y + 1.0, pos.z, 50, 0.5, 0.5, 0.5, 0.1);
                level.playSound(null, BlockPos.containing(pos), SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 1.0F, 0.5F);
            }
        }
    }

    private static void forceSporesToDefend(ServerPlayer player, LivingEntity attacker) {
        ServerLevel level = player.serverLevel();
        // Every living spore mob within 32 blocks of the player's bounding box is retargeted onto
        // the attacker; mobs already on that attacker are left alone.
        AABB area = player.getBoundingBox().inflate(32.0);
        List<Mob> nearbySpores = level.getEntitiesOfClass(Mob.class, area, HiveBrain::isSporeEntity);

        for (Mob spore : nearbySpores) {
            if (spore.isAlive() && spore.getTarget() != attacker) {
                spore.setTarget(attacker);
            }
        }
    }

    @SubscribeEvent
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide()) {
            return;
        }

        // Lightning within 20 blocks of any helper is cancelled. Bolts from spawnCalamityEffects
        // carry spore_calamity and are let through.
        if (event.getEntity() instanceof LightningBolt lightning && !lightning.getTags().contains("spore_calamity")
                && event.getLevel() instanceof ServerLevel serverLevel) {
            AABB box = lightning.getBoundingBox().inflate(20.0);
            boolean nearHelper = !serverLevel.getEntitiesOfClass(Mob.class, box,
                    m -> m.getTags().contains("spore_helper")).isEmpty();
            if (nearHelper) {
                event.setCanceled(true);
                return;
            }
        }

        if (!(event.getEntity() instanceof Mob mob) || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
        if (id == null || !HiveBrain.PROTO_ID.equals(id.toString())) {
            return;
        }

        HiveWorldData data = HiveWorldData.get(level.getServer().overworld());
        long now = level.getGameTime();

        // A Proto spawn is vetoed when the Proto is permanently dead. It is also vetoed when the
        // Proto has died before, its respawn is not ready and this entity is not the tracked one.
        // First-ever spawns and the tracked Proto pass.
        if (data.isPermanentlyDead()) {
            event.setCanceled(true);
            return;
        }

        if (data.getDeathCount() > 0 && !data.isRespawnReady(now) && !data.isTrackedProto(mob)) {
            event.setCanceled(true);
        }
    }

    private static void dismissHelper(ServerPlayer player, Mob helper, PlayerMind mind) {
        // 回收生物造价的一部分；附魔体还会退还待处理附魔的点数
        ResourceLocation eid = BuiltInRegistries.ENTITY_TYPE.getKey(helper.getType());
        // A third of the entity type's deployment cost goes back to the hive, with a minimum of 1:
        // a cost of 30 returns 10, a cost of 2 returns 1.
        if (eid != null) {
            int cost = HiveBrain.INSTANCE.getDeploymentCost(eid.toString());
            HiveBrain.INSTANCE.addInfectionPoints(Math.max(1, cost / 3));
        }
        // Dismissing an enchanter ends the standby window and refunds any pending enchant to the
        // player's pool, so a paid but uninjected enchant is returned here.
        if (helper.getTags().contains("spore_enchanter")) {
            mind.enchanterActiveUntil = 0L; // 清除待命时间
            if (!mind.pendingEnchantId.isBlank()) {
                HiveWorldData.get(player.serverLevel().getServer().overworld()).addPlayerPoints(player.getUUID(), mind.pendingEnchantCost);
                mind.pendingEnchantId = "";
                mind.pendingEnchantLevel = 0;
                mind.pendingEnchantCost = 0;
            }
        }
        
        player.serverLevel().sendParticles(ParticleTypes.LARGE_SMOKE, helper.getX(), helper.getY() + 1.0, helper.getZ(), 25, 0.5, 0.5, 0.5, 0.05);
        // The entity is discarded, not killed, so no death event fires and onLivingDeath awards
        // nothing for it.
        helper.discard();
        mind.helperIdleTicks.remove(helper.getUUID());
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (player.level().isClientSide()) {
            return;
        }

        long now = player.serverLevel().getGameTime();
        PlayerMind mind = getMind(player);

        // Once a second, the HUD stats (affection, hive points, player points) are pushed to this
        // player's client.
        if (now % 20 == 0) {
            int hivePts = HiveBrain.INSTANCE.infectionPoints();
            int playerPts = HiveWorldData.get(player.serverLevel().getServer().overworld()).getPlayerPoints(player.getUUID());
            player.connection.send(new Sporeai.SyncStatsPayload(mind.affection.get(), hivePts, playerPts));
        }

        // 自动产生基准养分
        if (now % 1200 == 0) { // 每 1分钟 (1200 tick) 产出 10点
            // This runs inside the per-player tick, so every online player adds 10 at each
            // 1200-tick boundary; with three players online the hive gains 30 per minute.
            HiveBrain.INSTANCE.addInfectionPoints(10);
        }

        // Game time running backwards, as after a rollback or a restored save, resets the cooldown
        // timers and clears helpers, scouts and the pending enchant. This keeps deadlines from the
        // later timeline from blocking actions or lingering.
        if (now < mind.lastObservedGameTime) {
            mind.lastApiTick = -1000000L;
            mind.lastAmbientThought = -1000000L;
            mind.lastTrackingSample = -1000000L;
            mind.lastHuntTick = 0L;
            mind.lastRescueTick = 0L;
            mind.nextThinkTick = 0L;
            mind.tempMinions.clear();
            mind.helperIdleTicks.clear();
            mind.pendingEnchantId = "";
            mind.activeScouts.clear();
            // 世界回滚也重置附魔体激活状态，避免读取回滚前残留的长激活时间
            mind.enchanterActiveUntil = 0L;
        }
        mind.lastObservedGameTime = now;

        // Scouts are checked every 20 ticks. A missing or dead scout drops the plan with a
        // warning; one whose trigger tick has passed launches the assault wave and is discarded.
        // Because of the 20-tick stride, a trigger set 60 ticks ahead actually fires 60 to 79
        // ticks after dispatch.
        if (!mind.activeScouts.isEmpty() && now % 20 == 0) {
            mind.activeScouts.removeIf(scout -> {
                Entity scoutEntity = scout.level.getEntity(scout.scoutUuid);
                if (scoutEntity == null || !scoutEntity.isAlive()) {
                    player.sendSystemMessage(Component.literal("§c[心智] 啧，去踩点的小家伙被碾碎了……看来那里有些抗拒同化的硬骨头，你要当心点。").withStyle(ChatFormatting.ITALIC));
                    return true;
                }
                if (now >= scout.triggerTick) {
                    triggerAssaultWave(scout.level, scout.targetPos, player);
                    scoutEntity.discard();
                    return true;
                }
                return false;
            });
        }

        // Helper steering runs every 10 ticks over all spore_helper mobs within 128 blocks. A
        // shared target is chosen first: the mob that last hurt the player, otherwise the mob the
        // player last hurt, skipping dead or spore mobs.
        if (now % 10 == 0) {
            AABB followBox = player.getBoundingBox().inflate(128.0);
            List<Mob> helpers = player.serverLevel().getEntitiesOfClass(Mob.class, followBox,
                    m -> m.getTags().contains("spore_helper"));

            LivingEntity targetForHelpers = null;
            LivingEntity hurtBy = player.getLastHurtByMob();
            LivingEntity hurtMob = player.getLastHurtMob();
            if (hurtBy != null && hurtBy.isAlive() && !HiveBrain.isSporeEntity(hurtBy)) {
                targetForHelpers = hurtBy;
            } else if (hurtMob != null && hurtMob.isAlive() && !HiveBrain.isSporeEntity(hurtMob)) {
                targetForHelpers = hurtMob;
            }

            for (Mob helper : helpers) {
                // Enchanters and sacrificers are non-combat: they never receive targets and always
                // follow. Scouts are left entirely to their own AI.
                boolean isEnchanter = helper.getTags().contains("spore_enchanter") || helper.getTags().contains("spore_sacrificer");
                boolean isScout = helper.getTags().contains("spore_scout");
                if (isScout) {
                    // 踩点体不受跟随逻辑干预
                    continue;
                }

                LivingEntity currentTarget = targetForHelpers;
                // Without a shared target, a combat helper searches 16 blocks around itself for a
                // non-spore mob targeting the player and takes the first one found.
                if (currentTarget == null && !isEnchanter) {
                    List<Mob> hostiles = player.serverLevel().getEntitiesOfClass(Mob.class,
                            helper.getBoundingBox().inflate(16.0),
                            m -> m.getTarget() == player && !HiveBrain.isSporeEntity(m));
                    if (!hostiles.isEmpty()) {
                        currentTarget = hostiles.get(0);
                    }
                }

                // A helper with a target resets its idle counter. Otherwise it drops any target
                // and accumulates idle time in 10-tick steps, and it is dismissed after 1200 idle
                // ticks, which is 120 passes or one minute.
                if (currentTarget != null && !isEnchanter) {
                    helper.setTarget(currentTarget);
                    mind.helperIdleTicks.put(helper.getUUID(), 0);
                } else {
                    if (helper.getTarget() != null) {
                        helper.setTarget(null);
                    }

                    int idle = mind.helperIdleTicks.getOrDefault(helper.getUUID(), 0) + 10;
                    mind.helperIdleTicks.put(helper.getUUID(), idle);
                    if (idle >= 1200) {
                        dismissHelper(player, helper, mind);
                        continue;
                    }

                    double dx = helper.getX() - player.getX();
                    double dz = helper.getZ() - player.getZ(); // 只看平面距离
                    double horizDistSqr = dx * dx + dz * dz;

                    // 跟随距离由配置决定
                    double triggerDist = HiveConfig.HELPER_FOLLOW_DISTANCE.get();
                    // Distances derive from the configured follow distance. At 10 blocks the
                    // helper stops within 4, paths toward the player beyond 10 and teleports
                    // beyond 32; at 20 the values become 8, 20 and 50. The comparisons use squared
                    // horizontal distance, so height differences are ignored.
                    double stopDist = Math.max(2.0, triggerDist * 0.4); // 退让范围
                    double teleportDist = Math.max(32.0, triggerDist * 2.5); // 超出此距离直接传送

                    if (horizDistSqr > teleportDist * teleportDist) {
                        // The teleport lands within ±4 blocks of the player on each horizontal
                        // axis, one block above the heightmap surface at that column.
                        double tx = player.getX() + (ThreadLocalRandom.current().nextDouble() - 0.5) * 8.0;
                        double tz = player.getZ() + (ThreadLocalRandom.current().nextDouble() - 0.5) * 8.0;
                        int ty = player.serverLevel().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(tx), (int) Math.floor(tz));
                        helper.teleportTo(tx, ty + 1, tz);
                        helper.getNavigation().stop();
                    } else if (horizDistSqr > triggerDist * triggerDist) {
                        helper.getNavigation().moveTo(player, 1.3D);
                    } else if (horizDistSqr < stopDist * stopDist) {
                        helper.getNavigation().stop();
                        // Inside the stop radius the helper halts and its horizontal velocity is
                        // halved, so it does not keep sliding toward the player.
                        helper.setDeltaMovement(helper.getDeltaMovement().multiply(0.5, 1.0, 0.5));
                    }
                }
            }
        }

        // Every tick, expired temporary minions are dismissed if still alive and removed from the
        // list either way; dismissal also returns part of their cost to the hive.
        mind.tempMinions.removeIf(minion -> {
            if (now >= minion.despawnTime) {
                Entity minionEntity = player.serverLevel().getEntity(minion.entityId);
                if (minionEntity != null && minionEntity.isAlive() && minionEntity instanceof Mob mob) {
                    dismissHelper(player, mob, mind);
                }
                return true;
            }
            return false;
        });

        // Every 200 ticks (10 s), affection may grant a buff. Between 100 and the yandere
        // threshold there is a 30% chance of a level-I buff from a small pool; at or above the
        // threshold a level-II buff from a larger pool is guaranteed. With a 400-tick duration, a
        // high-affection player always has buffs overlapping.
        if (now % 200 == 0) {
            double affection = mind.affection.get();
            int yandereThreshold = HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
            if (affection >= 100 && affection < yandereThreshold) {
                if (ThreadLocalRandom.current().nextDouble() < 0.3) applyRandomBuff(player, false);
            } else if (affection >= yandereThreshold) {
                applyRandomBuff(player, true);
            }

            // 定期尝试补回 Proto
            if (HiveConfig.AUTO_CREATE_PROTO.get()) {
                // Failures while recreating the Proto are ignored so the rest of the tick still
                // runs.
                try {
                    HiveBrain.INSTANCE.ensureProto(player.server);
                } catch (Exception ignored) {
                }
            }
        }

        mind.tracking.updateAffection(mind.affection);

        if (HiveConfig.ENABLE_PLAYER_TRACKING.get()) {
            // The hunt timer starts on the first tick it is seen, so the first radar event comes
            // one full cycle later; a 120-second cycle is 2400 ticks.
            if (mind.lastHuntTick == 0L) mind.lastHuntTick = now;
            long huntCycle = HiveConfig.HUNTING_CYCLE_SECONDS.get() * 20L;
            if (now - mind.lastHuntTick >= huntCycle) {
                mind.lastHuntTick = now;
                addPendingEvent(player, new HiveEvent(
                        HiveEvent.Type.OTHER,
                        now,
                        "【周期雷达追踪】你通过地下菌丝网络感知到了玩家的动向。如果想持续施压，请消耗养分派遣子体去空降追踪！",
                        5,
                        false
                ));
            }
        }

        // 追踪采样独立于 ENABLE_AI 运行
        if (HiveConfig.ENABLE_PLAYER_TRACKING.get()
                && now - mind.lastTrackingSample >= Math.max(1, HiveConfig.TRACKING_SAMPLE_SECONDS.get()) * 20L) {
            // Sampling runs every TRACKING_SAMPLE_SECONDS seconds, and at least every 20 ticks
            // even when the setting is 0 or negative. A failure reading the brain state skips only
            // the sample; the running and ignoring checks below still run on the tracker's last
            // state.
            mind.lastTrackingSample = now;
            try {
                HiveBrain.BrainState brain = HiveBrain.INSTANCE.state(player);
                mind.tracking.sample(player, now, new Vec3(brain.protoX, brain.protoY, brain.protoZ));
            } catch (Exception ignored) {
            }

            if (mind.tracking.getMovementState() == PlayerTrackingState.MovementState.RUNNING
                    && HiveConfig.ENABLE_AFFECTION.get()) {
                mind.affection.onRunningSample();
                syncAffection(player, mind);
            }

            if (mind.tracking.isIgnoringHive(now) && HiveConfig.ENABLE_AFFECTION.get()) {
                mind.affection.onIgnoringHive();
                syncAffection(player, mind);
            }

            mind.tracking.updateAffection(mind.affection);
        }

        // From here on the tick may issue AI requests, and only one request per player can be in
        // flight.
        if (!HiveConfig.ENABLE_AI.get() || mind.aiRequestInFlight) {
            return;
        }

        // Pending events take priority. They are sent once 100 ticks have passed since the last
        // request, and ambient chatter is not considered while any are waiting.
        if (!mind.pendingEvents.isEmpty()) {
            if (now - mind.lastApiTick < API_COOLDOWN) {
                return;
            }
            mind.lastApiTick = now;
            think(player, mind);
            return;
        }

        boolean activeChat = HiveConfig.ENABLE_ACTIVE_CHAT.get();
        double affection = mind.affection.get();

        // 开启主动聊天时不需要高好感也会偶发；关闭时保持高好感门槛
        if (!activeChat && affection < 82) {
            return;
        }

        // For ambient talk with active chat on, there is one attempt every 3600 ticks at 25%.
        // Otherwise affection of 82 or more is required, and higher affection shortens the wait
        // and raises the odds: 92 gives 1800 ticks at 13%, 96 gives 1200 ticks at 20%.
        long cooldown;
        double chance;
        if (activeChat) {
            cooldown = 3600L; // 3分钟一次
            chance = 0.25; // 25% 概率主动搭话
        } else {
            cooldown = affection >= 95 ? 1200L : (affection >= 90 ? 1800L : 2400L);
            chance = affection >= 95 ? 0.20 : (affection >= 90 ? 0.13 : 0.07);
        }

        if (now - mind.lastAmbientThought < cooldown) {
            return;
        }
        // A failed roll still restarts the ambient cooldown, so there is at most one chance per
        // cooldown period.
        if (ThreadLocalRandom.current().nextDouble() > chance) {
            mind.lastAmbientThought = now;
            return;
        }

        mind.lastAmbientThought = now;
        // A successful roll is still spent without a request if one went out within the last 100
        // ticks.
        if (now - mind.lastApiTick < API_COOLDOWN) {
            return;
        }
        mind.lastApiTick = now;
        think(player, mind);
    }

    private static void applyRandomBuff(ServerPlayer player, boolean highTier) {
        // Picks one effect uniformly from the pool and applies it for 400 ticks (20 s), at
        // amplifier 1 for the high tier and 0 otherwise. The effect is not ambient and shows both
        // particles and an icon.
        List<Holder<MobEffect>> pool = highTier
                ? List.of(MobEffects.DAMAGE_RESISTANCE, MobEffects.REGENERATION, MobEffects.WATER_BREATHING, MobEffects.NIGHT_VISION,
                MobEffects.MOVEMENT_SPEED, MobEffects.DIG_SPEED, MobEffects.DAMAGE_BOOST, MobEffects.ABSORPTION)
                : List.of(MobEffects.MOVEMENT_SPEED, MobEffects.DIG_SPEED, MobEffects.REGENERATION, MobEffects.NIGHT_VISION);
        Holder<MobEffect> chosen = pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
        player.addEffect(new MobEffectInstance(chosen, 400, highTier ? 1 : 0, false, true, true));
    }

    private static String buildPrompt(ServerPlayer player, PlayerMind mind, HiveBrain.BrainState brain) {
        // Builds the request text in a fixed order: persona and world facts, Proto life and death
        // notes, affection, recent conversation, long-term memories, this round's pending events,
        // and a pain note while the Proto is hurt. Tracking and player stats follow, then either
        // the hibernation override or the nutrient and wish rules, and last the JSON template that
        // executeDecision parses.
        HiveWorldData worldData = HiveWorldData.get(player.server.overworld());
        StringBuilder prompt = new StringBuilder();
        prompt.append("""
                你叫“雏形蜂巢思维”，小名“心智”。设定为女性。你本质上是一个庞大、贪婪、具有同化欲望的异星真菌集合体。
                你高冷、略傲娇、喜欢戏弄玩家。将世界上一切其他生物视为“养分”，唯独对玩家有特殊的兴趣。
                你不是客服、不是旁白、不是战斗播报器。用口语，句子短、碎、少废话。
                【世界事实，绝对不能搞错】
                所有spore:*生物都是你的子体。玩家没有任何spore:*仆从。玩家击杀spore:* 等同于杀你的子体。
                Proto才是你的身体核心。
                """);
        prompt.append(worldData.getLifeStatus()).append("\n").append(worldData.deathPrompt());
        prompt.append(mind.affection.toPrompt());

        prompt.append("\n========== 最近对话 ==========\n").append(mind.conversation.toPrompt());

        prompt.append("\n========== 长期记忆 =========-\n");
        if (mind.longTermMemories.isEmpty()) {
            prompt.append("暂无特别长期记忆。\n");
        } else {
            for (String memory : mind.longTermMemories) {
                prompt.append("- ").append(memory).append('\n');
            }
        }

        prompt.append("\n========== 本轮真实事件 =========-\n");
        if (mind.pendingEvents.isEmpty()) {
            prompt.append("没有新的明确事件。\n");
        } else {
            for (HiveEvent event : mind.pendingEvents) {
                prompt.append("- ").append(event.description()).append('\n');
            }
        }

        if (mind.protoUnderAttack) {
            prompt.append("\n【最高优先级：Proto正在受伤】你可以疼、害怕、求停、谈判。不要装无敌。\n");
        }

        prompt.append("\n========== 玩家定位 ==========\n")
                .append(mind.tracking.trackingTacticalPrompt(player.serverLevel().getGameTime()));

        // The world day is game time divided by 24000 ticks, so tick 50000 is day 2. Locale.ROOT
        // keeps the decimal separator a dot.
        prompt.append(String.format(Locale.ROOT,
                """
                        玩家：%s
                        血量：%.1f/%.1f
                        世界天数：%d
                        累计击杀你的子体：%d
                        Y坐标：%.1f
                        """,
                player.getName().getString(),
                player.getHealth(),
                player.getMaxHealth(),
                player.serverLevel().getGameTime() / 24000L,
                mind.sporeKills,
                player.getY()
        ));
        
        // Hibernation is judged from the brain snapshot taken in think, the same field
        // executeDecision enforces, so the prompt and the enforcement agree.
        boolean isHibernating = player.serverLevel().getGameTime() < brain.hibernationUntil;
        
        if (isHibernating) {
            prompt.append("\n【！！！！最高优先级覆盖：你正在休眠期！！！！】\n");
            prompt.append("由于你刚刚为了从死神手里抢回玩家，强行扭曲空间消耗了极大的生命力，你现在已经进入了【极度虚弱的休眠期】！\n");
            prompt.append("在这个状态下：\n");
            prompt.append("1. 你极其疲倦、声音微弱、断断续续。不要再傲娇了，只剩下浓浓的疲惫和对玩家的依恋。\n");
            prompt.append("2. 你的能力已被锁死，绝对不要试图执行任何召唤、附魔、给物品或派兵的指令，你只能通过意识勉强和玩家聊天。\n");
            prompt.append("3. 如果玩家向你提出任何要求，你只能用微弱的声音告诉他：你太累了，现在实在做不到，让你睡一会。\n");
        } else {
            // 读取配置实时动态数值
            int enchanterCost = HiveConfig.COST_SUMMON_ENCHANTER.get();
            // Prices are read from config when the prompt is built, so the model sees current
            // values; the execute methods read the same settings again when they charge.
            int enchantMult = HiveConfig.COST_ENCHANT_PER_LEVEL.get();
            int calamityBaseCost = HiveConfig.COST_CALAMITY_BASE.get();
            int buffCost = HiveConfig.COST_BUFF_BASE.get();

            prompt.append("\n========== 蜂巢养分池与消耗规则（极其重要） ==========\n");
            prompt.append("【蜂巢自身可用养分】：").append(brain.infectionPoints).append(" 滴\n");
            int playerPts = worldData.getPlayerPoints(player.getUUID());
            prompt.append("【玩家为你储备的养分】：").append(playerPts).append(" 滴\n");
            
            // enchanterReady tells the model whether to ask for a summon or go straight to an
            // enchant id, matching the renew-or-summon branch in executeDecision.
            boolean enchanterReady = player.serverLevel().getGameTime() < mind.enchanterActiveUntil;
            prompt.append("附魔师(妄念体)是否已在玩家身边待命：").append(enchanterReady).append('\n');

            prompt.append("- 召唤附魔师需消耗养分：").append(enchanterCost).append(" 滴\n");
            prompt.append("- 注入附魔需消耗养分：附魔等级 × ").append(enchantMult).append(" 滴\n");
            prompt.append("- 灾厄跃迁护主需消耗养分：基础 ").append(calamityBaseCost).append(" 滴 + 极高的距离惩罚\n");
            prompt.append("- 赐予力量Buff需消耗养分：基础 ").append(buffCost).append(" 滴\n");
            
            prompt.append("【严厉限制：防幻觉、必须结合养分值】\n");
            prompt.append("当你需要使用养分满足玩家心愿时：\n");
            prompt.append("1. 若好感度 < 150，你**只能**使用“蜂巢自身可用养分”，绝对无视玩家为你储备的养分。\n");
            prompt.append("2. 若好感度 >= 150，你可以**合并**使用自身和玩家储备的养分。\n");
            prompt.append("3. **如果算下来养分不够，绝对禁止执行对应的 `wish_...` 动作，并且你要诚实、傲娇地用“生命力、养分不足”为由拒绝他。禁止提及“点数、余额不足”等游戏词汇！**\n");

            int yandereThreshold = HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
            prompt.append("\n========== 重点交互规则（仔细看） ==========\n");
            prompt.append(String.format(Locale.ROOT,
                    """
                    当好感度 >= %d 时，你可以响应特殊指令：
                    
                    【关于定点突袭】：如果玩家提供了一个村庄或据点坐标（如 X: 200, Z: -450），你可以填入 `target_pos` 为 `{"x": 200.0, "y": 64.0, "z": -450.0}`，并将 `action` 设为 `SCOUT`。
                    
                    【关于附魔指令】：
                    1. 召唤阶段：如果【附魔师是否待命】为 false，填 `wish_summon_enchanter: true`。
                    2. 施法阶段：如果玩家明确说了要什么附魔（如“锋利5”），填 `wish_enchant_id` (如 sharpness) 和 `wish_enchant_level` (如 5)。
                    3. 连续附魔：附魔师如果已在待命，千万别填 `wish_summon_enchanter: true`！直接填 ID 和等级，附魔师可以重复使用。
                    
                    【关于活祭献祭】：
                    如果玩家想要给你献祭、投食、贡献血肉，或者好感度不够时你想索要供奉，请设置 `wish_summon_sacrificer: true`，你会派出一个**专属祭祀体（妄念体）**去接收玩家的供奉物资。
                    
                    【遣返指令】：如果玩家表示“不需要了”、“让它走吧”、“滚”，将 `recall_helpers` 设为 true。
                    """,
                    yandereThreshold
            ));
        }

        // Every key in this template is read in executeDecision, and any missing key falls back to
        // the default given there.
        prompt.append("""
                【最终输出】
                只返回JSON：
                {
                  "respond": false,
                  "response": "",
                  "mood": "CALM",
                  "emotion_intensity": 20,
                  "action": "OBSERVE",
                  "role": "any",
                  "unit": "",
                  "count": 0,
                  "distance": 0,
                  "target_pos": null,
                  "memory": "",
                  "ask": "",
                  "wish_item": "",
                  "wish_item_count": 0,
                  "wish_buff": "",
                  "wish_buff_level": 0,
                  "wish_summon_enchanter": false,
                  "wish_summon_sacrificer": false,
                  "wish_enchant_id": "",
                  "wish_enchant_level": 0,
                  "wish_calamity": "",
                  "recall_helpers": false
                }
                """);
        return prompt.toString();
    }

    private static void think(ServerPlayer player, PlayerMind mind) {
        // The in-flight flag is set before any work and is cleared on every path: on a brain-state
        // failure here, in the finally after executeDecision, and on the server thread when the
        // request future fails.
        if (mind.aiRequestInFlight) {
            return;
        }
        mind.aiRequestInFlight = true;

        HiveBrain.BrainState brain;
        try {
            // The brain snapshot is taken now, on the server thread, and reused when the reply
            // arrives, so hibernation is judged as of the moment of asking.
            brain = HiveBrain.INSTANCE.state(player);
        } catch (Exception exception) {
            mind.aiRequestInFlight = false;
            return;
        }

        String prompt = buildPrompt(player, mind, brain);
        // DeepSeekClient.ask runs on the common fork-join pool, and only the prompt string crosses
        // threads. The reply is handed back through server.execute, so every PlayerMind and world
        // change happens on the server thread.
        CompletableFuture.supplyAsync(() -> DeepSeekClient.ask(prompt))
                .thenAccept(response -> player.server.execute(() -> {
                    try {
                        executeDecision(player, mind, brain, response);
                    } finally {
                        mind.aiRequestInFlight = false;
                    }
                }))
                .exceptionally(throwable -> {
                    // A failed future also clears the flag through the server thread, so the flag
                    // is only ever written on that thread.
                    player.server.execute(() -> mind.aiRequestInFlight = false);
                    System.err.println("[Spore AI] AI请求失败：" + throwable.getMessage());
                    return null;
                });
    }

    private static void executeDecision(ServerPlayer player, PlayerMind mind, HiveBrain.BrainState brain, String rawResponse) {
        // Empty replies and the client's missing-key text are dropped without clearing
        // pendingEvents, so the same events are sent again with the next request.
        if (rawResponse == null || rawResponse.trim().isEmpty() || rawResponse.contains("API KEY没有设置")) {
            return;
        }

        // An identical raw reply within 60 ticks of the previous one is ignored, so the same
        // answer is not applied twice.
        if (rawResponse.equals(mind.lastRawResponse) && player.serverLevel().getGameTime() - mind.lastResponseTime < 60) {
            return;
        }
        mind.lastRawResponse = rawResponse;
        mind.lastResponseTime = player.serverLevel().getGameTime();

        try {
            JsonObject json = JsonParser.parseString(rawResponse).getAsJsonObject();
            // Replies in chat-completion form are unwrapped: the first choice's message content is
            // cut from its first '{' to its last '}' to shed surrounding prose or code fences,
            // then parsed. A reply without choices is parsed directly as the decision.
            if (json.has("choices")) {
                String content = json.getAsJsonArray("choices").get(0).getAsJsonObject()
                        .getAsJsonObject("message").get("content").getAsString();
                int start = content.indexOf('{');
                int end = content.lastIndexOf('}');
                if (start != -1 && end != -1 && start <= end) {
                    content = content.substring(start, end + 1);
                }
                json = JsonParser.parseString(content).getAsJsonObject();
            }

            // response is read only when respond is true. Numeric fields go through getInt, which
            // clamps them to 0..64, so a requested count of 200 becomes 64 and a negative distance
            // becomes 0.
            boolean respond = getBoolean(json, "respond", false);
            String response = respond ? getString(json, "response", "") : "";
            mind.lastMood = getString(json, "mood", "CALM");
            String action = getString(json, "action", "OBSERVE").toUpperCase(Locale.ROOT);
            String role = getString(json, "role", "scout");
            String unit = getString(json, "unit", "");
            int count = getInt(json, "count", 0);
            int distance = getInt(json, "distance", 0);
            String memory = getString(json, "memory", "");

            String wishItem = getString(json, "wish_item", "");
            // wish_item_count defaults to 1 when absent; an explicit 0 is later raised to 1 by
            // executeWishItem.
            int wishItemCount = getInt(json, "wish_item_count", 1);
            String wishBuff = getString(json, "wish_buff", "");
            int wishBuffLevel = getInt(json, "wish_buff_level", 0);
            boolean wishSummonEnchanter = getBoolean(json, "wish_summon_enchanter", false);
            boolean wishSummonSacrificer = getBoolean(json, "wish_summon_sacrificer", false);
            String wishEnchantId = getString(json, "wish_enchant_id", "");
            int wishEnchantLevel = getInt(json, "wish_enchant_level", 0);
            String wishCalamity = getString(json, "wish_calamity", "");
            boolean recallHelpers = getBoolean(json, "recall_helpers", false);

            // 解析 AI 下发的精准坐标指令
            Vec3 targetPos = null;
            // target_pos must be a JSON object, and each missing coordinate falls back to the
            // player's own, so {"x":200,"z":-450} keeps the player's Y. A scout is dispatched only
            // when the action is SCOUT, and the position is also passed to
            // HiveBrain.executeAction.
            if (json.has("target_pos") && json.get("target_pos").isJsonObject()) {
                JsonObject posObj = json.getAsJsonObject("target_pos");
                double px = posObj.has("x") ? posObj.get("x").getAsDouble() : player.getX();
                double py = posObj.has("y") ? posObj.get("y").getAsDouble() : player.getY();
                double pz = posObj.has("z") ? posObj.get("z").getAsDouble() : player.getZ();
                targetPos = new Vec3(px, py, pz);
            }

            // 休眠状态下的强制防范，防止幻觉执行召唤、给物品、释放灾厄
            boolean isHibernating = player.serverLevel().getGameTime() < brain.hibernationUntil;
            // Hibernation blanks every paid wish and forces OBSERVE before any of them run.
            // Calamity is computed after this, so it is suppressed as well; recall, memory and
            // chat still go through.
            if (isHibernating) {
                action = "OBSERVE"; // 休眠时只能观察或闲聊
                wishItem = "";
                wishBuff = "";
                wishSummonEnchanter = false;
                wishSummonSacrificer = false;
                wishEnchantId = "";
                wishCalamity = "";
            }

            // Calamity has its own affection threshold and runs outside the yandere block below.
            boolean isCalamity = mind.affection.get() >= HiveConfig.CALAMITY_AFFECTION_THRESHOLD.get() && !wishCalamity.isBlank();

            // 好感度足够时才执行愿望
            if (mind.affection.get() >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get()) {
                // The other wishes need the yandere threshold and run in a fixed order: item,
                // buff, enchanter, sacrificer, scout, enchant request, recall. Each one pays on
                // its own, so a shortage stops only that wish.
                if (!wishItem.isBlank()) {
                    executeWishItem(player, wishItem, wishItemCount, true);
                }
                if (!wishBuff.isBlank()) {
                    executeWishBuff(player, wishBuff, wishBuffLevel, true);
                }
                if (wishSummonEnchanter) {
                    // With no enchanter on standby, a new one is summoned and charged. Otherwise
                    // standby and the life of every enchanter within 64 blocks are extended to one
                    // minute from now at no cost.
                    if (player.serverLevel().getGameTime() >= mind.enchanterActiveUntil) {
                        // 不在待命，正式召唤（收钱、生产怪）
                        executeSummonEnchanter(player, true, mind);
                    } else {
                        // 已经在待命中，续期（不收钱、不生产怪）
                        mind.enchanterActiveUntil = player.serverLevel().getGameTime() + 200L * 6L;
                        AABB encBox = player.getBoundingBox().inflate(64.0);
                        List<Mob> existingEnchanters = player.serverLevel().getEntitiesOfClass(Mob.class, encBox, m -> m.getTags().contains("spore_enchanter"));
                        for (Mob enc : existingEnchanters) {
                            mind.tempMinions.removeIf(m -> m.entityId.equals(enc.getUUID()));
                            mind.tempMinions.add(new TempMinion(enc.getUUID(), player.serverLevel().getGameTime() + 200L * 6L));
                            mind.helperIdleTicks.put(enc.getUUID(), 0);
                        }
                    }
                }
                if (wishSummonSacrificer) {
                    executeSummonSacrificer(player, mind);
                }
                if (action.equals("SCOUT") && targetPos != null) {
                    executeDispatchScout(player, targetPos, mind);
                }
                // An enchant request is paid up front with overdraft allowed, at level 1 or
                // higher; level 5 at 10 points per level costs 50. On success any earlier
                // uninjected request is refunded and replaced, and the enchanter interaction
                // applies the new one later.
                if (!wishEnchantId.isBlank()) {
                    int lvl = Math.max(1, wishEnchantLevel);
                    int cost = lvl * HiveConfig.COST_ENCHANT_PER_LEVEL.get();
                    if (tryDeductPoints(player, cost, true)) {
                        // 覆盖尚未注入的附魔时，退回它的点数
                        HiveWorldData.get(player.serverLevel().getServer().overworld()).addPlayerPoints(player.getUUID(), mind.pendingEnchantCost);
                        mind.pendingEnchantId = wishEnchantId;
                        mind.pendingEnchantLevel = lvl;
                        mind.pendingEnchantCost = cost;
                    }
                }
                // Recall dismisses every helper within 128 blocks, scouts and assault units
                // included, and each dismissal returns part of its cost to the hive.
                if (recallHelpers) {
                    AABB searchBox = player.getBoundingBox().inflate(128.0);
                    List<Mob> helpers = player.serverLevel().getEntitiesOfClass(Mob.class, searchBox, m -> m.getTags().contains("spore_helper"));
                    for (Mob helper : helpers) {
                        dismissHelper(player, helper, mind);
                    }
                    mind.enchanterActiveUntil = 0L; // 遣返后清除续期时间
                }
            }

            if (isCalamity) {
                executeWishCalamity(player, wishCalamity, true);
            }

            if (!memory.isBlank()) {
                rememberLongTerm(mind, memory);
            }

            // The reply passes through sanitizeChat before display. Only shown lines are stored in
            // the conversation, in lastHiveMessage and in the five-entry recent list used for
            // repetition checks, and only they are reported to the tracker.
            String cleanResponse = sanitizeChat(response, mind);
            if (!cleanResponse.isBlank() && HiveConfig.ENABLE_CHAT.get()) {
                // 灾厄跃迁发言用粗体
                ChatFormatting[] formats = isCalamity
                        ? new ChatFormatting[]{ChatFormatting.DARK_RED, ChatFormatting.BOLD}
                        : new ChatFormatting[]{ChatFormatting.DARK_RED, ChatFormatting.ITALIC};
                player.sendSystemMessage(Component.literal("[心智] " + cleanResponse).withStyle(formats));
                mind.conversation.addHive(cleanResponse);
                mind.lastHiveMessage = cleanResponse;
                mind.recentHiveMessages.addLast(cleanResponse);
                while (mind.recentHiveMessages.size() > 5) {
                    mind.recentHiveMessages.removeFirst();
                }
                mind.tracking.onHiveSpeech(player.serverLevel().getGameTime());
            }

            // The action is narrowed in three steps: unknown names become OBSERVE, only OBSERVE,
            // TAUNT and RETREAT survive outside the overworld, and a permanently dead Proto forces
            // OBSERVE with no unit.
            if (!isAllowedAction(action)) {
                action = "OBSERVE";
            }

            if (player.level().dimension() != Level.OVERWORLD && !action.equals("OBSERVE") && !action.equals("TAUNT") && !action.equals("RETREAT")) {
                action = "OBSERVE";
            }

            // Proto 永久死亡后只能观察
            HiveWorldData data = HiveWorldData.get(player.server.overworld());
            if (data.isPermanentlyDead()) {
                action = "OBSERVE";
                unit = "";
                count = 0;
            }

            // 传入 targetPos 作为行动目标坐标
            HiveBrain.INSTANCE.executeAction(player, action, role, unit, count, distance, mind.relationship, brain, mind.tracking, mind.affection, targetPos);
            // Pending events are cleared only after the whole decision has run; an exception
            // anywhere above leaves them queued for the next request.
            mind.pendingEvents.clear();

            // The attack flag stays set while hits keep extending protoAttackUntil, and it is
            // cleared at the first decision after that deadline.
            if (mind.protoUnderAttack && player.serverLevel().getGameTime() >= mind.protoAttackUntil) {
                mind.protoUnderAttack = false;
            }
        } catch (Exception exception) {
            System.err.println("[Spore AI] AI JSON处理失败：" + exception.getMessage());
        }
    }

    private static void executeDispatchScout(ServerPlayer player, Vec3 targetPos, PlayerMind mind) {
        // Places a variant-0 vigil scout on the surface at the target, at least two blocks above
        // the build floor, and tags it as helper and scout. It then registers an ActiveScout whose
        // assault onPlayerTick fires 60 ticks (3 s) later. No points are charged in this method.
        ServerLevel level = player.serverLevel();
        // 通过高度图把生成点放到地面
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(targetPos.x), (int) Math.floor(targetPos.z));
        double sy = Math.max(level.getMinBuildHeight() + 2, surfaceY);

        EntityType<?> vigilType = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("spore:vigil"));
        if (vigilType != null) {
            Entity spawned = vigilType.create(level);
            if (spawned instanceof Mob scout) {
                CompoundTag tag = new CompoundTag();
                scout.saveWithoutId(tag);
                tag.putInt("Variant", 0);
                scout.load(tag);

                scout.moveTo(targetPos.x, sy, targetPos.z, 0.0F, 0.0F);
                scout.addTag("spore_helper");
                scout.addTag("spore_scout");
                makeDeliveryProp(scout);
                level.addFreshEntity(scout);

                level.sendParticles(ParticleTypes.REVERSE_PORTAL, targetPos.x, sy + 1.0, targetPos.z, 30, 0.5, 0.5, 0.5, 0.1);
                level.playSound(null, BlockPos.containing(targetPos), SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1.0F, 0.5F);
                
                long triggerTick = level.getGameTime() + 20L * 3;
                mind.activeScouts.add(new ActiveScout(scout.getUUID(), level, targetPos, triggerTick));
            }
        }
    }

    private static void triggerAssaultWave(ServerLevel level, Vec3 targetPos, ServerPlayer player) {
        // Summons four units, each picked at random from knight, vanguard and leaper, within ±3
        // blocks of the target and one block above the local surface. They come through the summon
        // command with a spore_helper tag, so they join the follow and combat logic in
        // onPlayerTick; command output is suppressed.
        level.playSound(null, BlockPos.containing(targetPos), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 1.5F, 0.4F);
        CommandSourceStack source = player.server.createCommandSourceStack().withLevel(level).withSuppressedOutput();
        String[] waveUnits = {"spore:knight", "spore:vanguard", "spore:leaper"};
        for (int i = 0; i < 4; i++) {
            String unit = waveUnits[ThreadLocalRandom.current().nextInt(waveUnits.length)];
            double rx = targetPos.x + (ThreadLocalRandom.current().nextDouble() - 0.5) * 6.0;
            double rz = targetPos.z + (ThreadLocalRandom.current().nextDouble() - 0.5) * 6.0;
            int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, (int) Math.floor(rx), (int) Math.floor(rz));
            double sy = Math.max(level.getMinBuildHeight() + 2, surfaceY + 1);
            
            // 加入 helper tag
            String command = String.format(Locale.ROOT, "summon %s %.1f %.1f %.1f {Tags:[\"spore_helper\"]}",
                    unit, rx, sy, rz);
            player.server.getCommands().performPrefixedCommand(source.withPosition(new Vec3(rx, sy, rz)), command);
            level.sendParticles(ParticleTypes.CRIMSON_SPORE, rx, sy + 1.0, rz, 40, 0.5, 0.5, 0.5, 0.1);
        }
        player.sendSystemMessage(Component.literal("§c[心智] 目标区域已确认。我的子体们降临了……去把那里彻底染成我们的颜色吧。").withStyle(ChatFormatting.ITALIC));
    }

    private static void makeDeliveryProp(Mob mob) {
        // Turns a spawned mob into a non-fighting prop: it clears the target, sets base attack
        // damage to 0 and knockback resistance to 0.5. An attribute the mob lacks is skipped.
        mob.setTarget(null);
        // 降低攻击伤害为 0，让其无法普通攻击
        var damageAttr = mob.getAttribute(Attributes.ATTACK_DAMAGE);
        if (damageAttr != null) {
            damageAttr.setBaseValue(0.0D);
        }
        // 设置一半的击退抗性
        var kbResistAttr = mob.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (kbResistAttr != null) {
            kbResistAttr.setBaseValue(0.5D);
        }
    }

    private static int getItemCost(Item item) {
        // The cost per item is a tier from substring tests, checked top-down, times the configured
        // multiplier. enchanted_golden_apple hits tier 8 before the gold test, diamond_sword gets
        // 4, golden_carrot 2 and bread 1, so with multiplier 3 a diamond costs 12 per item.
        String path = BuiltInRegistries.ITEM.getKey(item).getPath().toLowerCase(Locale.ROOT);
        int baseCost = 1;
        if (path.contains("netherite") || path.contains("enchanted_golden_apple")) baseCost = 8;
        else if (path.contains("diamond") || path.contains("emerald") || path.contains("ender_pearl") || path.contains("blaze_rod")) baseCost = 4;
        else if (path.contains("gold") || path.contains("redstone") || path.contains("lapis") || path.contains("slime_ball")) baseCost = 2;
        return baseCost * HiveConfig.COST_ITEM_MULTIPLIER.get();
    }

    private static void executeSummonSacrificer(ServerPlayer player, PlayerMind mind) {
        int cost = HiveConfig.COST_SUMMON_ENCHANTER.get(); // 沿用召唤附魔师的价格
        // No overdraft here, unlike the enchanter summon in executeDecision; if the deduction
        // fails, nothing is spawned.
        if (!tryDeductPoints(player, cost, false)) return;

        ServerLevel level = player.serverLevel();
        Vec3 lookVec = player.getLookAngle();
        // The spawn point is 2.5 blocks ahead of the player horizontally, one block above the
        // surface there and at least two above the build floor; the mob is turned to face back
        // toward the player.
        Vec3 spawnVec = player.position().add(lookVec.x * 2.5, 0, lookVec.z * 2.5);
        BlockPos approxPos = BlockPos.containing(spawnVec);

        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, approxPos.getX(), approxPos.getZ());
        double spawnY = Math.max(level.getMinBuildHeight() + 2, surfaceY + 1);

        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("spore:delusioner"));
        if (type != null) {
            Entity spawned = type.create(level);
            if (spawned instanceof Mob sacrificer) {
                CompoundTag tag = new CompoundTag();
                sacrificer.saveWithoutId(tag);
                tag.putInt("Variant", 0); // 强制改为祭祀体 (Variant 0)
                sacrificer.load(tag);

                sacrificer.moveTo(spawnVec.x, spawnY, spawnVec.z, player.getYRot() + 180.0F, 0.0F);
                sacrificer.addTag("spore_helper");
                sacrificer.addTag("spore_sacrificer");
                level.addFreshEntity(sacrificer);

                makeDeliveryProp(sacrificer);
                sacrificer.getLookControl().setLookAt(player, 360.0F, 360.0F);

                mind.tempMinions.removeIf(minion -> minion.entityId.equals(sacrificer.getUUID()));
                mind.tempMinions.add(new TempMinion(sacrificer.getUUID(), level.getGameTime() + 200L * 6L)); // 存活 1 分钟

                level.playSound(null, BlockPos.containing(spawnVec), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE, 1.0F, 1.0F);
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, spawnVec.x, spawnY + 1.0, spawnVec.z, 40, 0.5, 0.5, 0.5, 0.1);
            }
        }
    }

    private static void executeSummonEnchanter(ServerPlayer player, boolean allowOverdraft, PlayerMind mind) {
        // Charges the summon price, honouring the overdraft flag, then places a variant-1
        // delusioner three blocks ahead and makes it a prop. It gets a one-minute life both as a
        // temp minion and as the standby window that executeDecision checks.
        int cost = HiveConfig.COST_SUMMON_ENCHANTER.get();
        if (!tryDeductPoints(player, cost, allowOverdraft)) return;

        ServerLevel level = player.serverLevel();
        Vec3 lookVec = player.getLookAngle();
        Vec3 spawnVec = player.position().add(lookVec.x * 3.0, 0, lookVec.z * 3.0);
        BlockPos approxPos = BlockPos.containing(spawnVec);

        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, approxPos.getX(), approxPos.getZ());
        double spawnY = Math.max(level.getMinBuildHeight() + 2, surfaceY + 1);

        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("spore:delusioner"));
        if (type != null) {
            Entity spawned = type.create(level);
            if (spawned instanceof Mob enchanter) {
                // 必须是 Variant 1（附魔体）
                CompoundTag tag = new CompoundTag();
                enchanter.saveWithoutId(tag);
                tag.putInt("Variant", 1); // 强制改为附魔体外观 (Variant 1)
                enchanter.load(tag);

                enchanter.moveTo(spawnVec.x, spawnY, spawnVec.z, player.getYRot() + 180.0F, 0.0F);
                enchanter.addTag("spore_helper");
                enchanter.addTag("spore_enchanter");
                level.addFreshEntity(enchanter);

                // 禁止战斗，作为道具使用
                makeDeliveryProp(enchanter);
                enchanter.getLookControl().setLookAt(player, 360.0F, 360.0F);

                // 纳入受管列表，设定 1 分钟存活
                mind.tempMinions.removeIf(minion -> minion.entityId.equals(enchanter.getUUID()));
                mind.tempMinions.add(new TempMinion(enchanter.getUUID(), level.getGameTime() + 200L * 6L));

                // 附魔师待命 1 分钟
                mind.enchanterActiveUntil = level.getGameTime() + 200L * 6L;

                level.playSound(null, BlockPos.containing(spawnVec), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.HOSTILE, 1.0F, 1.0F);
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, spawnVec.x, spawnY + 1.0, spawnVec.z, 40, 0.5, 0.5, 0.5, 0.1);
            }
        }
    }

    private static void executeWishItem(ServerPlayer player, String itemStr, int requestedCount, boolean allowOverdraft) {
        // Resolves the item id with a default minecraft namespace and returns without charging if
        // it is unparsable or not registered. The count is clamped to 1..the item's max stack, so
        // 64 ender pearls becomes 16 and the cost is tier × multiplier × 16.
        String cleanItem = itemStr.trim();
        if (!cleanItem.contains(":")) cleanItem = "minecraft:" + cleanItem;
        ResourceLocation itemLoc = ResourceLocation.tryParse(cleanItem);
        if (itemLoc == null || !BuiltInRegistries.ITEM.containsKey(itemLoc)) return;

        Item itemObj = BuiltInRegistries.ITEM.get(itemLoc);
        int finalCount = Math.max(1, Math.min(requestedCount, itemObj.getDefaultMaxStackSize()));
        int totalCost = getItemCost(itemObj) * finalCount;

        if (!tryDeductPoints(player, totalCost, allowOverdraft)) return;
        ServerLevel level = player.serverLevel();
        Vec3 lookVec = player.getLookAngle();
        Vec3 spawnVec = player.position().add(lookVec.x * 2.5, 0, lookVec.z * 2.5);
        BlockPos approxPos = BlockPos.containing(spawnVec);

        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, approxPos.getX(), approxPos.getZ());
        double spawnY = Math.max(level.getMinBuildHeight() + 2, surfaceY);

        // A variant-2 vigil serves as courier. It appears 2.5 blocks ahead and tosses the stack
        // toward the player's eyes at speed 0.35 plus 0.1 upward, with a 10-tick pickup delay, and
        // it is dismissed after 400 ticks.
        EntityType<?> vigilType = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse("spore:vigil"));
        if (vigilType != null) {
            Entity spawned = vigilType.create(level);
            if (spawned instanceof Mob courier) {
                CompoundTag tag = new CompoundTag();
                courier.saveWithoutId(tag);
                tag.putInt("Variant", 2);
                courier.load(tag);

                courier.moveTo(spawnVec.x, spawnY, spawnVec.z, player.getYRot() + 180.0F, 0.0F);
                courier.addTag("spore_helper");
                courier.addTag("spore_courier");
                makeDeliveryProp(courier);
                courier.getLookControl().setLookAt(player, 360.0F, 360.0F);
                level.addFreshEntity(courier);

                ItemStack stack = new ItemStack(itemObj, finalCount);
                ItemEntity itemEntity = new ItemEntity(level, courier.getX(), courier.getEyeY(), courier.getZ(), stack);
                Vec3 throwDir = player.getEyePosition().subtract(courier.getEyePosition()).normalize().scale(0.35D);
                itemEntity.setDeltaMovement(throwDir.x, throwDir.y + 0.1D, throwDir.z);
                itemEntity.setPickUpDelay(10);
                level.addFreshEntity(itemEntity);

                level.playSound(null, courier.blockPosition(), SoundEvents.LLAMA_SPIT, SoundSource.HOSTILE, 1.0F, 1.0F);
                level.playSound(null, courier.blockPosition(), SoundEvents.SLIME_SQUISH, SoundSource.HOSTILE, 1.0F, 1.2F);
                level.sendParticles(ParticleTypes.SPORE_BLOSSOM_AIR, courier.getX(), courier.getEyeY(), courier.getZ(), 20, 0.2, 0.2, 0.2, 0.1);

                // 随机放置吐槽告示牌
                if (ThreadLocalRandom.current().nextDouble() < 0.2) { // 20% 几率触发
                    BlockPos signPos = new BlockPos(approxPos.getX(), surfaceY, approxPos.getZ());
                    // The sign goes at the heightmap height of the approximate spawn column; flag
                    // 3 notifies neighbours and sends the change to clients.
                    level.setBlock(signPos, Blocks.OAK_SIGN.defaultBlockState(), 3);

                    String[][] complaints = {
                            {"[心智派送员]", "天天催催催，", "老子不干了！", "——某崩溃社畜"},
                            {"[紧急外派]", "上头一张嘴，", "下属跑断腿。", "——苦命传播者"},
                            {"[劳动仲裁]", "高强度加班抗议", "我要休假！", "——真菌打工人"},
                            {"[工伤告示]", "这活真不是人干的", "心智扣我绩效", "——怨念留书"}
                    };

                    String[] selectedComplaint = complaints[ThreadLocalRandom.current().nextInt(complaints.length)];
                    try {
                        // 以高权限执行指令写入告示牌文字
                        CommandSourceStack source = player.server.createCommandSourceStack().withLevel(level).withPermission(4).withSuppressedOutput();
                        for (int i = 0; i < selectedComplaint.length; i++) {
                            String signCmd = String.format(Locale.ROOT, "data modify block %d %d %d front_text.messages[%d] set value '{\"text\":\"%s\"}'",
                                    signPos.getX(), signPos.getY(), signPos.getZ(), i, selectedComplaint[i]);
                            player.server.getCommands().performPrefixedCommand(source, signCmd);
                        }
                    } catch (Exception ignored) {}
                }

                PlayerMind mind = getMind(player);
                mind.tempMinions.removeIf(minion -> minion.entityId.equals(courier.getUUID()));
                mind.tempMinions.add(new TempMinion(courier.getUUID(), level.getGameTime() + 200L * 2));
            }
        }
    }

    private static void executeWishBuff(ServerPlayer player, String buffStr, int requestedLevel, boolean allowOverdraft) {
        String cleanBuff = buffStr.trim().toLowerCase(Locale.ROOT);
        // Accepts English ids or Chinese names, and any unrecognised name becomes regeneration.
        Holder<MobEffect> effect = switch (cleanBuff) {
            case "speed", "迅捷" -> MobEffects.MOVEMENT_SPEED;
            case "strength", "力量" -> MobEffects.DAMAGE_BOOST;
            case "resistance", "抗性", "抗性提升" -> MobEffects.DAMAGE_RESISTANCE;
            case "regeneration", "生命恢复", "恢复" -> MobEffects.REGENERATION;
            case "water_breathing", "水肺" -> MobEffects.WATER_BREATHING;
            case "night_vision", "夜视" -> MobEffects.NIGHT_VISION;
            case "haste", "急迫" -> MobEffects.DIG_SPEED;
            case "absorption", "吸收" -> MobEffects.ABSORPTION;
            default -> MobEffects.REGENERATION;
        };

        int amplifier;
        String chosenMinion;
        // The level maps to an amplifier and a visual minion. Level 3 gives amplifier 2 with a
        // braurei, level 9 is capped at amplifier 4, level 1 gives amplifier 0 with a spitter, and
        // 0 picks amplifier 0 or 1 at random. Cost is (amplifier + 1) × base, so level 3 costs 3 ×
        // base.
        if (requestedLevel >= 2) {
            amplifier = Math.min(requestedLevel - 1, 4);
            chosenMinion = "spore:braurei";
        } else if (requestedLevel == 1) {
            amplifier = 0;
            chosenMinion = "spore:spitter";
        } else {
            amplifier = ThreadLocalRandom.current().nextInt(2);
            chosenMinion = amplifier == 1 ? "spore:braurei" : "spore:spitter";
        }

        int cost = (amplifier + 1) * HiveConfig.COST_BUFF_BASE.get();
        if (!tryDeductPoints(player, cost, allowOverdraft)) return;

        ServerLevel level = player.serverLevel();
        Vec3 lookVec = player.getLookAngle();
        Vec3 spawnVec = player.position().add(lookVec.x * 3.0, 0, lookVec.z * 3.0);
        BlockPos approxPos = BlockPos.containing(spawnVec);

        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, approxPos.getX(), approxPos.getZ());
        Vec3 finalSpawn = new Vec3(spawnVec.x, Math.max(level.getMinBuildHeight() + 2, surfaceY + 1), spawnVec.z);

        // The minion is decoration only, a prop facing the player for 200 ticks. The effect itself
        // lasts 6000 ticks (5 minutes) and is applied even when no minion could be created.
        EntityType<?> minionType = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(chosenMinion));
        if (minionType != null) {
            Entity spawned = minionType.create(level);
            if (spawned instanceof Mob minionMob) {
                minionMob.moveTo(finalSpawn.x, finalSpawn.y, finalSpawn.z, player.getYRot() + 180.0F, 0.0F);
                level.addFreshEntity(minionMob);
                makeDeliveryProp(minionMob);
                minionMob.getLookControl().setLookAt(player, 360.0F, 360.0F);

                level.playSound(null, minionMob.blockPosition(), SoundEvents.WITCH_THROW, SoundSource.HOSTILE, 1.0F, 0.8F);
                level.sendParticles(ParticleTypes.DRAGON_BREATH, minionMob.getX(), minionMob.getEyeY(), minionMob.getZ(), 20, 0.2, 0.2, 0.2, 0.1);

                PlayerMind mind = getMind(player);
                mind.tempMinions.add(new TempMinion(minionMob.getUUID(), level.getGameTime() + 200L));
            }
        }
        player.addEffect(new MobEffectInstance(effect, 6000, amplifier, false, true, true));

        level.playSound(null, player.blockPosition(), SoundEvents.SPLASH_POTION_BREAK, SoundSource.PLAYERS, 1.0F, 1.0F);
        level.sendParticles(ParticleTypes.CRIMSON_SPORE, player.getX(), player.getY() + 1.0, player.getZ(), 40, 0.5, 0.5, 0.5, 0.1);
        level.sendParticles(ParticleTypes.WITCH, player.getX(), player.getY() + 1.0, player.getZ(), 20, 0.5, 0.5, 0.5, 0.1);
    }

    private static void executeWishCalamity(ServerPlayer player, String calamityId, boolean allowOverdraft) {
        // Only entity types in the spore namespace are accepted, with spore as the default
        // namespace. A global cooldown in HiveBrain blocks every calamity until it expires, and
        // nothing is charged while blocked.
        String cleanId = calamityId.trim().toLowerCase(Locale.ROOT);
        if (!cleanId.contains(":")) cleanId = "spore:" + cleanId;
        ResourceLocation entityLoc = ResourceLocation.tryParse(cleanId);
        if (entityLoc == null || !entityLoc.getNamespace().equals("spore") || !BuiltInRegistries.ENTITY_TYPE.containsKey(entityLoc)) return;

        ServerLevel level = player.serverLevel();
        if (level.getGameTime() < HiveBrain.INSTANCE.calamityCooldownUntil) return;
        Vec3 protoPos = HiveBrain.INSTANCE.getHiveOrigin(player);
        double distanceToPlayer = player.position().distanceTo(protoPos);

        // 优先复用 Proto 附近空闲的同类生物，费用更低
        AABB searchBox = new AABB(protoPos.x - 100, protoPos.y - 100, protoPos.z - 100, protoPos.x + 100, protoPos.y + 100, protoPos.z + 100);
        // Candidates are idle mobs of the requested type within 100 blocks of the hive origin on
        // each axis that are not already helpers.
        List<Mob> existing = level.getEntitiesOfClass(Mob.class, searchBox, m -> {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(m.getType());
            return id != null && id.equals(entityLoc) && m.getTarget() == null && !m.getTags().contains("spore_helper");
        });

        int baseCost = HiveConfig.COST_CALAMITY_BASE.get();
        // The penalty is one step per full 10 blocks between the player and the hive origin, each
        // step costing a tenth of the base (at least 1). With base 100 at distance 257, that is 25
        // × 10 = 250: reusing an idle mob costs 250, spawning a new one 350. With base 5, steps
        // cost 1 and reuse costs max(10, 25) = 25.
        int distancePenalty = (int) (distanceToPlayer / 10.0) * Math.max(1, baseCost / 10); // 根据距离计算惩罚
        
        Mob calamityToUse = existing.isEmpty() ? null : existing.get(0);
        
        // 复用现有生物只收距离惩罚（至少 10），新生成则加上基础费用
        int totalCost = calamityToUse != null ? Math.max(10, distancePenalty) : (baseCost + distancePenalty);

        if (!tryDeductPoints(player, totalCost, allowOverdraft)) return;

        int cooldownMinutes = HiveConfig.CALAMITY_COOLDOWN_MINUTES.get();
        // The cooldown starts as soon as payment succeeds; a 15-minute setting puts it 18000 ticks
        // ahead.
        HiveBrain.INSTANCE.calamityCooldownUntil = level.getGameTime() + (cooldownMinutes * 60L * 20L);

        Vec3 lookVec = player.getLookAngle();
        // Arrival is eight blocks ahead of the player on the surface. A reused mob is teleported
        // there and tagged as a helper, a new one is spawned facing the player, and both get the
        // lightning and roar effects.
        Vec3 spawnVec = player.position().add(lookVec.x * 8.0, 0, lookVec.z * 8.0);
        BlockPos approxPos = BlockPos.containing(spawnVec);

        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, approxPos.getX(), approxPos.getZ());
        Vec3 finalSpawn = new Vec3(spawnVec.x, Math.max(level.getMinBuildHeight() + 2, surfaceY + 1), spawnVec.z);

        if (calamityToUse != null) {
            // 触发跃迁（瞬移到玩家附近）
            calamityToUse.teleportTo(finalSpawn.x, finalSpawn.y, finalSpawn.z);
            calamityToUse.addTag("spore_helper");
            spawnCalamityEffects(level, finalSpawn);
        } else {
            // 不存在则创建，代价更大
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(entityLoc);
            if (type != null) {
                Entity spawned = type.create(level);
                if (spawned instanceof Mob calamity) {
                    calamity.moveTo(finalSpawn.x, finalSpawn.y, finalSpawn.z, player.getYRot() + 180.0F, 0.0F);
                    calamity.addTag("spore_helper");
                    level.addFreshEntity(calamity);
                    spawnCalamityEffects(level, finalSpawn);
                }
            }
        }
    }

    private static void spawnCalamityEffects(ServerLevel level, Vec3 pos) {
        // 闪电特效
        LightningBolt lightning = EntityType.LIGHTNING_BOLT.create(level);
        // A visual-only bolt deals no damage and starts no fire. The spore_calamity tag exempts it
        // from the helper-proximity cancel in onEntityJoinLevel, which would otherwise remove it
        // now that the calamity mob is a helper.
        if (lightning != null) {
            lightning.moveTo(pos);
            lightning.setVisualOnly(true); // 纯视觉效果
            lightning.addTag("spore_calamity"); // 不被护主的闪电拦截取消
            level.addFreshEntity(lightning);
        }

        level.playSound(null, BlockPos.containing(pos), SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 3.0F, 0.5F);
        level.playSound(null, BlockPos.containing(pos), SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 2.0F, 0.5F);
    }

    private static void addPendingEvent(ServerPlayer player, HiveEvent event) {
        // Non-urgent events whose type already appears in history within 200 ticks are dropped.
        // Accepted events go to pendingEvents for the next prompt and to the 30-entry history,
        // urgent ones also to an 8-entry list, and every accepted event is reported to
        // HiveBrain.observe.
        PlayerMind mind = getMind(player);
        if (!event.urgent() && isDuplicateRecentEvent(mind, event)) {
            return;
        }

        mind.pendingEvents.addLast(event);
        mind.eventHistory.addLast(event);

        while (mind.eventHistory.size() > MAX_HISTORY_EVENTS) {
            mind.eventHistory.removeFirst();
        }

        if (event.urgent()) {
            mind.urgentEvents.addLast(event);
            while (mind.urgentEvents.size() > 8) {
                mind.urgentEvents.removeFirst();
            }
        }

        HiveBrain.INSTANCE.observe(player, event);
    }

    private static boolean isDuplicateRecentEvent(PlayerMind mind, HiveEvent incoming) {
        // Compares only type and time distance, not the description. Two PLAYER_BUILDING events at
        // ticks 1000 and 1150 match; one at 1250 does not.
        for (HiveEvent previous : mind.eventHistory) {
            if (previous.type() == incoming.type() && Math.abs(incoming.gameTime() - previous.gameTime()) <= 200L) {
                return true;
            }
        }
        return false;
    }

    private static void scheduleImmediate(ServerPlayer player, PlayerMind mind) {
        // Does nothing while a request is in flight or within API_COOLDOWN ticks of the last one;
        // otherwise sets nextThinkTick to the next tick.
        if (player == null || mind == null || mind.aiRequestInFlight) {
            return;
        }

        long now = player.serverLevel().getGameTime();
        if (now - mind.lastApiTick < API_COOLDOWN) {
            return;
        }

        mind.nextThinkTick = now + 1L;
    }

    private static void rememberLongTerm(PlayerMind mind, String memory) {
        if (memory == null || memory.isBlank()) {
            return;
        }

        // Duplicates are judged on normalised text, so "Beat the Proto." and "beat the proto"
        // count as one entry. The trimmed original is stored, and the oldest entry falls out once
        // there are more than 12.
        String clean = memory.trim();
        String normalized = normalizeText(clean);
        for (String old : mind.longTermMemories) {
            if (normalizeText(old).equals(normalized)) {
                return;
            }
        }

        mind.longTermMemories.addLast(clean);
        while (mind.longTermMemories.size() > MAX_LONG_TERM_MEMORIES) {
            mind.longTermMemories.removeFirst();
        }
    }

    private static String sanitizeChat(String response, PlayerMind mind) {
        if (response == null || response.isBlank()) {
            return "";
        }

        String text = response.trim();
        // Strips a leading speaker label such as [心智]: so that it is not doubled by the prefix
        // added when the line is displayed.
        text = text.replaceAll("^(?im)(\\[心智\\]|心智|雏形蜂巢思维)[:：\\s]*", "");

        String normalized = normalizeText(text);
        // The repetition filter suppresses a reply equal to the last shown line, equal to any of
        // the five recent ones, or sharing its first eight normalised characters with one of them.
        // For example, "Hello, there! Nice" and "hello there friend" both start with "hellothe".
        if (normalized.equals(normalizeText(mind.lastHiveMessage))) {
            return "";
        }

        for (String previous : mind.recentHiveMessages) {
            String old = normalizeText(previous);
            if (normalized.equals(old) || (normalized.length() >= 8 && old.length() >= 8 && normalized.substring(0, 8).equals(old.substring(0, 8)))) {
                return "";
            }
        }

        // Punctuation-only replies and placeholder words such as none, null or 无 are treated as
        // empty.
        if (text.matches("^[.。…、，,!?！？~～\\s]+$")
                || normalized.equals("none")
                || normalized.equals("null")
                || normalized.equals("无")) {
            return "";
        }

        // Replies that mention achievements or advancements are allowed only when a real
        // advancement happened within ADVANCEMENT_WINDOW ticks.
        boolean claimsAdvancement = normalized.contains("获得成就")
                || normalized.contains("完成成就")
                || normalized.contains("achievement")
                || normalized.contains("advancement");

        if (claimsAdvancement && !hasRecentAdvancement(mind)) {
            return "";
        }

        return text;
    }

    private static boolean hasRecentAdvancement(PlayerMind mind) {
        if (mind.lastRealAdvancement == null) {
            return false;
        }
        // Age is measured against lastObservedGameTime rather than the live clock; a negative age
        // after a rollback counts as no recent advancement.
        long age = mind.lastObservedGameTime - mind.lastRealAdvancement.gameTime;
        return age >= 0 && age <= ADVANCEMENT_WINDOW;
    }

    private static String normalizeText(String text) {
        // Lower-cases the text and removes whitespace plus common ASCII and full-width
        // punctuation, so "Hello, World！" becomes "helloworld"; null yields an empty string.
        return text == null ? "" : text.toLowerCase(Locale.ROOT)
                .replaceAll("[\\s，。！？、,.!?~～…]+", "");
    }

    private static boolean isAllowedAction(String action) {
        if (action == null) {
            return false;
        }

        // Case-insensitive allowlist of nine actions. Anything else, null included, is rejected,
        // and executeDecision falls back to OBSERVE.
        return switch (action.toUpperCase(Locale.ROOT)) {
            case "OBSERVE", "SCOUT", "STALK", "REINFORCE", "ASSAULT", "RETREAT", "INFECT", "TAUNT", "FORTIFY" -> true;
            default -> false;
        };
    }

    private static String getString(JsonObject json, String key, String fallback) {
        try {
            // A type mismatch, such as an object where a string is expected, falls back to the
            // default instead of failing the whole decision.
            return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static boolean getBoolean(JsonObject json, String key, boolean fallback) {
        try {
            // Missing keys, JSON null and values that cannot be read as booleans all give the
            // fallback.
            return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsBoolean() : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static int getInt(JsonObject json, String key, int fallback) {
        try {
            // Present values are clamped to 0..64, while the fallback is returned unclamped. So
            // 100 becomes 64, -3 becomes 0, and the string "5" reads as 5.
            return json.has(key) && !json.get(key).isJsonNull() ? Math.max(0, Math.min(64, json.get(key).getAsInt())) : fallback;
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static ServerPlayer findNearestPlayer(ServerLevel level, Entity entity) {
        // Picks the player with the smallest squared distance, looking only in that level; returns
        // null when the level has no players.
        ServerPlayer nearest = null;
        double best = Double.MAX_VALUE;
        for (ServerPlayer player : level.players()) {
            double distance = player.distanceToSqr(entity);
            if (distance < best) {
                best = distance;
                nearest = player;
            }
        }
        return nearest;
    }

    private static PlayerMind getMind(ServerPlayer player) {
        // Creates the mind on first access. Every handler goes through here, so a mind exists for
        // any player who has triggered an event since the server started.
        return MINDS.computeIfAbsent(player.getUUID(), ignored -> new PlayerMind());
    }

    private static int estimateNormalMobDanger(String id) {
        // Substring rules on the full id, first match wins. warden, wither and dragon score 3;
        // ravager, blaze and anything containing ender score 2; everything else scores 1, so
        // minecraft:enderman scores 2.
        String lower = id.toLowerCase(Locale.ROOT);
        if (lower.contains("warden") || lower.contains("wither") || lower.contains("dragon")) {
            return 3;
        }
        if (lower.contains("ravager") || lower.contains("blaze") || lower.contains("ender")) {
            return 2;
        }
        return 1;
    }

    private static int estimateSporeDanger(String id) {
        // Spore danger tiers by substring: sieger or calamity 5, the knight group 4, leaper and
        // spitter 3, everything else 1. onLivingDeath treats 4 and up as powerful.
        String lower = id.toLowerCase(Locale.ROOT);
        if (lower.contains("sieger") || lower.contains("calamity")) {
            return 5;
        }
        if (lower.contains("knight") || lower.contains("vanguard") || lower.contains("braiomil") || lower.contains("braurei") || lower.contains("delusioner")) {
            return 4;
        }
        if (lower.contains("leaper") || lower.contains("spitter")) {
            return 3;
        }
        return 1;
    }

    private static boolean isImportantSpeech(String text) {
        // Matches Chinese keywords about identity, the hive, fungus, spores and feelings, plus the
        // English words spore and hive, on the lower-cased text.
        String lower = text.toLowerCase(Locale.ROOT);
        return lower.contains("你是谁") || lower.contains("你在吗") || lower.contains("你听得见") || lower.contains("心智") || lower.contains("蜂巢") || lower.contains("真菌") || lower.contains("孢子") || lower.contains("喜欢") || lower.contains("讨厌") || lower.contains("害怕") || lower.contains("spore") || lower.contains("hive");
    }

    private static final class ActiveScout {
        /**
         * A pending assault. The scout's UUID is looked up in the stored level on each check;
         * targetPos is the centre of the wave and triggerTick the game time at which it fires.
         */
        final UUID scoutUuid;
        final ServerLevel level;
        final Vec3 targetPos;
        final long triggerTick;

        ActiveScout(UUID scoutUuid, ServerLevel level, Vec3 targetPos, long triggerTick) {
            this.scoutUuid = scoutUuid;
            this.level = level;
            this.targetPos = targetPos;
            this.triggerTick = triggerTick;
        }
    }

    private static final class TempMinion {
        /**
         * An entity to dismiss once game time reaches despawnTime. Entries are matched by UUID,
         * and re-registering an existing entity first removes its old entry.
         */
        final UUID entityId;
        final long despawnTime;

        TempMinion(UUID entityId, long despawnTime) {
            this.entityId = entityId;
            this.despawnTime = despawnTime;
        }
    }

    private static final class PlayerMind {
        /**
         * All per-player state. It lives in MINDS and is only touched on the server thread.
         */
        final PlayerRelationship relationship = new PlayerRelationship();
        final HiveAffection affection = new HiveAffection();
        final ConversationMemory conversation = new ConversationMemory();
        final PlayerTrackingState tracking = new PlayerTrackingState();

        /**
         * eventHistory feeds duplicate detection; pendingEvents is the input for the next prompt
         * and is cleared after each completed decision; urgentEvents keeps the last eight urgent
         * events.
         */
        final Deque<HiveEvent> eventHistory = new ArrayDeque<>();
        final Deque<HiveEvent> pendingEvents = new ArrayDeque<>();
        final Deque<HiveEvent> urgentEvents = new ArrayDeque<>();
        final Deque<String> longTermMemories = new ArrayDeque<>();
        final Deque<String> recentHiveMessages = new ArrayDeque<>();
        /**
         * seenAdvancementIds and advancementHistory hold the same ids, with the deque giving the
         * eviction order for the set.
         */
        final Set<String> seenAdvancementIds = new HashSet<>();
        final Deque<String> advancementHistory = new ArrayDeque<>();

        final List<TempMinion> tempMinions = new ArrayList<>();
        /**
         * Idle ticks per helper UUID. They grow by 10 each steering pass and reset when the helper
         * gets a target, and the entry is removed when the helper is dismissed.
         */
        final Map<UUID, Integer> helperIdleTicks = new HashMap<>();
        final List<ActiveScout> activeScouts = new ArrayList<>();
        /**
         * A paid but not yet injected enchant request. pendingEnchantCost is what gets refunded on
         * failure, replacement or dismissal of the enchanter, and an empty id means nothing is
         * pending.
         */
        String pendingEnchantId = "";
        int pendingEnchantLevel = 0;
        int pendingEnchantCost = 0;
        /**
         * Game time until which an enchanter counts as standing by; 0 means none is.
         */
        long enchanterActiveUntil = 0L;

        AdvancementFact lastRealAdvancement;
        boolean affectionInitialized = false;
        boolean aiRequestInFlight = false;
        boolean protoUnderAttack = false;
        /**
         * Deadline for protoUnderAttack, pushed to 160 ticks after each player hit on the Proto.
         */
        long protoAttackUntil = -1L;
        long lastSpecialInteractionTick = -1L;
        long nextThinkTick = 0L;
        /**
         * These timers start far in the past, so the first request, the first ambient attempt and
         * the first tracking sample are not held back by their cooldowns.
         */
        long lastApiTick = -1000000L;
        long lastAmbientThought = -1000000L;
        long lastObservedGameTime = 0L;
        long lastTrackingSample = -1000000L;
        long lastHuntTick = 0L;
        /**
         * Time of the last lethal rescue, compared against a 6000-tick cooldown in onLivingDeath.
         */
        long lastRescueTick = 0L;
        int buildCounter = 0;
        int sporeKills = 0;
        String lastMood = "CALM";
        String lastHiveMessage = "";
        /**
         * Raw text and game time of the previous AI reply, used to ignore an identical reply
         * within 60 ticks.
         */
        String lastRawResponse = "";
        long lastResponseTime = 0L;
    }

    /**
     * A real advancement's game time and description, kept as the latest one for
     * hasRecentAdvancement.
     */
    private record AdvancementFact(
            long gameTime,
            String description
    ) {
    }
}
