// Stand-in for ProjectE's item key: an item id with its component patch, or an item tag.
package moze_intel.projecte.api.nss;

import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class NSSItem extends AbstractNSSTag {
    private final ResourceLocation id;
    private final DataComponentPatch patch;
    private final boolean tag;

    private NSSItem(ResourceLocation id, DataComponentPatch patch, boolean tag) {
        this.id = id;
        this.patch = patch;
        this.tag = tag;
    }

    public static NSSItem createItem(ResourceLocation id) {
        return new NSSItem(id, DataComponentPatch.EMPTY, false);
    }

    public static NSSItem createItem(Item item) {
        return createItem(BuiltInRegistries.ITEM.getKey(item));
    }

    /**
     * No check for an empty stack here, unlike ProjectE, which throws IllegalArgumentException for
     * one.
     */
    public static NSSItem createItem(ItemStack stack) {
        return new NSSItem(BuiltInRegistries.ITEM.getKey(stack.getItem()), stack.getComponentsPatch(), false);
    }

    public static NSSItem createTag(ResourceLocation tag) {
        return created(new NSSItem(tag, DataComponentPatch.EMPTY, true));
    }

    public ResourceLocation getResourceLocation() {
        return id;
    }

    public DataComponentPatch getComponentsPatch() {
        return patch;
    }

    @Override
    public boolean representsTag() {
        return tag;
    }

    @Override
    public void forEachElement(Consumer<NormalizedSimpleStack> consumer) {
        if (tag) BuiltInRegistries.ITEM.getTag(id).forEach(item -> consumer.accept(createItem(item)));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NSSItem item && id.equals(item.id) && patch.equals(item.patch) && tag == item.tag;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, patch, tag);
    }

    @Override
    public String toString() {
        return (tag ? "#" : "") + id + (patch.isEmpty() ? "" : patch.changes().toString());
    }
}
