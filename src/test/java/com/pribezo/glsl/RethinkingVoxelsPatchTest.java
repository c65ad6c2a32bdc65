package com.pribezo.glsl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The Complementary variant flags are static, so this class has a JVM of its own. */
class RethinkingVoxelsPatchTest {
    @Test
    void rethinkingVoxelsWinsOverUnbound() {
        String out = TdShaderPatcher.patch("// Complementary Shaders by EminGT\nconst float sunPathRotation = -40.0;\n"
                + "const ivec3 voxelVolumeSize = ivec3(128);\n"
                + "vec3 finalDiffuse = pow2(directionShade * vanillaAO) * (blockLighting + pow2(sceneLighting)"
                + " + minLighting) + pow2(emission);\n");

        assertTrue(out.contains("// td_patched: rv_r0"), out);
        assertEquals(TdShaderPatcher.Profile.RETHINKING_VOXELS, TdShaderPatcher.activeProfile());
    }
}
