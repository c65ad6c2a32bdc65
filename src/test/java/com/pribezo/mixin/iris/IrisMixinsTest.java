package com.pribezo.mixin.iris;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pribezo.Session;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class IrisMixinsTest {
    static final String BSL = """
            #version 120
            #extension GL_ARB_shader_texture_lod : enable
            /* BSL Shaders v8.2.09 */
            vec3 GetSkyColor(vec3 viewPos) {
                return sky;
            }
            vec3 GetFogColor(vec3 viewPos) {
                return fog;
            }
            float heldLightValue = max(float(heldBlockLightValue), float(heldBlockLightValue2));
            float handlight = min((heldLightValue - 2.0 * length(heldLightPos)) / 15.0, 0.9333);
            albedo *= max(sceneLighting + blockLighting + emissiveLighting + nightVisionLighting + minLighting, vec3(0.0));
            albedo.rgb *= (ambientCol + lmCoord.x * lmCoord.x * blocklightCol) * WEATHER_OPACITY;
            color.rgb += vl;
            """;

    @TempDir
    Path game;

    @Test
    void railARaisesIrisDarknessFactorAndKeepsIrisLargerValue() throws Exception {
        String out = Session.run(game, "--mod darkness", "frame", "/tdc newmoon", "frame", "effect darkness 100", "frame");

        assertEquals(List.of("darknessFactor=0.0", "darknessFactor=0.85", "darknessFactor=1.0"),
                Session.lines(out, "darknessFactor="));
    }

    @Test
    void tdUniformsCarryTheCompatStateEveryFrame() throws Exception {
        String out = Session.run(game, "--mod darkness", "/tdc newmoon", "effect night_vision 400", "frame");

        assertTrue(out.contains("td_enabled=true\ntd_skyFactor=1.0\ntd_ambient=1.0\ntd_gamma=0.5\ntd_heldFloor=4.0\n"
                + "td_heldCeil=14.0\ntd_heldGamma=0.5\ntd_caveDim=0.0\ntd_nightVision=1.0\n"), out);
    }

    @Test
    void heldItemLightIsRaisedFromTheTable() throws Exception {
        String out = Session.run(game, "--mod darkness", "hold main lava_bucket", "hold off torch", "frame");

        assertTrue(out.contains("heldBlockLightValue=15\nheldBlockLightValue2=14\n"), out);
    }

    @Test
    void everyVersionedSourceGetsThePreludeAfterItsExtensionLines() throws Exception {
        Path file = Session.shader(game, "#version 120\n#extension GL_A : enable\nvoid main() {}\n");

        String out = Session.run(game, "--mod darkness", "shaders " + file, "/tdc d");

        assertTrue(out.contains("#version 120\n#extension GL_A : enable\n// === injected by pribezo ===\n"
                + "uniform bool  td_enabled;\n"), out);
        assertTrue(out.contains("// === end pribezo ===\n\nvoid main() {}\n"), out);
        assertTrue(out.contains("profile=NONE"), out);
    }

    @Test
    void railBPatchesEveryBslSiteAndRailAStandsAside() throws Exception {
        Path file = Session.shader(game, BSL);

        String out = Session.run(game, "--mod darkness", "/tdc newmoon", "shaders " + file, "/tdc d", "frame");

        assertTrue(out.contains("#extension GL_ARB_shader_texture_lod : enable\n// === injected by pribezo ==="), out);
        for (String site : new String[] {"bsl_v8", "bsl_sky", "bsl_fog", "bsl_heldlight", "bsl_heldfalloff",
                "bsl_weather", "bsl_lightshafts"}) {
            assertTrue(out.contains("// td_patched: " + site), site + " not patched in\n" + out);
        }
        assertTrue(out.contains("profile=BSL"), out);
        assertTrue(out.contains("\ndarknessFactor=0.0\n"), out);
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "// Complementary Shaders by EminGT\\nvec3 finalDiffuse = pow2(directionShade * vanillaAO) * (blockLighting"
                + " + pow2(sceneLighting) + minLighting) + pow2(emission);|cr_r5|COMPLEMENTARY_REIMAGINED",
        "// Complementary Shaders by EminGT\\nconst float sunPathRotation = -40.0;\\nreturn volumetricLight;"
                + "|cu_vl|COMPLEMENTARY_UNBOUND",
        "// Complementary Shaders by EminGT\\nconst ivec3 voxelVolumeSize = ivec3(128);\\nreturn volumetricLight;"
                + "|rv_vl|RETHINKING_VOXELS",
        "float get_blocklight_falloff(float l);\\nsky += atmosphere;|photon_sky|PHOTON",
        "varying vec3 rawAvg;\\nfinalSunlight = sunlight * 0.9;|sildurs_finalsun|SILDURS"})
    void railBPatchesEachKnownFamilyAndShowsItsProfile(String source, String site, String profile) throws Exception {
        Path file = Session.shader(game, "#version 330\n" + source.replace("\\n", "\n") + "\n");

        String out = Session.run(game, "--mod darkness", "shaders " + file, "/tdc d");

        assertTrue(out.contains("// td_patched: " + site), out);
        assertTrue(out.contains("profile=" + profile + " "), out);
    }

    @Test
    void withPatchingOffEverySourceGetsThePreludeOnly() throws Exception {
        Session.config(game, "[railB]\npatching = false\n");
        Path file = Session.shader(game, BSL);

        String out = Session.run(game, "--mod darkness", "shaders " + file, "/tdc d");

        assertTrue(out.contains("// === injected by pribezo ==="), out);
        assertFalse(out.contains("td_patched"), out);
        assertTrue(out.contains("profile=NONE"), out);
    }
}
