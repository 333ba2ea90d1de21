/*
 * Turns a Minecraft advancement into a HiveEvent, or null when it should be skipped. analyze first
 * calls shouldIgnore, which rejects null holders, recipe-unlock advancements detected from the id,
 * and advancements without display info. It then reads the title and description, scores
 * importance 3, 5, 8 or 10 by English and Chinese keyword tiers, and embeds id, title and
 * description in a fixed text template.
 */
package com.sx.sporeaimod;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.resources.ResourceLocation;

public final class AdvancementAnalyzer {
    private AdvancementAnalyzer() {
    }

    /**
     * A null holder or id counts as a recipe, so shouldIgnore drops it; for example
     * "minecraft:recipes/misc/chest" has path "recipes/misc/chest" and returns true.
     */
    public static boolean isRecipeAdvancement(AdvancementHolder advancement) {
        if (advancement == null) {
            return true;
        }

        ResourceLocation id = advancement.id();
        if (id == null) {
            return true;
        }

        String path = id.getPath().toLowerCase();
        String full = id.toString().toLowerCase();

        return path.startsWith("recipes/")
                || path.contains("recipe")
                || full.contains("/recipes/")
                || full.contains(":recipe/");
    }

    /**
     * Keywords are matched against the lowercased id plus, when display info exists, its title and
     * description, so without display only the id decides;
     * "minecraft:recipes/combat/diamond_sword" returns true.
     */
    public static boolean isImportantRecipe(AdvancementHolder advancement) {
        if (advancement == null) {
            return false;
        }

        String text = advancement.id().toString().toLowerCase();

        if (advancement.value().display().isPresent()) {
            DisplayInfo display = advancement.value().display().get();
            text += " " + display.getTitle().getString().toLowerCase();
            text += " " + display.getDescription().getString().toLowerCase();
        }

        return containsAny(
                text,
                "diamond", "钻石",
                "netherite", "下界合金",
                "elytra", "鞘翅",
                "beacon", "信标"
        );
    }

    public static boolean shouldIgnore(AdvancementHolder advancement) {
        if (advancement == null) {
            return true;
        }

        // The recipe test runs before the display test, so a recipe advancement is ignored even if
        // it has display info.
        if (isRecipeAdvancement(advancement)) {
            return true;
        }

        return advancement.value().display().isEmpty();
    }

    public static HiveEvent analyze(AdvancementHolder advancement, long gameTime) {
        if (shouldIgnore(advancement)) {
            return null;
        }

        String id = advancement.id().toString();
        String title = "未知进度";
        String description = "未知描述";

        if (advancement.value().display().isPresent()) {
            DisplayInfo display = advancement.value().display().get();
            title = display.getTitle().getString();
            description = display.getDescription().getString();
        }

        // The id path is appended so keywords in the id still count when the title and description
        // carry none.
        String lower = (title + " " + description + " " + advancement.id().getPath()).toLowerCase();

        // Tiers are tested in order and the first match wins, default 3; "netherite" also contains
        // "nether", but tier 10 is tested first so it scores 10, not 8.
        int importance = 3;

        if (containsAny(
                lower,
                "netherite", "下界合金",
                "ancient debris", "远古残骸",
                "ender dragon", "末影龙",
                "warden", "监守者",
                "wither", "凋灵",
                "ancient city", "古城"
        )) {
            importance = 10;
        } else if (containsAny(
                lower,
                "diamond", "钻石",
                "enchant", "附魔",
                "nether", "下界",
                "the end", "末地",
                "bastion", "堡垒"
        )) {
            importance = 8;
        } else if (containsAny(
                lower,
                "iron", "铁",
                "gold", "金",
                "village", "村庄",
                "mine", "矿"
        )) {
            importance = 5;
        }

        String content = """
                【真实Minecraft进度事件】

                玩家刚刚完成了真实Minecraft Advancement。

                ID：
                %s

                标题：
                【%s】

                描述：
                【%s】

                以上内容全部来自Minecraft。

                注意：

                你可以对这个事件产生感觉。

                不要机械地把事件重新播报给玩家。
                """.formatted(id, title, description);

        // The last argument is true only for tiers 8 and 10.
        return new HiveEvent(
                HiveEvent.Type.PLAYER_GOT_ADVANCEMENT,
                gameTime,
                content,
                importance,
                importance >= 8
        );
    }

    /**
     * Plain case-sensitive substring test, so callers lowercase the text first; an empty values
     * list returns false.
     */
    private static boolean containsAny(String text, String... values) {
        for (String value : values) {
            if (text.contains(value)) {
                return true;
            }
        }
        return false;
    }
}
