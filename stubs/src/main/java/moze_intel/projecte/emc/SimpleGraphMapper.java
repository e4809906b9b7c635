// Stand-in for ProjectE's graph mapper: keeps fixed values and conversions, and solves them.
package moze_intel.projecte.emc;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import moze_intel.projecte.api.mapper.arithmetic.IValueArithmetic;

import net.minecraft.core.RegistryAccess;

public class SimpleGraphMapper<T, V extends Comparable<V>, A extends IValueArithmetic<V>> {
    private final A arithmetic;
    private final Map<T, V> fixValueBeforeInherit = new LinkedHashMap<>();
    private final Map<T, V> fixValueAfterInherit = new LinkedHashMap<>();
    private final Map<T, Set<Conversion<T, A>>> conversionsFor = new LinkedHashMap<>();
    private final Map<T, Conversion<T, A>> overwriteConversion = new LinkedHashMap<>();
    private Map<T, V> values = Map.of();

    public SimpleGraphMapper(A arithmetic) {
        this.arithmetic = arithmetic;
    }

    public void setValueBefore(T key, V value) {
        fixValueBeforeInherit.put(key, value);
    }

    public void setValueAfter(T key, V value) {
        fixValueAfterInherit.put(key, value);
    }

    /** One of each ingredient, with this mapper's arithmetic. */
    public void addConversion(int outnumber, T output, Iterable<T> ingredients) {
        var amounts = new Object2IntOpenHashMap<T>();
        ingredients.forEach(ingredient -> amounts.addTo(ingredient, 1));
        addConversion(outnumber, output, amounts, arithmetic);
    }

    public void addConversion(int outnumber, T output, Map<T, Integer> ingredientsWithAmount, A arithmeticForConversion) {
        conversionsFor.computeIfAbsent(output, key -> new LinkedHashSet<>()).add(
                new Conversion<>(output, outnumber, new Object2IntOpenHashMap<>(ingredientsWithAmount), arithmeticForConversion));
    }

    /** The output takes this conversion's value, whatever the others give. */
    public void setValueFromConversion(int outnumber, T output, Map<T, Integer> ingredientsWithAmount) {
        overwriteConversion.put(output, new Conversion<>(output, outnumber, new Object2IntOpenHashMap<>(ingredientsWithAmount), arithmetic));
    }

    /**
     * Fixed-before values stand; every other output takes the lowest value of its conversions,
     * pass after pass until nothing changes. Values only fall, and the passes are capped, so any
     * graph ends. Overwrite conversions and fixed-after values are applied last.
     */
    public void finishCollection(RegistryAccess registries) {
        var result = new HashMap<>(fixValueBeforeInherit);
        boolean changed = true;
        for (int pass = 0; changed && pass <= conversionsFor.size(); pass++) {
            changed = false;
            for (var entry : conversionsFor.entrySet()) {
                if (fixValueBeforeInherit.containsKey(entry.getKey())) continue;
                for (var conversion : entry.getValue()) {
                    V value = valueOf(conversion, result);
                    V old = result.get(entry.getKey());
                    if (value != null && !arithmetic.isZero(value) && (old == null || value.compareTo(old) < 0)) {
                        result.put(entry.getKey(), value);
                        changed = true;
                    }
                }
            }
        }
        overwriteConversion.forEach((output, conversion) -> {
            V value = valueOf(conversion, result);
            if (value != null) result.put(output, value);
        });
        result.putAll(fixValueAfterInherit);
        values = result;
    }

    /** Null unless every ingredient has a value above zero. */
    private V valueOf(Conversion<T, A> conversion, Map<T, V> known) {
        A math = conversion.arithmeticForConversion();
        V sum = null;
        for (var ingredient : conversion.ingredientsWithAmount().object2IntEntrySet()) {
            V value = known.get(ingredient.getKey());
            if (value == null || math.isZero(value) || math.isLessThanZero(value)) return null;
            V part = math.mul(ingredient.getIntValue(), value);
            sum = sum == null ? part : math.add(sum, part);
        }
        return sum == null ? null : math.div(sum, conversion.outnumber());
    }

    /** The values solved by finishCollection. */
    public Map<T, V> generateValues() {
        return values;
    }

    private record Conversion<T, A>(T output, int outnumber, Object2IntMap<T> ingredientsWithAmount, A arithmeticForConversion) {
    }
}
