/*
 * Handles each EMC remap event by comparing the values in `GuardedMapper.baseline` with the EMC
 * values now stored. Each mismatch is sorted into one of three groups: an authorized ore change,
 * an authorized rebalance change, or an unexpected difference. The handler then records those
 * lists, the count of values checked and the current EMC of every item in the draconicevolution
 * namespace in `GuardedMapper.report`, and writes the report. It does nothing while no baseline
 * exists.
 */
package dev.garlelor.draconicemc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import moze_intel.projecte.api.ItemInfo;
import moze_intel.projecte.api.event.EMCRemapEvent;
import moze_intel.projecte.api.nss.NSSItem;
import moze_intel.projecte.api.nss.NormalizedSimpleStack;
import moze_intel.projecte.api.proxy.IEMCProxy;
import moze_intel.projecte.emc.EMCMappingHandler;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("draconic_emc")
public final class DraconicEmc {
    static final Logger LOG = LoggerFactory.getLogger("draconic_emc");

    public DraconicEmc() {
        // Registers `verify` on the event bus, so it runs on every EMC remap event.
        NeoForge.EVENT_BUS.addListener(this::verify);
    }

    private void verify(EMCRemapEvent event) {
        var baseline = GuardedMapper.baseline;

        if (baseline == null) {
            return;
        }

        List<String> differences = new ArrayList<>();
        List<String> oreChanges = new ArrayList<>();
        List<String> authorizedChanges = new ArrayList<>();

        int checked = 0;

        for (Map.Entry<NormalizedSimpleStack, Long> entry : baseline.values.entrySet()) {
            // Only non-tag item keys are compared; tag entries and other stack kinds are skipped.
            if (!(entry.getKey() instanceof NSSItem nss) || nss.representsTag()) {
                continue;
            }

            var stack = ItemInfo.fromNSS(nss);

            // Keys that do not resolve to an item are skipped and left out of `checked`.
            if (stack == null) {
                continue;
            }

            checked++;
            long current = EMCMappingHandler.getStoredEmcValue(stack);

            if (current != entry.getValue()) {
                var detail = nss + ": expected " + entry.getValue() + ", got " + current;

                // An ore change is authorized only when the baseline was 0, the stack has no
                // modified components and its item name is listed. For example, expected 0 and got
                // 512 for a listed ore counts as an ore change.
                if (
                        entry.getValue() == 0L &&
                                !stack.hasModifiedComponents() &&
                                GuardedMapper.authorizedOreOverrides.contains(
                                        stack.getItem().getRegisteredName()
                                )
                ) {
                    oreChanges.add(detail);
                } else if (
                        !stack.hasModifiedComponents() &&
                                Objects.equals(
                                        GuardedMapper.authorizedRebalanceOverrides.get(
                                                stack.getItem().getRegisteredName()
                                        ),
                                        current
                                )
                ) {
                    authorizedChanges.add(detail);
                } else {
                    differences.add(detail);
                }
            }
        }

        // A `TreeMap` sorts the report by item id, so entries appear in a stable order.
        Map<String, Long> draconic = new TreeMap<>();

        // Lists every registered item in the namespace, whether or not the baseline contained it,
        // including items valued 0.
        for (Item item : BuiltInRegistries.ITEM) {
            if (BuiltInRegistries.ITEM.getKey(item).getNamespace().equals("draconicevolution")) {
                draconic.put(
                        BuiltInRegistries.ITEM.getKey(item).toString(),
                        IEMCProxy.INSTANCE.getValue(item)
                );
            }
        }

        GuardedMapper.report.put("existingValuesChecked", checked);
        GuardedMapper.report.put("unexpectedExistingValueDifferences", differences);
        GuardedMapper.report.put("authorizedOreValueChanges", oreChanges);
        GuardedMapper.report.put("actualValues", draconic);
        GuardedMapper.report.put(
                "pricedDraconicItemTypes",
                draconic.values().stream().filter(value -> value > 0L).count()
        );
        GuardedMapper.report.put("authorizedRebalanceValueChanges", authorizedChanges);

        if (differences.isEmpty()) {
            LOG.info(
                    "Draconic EMC preservation passed: {} stored mappings checked; {} authorized high-tier changes",
                    checked,
                    authorizedChanges.size()
            );
        } else {
            LOG.error("Draconic EMC unexpected preservation differences: {}", differences);
        }

        // A failure to write the report is logged rather than rethrown, so the event handler still
        // returns normally.
        try {
            GuardedMapper.writeReport();
        } catch (Exception exception) {
            LOG.error("Unable to write verification", exception);
        }
    }
}
