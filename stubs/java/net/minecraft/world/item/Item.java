// Stand-in for Minecraft's Item: a kind of item, with the name players see.
package net.minecraft.world.item;

public class Item {
    private final String name;

    public Item(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
