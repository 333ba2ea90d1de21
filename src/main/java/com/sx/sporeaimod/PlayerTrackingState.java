/*
 * Estimates how sure the hive is of one player's location, as a confidence score from 25 to 96,
 * and builds a prompt text from it. Periodic calls to sample read the player's status effects,
 * classify movement from displacement since the previous sample, and then call recalculate.
 * recalculate rebuilds the base confidence from accumulated signals minus penalties. Chat and
 * advancement events pull the known position to the player, while onHiveSpeech starts an
 * unanswered-speech penalty that only chat clears. getConfidence adds an optional affection
 * offset, and the tier, error radius, estimated position and prompt are all derived from it.
 */
package com.sx.sporeaimod;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.phys.Vec3;

/**
 * 把玩家的移动、沟通、进展和真菌状态折算为母巢对玩家位置的可信度。
 */
public final class PlayerTrackingState {
    /**
     * Case-insensitive and found anywhere in the message: x, an optional colon or equals sign,
     * then a signed decimal, followed lazily by y and z. For example, "x: 100 y=64 z -20" yields
     * 100, 64, -20.
     */
    private static final Pattern COORDINATE_PATTERN = Pattern.compile("(?i)x\\s*[:=]?\\s*(-?\\d+(?:\\.\\d+)?).*?y\\s*[:=]?\\s*(-?\\d+(?:\\.\\d+)?).*?z\\s*[:=]?\\s*(-?\\d+(?:\\.\\d+)?)");

    /**
     * Floor for every clamp, and the level an explicit coordinate leak fades down to.
     */
    private static final double MIN_CONFIDENCE = 25.0;
    private static final double INITIAL_CONFIDENCE = 38.0;
    private static final double CHAT_BASE_GAIN = 14.0;
    private static final double EXPLICIT_LOCATION_CONFIDENCE = 96.0;
    private static final double MAX_ADVANCEMENT_SIGNAL = 20.0;

    public enum MovementState {
        UNKNOWN,
        STATIONARY,
        WALKING,
        RUNNING,
        FLYING
    }

    private Vec3 hiveOrigin;
    private Vec3 lastKnownPosition;
    private Vec3 previousSamplePosition;
    private Vec3 velocity = Vec3.ZERO;

    /**
     * Kept within 25..96 by clampBase, and rebuilt from scratch by each recalculate.
     */
    private double baseConfidence = INITIAL_CONFIDENCE;
    private double affection = 50.0;

    private int communicationCount = 0;
    /**
     * Capped at 58, and multiplied by 0.999 on every recalculate.
     */
    private double communicationSignal = 0.0;
    private double advancementSignal = 0.0;
    private double sporeEffectSignal = 0.0;

    /**
     * Timestamps use -1 to mean the event has never happened.
     */
    private long lastAdvancementTime = -1L;
    private long lastCommunicationTime = -1L;
    private long lastExplicitLocationTime = -1L;
    private long lastHiveSpeechTime = -1L;
    private long lastSampleGameTime = -1L;
    private long stationarySince = -1L;
    /**
     * Starts true, so there is no ignoring penalty until the hive has spoken.
     */
    private boolean respondedToHive = true;

    private MovementState movementState = MovementState.UNKNOWN;

    public void initializeOrigin(Vec3 origin) {
        // The first non-null origin wins, and later calls leave it unchanged.
        if (this.hiveOrigin == null && origin != null) {
            this.hiveOrigin = origin;
        }
    }

    public void updateAffection(HiveAffection hiveAffection) {
        // A null source falls back to the neutral 50, which gives zero offset in getConfidence.
        this.affection = hiveAffection == null ? 50.0 : hiveAffection.get();
    }

