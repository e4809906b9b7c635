// Stand-in for Minecraft's registry: values by id in registration order, and tags of values.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class Registry<T> implements Iterable<T> {
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> ids = new HashMap<>();
    private final Map<ResourceLocation, List<T>> tags = new HashMap<>();

    /** For the host's part. */
    public <V extends T> V register(String id, V value) {
        byId.put(ResourceLocation.parse(id), value);
        ids.put(value, ResourceLocation.parse(id));
        return value;
    }

    /** For the host's part. */
    public void bindTag(ResourceLocation tag, List<T> values) {
        tags.put(tag, List.copyOf(values));
    }

    public List<T> getTag(ResourceLocation tag) {
        return tags.getOrDefault(tag, List.of());
    }

    public ResourceLocation getKey(T value) {
        // A miss gives null here in every registry, even ITEM, unlike Minecraft's item registry,
        // which gives its default, minecraft:air, for getKey and the air item for get.
        return ids.get(value);
    }

    public T get(ResourceLocation id) {
        return byId.get(id);
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().iterator();
    }
}
