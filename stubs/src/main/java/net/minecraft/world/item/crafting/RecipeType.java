// Stand-in for Minecraft's recipe type, known by its registry id.
package net.minecraft.world.item.crafting;

public final class RecipeType<T extends Recipe<?>> {
}
