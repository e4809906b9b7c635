// Stand-in for ProjectE's mapping collector: fixed values and conversions of the EMC graph.
package moze_intel.projecte.api.mapper.collector;

import java.util.Map;

public interface IMappingCollector<T, V> {
    /** A value that stands before solving. */
    void setValueBefore(T key, V value);

    /** A value set after solving, over the solved one. */
    void setValueAfter(T key, V value);

    /** outnumber of output made from the ingredients, each with its amount. */
    void addConversion(int outnumber, T output, Map<T, Integer> ingredientsWithAmount);
}
