// Stand-in for ProjectE's key of the EMC graph.
package moze_intel.projecte.api.nss;

import java.util.function.Consumer;

public interface NormalizedSimpleStack {
    default void forSelfAndEachElement(Consumer<NormalizedSimpleStack> consumer) {
        consumer.accept(this);
    }
}
