/*
 * Plays through advancements, building and kills, and checks how they feed affection, personal
 * points and the hive prompt. It then kills the Proto through its three lives and checks that hive
 * state survives a restart. The helpers read the overworld's HiveWorldData and find the Proto
 * through HiveBrain.findProto near the world spawn.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.world.entity.Mob;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Game;

class PlayLivesAndPersistenceTest {
    @TempDir
    Path dir;

    private static HiveWorldData data(Game game) {
        return HiveWorldData.get(game.server.overworld());
    }

    private static double affection(Game game) {
        // -1 marks that the player has no stored affection.
        return data(game).getStoredAffection(game.player.getUUID(), -1);
    }

    private static Mob proto(Game game) {
        return HiveBrain.INSTANCE.findProto(game.server.overworld(), game.server.overworld().getSharedSpawnPos());
    }

    @Test
    void playRaisesAffectionAndReachesThePrompt() throws Exception {
        Game game = GameHarness.boot(dir, "");
        game.run("tick 1");
        game.run("advance minecraft:story/mine_diamond 钻石！|获得钻石");
        // The first diamond advancement raises affection to 5.0.
        assertEquals(5.0, affection(game));
        game.run("advance minecraft:story/mine_diamond 钻石！|获得钻石");
        game.run("advance minecraft:story/root");
        // Repeating the same advancement and the root advancement both leave it at 5.0.
        assertEquals(5.0, affection(game));
        game.run("advance minecraft:recipes/misc/diamond_block");
        // A recipe advancement for a diamond block adds only 0.5.
        assertEquals(5.5, affection(game));

        game.run("place 20");
        game.run("spawn zombie");
        game.run("attack zombie 100");
        // The zombie kill gives the player 3 personal points.
        assertEquals(3, data(game).getPlayerPoints(game.player.getUUID()));
        game.run("spawn spore:knight");
        game.run("attack spore:knight 100");
        // Mark 0 searches the whole output log rather than only what follows this point.
        String prompt = GameHarness.tickUntil(game, 0, "[心智]");
        // The prompt must carry the advancement title, the building note and the high-tier kill
        // with its count.
        assertTrue(prompt.contains("标题：\n【钻石！】") && prompt.contains("玩家最近进行了大量建筑")
                && prompt.contains("玩家杀死了高阶子体：spore:knight") && prompt.contains("累计击杀你的子体：1"), prompt);
    }

    @Test
    void protoLosesALifeAtEachDeathAndReturnsUntilTheThird() throws Exception {
        Game game = GameHarness.boot(dir, "");
        game.run("tick 1");
        int mark = Game.output().length();
        game.run("attack spore:proto 5");
        // A 5-damage hit on the Proto is expected to set affection to 1.5.
        assertEquals(1.5, affection(game));
        assertTrue(GameHarness.tickUntil(game, mark, "[心智]").contains("玩家正在攻击Proto核心"));

        // Each pass kills the current Proto, so the lives fall 2, 1, 0, and 500 ticks pass before
        // the next pass so a new Proto can return.
        for (int life = 2; life >= 0; life--) {
            Mob proto = proto(game);
            game.run("attack spore:proto 200");
            assertFalse(proto.isAlive());
            assertEquals(life, data(game).getRemainingLives());
            game.run("tick 500");
        }
        assertTrue(data(game).isPermanentlyDead());
        // After the third death no Proto is found, and summoning one is refused.
        assertEquals(null, proto(game));
        assertTrue(GameHarness.run(game, "spawn spore:proto 3 64 3").contains("Unable to summon entity"));
    }

    @Test
    void hiveStateSurvivesQuitAndRestart() throws Exception {
        Game game = GameHarness.boot(dir, "");
        game.run("tick 1");
        game.run("attack spore:proto 200");
        game.run("spawn zombie");
        game.run("attack zombie 100");
        game.run("advance minecraft:story/smelt_iron 来点铁|熔炼铁锭");
        data(game).setHibernationUntil(99999);
        int points = HiveBrain.INSTANCE.infectionPoints();
        game.run("quit");

        game = GameHarness.boot(dir, "");
        String status = GameHarness.run(game, "status");
        // After the restart the status shows the saved affection and hive points, 3 personal
        // points, 2 of 3 lives after one death, and the hibernation end.
        assertTrue(status.contains("好感度 3.9 | 蜂巢养分 " + points + " | 玩家养分 3 | Proto 生命 2/3，死亡 1 次 | 休眠至 99999"), status);
        assertEquals(99999, HiveBrain.INSTANCE.hibernationUntil);

        // 没有好感度记录的玩家，养分也存下来
        String noAffection = "[Affection]\nenableAffection = false\n";
        // A separate directory with affection turned off shows that personal points are saved even
        // without an affection record.
        game = GameHarness.boot(dir.resolve("noAffection"), noAffection);
        game.run("spawn zombie");
        game.run("attack zombie 100");
        game.run("quit");
        game = GameHarness.boot(dir.resolve("noAffection"), noAffection);
        assertEquals(3, data(game).getPlayerPoints(game.player.getUUID()));
    }
}
