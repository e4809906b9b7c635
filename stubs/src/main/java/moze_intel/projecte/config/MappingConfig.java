// Stand-in for ProjectE's mapping config: every mapper and processor is on unless switched off by name.
package moze_intel.projecte.config;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import moze_intel.projecte.api.components.IDataComponentProcessor;
import moze_intel.projecte.api.mapper.IEMCMapper;

public final class MappingConfig {
    private static final Set<String> DISABLED = ConcurrentHashMap.newKeySet();

    public static boolean isEnabled(IEMCMapper<?, ?> mapper) {
        return !DISABLED.contains(mapper.getName());
    }

    public static boolean isEnabled(IDataComponentProcessor processor) {
        return !DISABLED.contains(processor.getName());
    }

    /** What a user's edit of the config file does. */
    public static void setEnabled(String name, boolean enabled) {
        if (enabled) DISABLED.remove(name);
        else DISABLED.add(name);
    }
}
