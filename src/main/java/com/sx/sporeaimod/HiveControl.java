package com.sx.sporeaimod;

public final class HiveControl {
    private HiveControl() {
    }

    public static void setPersonality(HivePersonality.Type type) {
        HiveConfig.PERSONALITY.set(type.name());
    }

    public static void setYandere(int value) {
        HiveConfig.PERSONALITY.set(String.valueOf(value));
    }

    public static void setPride(int value) {
        HiveConfig.PERSONALITY.set(String.valueOf(value));
    }

    public static void setObsession(int value) {
        HiveConfig.PERSONALITY.set(String.valueOf(value));
    }

    public static void setAggression(int value) {
        HiveConfig.PERSONALITY.set(String.valueOf(value));
    }

    public static void setSpontaneity(int value) {
        HiveConfig.PERSONALITY.set(String.valueOf(value));
    }

    public static void setThinkingInterval(int seconds) {
        HiveConfig.THINK_INTERVAL_SECONDS.set(Math.max(5, seconds));
    }
}
