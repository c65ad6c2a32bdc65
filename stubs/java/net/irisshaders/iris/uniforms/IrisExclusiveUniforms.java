// Stand-in for Iris's IrisExclusiveUniforms: the point where Iris adds its exclusive uniforms (not rebuilt here).
package net.irisshaders.iris.uniforms;

import net.irisshaders.iris.gl.uniform.UniformHolder;

public final class IrisExclusiveUniforms {
    private IrisExclusiveUniforms() {}

    public static void addIrisExclusiveUniforms(UniformHolder holder) {
    }
}
