// Stand-in for Minecraft's DimensionType: f_223549_ = has skylight, f_63856_ = has ceiling.
package net.minecraft.world.level.dimension;

public record DimensionType(boolean f_223549_, boolean f_63856_) {
}
