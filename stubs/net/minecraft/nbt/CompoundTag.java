// 替身（stand-in）：Minecraft 1.21.1 的 CompoundTag；存盘时用 JSON 这种纯文本格式。
package net.minecraft.nbt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    /**
     * Stored as a UUID string here; Minecraft stores four ints as an int array, and hasUUID checks
     * for that array.
     */
    public void putUUID(String key, UUID value) {
        values.put(key, value.toString());
    }

    public void put(String key, Tag value) {
        values.put(key, value);
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public boolean contains(String key, int type) {
        Object value = values.get(key);
        // Only the list and compound type ids are checked here; any other id just needs the key
        // present, while Minecraft matches the exact tag type.
        return type == TAG_LIST ? value instanceof ListTag : type == TAG_COMPOUND ? value instanceof CompoundTag : value != null;
    }

    public int getInt(String key) {
        return values.get(key) instanceof Number n ? n.intValue() : 0;
    }

    public long getLong(String key) {
        return values.get(key) instanceof Number n ? n.longValue() : 0L;
    }

    public double getDouble(String key) {
        return values.get(key) instanceof Number n ? n.doubleValue() : 0.0;
    }

    public boolean getBoolean(String key) {
        return values.get(key) instanceof Boolean b && b;
    }

    public String getString(String key) {
        return values.get(key) instanceof String s ? s : "";
    }

    public boolean hasUUID(String key) {
        try {
            UUID.fromString(getString(key));
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public UUID getUUID(String key) {
        return UUID.fromString(getString(key));
    }

    public ListTag getList(String key, int elementType) {
        // elementType is ignored here; Minecraft returns an empty list when the stored list holds
        // another element type.
        return values.get(key) instanceof ListTag list ? list : new ListTag();
    }

    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        values.forEach((key, value) -> json.add(key, toJson(value)));
        return json;
    }

    private static JsonElement toJson(Object value) {
        if (value instanceof CompoundTag tag) {
            return tag.toJson();
        }
        if (value instanceof ListTag list) {
            JsonArray array = new JsonArray();
            list.forEach(element -> array.add(toJson(element)));
            return array;
        }
        if (value instanceof Number n) {
            return new JsonPrimitive(n);
        }
        return value instanceof Boolean b ? new JsonPrimitive(b) : new JsonPrimitive(value.toString());
    }

    public static CompoundTag fromJson(JsonObject json) {
        CompoundTag tag = new CompoundTag();
        json.entrySet().forEach(entry -> tag.values.put(entry.getKey(), fromJson(entry.getValue())));
        return tag;
    }

    private static Object fromJson(JsonElement json) {
        if (json.isJsonObject()) {
            return fromJson(json.getAsJsonObject());
        }
        if (json.isJsonArray()) {
            ListTag list = new ListTag();
            json.getAsJsonArray().forEach(element -> list.add((Tag) fromJson(element)));
            return list;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            String text = primitive.getAsString();
            return text.contains(".") || text.contains("e") || text.contains("E")
                    ? (Object) primitive.getAsDouble() : (Object) primitive.getAsLong();
        }
        return primitive.getAsString();
    }
}
