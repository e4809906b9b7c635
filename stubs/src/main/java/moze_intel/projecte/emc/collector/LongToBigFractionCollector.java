// Stand-in for ProjectE's collector that takes whole values and hands fractions on to its graph.
package moze_intel.projecte.emc.collector;

import java.util.Map;

import moze_intel.projecte.api.mapper.collector.IMappingCollector;
import moze_intel.projecte.emc.SimpleGraphMapper;
import moze_intel.projecte.emc.arithmetic.HiddenBigFractionArithmetic;

import org.apache.commons.math3.fraction.BigFraction;

public final class LongToBigFractionCollector<T> implements IMappingCollector<T, Long> {
    private final SimpleGraphMapper<T, BigFraction, HiddenBigFractionArithmetic> inner;
    private final HiddenBigFractionArithmetic arithmetic = new HiddenBigFractionArithmetic();

    public LongToBigFractionCollector(SimpleGraphMapper<T, BigFraction, HiddenBigFractionArithmetic> inner) {
        this.inner = inner;
    }

    @Override
    public void setValueBefore(T key, Long value) {
        inner.setValueBefore(key, new BigFraction(value));
    }

    @Override
    public void setValueAfter(T key, Long value) {
        inner.setValueAfter(key, new BigFraction(value));
    }

    @Override
    public void addConversion(int outnumber, T output, Map<T, Integer> ingredientsWithAmount) {
        inner.addConversion(outnumber, output, ingredientsWithAmount, arithmetic);
    }
}
