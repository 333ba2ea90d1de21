/*
 * Immutable record of one game occurrence: a category, the game time it happened, a free-text
 * description, an integer intensity and an urgency flag. toPromptLine renders the category and
 * description as a single text line.
 */
package com.sx.sporeaimod;

public final class HiveEvent {

    public enum Type {
        PLAYER_CHAT,
        PLAYER_GOT_ADVANCEMENT,
        PLAYER_UNLOCKED_RECIPE,
        PLAYER_OBTAINED_ITEM,
        PLAYER_BUILDING,
        PLAYER_LOW_HEALTH,
        PLAYER_DIED,
        PLAYER_ENTERED_HIVE,
        PLAYER_LEFT_HIVE,
        PLAYER_KILLED_SPORE,
        PLAYER_KILLED_POWERFUL_SPORE,
        PLAYER_RUNNING,
        PLAYER_IGNORING_HIVE,
        PROTO_DAMAGED,
        PROTO_HEAVILY_DAMAGED,
        PROTO_DIED,
        OTHER
    }

    private final Type type;
    private final long gameTime;
    private final String description;
    private final int intensity;
    private final boolean urgent;

    public HiveEvent(Type type, long gameTime, String description, int intensity, boolean urgent) {
        this.type = type;
        this.gameTime = gameTime;
        this.description = description;
        this.intensity = intensity;
        this.urgent = urgent;
    }

    public Type type() {
        return type;
    }

    public long gameTime() {
        return gameTime;
    }

    public String description() {
        return description;
    }

    public int intensity() {
        return intensity;
    }

    public boolean urgent() {
        return urgent;
    }

    /**
     * Only type and description appear in the line, so gameTime, intensity and urgent are left
     * out. For example, PLAYER_DIED with description "fell" yields "[PLAYER_DIED] fell".
     */
    public String toPromptLine() {
        return "[" + type.name() + "] " + description;
    }
}
