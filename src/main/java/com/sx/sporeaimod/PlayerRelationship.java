/*
 * Keeps one player's standing as six scores held within 0 to 100, plus a mood derived from them.
 * Each event method raises some scores by fixed amounts and then calls recalculateMood, so the
 * stored mood always reflects the latest scores. No method ever lowers a score, so values only
 * climb until they stop at 100. toPrompt renders the mood and the rounded scores as a Chinese text
 * block, and the getters expose the raw values.
 */
package com.sx.sporeaimod;

import java.util.Locale;

public final class PlayerRelationship {
    public enum Mood {CALM, CURIOUS, AMUSED, SUSPICIOUS, ANNOYED, ANGRY, AFRAID, IMPRESSED, ATTACHED, HOSTILE}

    private double trust = 0;
    private double fear = 0;
    private double respect = 0;
    private double hatred = 0;
    /**
     * Curiosity starts at 25 and everything else at 0, so a fresh instance is below every mood
     * threshold and stays CALM.
     */
    private double curiosity = 25;
    private double familiarity = 0;
    private Mood mood = Mood.CALM;

    public void onPlayerChat(String message) {
        if (message == null || message.isBlank()) {
            return;
        }
        // Matching is done by substring on the lowercased text, so "this" also counts as
        // containing "hi". One message can hit several keyword groups.
        String text = message.toLowerCase(Locale.ROOT);
        familiarity = clamp(familiarity + 2);
        curiosity = clamp(curiosity + 2);

        if (containsAny(text, "你好", "hello", "hi", "你是谁", "who are you", "你在吗")) {
            curiosity = clamp(curiosity + 8);
        }
        if (containsAny(text, "垃圾", "废物", "弱", "菜", "trash", "stupid", "idiot")) {
            hatred = clamp(hatred + 8);
        }
        if (containsAny(text, "谢谢", "感谢", "thank")) {
            trust = clamp(trust + 6);
        }
        recalculateMood();
    }

    public void onSporeKilled(boolean powerful) {
        // A powerful kill adds 16 hatred, 12 respect and 8 fear. An ordinary kill adds 9, 4 and 1.
        hatred = clamp(hatred + (powerful ? 16 : 9));
        respect = clamp(respect + (powerful ? 12 : 4));
        fear = clamp(fear + (powerful ? 8 : 1));
        familiarity = clamp(familiarity + 4);
        recalculateMood();
    }

    public void onPlayerDied() {
        hatred = clamp(hatred + 6);
        respect = clamp(respect + 4);
        recalculateMood();
    }

    public void onEnteredHive() {
        curiosity = clamp(curiosity + 10);
        familiarity = clamp(familiarity + 4);
        recalculateMood();
    }

    public void onLeftHive() {
        familiarity = clamp(familiarity + 2);
        recalculateMood();
    }

    public void onBuilding() {
        curiosity = clamp(curiosity + 4);
        respect = clamp(respect + 2);
        recalculateMood();
    }

    public void onAdvancement() {
        respect = clamp(respect + 5);
        curiosity = clamp(curiosity + 4);
        recalculateMood();
    }

    public void onEscaping() {
        respect = clamp(respect + 2);
        curiosity = clamp(curiosity + 3);
        recalculateMood();
    }

    private void recalculateMood() {
        // The first matching branch wins, so order matters. For example, hatred 85 with respect 50
        // misses HOSTILE and lands on ANGRY. Only thank-you chat raises trust, by 6 each time, so
        // ATTACHED needs at least 12 such messages.
        if (hatred >= 80 && respect >= 60) {
            mood = Mood.HOSTILE;
        } else if (fear >= 75 && respect >= 55) {
            mood = Mood.AFRAID;
        } else if (respect >= 75 && curiosity >= 50) {
            mood = Mood.IMPRESSED;
        } else if (trust >= 70 && familiarity >= 60) {
            mood = Mood.ATTACHED;
        } else if (hatred >= 65) {
            mood = Mood.ANGRY;
        } else if (hatred >= 40) {
            mood = Mood.ANNOYED;
        } else if (curiosity >= 70) {
            mood = Mood.CURIOUS;
        } else if (familiarity >= 50) {
            mood = Mood.AMUSED;
        } else if (curiosity >= 40) {
            mood = Mood.SUSPICIOUS;
        } else {
            mood = Mood.CALM;
        }
    }

    public String toPrompt() {
        // Locale.ROOT keeps number formatting independent of the system locale. %.0f rounds half
        // up, so 37.5 prints as 38.
        return String.format(Locale.ROOT, """
                        当前玩家关系：

                        情绪：%s

                        信任：%.0f/100
                        恐惧：%.0f/100
                        尊重：%.0f/100
                        憎恨：%.0f/100
                        好奇：%.0f/100
                        熟悉：%.0f/100
                        """, mood.name(), trust, fear, respect, hatred, curiosity, familiarity);
    }

    public Mood mood() {
        return mood;
    }

    public double trust() {
        return trust;
    }

    public double fear() {
        return fear;
    }

    public double respect() {
        return respect;
    }

    public double hatred() {
        return hatred;
    }

    public double curiosity() {
        return curiosity;
    }

    public double familiarity() {
        return familiarity;
    }

    /**
     * Returns at the first match. With no matching value, the result is false.
     */
    private static boolean containsAny(String text, String... values) {
        for (String value : values) {
            if (text.contains(value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Caps increments at the range ends. For example, 98 + 6 becomes 100.
     */
    private static double clamp(double value) {
        return Math.max(0, Math.min(100, value));
    }
}
