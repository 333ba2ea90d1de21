/*
 * Checks what the hive does for a player whose affection passes its thresholds. Spores leave that
 * player alone and turn on an attacker, tagged helpers follow and leave when idle, and a lethal
 * hit is undone by a totem or by a teleport home. The rescue tests tick 6001 before the lethal
 * hit, then compare health, effects, output and hibernation.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Game;

class ProtectionAndRescueTest {
    /**
     * With both thresholds at 0, the freshly booted player counts as devoted from the start.
     */
    private static final String DEVOTED = "[Affection]\nyandereAffectionThreshold = 0\nlethalRescueAffectionThreshold = 0\n";

    @TempDir
    Path dir;

    @Test
    void sporesSpareTheDevotedPlayerAndTurnOnItsAttacker() throws Exception {
        Game game = GameHarness.boot(dir, DEVOTED);
        game.run("spawn spore:scamper");
        game.run("spawn zombie 0 64 6");
        // The scamper's target stays unchanged, so it does not pick the player.
        assertTrue(GameHarness.run(game, "target spore:scamper").contains("未改变"));
        // Four damage from the scamper is cancelled.
        assertTrue(GameHarness.run(game, "hurt 4 spore:scamper").contains("玩家没有受到伤害"));

        int mark = Game.output().length();
        // The zombie's 4 damage lands, leaving 20 - 4 = 16 health.
        assertTrue(GameHarness.run(game, "hurt 4 zombie").contains("玩家受到伤害，生命 16.0"));
        // After the zombie's hit, the nearest scamper must be targeting the zombie.
        assertEquals("minecraft:zombie", GameHarness.all(game, Mob.class, "spore:scamper").get(0).getTarget().getType().toString());
        assertTrue(GameHarness.tickUntil(game, mark, "【护主紧急事件】").contains("【护主紧急事件】"));
    }

    @Test
    void helpersFollowThePlayerAndAreDismissedWhenIdle() throws Exception {
        Game game = GameHarness.boot(dir, DEVOTED);
        game.run("tick 1");
        var source = game.server.createCommandSourceStack().withSuppressedOutput();
        // The spore_helper tag marks these units as helpers; one starts 100 blocks away and one 20
        // blocks away.
        game.server.getCommands().performPrefixedCommand(source, "summon spore:knight 100 64 0 {Tags:[\"spore_helper\"]}");
        game.server.getCommands().performPrefixedCommand(source, "summon spore:leaper 20 64 0 {Tags:[\"spore_helper\"]}");
        Mob far = GameHarness.all(game, Mob.class, "spore:knight").get(0);
        Mob near = GameHarness.all(game, Mob.class, "spore:leaper").get(0);
        game.run("tick 10");
        // Within 10 ticks the far knight must be within 8 blocks of the player.
        assertTrue(far.distanceTo(game.player) < 8, far.toString());
        game.run("tick 40");
        assertTrue(near.distanceTo(game.player) < 16, near.toString());

        int points = HiveBrain.INSTANCE.infectionPoints();
        game.run("tick 1200");
        // After 1200 idle ticks both helpers are gone.
        assertFalse(far.isAlive() || near.isAlive());
        // With integer division the expected gain is 3 + 1 + 10 = 14 points.
        assertEquals(points + 10 / 3 + 5 / 3 + 10, HiveBrain.INSTANCE.infectionPoints());
    }

    @Test
    void totemRescueCancelsTheKillingBlowOnceInFiveMinutes() throws Exception {
        Game game = GameHarness.boot(dir, DEVOTED);
        game.run("spawn zombie");
        // The first lethal hit comes after 6001 ticks, just past five minutes at 20 ticks per
        // second.
        game.run("tick 6001");
        int mark = Game.output().length();
        game.run("hurt 100 zombie");
        // The killing blow leaves 1 health and 3 active effects.
        assertEquals(1.0F, game.player.getHealth());
        assertEquals(3, game.player.getActiveEffects().size());
        String out = Game.output().substring(mark);
        assertTrue(out.contains("item.totem.use") && out.contains("totem_of_undying"), out);
        assertTrue(out.contains("[客户端] 物品激活动画：spore_ai:hive_totem"), out);

        // A second lethal hit right after is not cancelled: the player dies and respawns at full
        // health.
        assertTrue(GameHarness.run(game, "hurt 100 zombie").contains("Steve 死了，在出生点重生"));
        assertEquals(20.0F, game.player.getHealth());
    }

    @Test
    void teleportRescueBringsThePlayerHomeAndTheHiveHibernates() throws Exception {
        // TELEPORT mode is chosen with 2 minutes of hibernation.
        Game game = GameHarness.boot(dir, DEVOTED + "[Tracking]\nhuntingCycleSeconds = 7200\n"
                + "[Hive]\nlethalRescueMode = \"TELEPORT\"\nhibernationMinutes = 2\n");
        game.run("tp 100 64 100");
        game.run("spawn zombie");
        game.run("tick 6001");
        game.run("hurt 100 zombie");
        ServerLevel level = game.server.overworld();
        // The player is moved from (100, 64, 100) to within 2 blocks of the Proto.
        assertTrue(game.player.distanceTo(GameHarness.all(game, Mob.class, "spore:proto").get(0)) < 2);
        assertEquals(4.0F, game.player.getHealth());
        // Two mobs tagged spore_delusioner_fx appear for the rescue.
        assertEquals(2, level.getEntitiesOfClass(Mob.class, new AABB(-500, -64, -500, 500, 320, 500),
                m -> m.getTags().contains("spore_delusioner_fx")).size());
        // Hibernation ends 2 × 1200 = 2400 ticks after the current game time.
        assertEquals(level.getGameTime() + 2 * 1200, HiveWorldData.get(level).getHibernationUntil());
        GameHarness.tickUntil(game, Game.output().length(), "[心智]");

        String out = GameHarness.decide(game, "好累", "\"wish_item\":\"diamond\",\"action\":\"ASSAULT\",\"unit\":\"spore:knight\"");
        // While hibernating, the item wish and the assault get the hibernation notice, and no
        // courier or knight appears.
        assertTrue(out.contains("你正在休眠期"), out);
        assertTrue(level.getEntitiesOfClass(Mob.class, new AABB(-500, -64, -500, 500, 320, 500),
                m -> m.getType().toString().matches("spore:(vigil|knight)")).isEmpty());
    }
}
