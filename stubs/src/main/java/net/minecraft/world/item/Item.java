// Stand-in for Minecraft's item type.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;

public class Item {
    public String getRegisteredName() {
        return BuiltInRegistries.ITEM.getKey(this).toString();
    }
}
