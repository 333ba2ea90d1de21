/*
 * Boots the mod and checks what loading registers, then the hive's starting state. It also checks
 * that stored affection, points and the single Proto survive a quit and a reboot in the same
 * directory. Status lines are read through GameHarness.run, and splitting on "spore:proto" counts
 * how many Protos are reported.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Game;

class LoadAndHiveStartTest {
    @TempDir
    Path dir;

    @Test
    void loadRegistersItemConfigAndPayloads() throws Exception {
        Game game = GameHarness.boot(dir, "[AI]\nthinkIntervalSeconds = 45\n");

        assertTrue(Game.output().contains("孢子心智 AI 模块正在加载..."));
        assertTrue(BuiltInRegistries.ITEM.containsKey(ResourceLocation.parse("spore_ai:hive_totem")));
        assertEquals(HiveConfig.SPEC, game.container.getConfigs().get(ModConfig.Type.COMMON));
        // The interval comes from the TOML passed to boot, not from the default.
        assertEquals(45, HiveConfig.THINK_INTERVAL_SECONDS.get());
        assertTrue(PayloadRegistrar.isRegistered(Sporeai.SyncStatsPayload.TYPE.id()));
        assertTrue(PayloadRegistrar.isRegistered(Sporeai.TriggerAnimPayload.TYPE.id()));
    }

    @Test
    void hiveStartsWithPointsAndOneRecordedProtoAndLoadsStoredAffection() throws Exception {
        Game game = GameHarness.boot(dir, "");
        // Two hundred ticks give the hive time to place its Proto.
        game.run("tick 200");
        String status = GameHarness.run(game, "status");
        assertTrue(status.contains("好感度 0.0 | 蜂巢养分 500"), status);
        Mob proto = HiveBrain.INSTANCE.findProto(game.server.overworld(), game.server.overworld().getSharedSpawnPos());
        assertTrue(HiveWorldData.get(game.server.overworld()).isTrackedProto(proto));
        // The Proto must stand within 2 blocks of (0, 64, 0).
        assertTrue(proto.position().distanceTo(new net.minecraft.world.phys.Vec3(0, 64, 0)) < 2);
        // Splitting on the id yields one piece more than the matches, so exactly one Proto is
        // listed.
        assertEquals(1, status.split("spore:proto").length - 1, status);

        HiveWorldData.get(game.server.overworld()).setStoredAffection(game.player.getUUID(), 120.0);
        HiveBrain.INSTANCE.addInfectionPoints(7);
        // Quitting saves the world data, so the next boot of the same directory reads it.
        game.run("quit");

        Game again = GameHarness.boot(dir, "");
        again.run("tick 1");
        status = GameHarness.run(again, "status");
        // Both the affection of 120.0 and 500 + 7 = 507 points come back after the reboot.
        assertTrue(status.contains("好感度 120.0 | 蜂巢养分 507"), status);
        // The reboot must not add a second Proto.
        assertEquals(1, status.split("spore:proto").length - 1, status);
    }
}
