// Stand-in for ProjectE's base of tag-capable keys, which remembers every tag key created.
package moze_intel.projecte.api.nss;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public abstract class AbstractNSSTag implements NSSTag {
    private static final Set<NSSTag> CREATED_TAGS = Collections.synchronizedSet(new LinkedHashSet<>());

    public static Set<NSSTag> getAllCreatedTags() {
        return Set.copyOf(CREATED_TAGS);
    }

    static <T extends NSSTag> T created(T tag) {
        CREATED_TAGS.add(tag);
        return tag;
    }
}
