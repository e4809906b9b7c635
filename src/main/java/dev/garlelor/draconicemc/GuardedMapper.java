/*
 * Prices Draconic Evolution items as a ProjectE EMC mapper. It reads the current values and
 * protected keys into a snapshot, can compute high-tier anchors with ProgressionPrices and read a
 * second snapshot from them, then walks each registered draconicevolution item to keep, raise,
 * block or newly price it. Results go into a report map written to the config directory, and
 * values reach the collector only when settings enable it. A successful run then publishes static
 * state, notably liveStackGuardEnabled, which ModifiedStackGuard reads on every EMC lookup.
 */
package dev.garlelor.draconicemc;

import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import moze_intel.projecte.api.mapper.EMCMapper;
import moze_intel.projecte.api.mapper.IEMCMapper;
import moze_intel.projecte.api.mapper.collector.IMappingCollector;
import moze_intel.projecte.api.nss.NSSItem;
import moze_intel.projecte.api.nss.NormalizedSimpleStack;
import moze_intel.projecte.config.MappingConfig;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.Item;

/**
 * The mapper is only loaded by ProjectE when all three listed mods are present.
 */
@EMCMapper(priority = Integer.MIN_VALUE, requiredMods = {"projecte", "draconicevolution", "draconic_emc"})
public final class GuardedMapper implements IEMCMapper<NormalizedSimpleStack, Long> {
    // These four ids are the only protected items that overrideDraconiumOreBlocks can open up;
    // every other protected item stays blocked.
    static final Set<String> ORES = Set.of(
            "draconicevolution:overworld_draconium_ore",
            "draconicevolution:deepslate_draconium_ore",
            "draconicevolution:nether_draconium_ore",
            "draconicevolution:end_draconium_ore");
    // Set only at the end of a successful addMappings run and cleared to null at the start of each
    // run.
    static volatile BaselineSnapshot baseline;
    // The map that writeReport serializes; each run replaces it with a fresh map before any work,
    // so a report always reflects the latest attempt.
    static volatile Map<String, Object> report;
    // Filled only after a successful run with enabled settings, as an immutable copy, so other
    // readers never see a half-built set.
    static volatile Set<String> authorizedOreOverrides = Set.of();
    static volatile Map<String, Long> authorizedRebalanceOverrides = Map.of();
    // Read by ModifiedStackGuard on each EMC recalculation; false disables that guard entirely.
    static volatile boolean liveStackGuardEnabled;

    @Override
    public String getName() {
        return "Draconic EMC";
    }

    @Override
    public String getTranslationKey() {
        return "draconic_emc.mapper";
    }

    @Override
    public String getDescription() {
        return "DE-only missing prices, optional high-tier rebalance and explicit ore overrides.";
    }

    // Writes the same report twice, as plain JSON and as a text file with a fixed explanatory
    // header; any I/O failure propagates to the caller.
    static void writeReport() throws Exception {
        Files.createDirectories(Settings.directory());
        Files.writeString(Settings.directory().resolve("report.json"), Settings.GSON.toJson(report));
        Files.writeString(Settings.directory().resolve("report.txt"),
                "Draconic EMC report\n"
                + "Prices apply to empty item types. Charged, filled, bound, enchanted, damaged or upgraded stacks "
                + "are not transmutable. Harmless empty-host initialization metadata must be stripped by ProjectE.\n"
                + Settings.GSON.toJson(report) + "\n");
    }

