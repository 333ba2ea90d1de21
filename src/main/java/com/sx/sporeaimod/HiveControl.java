/*
 * Static entry point for changing hive settings. The personality type and the think interval go to
 * HiveConfig entries, and the personality type is stored by its enum name. The five trait setters
 * forward to the shared TRAITS instance, which clamps each value to 0..100.
 */
package com.sx.sporeaimod;

public final class HiveControl {
    public static final HivePersonality TRAITS = new HivePersonality();

    private HiveControl() {
    }

    public static void setPersonality(HivePersonality.Type type) {
        HiveConfig.PERSONALITY.set(type.name());
    }

    public static void setYandere(int value) {
        TRAITS.setYandere(value);
    }

    public static void setPride(int value) {
        TRAITS.setPride(value);
    }

    public static void setObsession(int value) {
        TRAITS.setObsession(value);
    }

    public static void setAggression(int value) {
        TRAITS.setAggression(value);
    }

    public static void setSpontaneity(int value) {
        TRAITS.setSpontaneity(value);
    }

    public static void setThinkingInterval(int seconds) {
        // Values below 5 are raised to 5, so 2 becomes 5, while 30 stays 30.
        HiveConfig.THINK_INTERVAL_SECONDS.set(Math.max(5, seconds));
    }
}
