// Stand-in for Minecraft's chat Component: a literal text with a colour.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class Component {
    private final String text;
    private final ChatFormatting style;

    private Component(String text, ChatFormatting style) {
        this.text = text;
        this.style = style;
    }

    /** literal(text) */
    public static Component m_237113_(String text) {
        return new Component(text, null);
    }

    /** withStyle(format) */
    public Component m_130940_(ChatFormatting format) {
        return new Component(text, format);
    }

    public String getString() {
        return text;
    }
}
