// Stand-in for Draconic Evolution's double config property of a modular item.
package com.brandon3055.draconicevolution.api.config;

public record DecimalProperty(String name, double value) {
}
