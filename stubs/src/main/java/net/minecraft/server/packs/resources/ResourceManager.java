// Stand-in for Minecraft's ResourceManager; the mod only passes it along.
package net.minecraft.server.packs.resources;

public interface ResourceManager {
}
