/*
 * Drives the hive's chat replies, troop orders and point spending end to end through GameHarness.
 * Each scenario boots a game in its own temp directory, types console commands, then ticks until
 * the expected line appears in the shared output. Chat lines are answered asynchronously, so every
 * check first records the output length as a mark and inspects only what follows it. The last test
 * calls HiveBrain and HiveWorldData directly to trace the combined deduction rules number by
 * number.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Game;

class ChatAndTroopsTest {
    @TempDir
    Path dir;

    @Test
    void chatGetsReplyFromWordsRemembersItAndLocksOnCoordinates() throws Exception {
        // 好感度会修正定位置信度；从中性的 50 开始
        Game game = GameHarness.boot(dir, "[Affection]\ninitialAffection = 50\n");
        int mark = Game.output().length();
        game.run("chat 你好，心智");
        // The reply is expected to quote the player's words back inside the hive's chat line.
        assertTrue(GameHarness.tickUntil(game, mark, "[聊天] [心智]").contains("[聊天] [心智] “你好，心智”"));

        mark = Game.output().length();
        game.run("chat 我在 x: 0 y: 64 z: 0");
        String next = GameHarness.tickUntil(game, mark, "[聊天] [心智]");
        // The second turn's output carries the first exchange as PLAYER and HIVE lines, so the
        // earlier turn was kept in memory.
        assertTrue(next.contains("PLAYER：你好，心智") && next.contains("HIVE：“你好，心智”"), next);
        // Giving x, y and z in chat is expected to lift the tracking tier straight to LOCKED.
        assertTrue(next.contains("定位等级：LOCKED"), next);

        // 下一次定位采样之后，透露过的坐标仍然有效
        game.run("tick 200");
        mark = Game.output().length();
        game.run("chat 还在吗");
        next = GameHarness.tickUntil(game, mark, "[聊天] [心智]");
        // Two hundred ticks later a new sample has been taken, yet the tier is still LOCKED, so
        // the position given in chat outlives that sample.
        assertTrue(next.contains("定位等级：LOCKED"), next);
    }

    @Test
    void blankKeyAndWrongKeyGiveTheirErrorsAndNoReply() throws Exception {
        Game game = GameHarness.boot(dir, "", "");
        int mark = Game.output().length();
        game.run("chat 你好");
        String out = GameHarness.tickUntil(game, mark, "API KEY 没有设置");
        assertTrue(out.contains("API KEY 没有设置"), out);

        // A separate run directory gives the second game its own config file, holding a key the
        // server does not accept.
        game = GameHarness.boot(dir.resolve("wrong"), "sk-wrong", "");
        mark = Game.output().length();
        game.run("chat 你好");
        out = GameHarness.tickUntil(game, mark, "诊断结果");
        assertTrue(out.contains("状态码：401") && out.contains("API Key 不正确或已失效"), out);
        game.run("tick 20");
        // Twenty more ticks bring no hive chat line after the mark, so a failed request yields no
        // reply.
        assertFalse(Game.output().substring(mark).contains("[心智]"));
    }

    @Test
    void assaultSummonsPaysMovesIdleUnitsAndLandsAroundTargetPos() throws Exception {
        Game game = GameHarness.boot(dir, "");
        game.run("tick 1");
        int mark = Game.output().length();
        // The chat line is itself the JSON decision the server hands back, asking for two knights.
        game.run("chat {\"respond\":true,\"response\":\"来了\",\"action\":\"ASSAULT\",\"unit\":\"spore:knight\",\"count\":2}");
        GameHarness.tickUntil(game, mark, "[心智] 来了");
        // Only one knight exists afterwards, although the decision asked for two.
        assertEquals(1, GameHarness.all(game, Mob.class, "spore:knight").size());
        // 提到 spore 的聊天事件 +3，新生成的骑士 10 点
        assertEquals(500 + 3 - 10, HiveBrain.INSTANCE.infectionPoints());

        Mob knight = GameHarness.all(game, Mob.class, "spore:knight").get(0);
        knight.teleportTo(5, 64, 5);
        mark = Game.output().length();
        game.run("chat {\"respond\":true,\"response\":\"去那边\",\"action\":\"ASSAULT\",\"unit\":\"spore:knight\","
                + "\"target_pos\":{\"x\":200.0,\"y\":64.0,\"z\":-450.0}}");
        GameHarness.tickUntil(game, mark, "[心智] 去那边");
        // The list still holds just that same knight, so the order moved an existing unit instead
        // of summoning one.
        assertEquals(List.of(knight), GameHarness.all(game, Mob.class, "spore:knight"));
        double dx = knight.getX() - 200;
        double dz = knight.getZ() + 450;
        // The knight must land within 6 blocks horizontally of (200, -450).
        assertTrue(Math.sqrt(dx * dx + dz * dz) <= 6.0, knight.toString());
        // 493 is the balance after the first order; only the +3 chat bonus is added, so moving an
        // idle unit costs nothing.
        assertEquals(493 + 3, HiveBrain.INSTANCE.infectionPoints());
    }

    @Test
    void combinedPointsRulesByAffection() throws Exception {
        Game game = GameHarness.boot(dir, "[Hive]\nmaxOverdraftPoints = 100\n");
        ServerPlayer player = game.player;
        HiveBrain brain = HiveBrain.INSTANCE;
        HiveWorldData data = HiveWorldData.get(game.server.overworld());
        // Deducting the balance minus 50 leaves the hive at exactly 50.
        brain.deductInfectionPoints(brain.infectionPoints() - 50, false);

        // 低好感：只用蜂巢点数，个人点数不动；透支有上限
        data.setPlayerPoints(player.getUUID(), 1000);
        // The last argument is the affection; at 0 the 1000 personal points are not used, and 100
        // exceeds the hive's 50, so without overdraft the call fails.
        assertFalse(brain.tryDeductCombinedPoints(player, 100, false, 0));
        // With overdraft the hive goes from 50 to -50, within the limit of 100.
        assertTrue(brain.tryDeductCombinedPoints(player, 100, true, 0));
        assertEquals(-50, brain.infectionPoints());
        // Another 60 would reach -110, past the limit, so it is refused.
        assertFalse(brain.tryDeductCombinedPoints(player, 60, true, 0));
        assertEquals(1000, data.getPlayerPoints(player.getUUID()));

        // 高好感：先扣蜂巢，再扣个人
        brain.addInfectionPoints(250);
        data.setPlayerPoints(player.getUUID(), 100);
        // After the 250 added above, the hive holds 200; at affection 200 it pays first: 200 - 120
        // = 80.
        assertTrue(brain.tryDeductCombinedPoints(player, 120, false, 200));
        assertEquals(80, brain.infectionPoints());
        // 110 exceeds the hive's 80, so the hive drops to 0 and the other 30 come from the player:
        // 100 - 30 = 70.
        assertTrue(brain.tryDeductCombinedPoints(player, 110, false, 200));
        assertEquals(0, brain.infectionPoints());
        assertEquals(70, data.getPlayerPoints(player.getUUID()));

        // 两者都不够：不许透支就失败；许透支则清空个人点、蜂巢透支，超过上限失败
        assertFalse(brain.tryDeductCombinedPoints(player, 150, false, 200));
        // 150 exceeds 70 + 0; with overdraft the player's 70 are used up and the hive covers the
        // remaining 80 as -80.
        assertTrue(brain.tryDeductCombinedPoints(player, 150, true, 200));
        assertEquals(0, data.getPlayerPoints(player.getUUID()));
        assertEquals(-80, brain.infectionPoints());
        // 30 more would reach -110, over the limit of 100.
        assertFalse(brain.tryDeductCombinedPoints(player, 30, true, 200));
    }
}
