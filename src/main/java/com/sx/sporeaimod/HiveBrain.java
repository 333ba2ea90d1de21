/*
 * A single shared instance tracks the hive's global infection points and the hive level derived
 * from them, and keeps one proto mob alive near the overworld spawn. It also turns requested
 * actions into mob teleports or summons. initialize loads points and the hibernation timestamp
 * from HiveWorldData and stores the server, and every later point change is written back through
 * that stored server. executeAction picks a tier and a unit count from the tracking confidence,
 * then spawnUnits or spawnUnitsAtTarget first move idle matching mobs near the hive origin and pay
 * through tryDeductCombinedPoints only for new summons. state builds a BrainState snapshot around
 * the world spawn.
 */
package com.sx.sporeaimod;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class HiveBrain {

    public static final HiveBrain INSTANCE = new HiveBrain();
    public static final String PROTO_ID = "spore:proto";

    /**
     * Half-width in blocks of the cube that findProto and state search, so the box is 600 blocks
     * across, centred on the given block.
     */
    public static final double PROTO_SEARCH_RADIUS = 300.0D;
    /**
     * Minimum number of game ticks between proto searches in ensureProto.
     */
    private static final long PROTO_CHECK_INTERVAL = 200L;

    private HiveBrain() {}

    private boolean initialized = false;
    /**
     * A value of -1 means no check has run yet, so the next ensureProto call searches at once
     * instead of waiting out the interval.
     */
    private long lastProtoCheckTick = -1L;

    /**
     * Can drop below zero through overdraft, down to the negative of MAX_OVERDRAFT_POINTS.
     */
    private int infectionPoints = 0;
    private int hiveLevel = 0;

    // 世界级休眠时间戳：初始化时从世界数据读取
    public long hibernationUntil = 0L;

    // 保存当前 server 引用，用于点数变更后即时持久化
    private MinecraftServer currentServer = null;

    // 灾变冷却结束时间：在此之前非协助者的召唤被阻止
    public long calamityCooldownUntil = 0L;

    /**
     * Resets the per-session check tick and calamity cooldown, then reloads persisted values.
     * Point changes made before this runs are not saved, because currentServer is still null until
     * here.
     */
    public void initialize(MinecraftServer server) {
        this.initialized = true;
        this.currentServer = server;
        this.lastProtoCheckTick = -1L;
        this.calamityCooldownUntil = 0L;
        HiveWorldData data = HiveWorldData.get(server.overworld());
        this.infectionPoints = data.getGlobalInfectionPoints();
        this.hibernationUntil = data.getHibernationUntil();
        // The level is not stored, so it has to be recomputed from the loaded points.
        updateHiveLevel();
        ensureProto(server);
    }

    /**
     * Searches for an existing proto at most once per interval. An untracked proto that is found
     * gets registered. Otherwise one is summoned, but only for the first spawn or once a respawn
     * is due after a death.
     */
    public void ensureProto(MinecraftServer server) {
        if (server == null || !HiveConfig.AUTO_CREATE_PROTO.get()) return;

        ServerLevel overworld = server.overworld();
        if (overworld == null) return;

        HiveWorldData data = HiveWorldData.get(overworld);
        
        // 状态检查：若永久死亡则不再尝试生成
        if (data.isPermanentlyDead()) return;

        long now = overworld.getGameTime();

        // 游戏时间倒退时重置检查节拍与灾变冷却
        if (lastProtoCheckTick >= 0L && now < lastProtoCheckTick) {
            // Going back to -1 lets the throttle below pass, so the search runs on this same call.
            lastProtoCheckTick = -1L;
            calamityCooldownUntil = 0L;
        }

        // Example: last check at tick 1000 and now at 1150 gives 150 < 200, so the call returns;
        // at tick 1200 it continues. The tick is stored before the search, so a failed summon
        // waits a full interval before trying again.
        if (lastProtoCheckTick >= 0L && now - lastProtoCheckTick < PROTO_CHECK_INTERVAL) return;
        lastProtoCheckTick = now;

        BlockPos spawn = overworld.getSharedSpawnPos();
        Mob existing = findProto(overworld, spawn);
        if (existing != null) {
            // 找到已存在但未被追踪的 proto 时补录
            if (!data.isTrackedProto(existing)) {
                // 若从未死亡过，就把它当成初始 proto 记录；
                // 否则，若重生冷却已过，判为复苏
                if (data.getDeathCount() == 0) {
                    data.registerInitialProto(existing);
                } else if (data.isRespawnReady(now)) {
                    data.registerRespawnedProto(existing);
                }
            }
            // Returning whenever a proto is within range means no second one is summoned there.
            return;
        }

        boolean firstTime = !data.hasSpawnedInitialProto();
        boolean respawnTime = data.getDeathCount() > 0 && data.isRespawnReady(now);

        // When neither case applies (the initial proto was spawned and no respawn is due), nothing
        // is done.
        if (!firstTime && !respawnTime) return;

        // Null means no safe column was found within 16 blocks of spawn, and the attempt is
        // repeated only after the next interval passes.
        BlockPos safeSpawn = findSafeSpawnPosition(overworld, spawn);
        if (safeSpawn == null) return;

        String command = String.format(Locale.ROOT, "summon %s %d %d %d",
                PROTO_ID, safeSpawn.getX(), safeSpawn.getY(), safeSpawn.getZ());

        try {
            CommandSourceStack source = server.createCommandSourceStack()
                    .withLevel(overworld)
                    .withPosition(Vec3.atCenterOf(safeSpawn))
                    .withSuppressedOutput();
            // The entity is created through the summon command, so its position travels as integer
            // text in the command string.
            server.getCommands().performPrefixedCommand(source, command);

            // Registration is queued as a later server task that searches again around safeSpawn.
            // The death count is read at that moment to choose between initial and respawned
            // registration.
            server.execute(() -> {
                Mob newProto = findProto(overworld, safeSpawn);
                if (newProto != null) {
                    if (data.getDeathCount() == 0) {
                        data.registerInitialProto(newProto);
                    } else {
                        data.registerRespawnedProto(newProto);
                    }
                    System.out.println("[Spore AI] 原初心智Proto已建立/重建。");
                }
            });
        } catch (Exception e) {
            // Only errors thrown while building or running the command land here. The queued
            // registration task runs outside this try.
            System.err.println("[Spore AI] Proto生成失败：" + e.getMessage());
        }
    }

    /**
     * Checks the column at spawn first, then square rings of radius 1 to 16, and returns the first
     * safe hit. Each ring loop covers its whole square, so inner columns are checked again; radius
     * 16 alone tests 33 × 33 = 1089 columns.
     */
    private BlockPos findSafeSpawnPosition(ServerLevel level, BlockPos spawn) {
        int x = spawn.getX();
        int z = spawn.getZ();

        // The heightmap gives the first Y above the surface, with leaves ignored, so the candidate
        // is the air block standing on top of the ground.
        int topY = level.getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                x,
                z
        );

        BlockPos candidate = new BlockPos(x, topY, z);
        if (isSafeSpawnPosition(level, candidate)) {
            return candidate;
        }

        for (int radius = 1; radius <= 16; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    int checkX = x + dx;
                    int checkZ = z + dz;

                    int checkTopY = level.getHeight(
                            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            checkX,
                            checkZ
                    );

                    BlockPos test = new BlockPos(checkX, checkTopY, checkZ);
                    if (isSafeSpawnPosition(level, test)) {
                        return test;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Requires two empty blocks for the mob's body and a non-empty block underneath to stand on.
     */
    private boolean isSafeSpawnPosition(ServerLevel level, BlockPos pos) {
        if (!level.isEmptyBlock(pos)) return false;
        if (!level.isEmptyBlock(pos.above())) return false;
        return !level.isEmptyBlock(pos.below());
    }

    /**
     * Matches the full registry id string against PROTO_ID and returns the first match in list
     * order, or null if there is none.
     */
    public Mob findProto(ServerLevel level, BlockPos center) {
        AABB area = new AABB(center).inflate(PROTO_SEARCH_RADIUS);

        List<Mob> result = level.getEntitiesOfClass(
                Mob.class,
                area,
                mob -> {
                    ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
                    return id != null && PROTO_ID.equals(id.toString());
                }
        );

        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Returns the proto's position when one is found, otherwise the centre of the spawn block, and
     * Vec3.ZERO for a null player. The spawn helpers use it as the centre of their idle-unit
     * search.
     */
    public Vec3 getHiveOrigin(ServerPlayer player) {
        if (player == null) return Vec3.ZERO;

        ServerLevel level = player.serverLevel();
        BlockPos spawn = level.getSharedSpawnPos();
        Mob proto = findProto(level, spawn);

        return proto != null ? proto.position() : Vec3.atCenterOf(spawn);
    }

    public void observe(ServerPlayer player, HiveEvent event) {
        if (event == null) return;
        // 强度折半计入，单次最多 +5
        int delta = Math.max(0, Math.min(5, event.intensity() / 2));
        addInfectionPoints(delta);
    }

    /**
     * Thresholds: 19 points gives level 0, 20 gives 1, 50 gives 2 and 100 gives 3; negative points
     * stay at level 0.
     */
    private void updateHiveLevel() {
        if (infectionPoints >= 100) {
            hiveLevel = 3;
        } else if (infectionPoints >= 50) {
            hiveLevel = 2;
        } else if (infectionPoints >= 20) {
            hiveLevel = 1;
        } else {
            hiveLevel = 0;
        }
    }

    public int hiveLevel() {
        return hiveLevel;
    }

    public int infectionPoints() {
        return infectionPoints;
    }

    // allowOverdraft=true 时允许点数变成负值（最低为 -MAX_OVERDRAFT_POINTS）
    public boolean deductInfectionPoints(int points, boolean allowOverdraft) {
        // Example with MAX_OVERDRAFT_POINTS 30 and 10 points: deducting 35 with overdraft leaves
        // -25 and succeeds, while deducting 45 would reach -35 and fails with nothing changed.
        // Without overdraft the balance must cover the full amount.
        if (points <= 0) return true;
        int maxOverdraft = HiveConfig.MAX_OVERDRAFT_POINTS.get();
        if (!allowOverdraft && infectionPoints < points) return false;
        if (allowOverdraft && infectionPoints - points < -maxOverdraft) return false;
        infectionPoints -= points;
        updateHiveLevel();
        if (currentServer != null) {
            // Saved straight into the overworld's world data, so a server restart keeps the
            // balance.
            HiveWorldData.get(currentServer.overworld()).setGlobalInfectionPoints(infectionPoints);
        }
        return true;
    }

    public void addInfectionPoints(int points) {
        // Non-positive amounts are ignored, so this method never lowers the balance, and no upper
        // limit is applied.
        if (points <= 0) return;
        infectionPoints += points;
        updateHiveLevel();
        if (currentServer != null) {
            HiveWorldData.get(currentServer.overworld()).setGlobalInfectionPoints(infectionPoints);
        }
    }

    /**
     * 低好感时只扣全局点数（可按 allowOverdraft 透支）。
     * 高好感时先扣正的全局点数，不足部分由玩家个人点数补足；
     * 两者合计仍不够且 allowOverdraft=true 时，清空个人点并让全局透支。
     * 透支会超过 MAX_OVERDRAFT_POINTS 时返回 false。
     */
    public boolean tryDeductCombinedPoints(ServerPlayer player, int needed, boolean allowOverdraft,
                                           double affectionValue) {
        // Example of the split path with high affection: hive 4, player 10, need 9. The effective
        // hive of 4 is less than 9, so the shortage is 5; the hive drops to 0 and the player to 5,
        // and the result is true.
        if (needed <= 0) return true;
        HiveWorldData data = HiveWorldData.get(player.serverLevel().getServer().overworld());
        int playerPts  = data.getPlayerPoints(player.getUUID());
        boolean highAffection = affectionValue >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();

        if (!highAffection) {
            // 低好感：禁止动用个人点数，全局扣分允许透支（仍受 MAX_OVERDRAFT_POINTS 限制）
            return deductInfectionPoints(needed, allowOverdraft);
        }

        // 高好感：优先扣全局，不足部分由个人点补足；只计入正的全局点数
        int effectiveHive = Math.max(0, infectionPoints);
        if (effectiveHive + playerPts >= needed) {
            // 全局够用：优先扣全局
            if (effectiveHive >= needed) {
                return deductInfectionPoints(needed, false);
            }
            // 全局不够，消耗全部正全局，剩余从个人点扣
            int shortage = needed - effectiveHive;
            // The result of this deduction is not checked; it cannot fail here, because the amount
            // equals the positive balance.
            if (effectiveHive > 0) deductInfectionPoints(effectiveHive, false);
            data.setPlayerPoints(player.getUUID(), playerPts - shortage);
            return true;
        }
        // 仍然不够，尝试全局透支
        if (!allowOverdraft) return false;
        int maxOverdraft = HiveConfig.MAX_OVERDRAFT_POINTS.get();

        // 透支后的全局 = 已有的负数部分 - (需求点数 - 可用点数)
        int availablePts = playerPts + (infectionPoints > 0 ? infectionPoints : 0);

        // Example: hive -5, player 3, need 10. Available is 3, so the target is -5 - 7 = -12. With
        // a limit of 30 the player is cleared and 7 is deducted with overdraft, which leaves -12.
        // With hive 2 instead, the target is -5, and deducting 7 from 2 also ends at -5.
        int targetInfection = (infectionPoints < 0 ? infectionPoints : 0) - (needed - availablePts);
        if (targetInfection < -maxOverdraft) return false;

        // 直接清零个人点并执行最终扣除
        if (playerPts > 0) data.setPlayerPoints(player.getUUID(), 0);
        
        // 执行最终的全局扣除（如果需求超过了个人点，就会透支全局）
        return deductInfectionPoints(needed - playerPts, true);
    }

    // 各单位的基础部署点数，乘以 COST_UNIT_MULTIPLIER 后至少为 1。
    public int getDeploymentCost(String unitPath) {
        // Blank or null ids return 999 before the multiplier is applied. Substring matches are
        // checked first, so any id containing one of these names costs 100 base whatever its
        // namespace; all other ids need an exact match.
        if (unitPath == null || unitPath.isBlank()) return 999; // 无效单位返回高价
        String unit = unitPath.toLowerCase(Locale.ROOT);

        // 定义各单位的基础价格
        int basePts;

        if (unit.contains("sieger") || unit.contains("gazenbreacher") || unit.contains("hindenburg") || unit.contains("howitzer") ||
            unit.contains("hohlfresser") || unit.contains("grakensenker") || unit.contains("stahlmorder") ||
            unit.contains("leviathan") || unit.contains("verfalldrache")) {
            basePts = 100;
        } else {
            basePts = switch (unit) {
                case "spore:inf_human", "spore:vigil" -> 3;
                case "spore:scamper"                  -> 2;
                case "spore:spitter", "spore:leaper"  -> 5;
                case "spore:mound"                    -> 6;
                case "spore:knight"                   -> 10;
                case "spore:vanguard"                 -> 12;
                case "spore:braiomil", "spore:braurei", "spore:delusioner" -> 15;
                case "spore:wendigo"                  -> 25;
                default -> 10;
            };
        }

        // Example: with a multiplier of 0.5 a scamper gives (int)1.0 = 1, and with 0.1 it gives
        // (int)0.2 = 0, raised to the floor of 1.
        return Math.max(1, (int)(basePts * HiveConfig.COST_UNIT_MULTIPLIER.get()));
    }

    /**
     * Returns a default snapshot for a null player: no proto, zero health and the maximum
     * distance.
     */
    public BrainState state(ServerPlayer player) {
        BrainState state = new BrainState();
        if (player == null) return state;

        ServerLevel level = player.serverLevel();
        BlockPos spawn = level.getSharedSpawnPos();
        Mob proto = findProto(level, spawn);

        state.protoExists = proto != null;

        if (proto != null) {
            state.protoX = proto.getX();
            state.protoY = proto.getY();
            state.protoZ = proto.getZ();
            state.protoHealth = proto.getHealth();
            state.protoMaxHealth = proto.getMaxHealth();
            state.protoDistance = proto.distanceTo(player);
        } else {
            // Without a proto, the coordinates fall back to the spawn block and the health fields
            // keep their zero defaults.
            state.protoX = spawn.getX();
            state.protoY = spawn.getY();
            state.protoZ = spawn.getZ();
            state.protoDistance = Double.MAX_VALUE;
        }

        // Spores are counted in the same cube around spawn, not around the player. Non-living
        // spore entities are included, so sporeCount can exceed aliveSporeMobs.
        AABB area = new AABB(spawn).inflate(PROTO_SEARCH_RADIUS);
        List<Entity> spores = level.getEntitiesOfClass(
                Entity.class,
                area,
                HiveBrain::isSporeEntity
        );

        state.sporeCount = spores.size();

        for (Entity entity : spores) {
            if (entity instanceof LivingEntity living && living.isAlive()) {
                state.aliveSporeMobs++;
            }

            if (entity instanceof Mob mob && mob.getTarget() == player) {
                state.attackingPlayerCount++;
            }
        }

        // The enchanter test looks only within 16 blocks of the player and accepts any mob with
        // the tag, whatever its namespace.
        AABB enchanterBox = player.getBoundingBox().inflate(16.0D);
        List<Mob> enchanters = level.getEntitiesOfClass(
                Mob.class,
                enchanterBox,
                mob -> mob.getTags().contains("spore_enchanter")
        );

        state.hasEnchanter = !enchanters.isEmpty();
        state.hiveLevel = hiveLevel;
        state.infectionPoints = infectionPoints;
        state.hibernationUntil = this.hibernationUntil;
        
        return state;
    }

    public static boolean isSporeEntity(Entity entity) {
        if (entity == null) return false;

        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        // Only the namespace is compared, so every entity type registered under "spore" counts.
        return id != null && "spore".equals(id.getNamespace());
    }

    public void executeAction(
            ServerPlayer player,
            String action,
            String role,
            String unitId,
            int requestedCount,
            int preferredDistance,
            PlayerRelationship relationship,
            BrainState state,
            PlayerTrackingState tracking,
            HiveAffection affection,
            Vec3 directTarget
    ) {
        if (player == null || tracking == null) return;
        // A missing affection is treated as a neutral value of 50.
        if (affection == null) affection = new HiveAffection(50.0);
        String normalizedAction = action == null ? "OBSERVE" : action.toUpperCase(Locale.ROOT);
        boolean isHelper = affection.get() >= HiveConfig.YANDERE_AFFECTION_THRESHOLD.get();
        // Helpers never stalk or taunt; those actions become reinforcement. Unrecognised actions,
        // including the default OBSERVE, fall to the empty default branch and do nothing.
        if (isHelper && (normalizedAction.equals("STALK") || normalizedAction.equals("TAUNT"))) {
            normalizedAction = "REINFORCE";
        }

        double confidence = tracking.getConfidence();
        // 好感度影响召唤规模（可开关）
        double summonScale = HiveConfig.AFFECTION_AFFECTS_SUMMON.get()
                ? affection.summonMultiplier() : 1.0;
        // Example: confidence 60 gives tier 2 and 80 gives tier 3. At 95 the tier is 4 only if the
        // hive level is at least 3, otherwise it stays 3.
        int tier = confidence >= 75.0 ? 3 : (confidence >= 55.0 ? 2 : 1);

        if (hiveLevel >= 3 && confidence >= 90.0) tier = 4;

        switch (normalizedAction) {
            case "SCOUT" -> {
                spawnUnits(player, role, unitId, 1, 10, tier, tracking, isHelper, affection.get());
            }
            case "STALK" -> {
                spawnUnits(player, role, unitId,
                        confidence >= 70.0 ? 2 : 1,
                        confidence >= 75.0 ? 10 : 16,
                        tier, tracking, isHelper, affection.get());
            }
            case "REINFORCE" -> {
                int amount = confidence >= 85.0 ? 3 : (confidence >= 60.0 ? 2 : 1);
                // The request is scaled by the affection multiplier and clamped between 1 and the
                // confidence cap. Example: confidence 70 caps at 2, so a request of 4 at scale 0.5
                // gives 2, and a request of 1 at scale 0.4 rounds to 0 and is raised to 1.
                amount = clamp((int)Math.round(Math.max(1, requestedCount) * summonScale), 1, amount);
                spawnUnits(player, role, unitId, amount, 15, tier, tracking, isHelper, affection.get());
            }
            case "ASSAULT" -> {
                int amount = confidence >= 90.0 ? 3 : (confidence >= 75.0 ? 2 : 1);
                amount = clamp((int)Math.round(Math.max(1, requestedCount) * summonScale), 1, amount);
                // 置信度越高，战术距离越近
                int distance = confidence >= 85.0 ? 12 : 18;
                
                // 如果有精确坐标，召唤在目标旁
                if (directTarget != null) {
                    // With exact coordinates, units are placed around the target instead of at the
                    // tracked estimate.
                    spawnUnitsAtTarget(player, role, unitId, amount, directTarget, tier, isHelper, affection.get());
                } else {
                    spawnUnits(player, role, unitId, amount, distance, tier, tracking, isHelper, affection.get());
                }
            }
            default -> {
            }
        }
    }

    // 计算一次召唤的传送 + 生成组合方案
    private void spawnUnits(
            ServerPlayer player,
            String role,
            String aiChosenUnit,
            int requestedCount,
            int tacticalDistance,
            int tier,
            PlayerTrackingState tracking,
            boolean isHelper,
            double affectionValue
    ) {
        // Each call reuses idle mobs first, pays only for new summons, then places every unit
        // relative to the tracked estimate of the player's position.
        if (!HiveConfig.ENABLE_SUMMON.get()) return;
        // During the calamity cooldown only helpers can summon.
        if (player.serverLevel().getGameTime() < calamityCooldownUntil && !isHelper) return;

        // 确定单位类型
        String unit = aiChosenUnit == null ? "" : aiChosenUnit.trim();
        if (unit.isBlank()) {
            unit = fallbackUnit(role, tier);
        }
        // 只接受合法的实体 ID，防止向 summon 命令注入额外参数
        if (!unit.startsWith("spore:") || ResourceLocation.tryParse(unit) == null) return;

        // 按类型确定基础消费
        int basePts = getDeploymentCost(unit);

        // 在 Hive 附近找同种类的安静单位。没有就计算缺口。
        Vec3 hiveCenter = getHiveOrigin(player);
        AABB hiveArea = new AABB(hiveCenter.x - 80, hiveCenter.y - 80, hiveCenter.z - 80,
                hiveCenter.x + 80, hiveCenter.y + 80, hiveCenter.z + 80);
        
        String finalUnit = unit;
        // Idle candidates have exactly this id, no target and no helper tag, and sit in an
        // 80-block cube around the hive origin. They are moved for free.
        List<Mob> nearbyCandidates = player.serverLevel().getEntitiesOfClass(Mob.class, hiveArea, m -> {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(m.getType());
            return id != null && id.toString().equals(finalUnit)
                    && m.getTarget() == null
                    && !m.getTags().contains("spore_helper");
        });
        
        int availableCount = nearbyCandidates.size();
        int teleportCount = Math.min(requestedCount, availableCount);
        int spawnCount = requestedCount - teleportCount;
        int actualSpawned = 0;

        if (spawnCount > 0 && basePts > 0) {
            // 按当前全局点数限制生成数量，但至少尝试生成 1 个
            actualSpawned = clamp(spawnCount, 0, Math.max(1, infectionPoints / basePts));
        }
        
        // 批量扣费
        int totalFee = basePts * actualSpawned;
        if (totalFee > 0) {
            // Overdraft is allowed. A failed payment cancels every new summon, but the teleports
            // below still happen.
            if (!tryDeductCombinedPoints(player, totalFee, true, affectionValue)) {
                actualSpawned = 0; // 扣费失败则停止生成
            }
        }

        int total = teleportCount + actualSpawned;
        if (total == 0) return;

        long now = player.serverLevel().getGameTime();
        Vec3 suspectedPos = tracking.getEstimatedPosition(now);
        double uncertaintyRadius = tracking.getUncertaintyRadius();

        CommandSourceStack cmdSource = player.server.createCommandSourceStack()
                .withLevel(player.serverLevel())
                .withSuppressedOutput();

        int teleported = 0;
        for (int i = 0; i < total; i++) {
            double randomAngle = ThreadLocalRandom.current().nextDouble(0, Math.PI * 2);
            double randomRadius = ThreadLocalRandom.current().nextDouble(0, uncertaintyRadius);
            double coneAngle = ThreadLocalRandom.current().nextDouble(0, Math.PI * 2);

            // Each unit lands tacticalDistance away from the estimate in a random direction, plus
            // a random offset inside the uncertainty radius.
            double x = suspectedPos.x + Math.cos(coneAngle) * tacticalDistance + Math.cos(randomAngle) * randomRadius;
            double z = suspectedPos.z + Math.sin(coneAngle) * tacticalDistance + Math.sin(randomAngle) * randomRadius;

            BlockPos approx = BlockPos.containing(x, suspectedPos.y, z);
            int topY = player.serverLevel().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, approx.getX(), approx.getZ());
            // Placed one block above the heightmap, and never lower than two blocks above the
            // build floor.
            double y = Math.max(player.serverLevel().getMinBuildHeight() + 2, topY + 1);

            // The first teleportCount iterations move candidates in list order; the remaining ones
            // summon new mobs.
            if (teleported < teleportCount) {
                Mob existing = nearbyCandidates.get(teleported);
                existing.teleportTo(x, y, z);
                if (isHelper) {
                    existing.addTag("spore_helper");
                }
                teleported++;
            } else {
                String nbtSuffix = "";
                if (isHelper) {
                    // The helper tag goes in the summon's NBT, to match the tag added to
                    // teleported mobs. Tagged mobs are then left out of future idle-unit reuse.
                    nbtSuffix = " {Tags:[\"spore_helper\"]}";
                }
                // Locale.ROOT keeps a dot as the decimal separator in the one-decimal coordinates
                // that the command parses.
                String summon = String.format(Locale.ROOT, "summon %s %.1f %.1f %.1f%s", unit, x, y, z, nbtSuffix);
                player.server.getCommands().performPrefixedCommand(cmdSource.withPosition(new Vec3(x, y, z)), summon);
            }
        }
    }

    // 直接在给定坐标附近生成单位（不使用追踪的估计位置）
    private void spawnUnitsAtTarget(
            ServerPlayer player,
            String role,
            String aiSelection,
            int requestedCount,
            Vec3 targetPos,
            int tier,
            boolean isHelper,
            double affectionValue
    ) {
        // Works like spawnUnits, but scatters units around a fixed point and ignores the tracking
        // estimate.
        if (!HiveConfig.ENABLE_SUMMON.get()) return;
        if (targetPos == null) return;
        if (player.serverLevel().getGameTime() < calamityCooldownUntil && !isHelper) return;

        String unit = aiSelection == null ? "" : aiSelection.trim();
        if (unit.isBlank()) {
            unit = fallbackUnit(role, tier);
        }
        // 只接受合法的实体 ID，防止向 summon 命令注入额外参数
        if (!unit.startsWith("spore:") || ResourceLocation.tryParse(unit) == null) return;

        // The count is clamped to 1..64.
        int count = clamp(requestedCount, 1, 64);
        
        // 确定单位基础消费点数
        int basePts = getDeploymentCost(unit);

        // 寻找 Hive 周围的安静单位进行瞬移优化
        Vec3 hiveCenter = getHiveOrigin(player);
        AABB hiveArea = new AABB(hiveCenter.x - 80, hiveCenter.y - 80, hiveCenter.z - 80,
                hiveCenter.x + 80, hiveCenter.y + 80, hiveCenter.z + 80);
        
        String finalUnit = unit;
        List<Mob> nearbyCandidates = player.serverLevel().getEntitiesOfClass(Mob.class, hiveArea, m -> {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(m.getType());
            return id != null && id.toString().equals(finalUnit)
                    && m.getTarget() == null
                    && !m.getTags().contains("spore_helper");
        });

        int availableCount = nearbyCandidates.size();
        int teleportCount = Math.min(count, availableCount);
        int spawnCount = count - teleportCount;
        int actualSpawned = 0;

        if (spawnCount > 0 && basePts > 0) {
            // The floor here is 0, so with fewer points than one unit's cost no new unit is
            // summoned; only idle units are moved.
            actualSpawned = clamp(spawnCount, 0, Math.max(0, infectionPoints / basePts));
        }

        // 批量扣除点数（仅对新生成的部分进行扣费）
        int totalFee = basePts * actualSpawned;
        if (totalFee > 0) {
            if (!tryDeductCombinedPoints(player, totalFee, true, affectionValue)) {
                actualSpawned = 0; 
            }
        }

        int total = teleportCount + actualSpawned;
        if (total == 0) return;

        CommandSourceStack cmdSource = player.server.createCommandSourceStack()
                .withLevel(player.serverLevel())
                .withSuppressedOutput();

        for (int i = 0; i < total; i++) {
            // 在目标点 2-6 格半径内随机散开
            double angle = ThreadLocalRandom.current().nextDouble(0, Math.PI * 2);
            // Units land in a ring 2 to 6 blocks from the target, so none appear right on the
            // target point.
            double r = ThreadLocalRandom.current().nextDouble(2.0, 6.0);
            double x = targetPos.x + Math.cos(angle) * r;
            double z = targetPos.z + Math.sin(angle) * r;
            BlockPos approx = BlockPos.containing(x, targetPos.y, z);
            int topY = player.serverLevel().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, approx.getX(), approx.getZ());
            double y = Math.max(player.serverLevel().getMinBuildHeight() + 2, topY + 1);

            // Teleport candidates are picked by the loop index, so iterations below teleportCount
            // move existing mobs.
            if (i < teleportCount) {
                var mob = nearbyCandidates.get(i);
                mob.teleportTo(x, y, z);
                if (isHelper) {
                    mob.addTag("spore_helper");
                }
            } else {
                String nbtSuffix = "";
                if (isHelper) {
                    nbtSuffix = " {Tags:[\"spore_helper\"]}";
                }
                String summon = String.format(Locale.ROOT, "summon %s %.1f %.1f %.1f%s", unit, x, y, z, nbtSuffix);
                player.server.getCommands().performPrefixedCommand(cmdSource.withPosition(new Vec3(x, y, z)), summon);
            }
        }

        // 视觉反馈：在目标点附近爆发粒子
        player.serverLevel().sendParticles(ParticleTypes.CRIMSON_SPORE, 
                targetPos.x, targetPos.y + 1, targetPos.z, 30, 1.5, 0.5, 1.5, 0.05);
    }

    /**
     * The role argument does not affect the choice; tier 1 or lower gives the cheapest unit and
     * tier 4 or higher gives the vanguard.
     */
    private String fallbackUnit(String role, int tier) {
        if (tier <= 1) return "spore:scamper";
        if (tier == 2) return "spore:leaper";
        if (tier == 3) return "spore:knight";
        return "spore:vanguard";
    }

    /**
     * When min is greater than max, the result is min.
     */
    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * A plain data holder that state fills; its defaults describe a world with no proto found.
     */
    public static final class BrainState {
        public boolean protoExists = false;
        public double protoX = 0.0D;
        public double protoY = 0.0D;
        public double protoZ = 0.0D;
        public float protoHealth = 0.0F;
        public float protoMaxHealth = 0.0F;
        public double protoDistance = Double.MAX_VALUE;

        public int sporeCount = 0;
        public int aliveSporeMobs = 0;
        public int attackingPlayerCount = 0;
        public int hiveLevel = 0;
        public int infectionPoints = 0;
        public boolean hasEnchanter = false;
        public long hibernationUntil = 0L;
    }
}
