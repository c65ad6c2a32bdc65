package com.pribezo.glsl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class SildursPatchTest {
    @Test
    void everyReflectionMixChunkFogAndEyeAdaptTermIsRewritten() {
        String twice = "c = mix(c, reflection.rgb, fresnel);\nvec3 f = hr.rgb * (1.0 - rainStrength * 0.25);\n"
                + "float e = pow(eyeAdapt, 0.88);\n";

        String out = TdShaderPatcher.patch("varying vec3 rawAvg;\n" + twice + twice);

        for (String site : new String[] {"sildurs_water_refl", "sildurs_chunkfog", "sildurs_exposure"}) {
            assertEquals(2, Pattern.compile(site).matcher(out).results().count(), out);
        }
    }
}
