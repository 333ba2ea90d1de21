/*
 * Builds an in-memory catalog of the summonable Mob entity types in the "spore" registry
 * namespace, and gives each one a role and a danger score from 1 to 5 based on keywords in its
 * registry path. scan() rebuilds the shared static map. The lookup, fallback-choice and
 * text-listing methods all read that map, so they find nothing until scan() has run. Entries go in
 * in registry iteration order, but the catalog text and the role-matching pass of chooseFallback
 * sort by danger and then id.
 */
package com.sx.sporeaimod;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Mob;

/**
 * 从实体注册表动态扫描 spore 命名空间下可召唤的 Mob，并推断角色与危险度。
 *
 * 在实体注册表加载后再运行 scan()。
 */
public final class SporeEntityCatalog {

    /**
     * Catalog entry keyed by the full id, such as "spore:leaper". The path is the lowercased part
     * after the colon, and both role and danger were inferred from it.
     */
    public record SporeUnitProfile(
        String id,
        String path,
        String role,
        int danger
    ) {
    }

    /**
     * Keyed by the full id string, and emptied and refilled on every scan().
     */
    private static final Map<String, SporeUnitProfile> UNITS = new LinkedHashMap<>();

    /**
     * scan() skips a path only on an exact match with the lowercased path, so a path that merely
     * contains one of these words, such as "big_proto", is still kept.
     */
    private static final List<String> EXCLUDED = List.of(
        "proto",
        "tentacle",
        "spore_tentacle",
        "nuke",
        "tumor_nuke",
        "sarcoma_bomb",
        "broken_calamity_body",
        "strong_assault_tail",
        "condensed_assault_tongue",
        "siege_cannon_limb",
        "eviscerator_blade_arm",
        "rotten_wing_head"
    );

    private SporeEntityCatalog() {
    }

    public static void scan() {
        // Clearing first means a repeated scan drops types that no longer qualify instead of
        // keeping old entries.
        UNITS.clear();

        BuiltInRegistries.ENTITY_TYPE.forEach(type -> {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(type);

            if (id == null || !id.getNamespace().equals("spore")) {
                return;
            }

            if (!Mob.class.isAssignableFrom(type.getBaseClass())) {
                return;
            }

            if (!type.canSummon()) {
                return;
            }

            String path = id.getPath().toLowerCase(Locale.ROOT);

            if (EXCLUDED.contains(path)) {
                return;
            }

            String role = inferRole(path);
            int danger = inferDanger(path, role);

            // put replaces any entry with the same id, so one id can never appear twice.
            UNITS.put(id.toString(), new SporeUnitProfile(
                id.toString(),
                path,
                role,
                danger
            ));
        });

        System.out.println("[Spore AI] 动态发现FIS单位：" + UNITS.size());
    }

    public static boolean contains(String entityId) {
        return UNITS.containsKey(entityId);
    }

    public static SporeUnitProfile get(String entityId) {
        return UNITS.get(entityId);
    }

    /**
     * Returns the id of the lowest-danger unit whose danger is at most maxDanger and whose role
     * matches, with ties broken by id. A null or blank role counts as "any". If no unit within the
     * limit has that role, it retries across all roles, and it returns null when no unit is within
     * maxDanger.
     */
    public static String chooseFallback(String role, int maxDanger) {
        String wantedRole = role == null || role.isBlank() ? "any" : role;

        String exact = UNITS.values().stream()
            .filter(p -> p.danger() <= maxDanger)
            .filter(p -> wantedRole.equals("any") || wantedRole.equals(p.role()))
            .sorted(Comparator.comparingInt(SporeUnitProfile::danger)
                .thenComparing(SporeUnitProfile::id))
            .map(SporeUnitProfile::id)
            .findFirst()
            .orElse(null);

        if (exact != null) {
            return exact;
        }

        // This retry ignores role and sorts without an id tie-break, so among equal dangers the
        // first one in map order wins. For example, role "air" with maxDanger 1, when no air unit
        // has danger 1, yields the first danger-1 unit of any role.
        return UNITS.values().stream()
            .filter(p -> p.danger() <= maxDanger)
            .sorted(Comparator.comparingInt(SporeUnitProfile::danger))
            .map(SporeUnitProfile::id)
            .findFirst()
            .orElse(null);
    }

    /**
     * 生成供AI使用的单位目录，按危险度和ID排序。
     */
    public static String buildAiCatalogText() {
        // An empty catalog, for example before scan() has run, still returns a readable message
        // instead of an empty string.
        if (UNITS.isEmpty()) {
            return "当前没有发现可调度的spore Mob。";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("FIS当前可调度单位：\n");

        UNITS.values().stream()
            .sorted(Comparator.comparingInt(SporeUnitProfile::danger)
                .thenComparing(SporeUnitProfile::id))
            .forEach(p -> sb.append("- ")
                .append(p.id())
                .append(" | role=")
                .append(p.role())
                .append(" | danger=")
                .append(p.danger())
                .append('\n'));

        return sb.toString();
    }

    /**
     * Checks the keyword groups in a fixed order and returns the first match, so "spitter_leaper"
     * becomes "ranged" rather than "assault". A path that matches nothing gets "any".
     */
    private static String inferRole(String path) {
        if (containsAny(path, "scamper", "tracker", "stalker", "scout", "追迹")) {
            return "scout";
        }

        if (containsAny(path, "spitter", "vanguard", "ranged", "artillery", "sniper")) {
            return "ranged";
        }

        if (containsAny(path, "leaper", "knight", "assault", "killer", "hunter", "destroyer", "brute")) {
            return "assault";
        }

        if (containsAny(path, "roarer", "support", "nurse", "breeder")) {
            return "support";
        }

        if (containsAny(path, "deep", "drowned", "aquatic", "diver", "nyad")) {
            return "aquatic";
        }

        if (containsAny(path, "wing", "fly", "bird", "wraith", "spirit")) {
            return "air";
        }

        return "any";
    }

    /**
     * Uses the same first-match rule from the highest tier down. "knight" alone gives 3, and the
     * scout role or tokens such as "human" give 1 only if no higher token matched. Anything else
     * defaults to 2; for example, "deep_roarer" lands in the tier-2 check.
     */
    private static int inferDanger(String path, String role) {
        if (containsAny(path, "calamity", "sieger", "mega", "apocalypse", "strong_assault",
            "condensed_assault", "siege", "eviscerator")) {
            return 5;
        }

        if (containsAny(path, "warden", "golem", "gargoyle", "gorgon", "ogre", "judge", "king", "queen")) {
            return 4;
        }

        if (containsAny(path, "knight", "vanguard", "braiomil", "destroyer", "spitter")) {
            return 3;
        }

        if (containsAny(path, "leaper", "roarer", "tracker", "stalker", "deep")) {
            return 2;
        }

        if ("scout".equals(role) || containsAny(path, "scamper", "human", "villager", "adventurer")) {
            return 1;
        }

        return 2;
    }

    private static boolean containsAny(String value, String... tokens) {
        for (String token : tokens) {
            if (value.contains(token)) {
                return true;
            }
        }
        return false;
    }
}
