// Stand-in for Draconic Evolution's int config property of a modular item.
package com.brandon3055.draconicevolution.api.config;

public record IntegerProperty(String name, int value) {
}
