// Stand-in for Minecraft's RegistryAccess; the mod only passes it along.
package net.minecraft.core;

public interface RegistryAccess {
}
