/*
 * Stores world-wide state for one tracked proto entity with limited lives, plus a global infection
 * point pool, a hibernation tick and per-player affection and nutrient values, as Minecraft
 * SavedData. get fetches or creates the instance from the level's data storage, load rebuilds it
 * from NBT and repairs the life counters, and save writes it back. Setters call setDirty so the
 * storage knows to write the data again. The proto lifecycle runs registerInitialProto, then
 * onProtoDeath, then isRespawnReady polled against game time, then registerRespawnedProto.
 */
package com.sx.sporeaimod;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.saveddata.SavedData;

public final class HiveWorldData extends SavedData {
    public static final String DATA_NAME = "spore_ai_hive";

    public static final int MAX_LIVES = 3;

    private int remainingLives = MAX_LIVES;
    private int deathCount = 0;
    private String protoUuid = "";
    /**
     * A value of -1 means no respawn is scheduled; isRespawnReady requires a non-negative tick.
     */
    private long respawnAt = -1L;
    private boolean permanentlyDead = false;
    private boolean initialProtoSpawned = false;
    /**
     * -1 is a sentinel meaning the pool has not yet been seeded from config; see
     * getGlobalInfectionPoints.
     */
    private int globalInfectionPoints = -1;
    private long hibernationUntil = 0;
    private final Map<UUID, Double> playerAffections = new HashMap<>();
    private final Map<UUID, Integer> playerNutrients = new HashMap<>();


    public static HiveWorldData load(CompoundTag tag, HolderLookup.Provider lookupProvider) {
        HiveWorldData data = new HiveWorldData();
        if (tag.contains("RemainingLives")) {
            // Clamping keeps the stored lives within 0..MAX_LIVES even if the tag holds an
            // out-of-range value.
            data.remainingLives = clamp(tag.getInt("RemainingLives"), 0, MAX_LIVES);
        }
        if (tag.contains("DeathCount")) {
            data.deathCount = clamp(tag.getInt("DeathCount"), 0, MAX_LIVES);
        }
        data.protoUuid = tag.getString("ProtoUUID");
        data.respawnAt = tag.getLong("RespawnAt");
        data.permanentlyDead = tag.getBoolean("PermanentlyDead");
        data.initialProtoSpawned = tag.getBoolean("InitialProtoSpawned");
        if (tag.contains("GlobalInfectionPoints")) {
            data.globalInfectionPoints = tag.getInt("GlobalInfectionPoints");
        }
        if (tag.contains("HibernationUntil")) {
            data.hibernationUntil = tag.getLong("HibernationUntil");
        }
        // The key spelling must match the one written in save; renaming it on one side only would
        // drop every stored player entry on load.
        if (tag.contains("PlayerAffractions", Tag.TAG_LIST)) {
            ListTag list = tag.getList("PlayerAffractions", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                // Entries without a PlayerUUID are skipped, and an entry may carry affection,
                // nutrients, or both.
                if (entry.hasUUID("PlayerUUID")) {
                    if (entry.contains("Affection")) {
                        data.playerAffections.put(entry.getUUID("PlayerUUID"), entry.getDouble("Affection"));
                    }
                    if (entry.contains("PlayerNutrients")) {
                        data.playerNutrients.put(entry.getUUID("PlayerUUID"), entry.getInt("PlayerNutrients"));
                    }
                }
            }
        }

        // Repairs a zero life count from the death count: RemainingLives 0 with DeathCount 1
        // becomes 2 lives.
        if (data.remainingLives <= 0 && data.deathCount < MAX_LIVES) {
            data.remainingLives = MAX_LIVES - data.deathCount;
        }
        // Reached only when deathCount is MAX_LIVES, so the proto is marked permanently dead with
        // no respawn pending.
        if (data.remainingLives <= 0) {
            data.permanentlyDead = true;
            data.respawnAt = -1L;
        }
        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookupProvider) {
        tag.putInt("RemainingLives", remainingLives);
        tag.putInt("DeathCount", deathCount);
        tag.putString("ProtoUUID", protoUuid);
        tag.putLong("RespawnAt", respawnAt);
        tag.putBoolean("PermanentlyDead", permanentlyDead);
        tag.putBoolean("InitialProtoSpawned", initialProtoSpawned);
        tag.putInt("GlobalInfectionPoints", globalInfectionPoints);
        tag.putLong("HibernationUntil", hibernationUntil);
        ListTag list = new ListTag();
        // Uses the union of both key sets so a player with only one of the two values still gets
        // an entry.
        Set<UUID> players = new HashSet<>(playerAffections.keySet());
        players.addAll(playerNutrients.keySet());
        for (UUID player : players) {
            CompoundTag entryTag = new CompoundTag();
            entryTag.putUUID("PlayerUUID", player);
            if (playerAffections.containsKey(player)) {
                entryTag.putDouble("Affection", playerAffections.get(player));
            }
            // Nutrients are written as 0 when absent, so after a reload the player has an explicit
            // 0 entry; affection is omitted instead, leaving the caller's default in force.
            entryTag.putInt("PlayerNutrients", playerNutrients.getOrDefault(player, 0));
            list.add(entryTag);
        }
        tag.put("PlayerAffractions", list);
        return tag;
    }

