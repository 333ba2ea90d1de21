/*
 * Declares the mod's configuration schema as one NeoForge ModConfigSpec, built once in the static
 * initializer. The public handles cover AI switches, the chat-completions endpoint, affection
 * thresholds, tracking intervals, the personality prompt, hive rules, economy costs and the client
 * UI position. Each handle is created by a builder call inside a pushed section, so its key in the
 * config file is nested under that section's name. Other code reads the current values through the
 * handles' get methods. SPEC is the finished schema that covers every handle.
 */
package com.sx.sporeaimod;

import net.neoforged.neoforge.common.ModConfigSpec;

public class HiveConfig {

    /**
     * Assigned last in the static block, after every value has been defined, so the built spec
     * includes all of them.
     */
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue ENABLE_AI;
    public static final ModConfigSpec.BooleanValue ENABLE_ACTIVE_CHAT;
    public static final ModConfigSpec.BooleanValue ENABLE_CHAT;
    public static final ModConfigSpec.BooleanValue ENABLE_SUMMON;

    public static final ModConfigSpec.ConfigValue<String> API_KEY;
    public static final ModConfigSpec.ConfigValue<String> API_URL;
    public static final ModConfigSpec.ConfigValue<String> MODEL;
    public static final ModConfigSpec.BooleanValue THINKING_ENABLED;
    public static final ModConfigSpec.IntValue REASONING_EFFORT;

    public static final ModConfigSpec.BooleanValue ENABLE_AFFECTION;
    public static final ModConfigSpec.IntValue INITIAL_AFFECTION;
    public static final ModConfigSpec.BooleanValue AFFECTION_AFFECTS_SUMMON;
    public static final ModConfigSpec.BooleanValue AFFECTION_AFFECTS_TRACKING;
    public static final ModConfigSpec.IntValue YANDERE_AFFECTION_THRESHOLD;
    public static final ModConfigSpec.IntValue CALAMITY_AFFECTION_THRESHOLD;
    public static final ModConfigSpec.IntValue LETHAL_RESCUE_AFFECTION_THRESHOLD;
    public static final ModConfigSpec.IntValue HELPER_FOLLOW_DISTANCE;

    public static final ModConfigSpec.BooleanValue ENABLE_PLAYER_TRACKING;
    public static final ModConfigSpec.IntValue TRACKING_SAMPLE_SECONDS;
    public static final ModConfigSpec.IntValue HUNTING_CYCLE_SECONDS;

    public static final ModConfigSpec.ConfigValue<String> PERSONALITY;
    public static final ModConfigSpec.IntValue THINK_INTERVAL_SECONDS;

    public static final ModConfigSpec.BooleanValue AUTO_CREATE_PROTO;
    public static final ModConfigSpec.IntValue MAX_REVIVE_COUNT;

    public static final ModConfigSpec.IntValue SUMMON_COOLDOWN;                 
    public static final ModConfigSpec.IntValue CALAMITY_COOLDOWN_MINUTES;       
    public static final ModConfigSpec.IntValue MAX_OVERDRAFT_POINTS;           
    public static final ModConfigSpec.IntValue INITIAL_INFECTION_POINTS;
    public static final ModConfigSpec.IntValue HIBERNATION_MINUTES;
    /**
     * Stored as an enum value, so the config file holds the constant's name, and only TOTEM or
     * TELEPORT are accepted.
     */
    public static final ModConfigSpec.EnumValue<RescueMode> LETHAL_RESCUE_MODE;     

    public static final ModConfigSpec.IntValue COST_SUMMON_ENCHANTER;           
    public static final ModConfigSpec.IntValue COST_ENCHANT_PER_LEVEL;
    public static final ModConfigSpec.IntValue COST_CALAMITY_BASE;
    public static final ModConfigSpec.IntValue COST_BUFF_BASE;                  
    public static final ModConfigSpec.IntValue COST_ITEM_MULTIPLIER;  
    public static final ModConfigSpec.DoubleValue COST_UNIT_MULTIPLIER;         

    public static final ModConfigSpec.IntValue UI_POS_X;
    public static final ModConfigSpec.IntValue UI_POS_Y;

