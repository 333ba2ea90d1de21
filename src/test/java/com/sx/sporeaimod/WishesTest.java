/*
 * Runs the hive's wishes end to end. Each decision is sent through GameHarness.decide, then the
 * test checks which units appear, what the player does with them, and the hive and personal point
 * balances. Setup boots with both affection thresholds at 0 and ticks once before each test. The
 * variant helper reads the Variant tag from saved entity NBT to tell courier, enchanter and
 * sacrificer forms apart.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Game;

class WishesTest {
    @TempDir
    Path dir;
    Game game;

    @BeforeEach
    void boot() throws Exception {
        // Thresholds at 0 allow wishes and calamities at the starting affection.
        game = GameHarness.boot(dir, "[Affection]\nyandereAffectionThreshold = 0\ncalamityAffectionThreshold = 0\n");
        game.run("tick 1");
    }

    private static int variant(Entity entity) {
        return entity.saveWithoutId(new CompoundTag()).getInt("Variant");
    }

    private int playerPoints() {
        return HiveWorldData.get(game.server.overworld()).getPlayerPoints(game.player.getUUID());
    }

    private String use(String id) {
        return GameHarness.run(game, "use " + id);
    }

    @Test
    void itemWishSendsACourierThatThrowsTheItemsForTheirCost() throws Exception {
        GameHarness.decide(game, "拿去", "\"wish_item\":\"diamond\",\"wish_item_count\":3");
        Mob courier = GameHarness.all(game, Mob.class, "spore:vigil").get(0);
        // The courier is a vigil of variant 2 tagged spore_courier.
        assertEquals(2, variant(courier));
        assertTrue(courier.getTags().contains("spore_courier"));
        ItemStack thrown = GameHarness.all(game, ItemEntity.class, "minecraft:item").get(0).getItem();
        assertEquals("3 minecraft:diamond", thrown.toString());
        // The balance is 500 + 1 - 3 × 4 × 25 = 201.
        assertEquals(500 + 1 - 3 * 4 * 25, HiveBrain.INSTANCE.infectionPoints());

        GameHarness.decide(game, "没有这种东西", "\"wish_item\":\"no_such_item\"");
        // An unknown item sends no second courier, and only the +1 lands: 201 + 1 = 202.
        assertEquals(1, GameHarness.all(game, Mob.class, "spore:vigil").size());
        assertEquals(201 + 1, HiveBrain.INSTANCE.infectionPoints());
    }

    @Test
    void enchanterEnchantsTheHeldItemAndRefundsWhatItCannotDo() throws Exception {
        GameHarness.decide(game, "附魔师来了", "\"wish_summon_enchanter\":true,\"wish_enchant_id\":\"not_real\",\"wish_enchant_level\":1");
        Mob enchanter = GameHarness.all(game, Mob.class, "spore:delusioner").get(0);
        // The enchanter is a delusioner of variant 1, tagged spore_enchanter.
        assertEquals(1, variant(enchanter));
        assertTrue(enchanter.getTags().contains("spore_enchanter"));

        game.run("hold diamond_sword");
        assertTrue(use("spore:delusioner").contains("根本没有你说的这种附魔"));
        // An unknown enchantment is refused, leaving the player with 80 points.
        assertEquals(80, playerPoints());
        // After that use no enchantment is pending, so a second use asks for one.
        assertTrue(use("spore:delusioner").contains("先告诉我你想附魔什么属性"));

        GameHarness.decide(game, "锋利给你", "\"wish_enchant_id\":\"sharpness\",\"wish_enchant_level\":10");
        game.run("hold");
        // An empty hand is refused.
        assertTrue(use("spore:delusioner").contains("空着手来干嘛"));
        game.run("hold diamond");
        // A diamond cannot take the enchantment.
        assertTrue(use("spore:delusioner").contains("承受不了这种力量"));
        // 两者都不够时个人点被清空、蜂巢透支；退款总是退回个人点
        assertEquals(800, playerPoints());

        // 改口时，先前那次的点数退回
        GameHarness.decide(game, "锋利四", "\"wish_enchant_id\":\"sharpness\",\"wish_enchant_level\":4");
        GameHarness.decide(game, "还是锋利三吧", "\"wish_enchant_id\":\"sharpness\",\"wish_enchant_level\":3");
        // Switching from level 4 to level 3 refunds the earlier charge, and the player ends at 800
        // - 240 = 560.
        assertEquals(800 - 240, playerPoints());
        game.run("hold diamond_sword");
        assertTrue(use("spore:delusioner").contains("附魔注入完成"));

        // 已有的同一魔咒可以升级
        GameHarness.decide(game, "再来一次锋利", "\"wish_enchant_id\":\"sharpness\",\"wish_enchant_level\":10");
        assertTrue(use("spore:delusioner").contains("附魔注入完成"));
        // Asking for level 10 on a sword that already has sharpness raises it, and the result
        // reads sharpness 5.
        assertEquals("1 minecraft:diamond_sword {minecraft:sharpness=5}", game.player.getMainHandItem().toString());

        GameHarness.decide(game, "亡灵杀手", "\"wish_enchant_id\":\"smite\",\"wish_enchant_level\":1");
        // Smite is refused on the sword that carries sharpness, and the player ends at 400.
        assertTrue(use("spore:delusioner").contains("力量排斥"));
        assertEquals(400, playerPoints());
    }

    @Test
    void sacrificerTakesOneOfferingAndIsDismissedWhenHit() throws Exception {
        GameHarness.decide(game, "献上来", "\"wish_summon_sacrificer\":true");
        Mob sacrificer = GameHarness.all(game, Mob.class, "spore:delusioner").get(0);
        // The sacrificer is a delusioner of variant 0, tagged spore_sacrificer.
        assertEquals(0, variant(sacrificer));
        assertTrue(sacrificer.getTags().contains("spore_sacrificer"));
        assertTrue(use("spore:delusioner").contains("你空着手是在耍我吗"));

        game.run("hold diamond 2");
        assertTrue(use("spore:delusioner").contains("你的献祭我记下了"));
        // Of two diamonds held, one is taken and 100 points are credited.
        assertEquals(1, game.player.getMainHandItem().getCount());
        assertEquals(100, playerPoints());

        // Hitting the sacrificer dismisses it with a parting line.
        assertTrue(GameHarness.run(game, "attack spore:delusioner 5").contains("那我就把它收回去了"));
        assertFalse(sacrificer.isAlive());
    }

    @Test
    void scoutBringsAnAssaultWaveUnlessItIsKilledFirst() throws Exception {
        GameHarness.decide(game, "去踩点", "\"action\":\"SCOUT\",\"target_pos\":{\"x\":60.0,\"y\":64.0,\"z\":60.0}");
        Mob scout = GameHarness.all(game, Mob.class, "spore:vigil").get(0);
        assertTrue(scout.getTags().contains("spore_scout"));
        // The scout is placed at the requested x of 60.
        assertEquals(60.0, scout.getX());
        GameHarness.tickUntil(game, Game.output().length(), "目标区域已确认");
        assertFalse(scout.isAlive());
        long wave = game.server.overworld().getEntitiesOfClass(Mob.class, new AABB(-500, -64, -500, 500, 320, 500),
                m -> m.getTags().contains("spore_helper") && !m.getType().toString().equals("spore:scamper")).size();
        // After the confirmation the scout is gone and four helpers other than scampers have
        // arrived.
        assertEquals(4, wave);

        GameHarness.decide(game, "再去踩点", "\"action\":\"SCOUT\",\"target_pos\":{\"x\":-60.0,\"y\":64.0,\"z\":-60.0}");
        game.run("attack spore:vigil 100");
        int mark = Game.output().length();
        game.run("tick 80");
        // Killing the second scout before it reports gives the crushed message and no confirmation
        // within 80 ticks.
        assertTrue(Game.output().substring(mark).contains("去踩点的小家伙被碾碎了"));
        assertFalse(Game.output().substring(mark).contains("目标区域已确认"));
    }

    @Test
    void calamityMovesAnIdleOneCheaplyOrMakesANewOneAndSetsTheCooldown() throws Exception {
        game.run("spawn spore:sieger 10 64 10");
        Mob idle = GameHarness.all(game, Mob.class, "spore:sieger").get(0);
        GameHarness.decide(game, "灾厄降临", "\"wish_calamity\":\"sieger\"");
        assertTrue(idle.getTags().contains("spore_helper"));
        // The idle sieger at (10, 64, 10) is taken over as a helper and moved within 10 blocks of
        // the player.
        assertTrue(idle.distanceTo(game.player) < 10);
        // Reusing it costs only 10: 500 + 1 - 10 = 491.
        assertEquals(500 + 1 - 10, HiveBrain.INSTANCE.infectionPoints());
        // The cooldown ends 6000 ticks from now, with 5 ticks of tolerance.
        assertEquals(game.server.overworld().getGameTime() + 6000, HiveBrain.INSTANCE.calamityCooldownUntil, 5);

        GameHarness.decide(game, "再来一个", "\"wish_calamity\":\"sieger\"");
        assertEquals(1, GameHarness.all(game, Mob.class, "spore:sieger").size());
        // During the cooldown no second sieger appears and only the +1 lands: 491 + 1 = 492.
        assertEquals(491 + 1, HiveBrain.INSTANCE.infectionPoints());

        HiveBrain.INSTANCE.calamityCooldownUntil = 0L; // 冷却结束
        GameHarness.decide(game, "冷却过了", "\"wish_calamity\":\"sieger\"");
        assertEquals(2, GameHarness.all(game, Mob.class, "spore:sieger").size());
        // After the cooldown a new sieger is made for 1000, leaving 492 + 1 - 1000 = -507.
        assertEquals(492 + 1 - 1000, HiveBrain.INSTANCE.infectionPoints());
    }
}
