// Stand-in for Minecraft's ItemStack: a count of one item.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private final int count;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** isEmpty() */
    public boolean m_41619_() {
        return item == null || count <= 0;
    }

    /** getItem() */
    public Item m_41720_() {
        return item;
    }

    /** getHoverName() */
    public Component m_41786_() {
        // Gives the item's plain name and ignores any custom name, unlike Minecraft.
        return Component.m_237113_(item == null ? "Air" : item.getName());
    }
}
