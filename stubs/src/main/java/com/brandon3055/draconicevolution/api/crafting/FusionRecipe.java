// Stand-in for Draconic Evolution's fusion recipe: a catalyst, injectors and a result.
package com.brandon3055.draconicevolution.api.crafting;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;

public record FusionRecipe(ItemStack result, Ingredient getCatalyst, List<FusionIngredient> fusionIngredients)
        implements Recipe<Object> {
    @Override
    public ItemStack getResultItem(RegistryAccess registries) {
        return result;
    }

    /** An injector's ingredient; consume is false for one that stays in the injector. */
    public record FusionIngredient(Ingredient get, boolean consume) {
    }
}
