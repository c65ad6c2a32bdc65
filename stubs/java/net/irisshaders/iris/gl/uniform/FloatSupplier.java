// Stand-in for Iris's FloatSupplier: a float uniform's value.
package net.irisshaders.iris.gl.uniform;

@FunctionalInterface
public interface FloatSupplier {
    float getAsFloat();
}