    @Override
    public void addMappings(IMappingCollector<NormalizedSimpleStack, Long> collector,
                            ReloadableServerResources resources, RegistryAccess access, ResourceManager manager) {
        // Reset all published state first, so if anything below throws, the guard stays off and no
        // overrides remain authorized from an earlier run.
        baseline = null;
        authorizedOreOverrides = Set.of();
        authorizedRebalanceOverrides = Map.of();
        liveStackGuardEnabled = false;
        var r = new LinkedHashMap<String, Object>();
        // Published before the try block so the catch handler and the final writeReport can record
        // a failure status.
        report = r;
        r.put("status", "calculating");
        try {
            var settings = Settings.load();
            var limit = new Limit(settings.maximumScanSeconds);
            // With values enabled, the run aborts unless ProjectE's config has the modified-stack
            // guard switched on, so prices are never assigned without it.
            if (settings.enabled && !MappingConfig.isEnabled(new ModifiedStackGuard())) {
                throw new IllegalStateException("The ProjectE Draconic EMC modified-stack guard must be enabled before assigning values");
            }
            // The Limit is shared by both snapshot reads and the item loop, so they all draw on
            // one time and work budget.
            var before = BaselineSnapshot.read(collector, resources, access, manager, settings, limit);
            Map<String, Long> targets = Map.of();
            BaselineSnapshot calculated = null;
            if (settings.rebalanceHighTierPrices) {
                // The dragon heart anchor is derived from these three values, so each must already
                // have a positive price or the rebalance aborts.
                for (String base : List.of("draconium_block", "draconium_core", "dragon_heart")) {
                    if (before.values.getOrDefault(NSSItem.createItem(ResourceLocation.parse("draconicevolution:" + base)), 0L) <= 0)
                        throw new IllegalStateException("Missing trusted awakening ingredient: " + base);
                }
                // The lookup returns 0 for items the snapshot has no value for; ProgressionPrices
                // treats 0 as no existing price to respect.
                targets = ProgressionPrices.anchors(settings, id -> before.values.getOrDefault(NSSItem.createItem(ResourceLocation.parse("draconicevolution:" + id)), 0L));
                for (String t : targets.keySet()) {
                    NSSItem key = NSSItem.createItem(ResourceLocation.parse(t));
                    // An anchor that a pack explicitly excluded (protected with no positive value)
                    // aborts the run instead of being silently overridden.
                    if (before.protectedKeys.contains(key) && before.values.getOrDefault(key, 0L) <= 0)
                        throw new IllegalStateException("Rebalance anchor explicitly excluded: " + t);
                }
                // The second snapshot is read with the anchor values supplied, so dependent recipe
                // items get recalculated prices.
                calculated = BaselineSnapshot.read(collector, resources, access, manager, settings, limit, targets);
            }
            var preserved = new TreeMap<String, Long>();
            var proposed = new TreeMap<String, Long>();
            var rebalanced = new TreeMap<String, Long>();
            var rebalanceBefore = new TreeMap<String, Long>();
            var blocked = new TreeMap<String, String>();
            var priceSources = new TreeMap<String, String>();
            var overrides = new TreeSet<String>();
            int total = 0;
            for (Item item : BuiltInRegistries.ITEM) {
                // Each registry item counts as one work step and also checks the deadline, so a
                // huge registry ends the run with an exception.
                limit.check();
                String id = BuiltInRegistries.ITEM.getKey(item).toString();
                if (!id.startsWith("draconicevolution:")) continue;
                total++;
                NSSItem key = NSSItem.createItem(item);
                long old = before.values.getOrDefault(key, 0L);
                // Stays 0 for every item when rebalancing is off, so only configured or fallback
                // prices apply below.
                long recalculated = calculated == null ? 0L : calculated.values.getOrDefault(key, 0L);
                // One oversized recalculated value aborts the whole run rather than being clamped.
                if (recalculated > settings.maximumValue) throw new IllegalStateException("Recalculated price exceeds maximumValue: " + id);
                // Items that already have a price are never lowered: for example old 100 and
                // recalculated 250 proposes 250 and records 100 as the previous value, while
                // recalculated 80 keeps 100 in preserved and submits nothing for it.
                if (old > 0L) {
                    if (recalculated > old) {
                        proposed.put(id, recalculated);
                        rebalanced.put(id, recalculated);
                        rebalanceBefore.put(id, old);
                        priceSources.put(id, targets.containsKey(id)
                                ? "Explicit high-tier material/boss-drop anchor"
                                : "ProjectE native recipe graph recalculated from high-tier anchors; corrected counted fusion catalysts; energy excluded");
                    } else {
                        preserved.put(id, old);
                    }
                    continue;
                }
                // A protected item with no positive value is skipped unless it is one of the four
                // ores and the override is on; that ore then falls through to normal pricing and
                // is listed as authorized.
                if (before.protectedKeys.contains(key)) {
                    if (settings.overrideDraconiumOreBlocks && ORES.contains(id)) overrides.add(id);
                    else {
                        blocked.put(id, "Existing explicit zero/blacklist/pack mapping preserved");
                        continue;
                    }
                }
                // For example a configured price of 8,000,000 and a recalculated 12,000,000 give
                // 12,000,000, labelled as recalculated; with recalculated 0 the configured or
                // fallback price wins and the label names the catalog or fallback.
                long price = Math.max(settings.price(id), recalculated);
                proposed.put(id, price);
                priceSources.put(id, recalculated >= price && recalculated > 0L
                        ? (targets.containsKey(id) ? "Explicit high-tier material anchor" : "Recalculated native recipe graph")
                        : (settings.prices.containsKey(id) ? "Configured price catalog; not a recipe-derived value" : "Configured-tier fallback; review this unknown item"));
            }
            r.put("enabled", settings.enabled);
            r.put("registeredDraconicItems", total);
            r.put("preservedExisting", preserved);
            r.put("proposed", proposed);
            r.put("priceSources", priceSources);
            r.put("blocked", blocked);
            r.put("authorizedOreOverrides", overrides);
            r.put("rebalanceHighTierPrices", settings.rebalanceHighTierPrices);
            r.put("rebalanceAnchors", targets);
            r.put("rebalancePreviousValues", rebalanceBefore);
            r.put("rebalanceProposedValues", rebalanced);
            r.put("warnings", List.of(
                    "Prices for missing items are configurable manual baselines, not balanced recipe derivations.",
                    "Includes creative and technical item types at finite configured prices. Creative items can bypass normal progression.",
                    "Only unmodified stacks can be transmuted. Remove charge, modules, contents and bindings first; some bound items cannot be reset.",
                    "Overriding ore blocks intentionally removes pack-author ore safeguards and can create processing/fortune EMC loops. This opt-in is restricted to four Draconium ores.",
                    "All-item pricing cannot guarantee balanced or exploit-free gameplay."));
            // A last budget check before anything is written or submitted.
            limit.check();
            // Written while status is still "calculating"; if this write fails, the catch block
            // runs and no values are submitted.
            writeReport();
            // With enabled off, the run only produces the report and submits no values.
            if (settings.enabled) {
                for (var e : proposed.entrySet()) {
                    collector.setValueAfter(NSSItem.createItem(ResourceLocation.parse(e.getKey())), e.getValue());
                }
            }
            // Published only after submission succeeds; the sets are empty unless values were
            // actually submitted.
            baseline = before;
            authorizedOreOverrides = Set.copyOf(settings.enabled ? overrides : Set.of());
            authorizedRebalanceOverrides = Map.copyOf(settings.enabled ? rebalanced : Map.of());
            liveStackGuardEnabled = settings.enabled;
            r.put("modifiedStackGuardActive", liveStackGuardEnabled);
            r.put("status", settings.enabled ? "submitted values" : "report only; no values submitted");
            DraconicEmc.LOG.info("Draconic EMC: {} registered; {} existing prices preserved; {} proposals; {} explicit exclusions",
                    total, preserved.size(), proposed.size(), blocked.size());
        } catch (Exception | LinkageError e) {
            r.put("status", "FAILED: " + e);
            DraconicEmc.LOG.error("Draconic EMC failed; normal ProjectE collection retained", e);
        }
        // Always runs, so the report on disk gets the final status, either the success status set
        // after the first write or the FAILED message.
        try {
            writeReport();
        } catch (Exception e) {
            DraconicEmc.LOG.error("Unable to write Draconic EMC report", e);
        }
    }
}
