// Stand-in for Minecraft's recipe; I is the crafting input.
package net.minecraft.world.item.crafting;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;

public interface Recipe<I> {
    ItemStack getResultItem(RegistryAccess registries);
}
