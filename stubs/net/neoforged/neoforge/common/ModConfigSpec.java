// 替身（stand-in）：NeoForge 21.1 的 ModConfigSpec，只保留本模组调用的成员。
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlParser;

public class ModConfigSpec {
    private final List<ConfigValue<?>> values;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = Collections.unmodifiableList(new ArrayList<>(values));
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    // 替身专用：代替 NeoForge 读取 config/<modid>-common.toml。
    public void load(Path tomlFile) {
        for (ConfigValue<?> value : values) {
            value.reset();
        }
        // A missing file leaves the defaults and is not created, whereas NeoForge writes a new
        // file with default values.
        if (!Files.exists(tomlFile)) {
            return;
        }
        CommentedConfig config;
        try (Reader reader = Files.newBufferedReader(tomlFile, StandardCharsets.UTF_8)) {
            config = new TomlParser().parse(reader);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read config " + tomlFile, e);
        }
        // Missing, mistyped or out-of-range values are corrected only in memory; unlike NeoForge,
        // nothing is written back to the file.
        for (ConfigValue<?> value : values) {
            Object raw = config.get(value.getPath());
            if (raw != null) {
                value.loadRaw(raw);
            }
        }
    }

    public static class Builder {
        private final List<String> sections = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String pendingComment;

        public Builder() {
        }

        public Builder push(String section) {
            sections.add(section);
            return this;
        }

        public Builder pop() {
            if (sections.isEmpty()) {
                throw new IllegalStateException("pop() without matching push()");
            }
            sections.remove(sections.size() - 1);
            return this;
        }

        public Builder comment(String comment) {
            pendingComment = comment;
            return this;
        }

        public BooleanValue define(String key, boolean def) {
            return add(new BooleanValue(path(key), takeComment(), def));
        }

        public ConfigValue<String> define(String key, String def) {
            return add(new ConfigValue<>(path(key), takeComment(), def));
        }

        public IntValue defineInRange(String key, int def, int min, int max) {
            return add(new IntValue(path(key), takeComment(), def, min, max));
        }

        public DoubleValue defineInRange(String key, double def, double min, double max) {
            return add(new DoubleValue(path(key), takeComment(), def, min, max));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String key, E def) {
            return add(new EnumValue<>(path(key), takeComment(), def));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }

        private List<String> path(String key) {
            List<String> path = new ArrayList<>(sections);
            path.add(key);
            return Collections.unmodifiableList(path);
        }

        private String takeComment() {
            String comment = pendingComment;
            pendingComment = null;
            return comment;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final String comment;
        private final T defaultValue;
        private T value;

        ConfigValue(List<String> path, String comment, T defaultValue) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        @Override
        public T get() {
            return value;
        }

        /**
         * Only changes the in-memory value; nothing in this stub writes it to the file as
         * NeoForge's save does.
         */
        public void set(T value) {
            this.value = value;
        }

        public T getDefault() {
            return defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        public String getComment() {
            return comment;
        }

        void reset() {
            value = defaultValue;
        }

        void loadRaw(Object raw) {
            T converted = convert(raw);
            value = converted != null ? converted : defaultValue;
        }

        // 把文件里的值转成本项的类型；类型不对时返回 null。
        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return defaultValue.getClass().isInstance(raw) ? (T) raw : null;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, String comment, boolean defaultValue) {
            super(path, comment, defaultValue);
        }

        @Override
        Boolean convert(Object raw) {
            return raw instanceof Boolean b ? b : null;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, String comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Integer convert(Object raw) {
            if (!(raw instanceof Integer || raw instanceof Long)) {
                return null;
            }
            long v = ((Number) raw).longValue();
            return (int) Math.max(min, Math.min(max, v));
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, String comment, double defaultValue, double min, double max) {
            super(path, comment, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Double convert(Object raw) {
            if (!(raw instanceof Double || raw instanceof Float || raw instanceof Integer || raw instanceof Long)) {
                return null;
            }
            double v = ((Number) raw).doubleValue();
            if (Double.isNaN(v)) {
                return null;
            }
            return Math.max(min, Math.min(max, v));
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(List<String> path, String comment, E defaultValue) {
            super(path, comment, defaultValue);
        }

        @Override
        E convert(Object raw) {
            if (!(raw instanceof String name)) {
                return null;
            }
            try {
                return Enum.valueOf(getDefault().getDeclaringClass(), name);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }
}
