// Stand-in for Minecraft's reloadable server resources: the recipes.
package net.minecraft.server;

import net.minecraft.world.item.crafting.RecipeManager;

public record ReloadableServerResources(RecipeManager getRecipeManager) {
}
