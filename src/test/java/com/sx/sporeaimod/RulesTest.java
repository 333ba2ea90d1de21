/*
 * Unit checks of rule classes with no running game: Proto lives, respawn timing and NBT round trip
 * in HiveWorldData; importance in AdvancementAnalyzer; coordinate parsing, movement and confidence
 * in PlayerTrackingState; and stages and multipliers in HiveAffection. Save and load are called
 * with a null provider. The tracking test builds a bare MinecraftServer and ServerPlayer in the
 * temp directory and moves the player by hand between samples.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {
    @TempDir
    Path dir;

    @Test
    void hiveWorldDataLivesRespawnPermanentDeathAndRoundTrip() {
        HiveWorldData data = new HiveWorldData();
        // A death at tick 100 leaves 2 of 3 lives.
        data.onProtoDeath(100);
        assertEquals(2, data.getRemainingLives());
        // Respawn is ready at tick 400, 300 ticks after the death, while 399 is still too early.
        assertFalse(data.isRespawnReady(399));
        assertTrue(data.isRespawnReady(400));
        data.onProtoDeath(500);
        data.onProtoDeath(900);
        assertTrue(data.isPermanentlyDead());
        assertFalse(data.canRespawn());
        data.onProtoDeath(1000);
        // A fourth death after permanent death does not push the count past 3.
        assertEquals(3, data.getDeathCount());

        UUID player = UUID.randomUUID();
        HiveWorldData alive = new HiveWorldData();
        alive.onProtoDeath(10);
        alive.setGlobalInfectionPoints(-42);
        alive.setStoredAffection(player, 77.5);
        alive.setPlayerPoints(player, 12);
        alive.setHibernationUntil(5000);
        // Saving into a fresh tag and loading it back must keep every field, including a negative
        // point balance.
        HiveWorldData copy = HiveWorldData.load(alive.save(new CompoundTag(), null), null);
        assertEquals(2, copy.getRemainingLives());
        assertEquals(1, copy.getDeathCount());
        assertEquals(-42, copy.getGlobalInfectionPoints());
        assertEquals(77.5, copy.getStoredAffection(player, 0));
        assertEquals(12, copy.getPlayerPoints(player));
        assertEquals(5000, copy.getHibernationUntil());

        CompoundTag broken = new CompoundTag();
        broken.putInt("RemainingLives", 0);
        broken.putInt("DeathCount", 1);
        // A tag claiming 0 lives after one death loads as 2 lives, matching the death count.
        assertEquals(2, HiveWorldData.load(broken, null).getRemainingLives());
        broken.putInt("DeathCount", 3);
        // A death count of 3 alone makes the loaded data permanently dead.
        assertTrue(HiveWorldData.load(broken, null).isPermanentlyDead());
    }

    /**
     * A null title builds an advancement without display info.
     */
    private static AdvancementHolder advancement(String id, String title) {
        return new AdvancementHolder(ResourceLocation.parse(id), new Advancement(title == null ? Optional.empty()
                : Optional.of(new DisplayInfo(Component.literal(title), Component.literal("")))));
    }

    @Test
    void advancementImportanceAndIgnoreRules() {
        assertTrue(AdvancementAnalyzer.isRecipeAdvancement(advancement("minecraft:recipes/misc/bread", null)));
        assertTrue(AdvancementAnalyzer.isImportantRecipe(advancement("minecraft:recipes/combat/diamond_sword", null)));
        assertFalse(AdvancementAnalyzer.isImportantRecipe(advancement("minecraft:recipes/misc/bread", null)));
        assertTrue(AdvancementAnalyzer.shouldIgnore(advancement("minecraft:story/root", null)));
        // A plain recipe advancement yields no event at all.
        assertNull(AdvancementAnalyzer.analyze(advancement("minecraft:recipes/misc/bread", "面包"), 0));

        // Intensity ranks netherite armor 10, diamonds 8, iron 5 and sleeping in a bed 3; of those
        // checked for it, only diamonds is urgent.
        assertEquals(10, AdvancementAnalyzer.analyze(advancement("minecraft:nether/netherite_armor", "残骸护体"), 0).intensity());
        HiveEvent diamond = AdvancementAnalyzer.analyze(advancement("minecraft:story/mine_diamond", "钻石！"), 0);
        assertEquals(8, diamond.intensity());
        assertTrue(diamond.urgent());
        HiveEvent iron = AdvancementAnalyzer.analyze(advancement("minecraft:story/smelt_iron", "来硬的"), 0);
        assertEquals(5, iron.intensity());
        assertFalse(iron.urgent());
        assertEquals(3, AdvancementAnalyzer.analyze(advancement("minecraft:adventure/sleep_in_bed", "甜美的梦"), 0).intensity());
    }

    @Test
    void trackingParsesCoordinatesAndTiersMovementAndConfidence() {
        MinecraftServer server = new MinecraftServer(dir);
        ServerPlayer player = new ServerPlayer(server, server.overworld(), "Alex");
        PlayerTrackingState tracking = new PlayerTrackingState();
        // A line without coordinates returns false.
        assertFalse(tracking.onPlayerChat(player, "今天天气不错", 0));
        // Mixed forms such as "X=100.5", "Y: 64" and "z -20" are all parsed.
        assertTrue(tracking.onPlayerChat(player, "我在 X=100.5, Y: 64 z -20", 0));
        assertEquals(100.5, tracking.getLastKnownPosition().x);
        assertEquals(-20.0, tracking.getLastKnownPosition().z);
        assertEquals("LOCKED", tracking.getTrackingTier());
        HiveAffection cold = new HiveAffection(0);
        tracking.updateAffection(cold);
        // With affection at 0 the same position drops from LOCKED to VERY_LIKELY.
        assertEquals("VERY_LIKELY", tracking.getTrackingTier());

        PlayerTrackingState moves = new PlayerTrackingState();
        moves.sample(player, 0, Vec3.ZERO);
        // Each sample comes 200 ticks after the last, and moving 5, 15 and 100 blocks reads as
        // STATIONARY, WALKING and RUNNING.
        double[][] steps = {{5, 0}, {15, 0}, {100, 0}};
        String[] states = {"STATIONARY", "WALKING", "RUNNING"};
        for (int i = 0; i < steps.length; i++) {
            player.teleportTo(player.getX() + steps[i][0], player.getY(), player.getZ());
            moves.sample(player, 200L * (i + 1), Vec3.ZERO);
            assertEquals(states[i], moves.getMovementState().name());
        }
        player.getAbilities().flying = true;
        moves.sample(player, 800, Vec3.ZERO);
        // With the flying ability on and no movement, the state is FLYING.
        assertEquals("FLYING", moves.getMovementState().name());

        standin.SporeMod.register();
        player.getAbilities().flying = false;
        // The effect is applied with amplifier 1 for 600 ticks.
        player.addEffect(new MobEffectInstance(BuiltInRegistries.MOB_EFFECT.getHolder(
                ResourceLocation.parse("spore:mycelium_ef")).orElseThrow(), 600, 1, false, true, true));
        moves.sample(player, 1000, Vec3.ZERO);
        // With this effect, base confidence is 25 + 6.0 × 2 = 37.0.
        assertEquals(25.0 + 6.0 * 2, moves.getBaseConfidence());
        // The prompt shows the effect's share as +12.0.
        assertTrue(moves.toPrompt(1000).contains("真菌共鸣状态（感染/凝视/疯狂等）：+12.0强度"));
    }

    @Test
    void affectionStagesAndMultipliersStayInBounds() {
        HiveAffection affection = new HiveAffection(500);
        // 500 is clamped to the top value of 200.
        assertEquals(200.0, affection.get());
        assertEquals("CONQUERED", affection.stage());
        assertEquals(0.40, affection.thinkingIntervalMultiplier());
        assertEquals(1.50, affection.summonMultiplier());
        affection.remove(1000);
        // Removing 1000 stops at 0.
        assertEquals(0.0, affection.get());
        assertEquals("INDIFFERENT", affection.stage());
        assertEquals(1.60, affection.thinkingIntervalMultiplier());
        assertEquals(0.45, affection.summonMultiplier());
        double[] edges = {20, 40, 60, 80, 100, 150};
        String[] stages = {"CURIOUS", "INTERESTED", "ATTACHED", "OBSESSED", "SOFTENING", "CONQUERED"};
        for (int i = 0; i < edges.length; i++) {
            affection.set(edges[i] - 0.1);
            // Just below each edge the stage is the previous one and at the edge it is the new
            // one, so 19.9 is INDIFFERENT and 20 is CURIOUS.
            assertEquals(i == 0 ? "INDIFFERENT" : stages[i - 1], affection.stage());
            affection.set(edges[i]);
            assertEquals(stages[i], affection.stage());
        }
    }
}
