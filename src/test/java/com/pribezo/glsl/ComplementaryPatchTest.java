package com.pribezo.glsl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Complementary Reimagined; its variant flags are static, so this class has a JVM of its own. */
class ComplementaryPatchTest {
    private static final String HEADER = "// Complementary Shaders by EminGT\n";
    private static final String DIST = "float lViewPosL = length(playerPosLightM) + 6.0;\n";
    private static final String MAIN = "heldLight = pow2(pow2(heldLight * 0.47 / lViewPosL));\n";
    private static final String OFF = "heldLight2 = pow2(pow2(heldLight2 * 0.47 / lViewPosL));\n";

    @Test
    void heldLightFalloffIsRewrittenOnlyWhenAllThreeSitesMatch() {
        String partial = HEADER + DIST + MAIN;
        assertSame(partial, TdShaderPatcher.patch(partial));

        String out = TdShaderPatcher.patch(HEADER + DIST + MAIN + OFF);
        assertTrue(out.contains("float lViewPosL = length(playerPosLightM); // td_patched: cr_dist"), out);
        assertEquals(2, count(out, "td_patched: cr_heldfalloff"), out);
    }

    @Test
    void bothSkyFunctionsHaveTheirReturnRewritten() {
        String out = TdShaderPatcher.patch(HEADER + "vec3 GetSky(float h) {\nreturn finalSky;\n}\n"
                + "vec3 GetLowQualitySky(float h) {\nreturn finalSky;\n}\n");
        assertEquals(2, count(out, "return finalSky * td_outdoorMul(); // td_patched: cr_sky"), out);
    }

    @Test
    void aBslHeaderWithNoBslSiteFallsThroughToComplementary() {
        String out = TdShaderPatcher.patch("/* BSL Shaders v8.2.09 */\n" + HEADER + "return volumetricLight;\n");
        assertTrue(out.contains("// td_patched: cr_vl"), out);
        assertEquals(TdShaderPatcher.Profile.COMPLEMENTARY_REIMAGINED, TdShaderPatcher.activeProfile());
    }

    private static long count(String text, String part) {
        return Pattern.compile(Pattern.quote(part)).matcher(text).results().count();
    }
}
