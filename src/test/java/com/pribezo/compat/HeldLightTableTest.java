package com.pribezo.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

import org.junit.jupiter.api.Test;

class HeldLightTableTest {
    @Test
    void blockItemsGiveTheirBlockLightListedItemsTheirValueAndEmptyStacksNothing() {
        assertEquals(10, HeldLightTable.emissionFor(new ItemStack(new BlockItem("Lamp", new Block(10)), 1)));
        assertEquals(15, HeldLightTable.emissionFor(new ItemStack(Items.f_42448_, 1)));
        assertEquals(0, HeldLightTable.emissionFor(new ItemStack(new Item("Stick"), 1)));
        assertEquals(0, HeldLightTable.emissionFor(new ItemStack(Items.f_42448_, 0)));
    }
}
