// Stand-in for ProjectE's ItemInfo: an item with the components changed on its stack.
package moze_intel.projecte.api;

import moze_intel.projecte.api.nss.NSSItem;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record ItemInfo(Item getItem, DataComponentPatch getComponentsPatch) {
    public static ItemInfo fromItem(Item item) {
        return new ItemInfo(item, DataComponentPatch.EMPTY);
    }

    public static ItemInfo fromStack(ItemStack stack) {
        return new ItemInfo(stack.getItem(), stack.getComponentsPatch());
    }

    /** Null for a tag, or for an id that the item registry lacks. */
    public static ItemInfo fromNSS(NSSItem stack) {
        Item item = stack.representsTag() ? null : BuiltInRegistries.ITEM.get(stack.getResourceLocation());
        return item == null ? null : new ItemInfo(item, stack.getComponentsPatch());
    }

    public boolean hasModifiedComponents() {
        return !getComponentsPatch.isEmpty();
    }
}
