// Stand-in for Draconic Evolution's boolean config property of a modular item.
package com.brandon3055.draconicevolution.api.config;

public record BooleanProperty(String name, boolean value) {
}