    public void sample(ServerPlayer player, long gameTime, Vec3 fallbackOrigin) {
        initializeOrigin(fallbackOrigin);

        Vec3 current = player.position();

        // 读取真菌类状态，只作为“暴露线索”，不直接触发行动。
        double newSporeSignal = 0.0;
        // The spore signal is recomputed from the current effects on each sample, not accumulated.
        // Each matching effect adds 6 × (amplifier + 1), so amplifier 0 gives 6 and amplifier 2
        // gives 18, with the total capped at 35.
        for (MobEffectInstance effect : player.getActiveEffects()) {
            Holder<MobEffect> holder = effect.getEffect();
            ResourceLocation key = BuiltInRegistries.MOB_EFFECT.getKey(holder.value());
            if (key == null) continue;

            String path = key.getPath().toLowerCase(Locale.ROOT);
            String namespace = key.getNamespace().toLowerCase(Locale.ROOT);
            if (namespace.equals("spore")
                || path.contains("mycelium")
                || path.contains("marker")
                || path.contains("uneasy")
                || path.contains("madness")
                || path.contains("gaze")
                || path.contains("infection")) {
                newSporeSignal += 6.0 * (effect.getAmplifier() + 1);
            }
        }
        this.sporeEffectSignal = Math.min(35.0, newSporeSignal);

        // On the first sample, positions and the stationary start are seeded and velocity stays
        // zero, because there is no earlier point to compare with.
        if (lastSampleGameTime < 0L) {
            lastSampleGameTime = gameTime;
            previousSamplePosition = current;
            lastKnownPosition = current;
            stationarySince = gameTime;
            recalculate(gameTime);
            return;
        }

        // Clamped to at least one tick so that samples taken in the same tick never divide by
        // zero. For example, 4 blocks over 20 ticks is 0.2 (RUNNING), while 1 block over 20 ticks
        // is 0.05 (WALKING).
        long elapsed = Math.max(1L, gameTime - lastSampleGameTime);
        Vec3 delta = current.subtract(previousSamplePosition);
        double blocksPerTick = delta.length() / elapsed;
        this.velocity = delta.scale(1.0 / elapsed);
        previousSamplePosition = current;
        lastSampleGameTime = gameTime;

        // Elytra or ability flight is checked first, so it counts as FLYING at any speed.
        if (player.isFallFlying() || player.getAbilities().flying) {
            movementState = MovementState.FLYING;
        } else if (blocksPerTick >= 0.20) {
            movementState = MovementState.RUNNING;
        } else if (blocksPerTick >= 0.045) {
            movementState = MovementState.WALKING;
        } else {
            movementState = MovementState.STATIONARY;
        }

        // The known position only follows the player while stationary. Moving players keep an
        // older position, which getEstimatedPosition extrapolates with velocity. stationarySince
        // is kept if already set so that the idle time keeps accumulating.
        if (movementState == MovementState.STATIONARY) {
            if (stationarySince < 0L) stationarySince = gameTime;
            lastKnownPosition = current;
        } else {
            stationarySince = -1L;
        }

        recalculate(gameTime);
    }

    public boolean onPlayerChat(ServerPlayer player, String message, long gameTime) {
        if (message == null || message.isBlank()) return false;

        // Each message adds less: the first adds 14 / 1.12 ≈ 12.5, and the tenth adds 14 / 2.2 ≈
        // 6.4.
        communicationCount++;
        lastCommunicationTime = gameTime;
        lastKnownPosition = player.position();
        previousSamplePosition = player.position();
        respondedToHive = true;

        communicationSignal = Math.min(
            58.0,
            communicationSignal + CHAT_BASE_GAIN / (1.0 + communicationCount * 0.12)
        );

        boolean exposedLocation = parseCoordinates(message, gameTime);
        // With parsed coordinates, confidence is pinned at 96 and recalculate is skipped. The next
        // recalculate keeps a fading floor from lastExplicitLocationTime.
        if (exposedLocation) {
            baseConfidence = Math.max(baseConfidence, EXPLICIT_LOCATION_CONFIDENCE);
        } else {
            recalculate(gameTime);
        }

        return exposedLocation;
    }

