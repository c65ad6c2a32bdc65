// Stand-in for Forge's ModConfig: a registered config spec and the TOML file it is read from.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import net.minecraftforge.common.ForgeConfigSpec;

import java.nio.file.Path;
import java.util.Locale;

public class ModConfig {
    public enum Type { CLIENT }

    private final Type type;
    private final ForgeConfigSpec spec;
    private final String modId;
    private CommentedFileConfig data;

    public ModConfig(Type type, ForgeConfigSpec spec, String modId) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
    }

    public ForgeConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
    }

    /** Forge's config tracker: (re)reads the file from configDir and hands it to the spec. */
    public void load(Path configDir) {
        if (data == null) {
            data = CommentedFileConfig.builder(configDir.resolve(getFileName()), TomlFormat.instance())
                    .preserveInsertionOrder().build();
        }
        data.load();
        spec.acceptConfig(data);
    }
}
