package com.pribezo.compat;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Held-item light emission lookup.
 *
 * BlockItems use their block's light emission, raised to the TABLE value if that
 * is larger; other items use the TABLE value, or 0 when unlisted.
 */
public final class HeldLightTable {

    /**
     * Item instances are compared by reference, not by equals.
     */
    private static final Map<Item, Integer> TABLE = new IdentityHashMap<>();

    static {
        TABLE.put(Items.f_42448_, 15);
    }

    private HeldLightTable() {}

    /**
     * Emission level for {@code stack}. Never lowers a BlockItem below the block's
     * own light emission.
     */
    public static int emissionFor(ItemStack stack) {
        // An empty stack is 0 even if its item is listed.
        if (stack.m_41619_()) return 0;
        Item item = stack.m_41720_();
        if (item instanceof BlockItem bi) {
            int block = bi.m_40614_().m_49966_().m_60791_();
            Integer extra = TABLE.get(item);
            // Example: block 10 with a table value of 15 gives 15; block 15 with 12 gives 15.
            return extra == null ? block : Math.max(block, extra);
        }
        Integer extra = TABLE.get(item);
        return extra == null ? 0 : extra;
    }
}