    /**
     * computeIfAbsent builds an empty instance when nothing is stored under DATA_NAME and
     * otherwise calls load.
     */
    public static HiveWorldData get(ServerLevel overworld) {
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(HiveWorldData::new, HiveWorldData::load),
                DATA_NAME);
    }

    public int getGlobalInfectionPoints() {
        // Seeds the pool from config on first read without calling setDirty; the seeded value is
        // written whenever the data is next saved.
        if (globalInfectionPoints == -1) {
            globalInfectionPoints = HiveConfig.INITIAL_INFECTION_POINTS.get();
        }
        return globalInfectionPoints;
    }

    public long getHibernationUntil() {
        return hibernationUntil;
    }

    public void setHibernationUntil(long tick) {
        this.hibernationUntil = tick;
        setDirty();
    }

    public void setGlobalInfectionPoints(int points) {
        this.globalInfectionPoints = points;
        setDirty();
    }
    
    // --- 宿主专属营养值管理 ---
    public int getPlayerPoints(UUID playerId) {
        return playerNutrients.getOrDefault(playerId, 0);
    }

    public void setPlayerPoints(UUID playerId, int points) {
        playerNutrients.put(playerId, points);
        setDirty();
    }

    public void addPlayerPoints(UUID playerId, int amount) {
        // Read-modify-write with no bounds, so a negative amount subtracts and the result can go
        // below zero.
        setPlayerPoints(playerId, getPlayerPoints(playerId) + amount);
    }

    /**
     * Unknown players get the caller-supplied default rather than a fixed value.
     */
    public double getStoredAffection(UUID playerId, double defaultAffection) {
        return playerAffections.getOrDefault(playerId, defaultAffection);
    }

    public void setStoredAffection(UUID playerId, double affection) {
        playerAffections.put(playerId, affection);
        setDirty();
    }

    public int getRemainingLives() {
        return remainingLives;
    }

    public int getDeathCount() {
        return deathCount;
    }

    public boolean isPermanentlyDead() {
        return permanentlyDead;
    }

    public boolean canRespawn() {
        return !permanentlyDead && remainingLives > 0;
    }

    public boolean isRespawnReady(long gameTime) {
        // Example: a death at tick 1000 sets respawnAt to 1300, so this turns true once gameTime
        // reaches 1300.
        return canRespawn() && respawnAt >= 0 && gameTime >= respawnAt;
    }

    public boolean hasSpawnedInitialProto() {
        return initialProtoSpawned;
    }

    /**
     * A null entity is ignored without marking the data dirty.
     */
    public void registerInitialProto(Entity entity) {
        if (entity == null) {
            return;
        }
        protoUuid = entity.getUUID().toString();
        respawnAt = -1L;
        // Only the initial registration sets this flag; registerRespawnedProto leaves it
        // unchanged.
        initialProtoSpawned = true;
        setDirty();
    }

    public void registerRespawnedProto(Entity entity) {
        if (entity == null) {
            return;
        }
        protoUuid = entity.getUUID().toString();
        respawnAt = -1L;
        setDirty();
    }

    public boolean isTrackedProto(Entity entity) {
        // Matches by UUID string; a blank protoUuid means no entity is tracked, so nothing
        // matches.
        return entity != null && !protoUuid.isBlank() && protoUuid.equals(entity.getUUID().toString());
    }

    public void clearProto() {
        protoUuid = "";
        setDirty();
    }

    public void onProtoDeath(long gameTime) {
        // The early return makes further death calls no-ops once the last life is gone.
        if (permanentlyDead || remainingLives <= 0) {
            return;
        }
        // Example: with 3 lives, a death at tick 1000 leaves 2 lives and 1 death and schedules the
        // respawn for tick 1300.
        remainingLives = Math.max(0, remainingLives - 1);
        deathCount++;
        protoUuid = "";
        if (remainingLives > 0) {
            respawnAt = gameTime + 300L;
        } else {
            respawnAt = -1L;
            permanentlyDead = true;
        }
        setDirty();
    }

    public String getLifeStatus() {
        if (permanentlyDead) {
            return "原初心智剩余生命：0/3\n已经用尽全部三条生命。";
        }
        // Builds a two-line status text showing the remaining lives and the death count.
        return "原初心智剩余生命：" + remainingLives + "/3\n已死亡：" + deathCount + "次";
    }

    public String deathPrompt() {
        // A death count of 0 also gets the first-death text, and any count above 2 gets the final
        // text.
        if (deathCount <= 1) {
            return "这是你第一次失去Proto身体。\n你还有生命，不是终局。\n你可以嘴硬、嘲讽，也可以留下意味深长的话。\n";
        }
        if (deathCount == 2) {
            return "这是你第二次失去Proto身体。\n只剩最后一条命。\n你可以明显变得更认真、更不甘、更害怕。\n可以告诉玩家你还会回来。\n";
        }
        return "这是第三次、最后一次失去Proto身体。\n你已经没有自动复活机会。\n这是终局。\n最后的话应该有余韵。\n";
    }

    /**
     * Bounds value to the inclusive range min..max: clamp(5, 0, 3) gives 3.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