    static { ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        // Each push opens a named section and the matching pop closes it. A missing pop would nest
        // every later key under this section, for example putting "apiKey" under "AI.DeepSeek"
        // instead of "DeepSeek".
        b.push("AI");
        // define with a boolean default yields a BooleanValue. The default is what a newly
        // generated config file contains.
        ENABLE_AI       = b.comment("Enable AI core").define("enableAI", true);
        ENABLE_ACTIVE_CHAT = b.comment("Enable active unprompted chat").define("enableActiveChat", false);
        ENABLE_CHAT     = b.comment("Enable public chat").define("enableChat", true);
        ENABLE_SUMMON   = b.comment("Enable mob summoning").define("enableSummon", true);
        THINKING_ENABLED = b.comment("Enable background thinking").define("thinkingEnabled", true);
        // defineInRange accepts only values within the inclusive bounds. Here 1 to 3600 seconds
        // keeps the interval between one second and one hour, with 30 as the default.
        THINK_INTERVAL_SECONDS = b.comment("Interval for thinking (seconds)")
                .defineInRange("thinkIntervalSeconds", 30, 1, 3600);
        REASONING_EFFORT = b.comment("AI reasoning effort")
                .defineInRange("reasoningEffort", 2, 0, 10);
        b.pop();

        b.push("DeepSeek");
        API_KEY = b.comment("DeepSeek API Key").define("apiKey", "");
        API_URL = b.comment("API URL").define("apiUrl", "https://api.deepseek.com/chat/completions");
        MODEL   = b.comment("AI Model").define("model", "deepseek-chat");
        b.pop();

        b.push("Affection");
        ENABLE_AFFECTION = b.comment("Enable affection system").define("enableAffection", true);
        // Initial affection is limited to -100..100. The thresholds below allow 0..10000, so with
        // defaults a starting value of 0 is under both the 150 lethal-rescue threshold and the 200
        // calamity threshold.
        INITIAL_AFFECTION = b.comment("Initial affection")
                .defineInRange("initialAffection", 0, -100, 100);
        AFFECTION_AFFECTS_SUMMON = b.comment("Affection changes summon count").define("affectionAffectsSummon", true);
        AFFECTION_AFFECTS_TRACKING = b.comment("Affection changes tracking accuracy").define("affectionAffectsTracking", true);
        // The yandere and lethal-rescue thresholds share a default of 150. The calamity threshold
        // defaults higher, at 200.
        YANDERE_AFFECTION_THRESHOLD = b.comment("Yandere protection threshold")
                .defineInRange("yandereAffectionThreshold", 150, 0, 10000);
        CALAMITY_AFFECTION_THRESHOLD = b.comment("Calamity rescue threshold")
                .defineInRange("calamityAffectionThreshold", 200, 0, 10000);
        LETHAL_RESCUE_AFFECTION_THRESHOLD = b.comment("Threshold for lethal damage rescue")
                .defineInRange("lethalRescueAffectionThreshold", 150, 0, 10000);
        // The follow distance is bounded to 2..128 with a default of 12.
        HELPER_FOLLOW_DISTANCE = b.comment("Helper follow distance")
                .defineInRange("helperFollowDistance", 12, 2, 128);
        b.pop();

        b.push("Tracking");
        ENABLE_PLAYER_TRACKING = b.comment("Enable player tracking").define("enablePlayerTracking", true);
        TRACKING_SAMPLE_SECONDS = b.comment("Tracking sample interval")
                .defineInRange("trackingSampleSeconds", 10, 1, 3600);
        // The hunting cycle has a minimum of 30 seconds rather than 1, unlike the tracking sample
        // interval above.
        HUNTING_CYCLE_SECONDS = b.comment("Hunting cycle interval")
                .defineInRange("huntingCycleSeconds", 300, 30, 7200);
        b.pop();

        b.push("Personality");
        // The default personality prompt is a non-ASCII string, and the file stores it as written.
        PERSONALITY = b.comment("AI Personality prompt")
                .define("personality", "冷漠、神秘、具有群体意识的孢子心智");
        b.pop();

        b.push("Hive");
        AUTO_CREATE_PROTO = b.comment("Auto create Proto core").define("autoCreateProto", true);
        MAX_REVIVE_COUNT = b.comment("Max revive count for Proto").defineInRange("maxReviveCount", 3, 0, 10);
        // No unit is given beyond the range. The minimum is 20, the maximum 100000 and the default
        // 6000.
        SUMMON_COOLDOWN = b.comment("Cooldown for raids").defineInRange("summonCooldown", 6000, 20, 100000);
        CALAMITY_COOLDOWN_MINUTES = b.comment("Cooldown for calamity rescue").defineInRange("calamityCooldownMinutes", 5, 1, 60);
        MAX_OVERDRAFT_POINTS = b.comment("Max allowed overdraft points").defineInRange("maxOverdraftPoints", 5000, 0, 100000);
        INITIAL_INFECTION_POINTS = b.comment("Initial global infection points").defineInRange("initialInfectionPoints", 500, 0, 1000000);
        LETHAL_RESCUE_MODE = b.comment("Mode of rescue when dying").defineEnum("lethalRescueMode", RescueMode.TOTEM);
        // The comment scopes this value to teleport rescue, one of the two RescueMode options. The
        // range is 1 minute to 1440 minutes, which is one day.
        HIBERNATION_MINUTES = b.comment("Minutes of hibernation after teleport rescue")
                .defineInRange("hibernationMinutes", 10, 1, 1440);
        b.pop();

        b.push("Economy_Costs");
        // These costs are integer point amounts. Only the unit multiplier below is a double.
        COST_SUMMON_ENCHANTER = b.comment("Cost to summon helper").defineInRange("costSummonEnchanter", 150, 0, 10000);
        COST_ENCHANT_PER_LEVEL = b.comment("Cost per enchant level").defineInRange("costEnchantPerLevel", 80, 0, 10000);
        COST_CALAMITY_BASE = b.comment("Base cost for calamity rescue").defineInRange("costCalamityBase", 1000, 0, 100000);
        COST_BUFF_BASE = b.comment("Base cost for granting buff").defineInRange("costBuffBase", 100, 0, 10000);
        COST_ITEM_MULTIPLIER = b.comment("Cost multiplier for items").defineInRange("costItemMultiplier", 25, 0, 1000);
        // The unit multiplier is a double between 0.0 and 100.0, and the default of 1.0 leaves a
        // cost unchanged when multiplied.
        COST_UNIT_MULTIPLIER = b.comment("Cost multiplier for spawning units").defineInRange("costUnitMultiplier", 1.0, 0.0, 100.0);
        b.pop();

        b.push("Client_UI");
        // Screen coordinates are limited to 0..10000, with both defaulting to 10.
        UI_POS_X = b.comment("UI panel X coordinate on screen").defineInRange("uiPosX", 10, 0, 10000);
        UI_POS_Y = b.comment("UI panel Y coordinate on screen").defineInRange("uiPosY", 10, 0, 10000);
        b.pop();

        // build must come after every define and pop. Because every field is static final, the
        // language requires this block to assign each one exactly once.
        SPEC = b.build();
    }

    /**
     * Gives the choices for the lethal-damage rescue. TOTEM is the configured default.
     */
    public enum RescueMode { TOTEM, TELEPORT }
}
