// Stand-in for ProjectE's generator that turns the graph's fractions into whole values.
package moze_intel.projecte.emc.generator;

import java.util.HashMap;
import java.util.Map;

import moze_intel.projecte.emc.SimpleGraphMapper;

import org.apache.commons.math3.fraction.BigFraction;

public final class BigFractionToLongGenerator<T> {
    private final SimpleGraphMapper<T, BigFraction, ?> inner;

    public BigFractionToLongGenerator(SimpleGraphMapper<T, BigFraction, ?> inner) {
        this.inner = inner;
    }

    /** Each solved value, rounded down. */
    public Map<T, Long> generateValues() {
        var values = new HashMap<T, Long>();
        inner.generateValues().forEach((key, value) -> values.put(key, value.longValue()));
        return values;
    }
}
