/*
 * Zeroes the EMC of Draconic Evolution stacks whose data components differ from the defaults,
 * unless every change is on a short list of empty or zero-valued initialization data. It only acts
 * while GuardedMapper.liveStackGuardEnabled is true, which is set after a successful enabled
 * mapping run, and it also requires that ProjectE's own persistent-info stripping leaves no
 * modified components behind.
 */
package dev.garlelor.draconicemc;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import moze_intel.projecte.api.ItemInfo;
import moze_intel.projecte.api.components.DataComponentProcessor;
import moze_intel.projecte.api.components.IComponentProcessorHelper;
import moze_intel.projecte.api.components.IDataComponentProcessor;

import net.minecraft.core.registries.BuiltInRegistries;

/**
 * The highest priority is given so this processor is ordered ahead of other component processors.
 */
@DataComponentProcessor(priority = Integer.MAX_VALUE, requiredMods = {"projecte", "draconicevolution", "draconic_emc"})
public final class ModifiedStackGuard implements IDataComponentProcessor {
    @Override
    public String getName() {
        return "Draconic EMC modified-stack guard";
    }

    @Override
    public String getTranslationKey() {
        return "draconic_emc.modified_stacks";
    }

    @Override
    public String getDescription() {
        return "Rejects DE charge, modules, contents, bindings and enchantments; allows empty initialization metadata only when ProjectE strips it.";
    }

    @Override
    public long recalculateEMC(ItemInfo info, long lastEmc) {
        // Stacks from other namespaces, unmodified stacks, and any stack while the guard is off
        // keep the value computed so far.
        if (!GuardedMapper.liveStackGuardEnabled || !info.getItem().getRegisteredName().startsWith("draconicevolution:")
                || !info.hasModifiedComponents()) return lastEmc;
        for (var patch : info.getComponentsPatch().entrySet()) {
            // An empty entry means a default component was removed, which is never treated as
            // harmless.
            if (patch.getValue().isEmpty()) return 0L;
            // String.valueOf turns an unregistered component type into "null", which falls to the
            // default case and zeroes the stack.
            String id = String.valueOf(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(patch.getKey()));
            Object value = patch.getValue().get();
            boolean harmless = switch (id) {
                // Only the value's type is checked, not which UUID it holds.
                case "draconicevolution:provider_identity" -> value instanceof UUID;
                case "draconicevolution:module_entities" -> value instanceof List<?> list && list.isEmpty();
                // Properties are matched by exact class name; a subclass or any other type, a null
                // entry, or more than 64 entries rejects the stack.
                case "draconicevolution:config_properties" -> value instanceof List<?> list
                        && list.size() <= 64
                        && list.stream().allMatch(property -> property != null
                        && Set.of(
                                "com.brandon3055.draconicevolution.api.config.BooleanProperty",
                                "com.brandon3055.draconicevolution.api.config.DecimalProperty",
                                "com.brandon3055.draconicevolution.api.config.IntegerProperty")
                        .contains(property.getClass().getName()));
                // Only a finite numeric zero passes; NaN fails isFinite and any nonzero charge,
                // points, cooldown or food rejects the stack.
                case "draconicevolution:modular_energy_capability",
                     "draconicevolution:energy_module_energy",
                     "draconicevolution:shield_module_points",
                     "draconicevolution:shield_module_cooldwn",
                     "draconicevolution:undying_module_charge",
                     "draconicevolution:auto_feed_module_food" ->
                        value instanceof Number n &&
                        Double.isFinite(n.doubleValue())
                        && n.doubleValue() == 0;
                default -> false;
            };
            // One rejected component is enough to zero the whole stack; later entries are not
            // checked.
            if (!harmless) return 0L;
        }
        // Accept only if nothing modified remains once ProjectE strips the harmless components.
        return IComponentProcessorHelper.INSTANCE.getPersistentInfo(info).hasModifiedComponents() ? 0L : lastEmc;
    }
}
