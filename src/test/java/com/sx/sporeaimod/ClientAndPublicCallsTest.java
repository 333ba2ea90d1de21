/*
 * Checks the client HUD and config screen through console commands, then exercises HiveControl,
 * HivePersonality, SporeEntityCatalog, PlayerRelationship and ConversationMemory directly. The HUD
 * test toggles the overlay with the U key and reads values synced from the server after a kill.
 * The config test compares every entry on the screen with the file GameHarness wrote. The
 * remaining tests feed fixed inputs and assert clamping, fallbacks and limits.
 */
package com.sx.sporeaimod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Game;

class ClientAndPublicCallsTest {
    @TempDir
    Path dir;

    @Test
    void hudTogglesWithUAndShowsLiveValuesFromThePayload() throws Exception {
        Game game = GameHarness.boot(dir, "[Client_UI]\nuiPosX = 30\nuiPosY = 40\n");
        game.run("tick 20");
        // The HUD prints nothing until it is toggled on.
        assertEquals("", GameHarness.run(game, "hud"));

        game.run("key u");
        String hud = GameHarness.run(game, "hud");
        // The background box starts 4 pixels up and left of the configured position (30 - 4 = 26,
        // 40 - 4 = 36) and ends at y 52.
        assertTrue(hud.contains("[HUD] 矩形 (26,36)-(") && hud.contains(",52) 颜色 0x80000000"), hud);
        assertTrue(hud.contains("[HUD] 文字 (30,40) 颜色 0xFFFFFF：§d[心智连接] §f好感度: 0.0 | 你的储备养分: 0 | 蜂巢可用养分: 500"), hud);

        game.run("spawn zombie");
        game.run("attack zombie 100");
        game.run("tick 20");
        // Killing the zombie and waiting 20 ticks must refresh the HUD with affection 0.4 and 3
        // personal points from the synced payload.
        assertTrue(GameHarness.run(game, "hud").contains("好感度: 0.4 | 你的储备养分: 3 | 蜂巢可用养分: 500"));

        game.run("key u");
        assertEquals("", GameHarness.run(game, "hud"));
    }

    @Test
    void configScreenListsEveryEntryWithFileValues() throws Exception {
        Game game = GameHarness.boot(dir, "[Hive]\nlethalRescueMode = \"TELEPORT\"\nmaxReviveCount = 99\n");
        String screen = GameHarness.run(game, "config");
        // Splitting on the entry prefix gives one piece more than the number of entries, so this
        // count equals the spec's value count only if every entry is listed once.
        assertEquals(HiveConfig.SPEC.getValues().size(), screen.split("\\[配置\\]").length - 1);
        assertTrue(screen.contains("[配置] COMMON DeepSeek.apiKey = sk-test"), screen);
        assertTrue(screen.contains("[配置] COMMON Hive.lethalRescueMode = TELEPORT"), screen);
        // The file sets 99, yet the screen is expected to show 10.
        assertTrue(screen.contains("[配置] COMMON Hive.maxReviveCount = 10"), screen);
        // uiPosX is not in this file, and 10 is shown for it.
        assertTrue(screen.contains("[配置] COMMON Client_UI.uiPosX = 10"), screen);
    }

    @Test
    void controlAndPersonalitySetTheirValues() {
        HiveControl.setPersonality(HivePersonality.Type.COLD);
        assertEquals("COLD", HiveConfig.PERSONALITY.get());
        HiveControl.setAggression(70);
        // Changing a single trait leaves the personality name in the config as it was.
        assertEquals("COLD", HiveConfig.PERSONALITY.get());
        assertEquals(70, HiveControl.TRAITS.aggression());
        HiveControl.setThinkingInterval(2);
        // An interval of 2 seconds is raised to 5, while 90 is stored as given.
        assertEquals(5, HiveConfig.THINK_INTERVAL_SECONDS.get());
        HiveControl.setThinkingInterval(90);
        assertEquals(90, HiveConfig.THINK_INTERVAL_SECONDS.get());

        HivePersonality personality = new HivePersonality();
        personality.setYandere(150);
        personality.setAggression(-5);
        personality.setType(null);
        // With a null type, the personality reports YANDERE once yandere has been set to 150.
        assertEquals(HivePersonality.Type.YANDERE, personality.type());
        // The prompt shows yandere held at 100 and aggression at 0, so trait values stay within
        // 0..100.
        assertTrue(personality.prompt().contains("病娇：\n100/100") && personality.prompt().contains("攻击性：\n0/100"));
    }

