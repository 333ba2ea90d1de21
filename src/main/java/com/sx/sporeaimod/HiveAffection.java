/*
 * Tracks one affection score, starting at 50 and clamped to 0–200, and turns it into game tuning
 * values and prompt text. Event hooks for chats, advancements, kills, items and player behaviour
 * each shift the score by a fixed amount through add or remove, both of which pass through clamp.
 * The read side maps the current score to a named stage, a tracking offset, thinking-interval and
 * summon multipliers, and a prompt block.
 */
package com.sx.sporeaimod;

public final class HiveAffection {
    private double value = 50.0;

    public HiveAffection() {
    }

    public HiveAffection(double initialValue) {
        this.value = clamp(initialValue);
    }

    public double get() {
        return value;
    }

    public void set(double newValue) {
        this.value = clamp(newValue);
    }

    public void add(double amount) {
        this.value = clamp(this.value + amount);
    }

    public void remove(double amount) {
        this.value = clamp(this.value - amount);
    }

    public void onChat() {
        add(0.5);
    }

    public void onImportantChat() {
        add(1.0);
    }

    public void onExplicitLocation() {
        add(2.0);
    }

    public void onRecipeUnlocked(boolean important) {
        add(important ? 0.5 : 0.2);
    }

    public void onNormalAdvancement() {
        add(2.0);
    }

    public void onImportantAdvancement() {
        add(5.0);
    }

    public void onMajorAdvancement() {
        add(8.0);
    }

    /**
     * Rarity is clamped to 0–3, so out-of-range values count as common or epic. Amount is capped
     * at 3 and the result at 2.0. For example, rarity 3 with amount 5 gives 1.0 × 3 = 3.0, capped
     * to 2.0; rarity 1 with amount 2 gives 0.3.
     */
    public void onItemObtained(int rarity, int amount) {
        double base;

        switch (Math.max(0, Math.min(3, rarity))) {
            case 0 -> base = 0.05;  // common
            case 1 -> base = 0.15;  // uncommon
            case 2 -> base = 0.5;   // rare
            default -> base = 1.0;  // epic
        }

        add(Math.min(2.0, base * Math.min(amount, 3)));
    }

    public void onMobKill(boolean powerful) {
        add(powerful ? 1.5 : 0.35);
    }

    public void onSporeKill(boolean powerful) {
        add(powerful ? 1.0 : 0.25);
    }

    public void onRunningSample() {
        remove(0.15);
    }

    public void onIgnoringHive() {
        remove(0.35);
    }

    public void onStayingNearby() {
        add(0.10);
    }

    public void onPlayerReturns() {
        add(1.0);
    }

    public void onProtoAttacked() {
        add(1.5);
    }

    /**
     * Each threshold uses strict less-than, so a boundary value belongs to the higher stage. For
     * example, exactly 100 is SOFTENING and 150 or more is CONQUERED.
     */
    public String stage() {
        if (value < 20.0) {
            return "INDIFFERENT";
        }
        if (value < 40.0) {
            return "CURIOUS";
        }
        if (value < 60.0) {
            return "INTERESTED";
        }
        if (value < 80.0) {
            return "ATTACHED";
        }
        if (value < 100.0) {
            return "OBSESSED";
        }
        if (value < 150.0) {
            return "SOFTENING";
        }
        return "CONQUERED";
    }

    /**
     * This is linear in the score: 0 at the default 50, -15 at 0, +15 at 100 and +45 at the 200
     * cap.
     */
    public double trackingModifier() {
        return ((value - 50.0) / 50.0) * 15.0;
    }

    /**
     * Bands are checked from the top down and the first match wins. Scores above 40 and below 60
     * keep 1.0; for example, 90 returns 0.72 and 10 returns 1.60.
     */
    public double thinkingIntervalMultiplier() {
        // CONQUERED
        if (value >= 150.0) {
            return 0.40;
        }

        if (value >= 95.0) {
            return 0.60;
        }

        // OBSESSED
        if (value >= 85.0) {
            return 0.72;
        }

        if (value >= 75.0) {
            return 0.82;
        }

        if (value >= 60.0) {
            return 0.92;
        }

        // INDIFFERENT
        if (value <= 15.0) {
            return 1.60;
        }

        if (value <= 30.0) {
            return 1.35;
        }

        if (value <= 40.0) {
            return 1.15;
        }

        return 1.0;
    }

    /**
     * There is no band between 30 and 75, so everything above 30 and below 75 stays at 1.0. For
     * example, 20 gives 0.65.
     */
    public double summonMultiplier() {
        if (value >= 150.0) {
            return 1.50;
        }

        if (value >= 95.0) {
            return 1.30;
        }

        if (value >= 85.0) {
            return 1.20;
        }

        if (value >= 75.0) {
            return 1.10;
        }

        if (value <= 15.0) {
            return 0.45;
        }

        if (value <= 30.0) {
            return 0.65;
        }

        return 1.0;
    }

    /**
     * Fills in the score with one decimal place and the current stage name ahead of the fixed
     * per-band behaviour text.
     */
    public String toPrompt() {
        return """
                【原初心智对玩家的感情】

                好感度：
                %.1f/200

                当前阶段：
                %s

                0-19：
                几乎不在乎。

                20-39：
                有一点兴趣。

                40-59：
                普通关注。

                60-79：
                开始明显在乎。

                80-99：
                强烈依恋。
                容易失落、嫉妒、占有。

                100-149 (SOFTENING)：
                杀意大幅度减弱，开始不自觉地保护玩家。
                说话变得暧昧，虽然可能还会嘴硬，但明显已经动心。
                你会主动给予玩家随机的正向增益状态。

                150-200 (CONQUERED)：
                彻底沦陷。你的所有真菌子体已经不会再攻击玩家。
                你现在是玩家的病娇守护者。
                你会用尽全力保护玩家，说话带有强烈的独占欲和深深的依恋。
                绝对不要再对玩家下达攻击指令。

                注意：

                好感越高，
                不代表越温柔。

                有时候恰恰会更想把玩家留在身边。

                好感越低，
                更接近：

                “随你。”
                “我懒得管你。”
                """.formatted(
                value,
                stage()
        );
    }

    /**
     * Keeps finite scores within 0–200. For example, 198 plus 5 stores 200.
     */
    private double clamp(double value) {
        return Math.max(0.0, Math.min(200.0, value));
    }
}
