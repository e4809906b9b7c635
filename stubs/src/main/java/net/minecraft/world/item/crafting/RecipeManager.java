// Stand-in for Minecraft's recipe manager: the loaded recipes by type.
package net.minecraft.world.item.crafting;

import java.util.List;
import java.util.Map;

public record RecipeManager(Map<RecipeType<?>, List<RecipeHolder<?>>> byType) {
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends Recipe<?>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        return (List) byType.getOrDefault(type, List.of());
    }
}
