// 替身（stand-in）：Minecraft 1.21.1 的 DimensionDataStorage：从世界文件夹 data/ 读出、保存时写回 SavedData。
package net.minecraft.world.level.storage;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Path dataFolder;
    private final HolderLookup.Provider registries;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, key -> {
            // Reads and writes JSON files named after the key, unlike Minecraft, which keeps
            // compressed NBT in .dat files.
            Path file = dataFolder.resolve(key + ".json");
            if (!Files.exists(file)) {
                return factory.constructor().get();
            }
            try {
                String text = Files.readString(file, StandardCharsets.UTF_8);
                return factory.deserializer().apply(CompoundTag.fromJson(JsonParser.parseString(text).getAsJsonObject()), registries);
            } catch (IOException e) {
                // A failed read throws here, whereas Minecraft logs it and creates fresh data.
                throw new UncheckedIOException(e);
            }
        });
    }

    public void save() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) {
                return;
            }
            try {
                Files.createDirectories(dataFolder);
                Files.writeString(dataFolder.resolve(name + ".json"),
                        data.save(new CompoundTag(), registries).toJson().toString(), StandardCharsets.UTF_8);
                data.setDirty(false);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}
