// Stand-in for Minecraft's Items: the items the mod names.
package net.minecraft.world.item;

public final class Items {
    /** LAVA_BUCKET: a plain item, not a block item. */
    public static final Item f_42448_ = new Item("Lava Bucket");

    private Items() {}
}
