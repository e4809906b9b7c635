// Stand-in for Minecraft's component patch: each changed type with its value; an empty Optional
// is a removed default.
package net.minecraft.core.component;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

public record DataComponentPatch(Map<DataComponentType<?>, Optional<?>> changes) {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() {
        return changes.entrySet();
    }

    public boolean isEmpty() {
        return changes.isEmpty();
    }
}