    @Test
    void catalogInfersRolesAndDangerAndFallsBack() {
        standin.SporeMod.register();
        SporeEntityCatalog.scan();
        // Proto and tentacle are registered by the mod yet kept out of the catalog.
        assertFalse(SporeEntityCatalog.contains("spore:proto"));
        assertFalse(SporeEntityCatalog.contains("spore:tentacle"));
        // A profile holds the id, the short name, the role and the danger level.
        assertEquals(new SporeEntityCatalog.SporeUnitProfile("spore:scamper", "scamper", "scout", 1), SporeEntityCatalog.get("spore:scamper"));
        assertEquals("assault", SporeEntityCatalog.get("spore:knight").role());
        assertEquals(3, SporeEntityCatalog.get("spore:knight").danger());
        assertEquals("ranged", SporeEntityCatalog.get("spore:spitter").role());
        assertEquals(5, SporeEntityCatalog.get("spore:sieger").danger());

        assertEquals("spore:leaper", SporeEntityCatalog.chooseFallback("assault", 3));
        // Asking for an aquatic role at danger 2 returns the scamper, while a danger limit of 0
        // yields null.
        assertEquals("spore:scamper", SporeEntityCatalog.chooseFallback("aquatic", 2));
        assertNull(SporeEntityCatalog.chooseFallback("any", 0));
        // Each unit is listed for the AI on one line of id, role and danger.
        assertTrue(SporeEntityCatalog.buildAiCatalogText().contains("- spore:scamper | role=scout | danger=1\n"));
    }

    @Test
    void relationshipMoodsFollowItsEvents() {
        PlayerRelationship relationship = new PlayerRelationship();
        assertEquals(PlayerRelationship.Mood.CALM, relationship.mood());
        for (int i = 0; i < 5; i++) {
            relationship.onPlayerChat("你好");
        }
        // Five greetings move the mood from CALM to CURIOUS.
        assertEquals(PlayerRelationship.Mood.CURIOUS, relationship.mood());

        PlayerRelationship enemy = new PlayerRelationship();
        for (int i = 0; i < 3; i++) {
            enemy.onSporeKilled(true);
        }
        // Three kills make it ANNOYED, five make it HOSTILE, and after fifteen, hatred stops at
        // 100.0.
        assertEquals(PlayerRelationship.Mood.ANNOYED, enemy.mood());
        enemy.onSporeKilled(true);
        enemy.onSporeKilled(true);
        assertEquals(PlayerRelationship.Mood.HOSTILE, enemy.mood());
        for (int i = 0; i < 10; i++) {
            enemy.onSporeKilled(true);
        }
        assertEquals(100.0, enemy.hatred());
    }

    @Test
    void memoryKeepsRecentTurnsWithoutRepeats() {
        ConversationMemory memory = new ConversationMemory();
        // Empty memory gives a fixed placeholder line.
        assertEquals("最近没有特别的对话。", memory.toPrompt());
        memory.addPlayer(" 你好 ");
        memory.addPlayer("你好");
        memory.addHive("  ");
        // The padded and repeated greeting are stored once, trimmed, and the blank hive line is
        // dropped.
        assertEquals("PLAYER：你好\n", memory.toPrompt());
        for (int i = 0; i < 30; i++) {
            memory.addHive("回应" + i);
        }
        String prompt = memory.toPrompt();
        assertEquals(6, prompt.split("\n").length);
        assertTrue(prompt.startsWith("HIVE：回应24\n") && prompt.endsWith("HIVE：回应29\n"), prompt);
    }
}
