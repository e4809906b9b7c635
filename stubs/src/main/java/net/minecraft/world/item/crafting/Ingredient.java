// Stand-in for Minecraft's recipe ingredient: the stacks that it accepts.
package net.minecraft.world.item.crafting;

import net.minecraft.world.item.ItemStack;

public record Ingredient(ItemStack... getItems) {
}
