// Stand-in for Minecraft's data component type, known by its registry id.
package net.minecraft.core.component;

public final class DataComponentType<T> {
}
