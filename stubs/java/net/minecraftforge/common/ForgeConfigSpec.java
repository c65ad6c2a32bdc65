// Stand-in for Forge's ForgeConfigSpec, handing on to night-config: keys under pushed sections, defaults, comments, ranges.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.ConfigSpec;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ForgeConfigSpec {
    static {
        // Keys are written to the file in the order they are defined.
        Config.setInsertionOrderPreserved(true);
    }

    private final ConfigSpec spec = new ConfigSpec();
    private final Map<List<String>, String> comments = new LinkedHashMap<>();
    private CommentedConfig config;

    /**
     * Takes the values of a freshly read file. A missing or out-of-range value is set back to its default,
     * and the file is then written again with every comment.
     */
    public void acceptConfig(CommentedFileConfig data) {
        if (spec.correct(data) > 0) {
            comments.forEach(data::setComment);
            data.save();
        }
        config = data;
    }

    public static class Builder {
        private final ForgeConfigSpec built = new ForgeConfigSpec();
        private final List<String> path = new ArrayList<>();
        private String comment;

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        public Builder push(String section) {
            path.add(section);
            takeComment(List.copyOf(path));
            return this;
        }

        public Builder pop() {
            // Popping with nothing pushed throws IndexOutOfBoundsException here, where Forge
            // throws IllegalArgumentException.
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String key, boolean defaultValue) {
            List<String> at = at(key);
            built.spec.define(at, defaultValue);
            return new BooleanValue(built, at);
        }

        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) {
            List<String> at = at(key);
            built.spec.defineInRange(at, defaultValue, min, max);
            return new DoubleValue(built, at);
        }

        public ForgeConfigSpec build() {
            return built;
        }

        private List<String> at(String key) {
            List<String> at = new ArrayList<>(path);
            at.add(key);
            takeComment(at);
            return at;
        }

        private void takeComment(List<String> at) {
            if (comment != null) built.comments.put(at, comment);
            comment = null;
        }
    }

    public static class ConfigValue<T> {
        private final ForgeConfigSpec spec;
        private final List<String> path;

        ConfigValue(ForgeConfigSpec spec, List<String> path) {
            this.spec = spec;
            this.path = path;
        }

        public T get() {
            if (spec.config == null) throw new IllegalStateException("Cannot get config value before config is loaded");
            // Reads the loaded config on every call, where Forge caches the value until the config
            // reloads.
            return spec.config.get(path);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(ForgeConfigSpec spec, List<String> path) {
            super(spec, path);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(ForgeConfigSpec spec, List<String> path) {
            super(spec, path);
        }
    }
}
