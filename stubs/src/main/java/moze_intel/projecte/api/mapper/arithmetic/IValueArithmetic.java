// Stand-in for ProjectE's arithmetic of EMC values.
package moze_intel.projecte.api.mapper.arithmetic;

public interface IValueArithmetic<T> {
    T add(T left, T right);

    T mul(long multiplicand, T multiplier);

    T div(T value, long divisor);

    boolean isZero(T value);

    boolean isLessThanZero(T value);
}
