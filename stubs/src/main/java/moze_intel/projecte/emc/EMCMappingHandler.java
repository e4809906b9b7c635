// Stand-in for ProjectE's mapping handler: the values stored by the last mapping run.
package moze_intel.projecte.emc;

import java.util.HashMap;
import java.util.Map;

import moze_intel.projecte.api.ItemInfo;
import moze_intel.projecte.api.nss.NSSItem;
import moze_intel.projecte.api.nss.NormalizedSimpleStack;

public final class EMCMappingHandler {
    private static volatile Map<ItemInfo, Long> stored = Map.of();

    /** 0 when the last run stored none. */
    public static long getStoredEmcValue(ItemInfo info) {
        return stored.getOrDefault(info, 0L);
    }

    /** For the host's part: keeps the solved values of items, as a mapping run ends. */
    public static void store(Map<NormalizedSimpleStack, Long> values) {
        var items = new HashMap<ItemInfo, Long>();
        values.forEach((key, value) -> {
            ItemInfo info = key instanceof NSSItem item ? ItemInfo.fromNSS(item) : null;
            if (info != null && value > 0) items.put(info, value);
        });
        stored = items;
    }
}
