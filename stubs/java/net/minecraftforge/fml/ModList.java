// Stand-in for Forge's ModList: the ids of the mods the loader loaded.
package net.minecraftforge.fml;

import java.util.Set;

public final class ModList {
    private static ModList instance;
    private final Set<String> modIds;

    private ModList(Set<String> modIds) {
        this.modIds = modIds;
    }

    public static ModList get() {
        return instance;
    }

    /** Called by the loader once it knows every mod present. */
    public static void setLoaded(Set<String> modIds) {
        instance = new ModList(Set.copyOf(modIds));
    }

    public boolean isLoaded(String modId) {
        return modIds.contains(modId);
    }
}
