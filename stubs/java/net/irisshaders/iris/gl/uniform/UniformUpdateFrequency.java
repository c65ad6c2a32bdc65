// Stand-in for Iris's UniformUpdateFrequency: how often a uniform is polled.
package net.irisshaders.iris.gl.uniform;

public enum UniformUpdateFrequency {
    PER_FRAME
}
