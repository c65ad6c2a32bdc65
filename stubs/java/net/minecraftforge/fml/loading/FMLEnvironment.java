// Stand-in for Forge's FMLEnvironment: the side, set by the loader before any mod starts.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist;

    private FMLEnvironment() {}
}
