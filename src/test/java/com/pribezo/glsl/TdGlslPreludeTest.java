package com.pribezo.glsl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TdGlslPreludeTest {
    private static final String MARKER = "// === injected by pribezo ===";

    @Test
    void preludeFollowsOnlyTheExtensionLinesThatDirectlyFollowVersion() {
        String out = TdGlslPrelude.inject("#version 330\n#extension A : enable\n\n#extension B : enable\nint x;\n"
                + "#extension C : enable\n");

        int prelude = out.indexOf(MARKER);
        assertTrue(out.indexOf("#extension B") < prelude && prelude < out.indexOf("int x;"), out);
        assertTrue(out.indexOf("#extension C") > prelude, out);
    }

    @Test
    void sourcesWithoutVersionOrWithThePreludeAreLeftAlone() {
        for (String source : new String[] {null, "", "void main() {}\n", "#version 120\nvec3 c = td_apply(c, lm);\n",
                "#version 120\n" + MARKER + "\n"}) {
            assertSame(source, TdGlslPrelude.inject(source));
        }
        String once = TdGlslPrelude.inject("#version 120\n");
        assertEquals(once, TdGlslPrelude.inject(once));
    }
}
