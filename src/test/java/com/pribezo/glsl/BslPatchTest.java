package com.pribezo.glsl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintStream;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** BSL and the family order; the patcher's profile is static, so this class has a JVM of its own. */
class BslPatchTest {
    private static final String RECOMBINE =
            "albedo *= max(sceneLighting + blockLighting + emissiveLighting + nightVisionLighting + minLighting, vec3(0.0));\n";
    private static final String PHOTON = "float get_blocklight_falloff(float l);\nsky += atmosphere;\n";

    @Test
    void onlyBslVersion8IsPatched() {
        String v7 = "/* BSL Shaders v7.2.01 */\n" + RECOMBINE;
        assertSame(v7, TdShaderPatcher.patch(v7));
        assertTrue(TdShaderPatcher.patch("/* BSL Shaders v8.2.09 */\n" + RECOMBINE).contains("// td_patched: bsl_v8"));
    }

    @Test
    void anAlreadyPatchedSourceIsLeftAlone() {
        String patched = "/* BSL Shaders v8.2.09 */\n" + RECOMBINE + "// td_patched: bsl_sky\n";
        assertSame(patched, TdShaderPatcher.patch(patched));
    }

    @Test
    void bslIsTriedFirstAndASourceItDoesNotChangeFallsThrough() {
        String both = TdShaderPatcher.patch("/* BSL Shaders v8.2.09 */\n" + RECOMBINE + PHOTON);
        assertTrue(both.contains("bsl_v8") && !both.contains("photon_sky"), both);
        assertEquals(TdShaderPatcher.Profile.BSL, TdShaderPatcher.activeProfile());

        String photon = TdShaderPatcher.patch("/* BSL Shaders v8.2.09 */\n" + PHOTON);
        assertTrue(photon.contains("// td_patched: photon_sky"), photon);
        assertEquals(TdShaderPatcher.Profile.PHOTON, TdShaderPatcher.activeProfile());
    }

    @Test
    void everyHeldLightAssignIsRewritten() {
        String assign = "float heldLightValue = max(float(heldBlockLightValue), float(heldBlockLightValue2));\n";
        String out = TdShaderPatcher.patch("/* BSL Shaders v8.2.09 */\n" + assign + assign);
        assertEquals(2, Pattern.compile("td_patched: bsl_heldlight").matcher(out).results().count(), out);
    }

    @Test
    void aRewriteThatFailsLeavesTheSourceUnmodified() {
        String source = "/* BSL Shaders v8.1.02 */\n" + RECOMBINE;
        PrintStream console = System.out;
        // The log line of the first rewritten site fails, as a broken log sink would.
        System.setOut(new PrintStream(console) {
            @Override
            public void println(String line) {
                if (line.contains("recombine site patched")) throw new IllegalStateException("log sink failed");
                super.println(line);
            }
        });
        try {
            assertSame(source, TdShaderPatcher.patch(source));
        } finally {
            System.setOut(console);
        }
    }
}