    private boolean parseCoordinates(String message, long gameTime) {
        Matcher matcher = COORDINATE_PATTERN.matcher(message);
        // When nothing matches, or parsing throws before any field is assigned, state is left
        // unchanged.
        if (!matcher.find()) return false;

        try {
            double x = Double.parseDouble(matcher.group(1));
            double y = Double.parseDouble(matcher.group(2));
            double z = Double.parseDouble(matcher.group(3));
            lastKnownPosition = new Vec3(x, y, z);
            previousSamplePosition = lastKnownPosition;
            lastExplicitLocationTime = gameTime;
            baseConfidence = EXPLICIT_LOCATION_CONFIDENCE;
            clampBase();
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    public void onAdvancement(ServerPlayer player, int power, long gameTime) {
        lastKnownPosition = player.position();
        previousSamplePosition = player.position();
        lastAdvancementTime = gameTime;

        // The gain is power × 1.7 clamped to 4..20: power 1 gives 4, 5 gives 8.5, and 20 gives 20.
        // The direct bump to baseConfidence lasts only until the next recalculate rebuilds it from
        // advancementSignal.
        double gain = Math.min(MAX_ADVANCEMENT_SIGNAL, Math.max(4.0, power * 1.7));
        advancementSignal = Math.min(35.0, advancementSignal + gain);
        baseConfidence += gain;
        clampBase();
    }

    public void onHiveSpeech(long gameTime) {
        lastHiveSpeechTime = gameTime;
        // Only onPlayerChat sets this back to true.
        respondedToHive = false;
    }

    public double getConfidence() {
        double confidence = baseConfidence;
        if (HiveConfig.AFFECTION_AFFECTS_TRACKING.get()) {
            // Affection 100 adds 15 and affection 0 subtracts 15, before the result is clamped to
            // 25..96.
            confidence += ((affection - 50.0) / 50.0) * 15.0;
        }
        return Math.max(MIN_CONFIDENCE, Math.min(96.0, confidence));
    }

    public String getTrackingTier() {
        double confidence = getConfidence();
        if (confidence >= 90.0) return "LOCKED";
        if (confidence >= 75.0) return "VERY_LIKELY";
        if (confidence >= 60.0) return "LIKELY";
        if (confidence >= 40.0) return "ROUGH";
        return "WEAK";
    }

    /**
     * 这里不是实时GPS。
     * 高可信度时给出接近真值的位置；低可信度时只给带误差的估计，并沿玩家最后速度轻微外推。
     */
    public Vec3 getEstimatedPosition(long gameTime) {
        if (lastKnownPosition == null) {
            // Before any sample or event, the hive origin is returned, or zero when there is none.
            return hiveOrigin != null ? hiveOrigin : Vec3.ZERO;
        }
        // At 80 or above the stored point is returned as is. Below that, velocity in blocks per
        // tick is projected ahead by 0.12 of the ticks since the last sample, capped at 10. For
        // example, 50 ticks gives a projection of 6 ticks.
        if (getConfidence() >= 80.0) return lastKnownPosition;

        long age = lastSampleGameTime < 0L ? 0L : Math.max(0L, gameTime - lastSampleGameTime);
        double predictionTicks = Math.min(10.0, age * 0.12);
        return lastKnownPosition.add(velocity.scale(predictionTicks));
    }

    public double getUncertaintyRadius() {
        double confidence = getConfidence();
        // These thresholds differ from the tier thresholds: 45 and 30 are extra steps.
        if (confidence >= 90.0) return 4.0;
        if (confidence >= 75.0) return 8.0;
        if (confidence >= 60.0) return 14.0;
        if (confidence >= 45.0) return 22.0;
        if (confidence >= 30.0) return 32.0;
        return 42.0;
    }

    public double getBaseConfidence() { return baseConfidence; }
    public double getAffection() { return affection; }
    public Vec3 getLastKnownPosition() { return lastKnownPosition; }
    public MovementState getMovementState() { return movementState; }
    public int getCommunicationCount() { return communicationCount; }
    public boolean hasExplicitLocation() { return lastExplicitLocationTime >= 0L; }

    public long getStationarySeconds(long gameTime) {
        if (stationarySince < 0L) return 0L;
        // Integer division by 20 ticks per second.
        return Math.max(0L, (gameTime - stationarySince) / 20L);
    }

    public boolean isIgnoringHive(long gameTime) {
        // True only after more than 300 ticks (15 s) of unanswered hive speech.
        return lastHiveSpeechTime >= 0L && !respondedToHive && gameTime - lastHiveSpeechTime > 300L;
    }

    private void recalculate(long gameTime) {
        // Starts from the 25 floor each time, so the result depends only on the current signals
        // and penalties.
        double confidence = 25.0;
        confidence += communicationSignal;
        confidence += advancementSignal;
        confidence += sporeEffectSignal;

        long stationary = getStationarySeconds(gameTime);
        if (stationary > 0L) {
            // Adds one point per 8 seconds still, capped at 22: 80 s gives 10, and 176 s or more
            // gives 22.
            confidence += Math.min(22.0, stationary / 8.0);
        }

        // 明确透露过的坐标随时间淡去，而不是在下一次采样时作废。
        if (lastExplicitLocationTime >= 0L) {
            double faded = Math.min(1.0, (gameTime - lastExplicitLocationTime) / 12000.0);
            // Lowers a floor linearly from 96 to 25 over 12000 ticks. For example, after 6000
            // ticks the floor is 60.5. The penalties below still apply after it.
            confidence = Math.max(confidence, EXPLICIT_LOCATION_CONFIDENCE - faded * (EXPLICIT_LOCATION_CONFIDENCE - MIN_CONFIDENCE));
        }

        double distance = distanceFromOrigin();
        if (distance > 128.0) {
            // Beyond 128 blocks, one point is lost per 35 blocks, up to 22. At 478 blocks the loss
            // is 10.
            confidence -= Math.min(22.0, (distance - 128.0) / 35.0);
        }

        if (movementState == MovementState.RUNNING) confidence -= 6.0;
        else if (movementState == MovementState.FLYING) confidence -= 9.0;
        else if (movementState == MovementState.WALKING) confidence -= 2.0;

        if (lastHiveSpeechTime >= 0L && !respondedToHive) {
            // Idle seconds divided by 10, capped at 15. For example, 100 s of silence costs 10.
            long idle = (gameTime - lastHiveSpeechTime) / 20L;
            confidence -= Math.min(15.0, idle / 10.0);
        }

        // 进展带来的优势随时间衰减。
        if (lastAdvancementTime >= 0L) {
            long age = gameTime - lastAdvancementTime;
            double decay = Math.min(1.0, age / 12000.0);
            // advancementSignal itself never shrinks. Up to 45% of it is subtracted once 12000
            // ticks have passed.
            confidence -= advancementSignal * decay * 0.45;
        }

        // The decay is applied per call, so its real-time rate depends on how often sample and
        // chat run.
        communicationSignal *= 0.999;

        baseConfidence = confidence;
        clampBase();
    }

    public String toPrompt(long gameTime) {
        return trackingTacticalPrompt(gameTime);
    }

    public String trackingTacticalPrompt(long gameTime) {
        Vec3 pos = getEstimatedPosition(gameTime);
        // Locale.ROOT keeps decimal points as dots whatever the server's locale is.
        return String.format(Locale.ROOT,
            "【玩家定位】\n\n" +
            "定位等级：%s\n" +
            "置信度：%.0f/100\n\n" +
            "推测坐标：\n" +
            "X %.1f\n" +
            "Y %.1f\n" +
            "Z %.1f\n\n" +
            "预计误差：±%.1f格\n" +
            "距离初始蜂巢：%.1f格\n" +
            "玩家运动：%s\n" +
            "主动交流：%d次\n" +
            "连续停留：%d秒\n" +
            "明确透露过坐标：%s\n" +
            "真菌共鸣状态（感染/凝视/疯狂等）：+%.1f强度\n\n" +
            "战术含义：\nLOCKED = 可以精准投放到玩家附近。\nVERY_LIKELY = 可以较准确伏击。\nLIKELY = 可以在附近搜索。\nROUGH = 只能进行大范围搜索或封锁。\nWEAK = 不要假装知道玩家准确位置。\n\n这不是实时GPS。\n",
            getTrackingTier(), getConfidence(), pos.x, pos.y, pos.z,
            getUncertaintyRadius(), distanceFromOrigin(), movementState.name(),
            communicationCount, getStationarySeconds(gameTime),
            hasExplicitLocation() ? "是" : "否", sporeEffectSignal
        );
    }

    private double distanceFromOrigin() {
        // Returns zero while either point is unknown, so no distance penalty applies.
        if (hiveOrigin == null || lastKnownPosition == null) return 0.0;
        return hiveOrigin.distanceTo(lastKnownPosition);
    }

    private void clampBase() {
        baseConfidence = Math.max(MIN_CONFIDENCE, Math.min(96.0, baseConfidence));
    }
}
