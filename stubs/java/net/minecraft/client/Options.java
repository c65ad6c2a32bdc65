// Stand-in for Minecraft's Options: the video settings the mod reads.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Double> gamma = new OptionInstance<>(0.5D);

    /** gamma() */
    public OptionInstance<Double> m_231927_() {
        return gamma;
    }
}
