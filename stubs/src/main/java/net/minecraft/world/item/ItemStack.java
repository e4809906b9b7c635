// Stand-in for Minecraft's item stack: an item, a count and the components changed on it.
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentPatch;

/**
 * Record equality here; Minecraft's ItemStack compares by identity.
 */
public record ItemStack(Item getItem, int getCount, DataComponentPatch getComponentsPatch) {
    public ItemStack(Item item, int count) {
        this(item, count, DataComponentPatch.EMPTY);
    }
}
