// 替身（stand-in）：Minecraft 1.21.1 的 ServerLevel：游戏时间、实体（加入时发 EntityJoinLevelEvent）、存档数据、声音与粒子（各打印一行）。
package net.minecraft.server.level;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final Path worldFolder;
    private final DimensionDataStorage dataStorage;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private long gameTime;

    public ServerLevel(MinecraftServer server, Path worldFolder) {
        this.server = server;
        this.worldFolder = worldFolder;
        this.dataStorage = new DimensionDataStorage(worldFolder.resolve("data"), server.registryAccess());
    }

    public MinecraftServer getServer() {
        return server;
    }

    public long getGameTime() {
        return gameTime;
    }

    public BlockPos getSharedSpawnPos() {
        // The spawn point is fixed here; Minecraft reads the shared spawn from the level data.
        return new BlockPos(0, GROUND_TOP + 1, 0);
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    public List<ServerPlayer> players() {
        return players;
    }

    public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return false;
        }
        entities.put(entity.getUUID(), entity);
        if (entity instanceof ServerPlayer player) {
            players.add(player);
        }
        return true;
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity.getUUID());
        players.remove(entity);
    }

    public Entity getEntity(UUID uuid) {
        return entities.get(uuid);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (type.isInstance(entity) && entity.getBoundingBox().intersects(area) && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public List<Entity> getAllEntities() {
        return new ArrayList<>(entities.values());
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Only prints here, ignoring the except, source, volume and pitch arguments; Minecraft
        // sends the sound to nearby players.
        System.out.println("[声音] " + sound.name() + " @ " + pos.getX() + " " + pos.getY() + " " + pos.getZ());
    }

    public int sendParticles(ParticleOptions particle, double x, double y, double z, int count,
                             double dx, double dy, double dz, double speed) {
        System.out.printf(Locale.ROOT, "[粒子] %s x%d @ %.1f %.1f %.1f%n", particle.name(), count, x, y, z);
        // Returns the requested count here; Minecraft returns how many players the particles were
        // sent to.
        return count;
    }

    /** 服务器每刻调用：时间前进一刻。 */
    public void advanceTime() {
        gameTime++;
    }

    /** 服务器每刻调用：所有实体各走一刻。 */
    public void tickEntities() {
        for (Entity entity : getAllEntities()) {
            if (!entity.isRemoved()) {
                entity.tick();
            }
        }
    }

    /** 退出时把游戏时间和非玩家实体写进世界文件夹。 */
    public void save() {
        JsonArray list = new JsonArray();
        for (Entity entity : entities.values()) {
            if (entity instanceof ServerPlayer) {
                continue;
            }
            JsonObject json = new JsonObject();
            json.addProperty("id", String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType())));
            json.addProperty("uuid", entity.getUUID().toString());
            json.addProperty("x", entity.getX());
            json.addProperty("y", entity.getY());
            json.addProperty("z", entity.getZ());
            JsonArray tags = new JsonArray();
            entity.getTags().forEach(tags::add);
            json.add("tags", tags);
            if (entity instanceof LivingEntity living) {
                json.addProperty("health", living.getHealth());
            }
            json.add("nbt", entity.saveWithoutId(new CompoundTag()).toJson());
            list.add(json);
        }
        JsonObject level = new JsonObject();
        level.addProperty("gameTime", gameTime);
        level.add("entities", list);
        try {
            Files.createDirectories(worldFolder);
            Files.writeString(worldFolder.resolve("level.json"), level.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        dataStorage.save();
    }

    /** 启动时读回 save() 写下的内容；能恢复的实体重新加入世界。 */
    public void load() {
        Path file = worldFolder.resolve("level.json");
        if (!Files.exists(file)) {
            return;
        }
        try {
            JsonObject level = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
            gameTime = level.get("gameTime").getAsLong();
            for (var element : level.getAsJsonArray("entities")) {
                JsonObject json = element.getAsJsonObject();
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.parse(json.get("id").getAsString()));
                Entity entity = type == null ? null : type.create(this);
                if (entity == null) {
                    continue;
                }
                entity.setUUID(UUID.fromString(json.get("uuid").getAsString()));
                entity.teleportTo(json.get("x").getAsDouble(), json.get("y").getAsDouble(), json.get("z").getAsDouble());
                json.getAsJsonArray("tags").forEach(tag -> entity.addTag(tag.getAsString()));
                if (entity instanceof LivingEntity living) {
                    living.setHealth(json.get("health").getAsFloat());
                }
                entity.load(CompoundTag.fromJson(json.getAsJsonObject("nbt")));
                addFreshEntity(entity);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
