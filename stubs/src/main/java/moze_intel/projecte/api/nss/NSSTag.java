// Stand-in for ProjectE's key that may stand for a tag of keys.
package moze_intel.projecte.api.nss;

import java.util.function.Consumer;

public interface NSSTag extends NormalizedSimpleStack {
    boolean representsTag();

    /** Does nothing unless this key represents a tag. */
    void forEachElement(Consumer<NormalizedSimpleStack> consumer);

    @Override
    default void forSelfAndEachElement(Consumer<NormalizedSimpleStack> consumer) {
        consumer.accept(this);
        forEachElement(consumer);
    }
}
