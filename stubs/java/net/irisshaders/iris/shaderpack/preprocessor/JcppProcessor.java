// Stand-in for Iris's JcppProcessor: every shader source passes here; the C preprocessor itself is not rebuilt.
package net.irisshaders.iris.shaderpack.preprocessor;

public final class JcppProcessor {
    private JcppProcessor() {}

    public static String glslPreprocessSource(String source) {
        return source;
    }
}
