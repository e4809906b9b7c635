// Stand-in for ProjectE's exact fraction arithmetic of EMC values.
package moze_intel.projecte.emc.arithmetic;

import moze_intel.projecte.api.mapper.arithmetic.IValueArithmetic;

import org.apache.commons.math3.fraction.BigFraction;

public class HiddenBigFractionArithmetic implements IValueArithmetic<BigFraction> {
    @Override
    public BigFraction add(BigFraction left, BigFraction right) {
        return left.add(right);
    }

    @Override
    public BigFraction mul(long multiplicand, BigFraction multiplier) {
        return multiplier.multiply(multiplicand);
    }

    @Override
    public BigFraction div(BigFraction value, long divisor) {
        return value.divide(divisor);
    }

    @Override
    public boolean isZero(BigFraction value) {
        return value.getNumerator().signum() == 0;
    }

    /** A negative value marks an item that costs nothing. */
    public boolean isFree(BigFraction value) {
        return isLessThanZero(value);
    }

    @Override
    public boolean isLessThanZero(BigFraction value) {
        return value.getNumerator().signum() < 0;
    }
}
