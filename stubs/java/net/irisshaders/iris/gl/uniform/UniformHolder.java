// Stand-in for Iris's UniformHolder: keeps each registered uniform's supplier by name and polls them per frame.
package net.irisshaders.iris.gl.uniform;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

public class UniformHolder {
    private final Map<String, Supplier<Object>> uniforms = new LinkedHashMap<>();

    public UniformHolder uniform1f(UniformUpdateFrequency frequency, String name, FloatSupplier value) {
        uniforms.put(name, value::getAsFloat);
        return this;
    }

    public UniformHolder uniform1i(UniformUpdateFrequency frequency, String name, IntSupplier value) {
        uniforms.put(name, value::getAsInt);
        return this;
    }

    public UniformHolder uniform1b(UniformUpdateFrequency frequency, String name, BooleanSupplier value) {
        uniforms.put(name, value::getAsBoolean);
        return this;
    }

    /** What one rendered frame uploads: every uniform's current value, in registration order. */
    public Map<String, Object> poll() {
        Map<String, Object> values = new LinkedHashMap<>();
        uniforms.forEach((name, value) -> values.put(name, value.get()));
        return values;
    }
}
