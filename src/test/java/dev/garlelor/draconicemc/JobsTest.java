/*
 * Tests each job end to end. Every test writes or deletes settings.json, runs Example's mapping,
 * then checks three things: report.json, the values stored through IEMCProxy, and the graph's
 * fixValueAfterInherit map, which holds what GuardedMapper submitted. Disk files, the static
 * registries, the stored values and MappingConfig's enabled flag all outlive a test, so value()
 * and Example.emc read the values of the last remap call. The test that switches the guard off
 * restores it in a finally block.
 */
package dev.garlelor.draconicemc;

import static dev.garlelor.draconicemc.Example.nss;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import moze_intel.projecte.api.nss.NormalizedSimpleStack;
import moze_intel.projecte.api.proxy.IEMCProxy;
import moze_intel.projecte.config.MappingConfig;
import moze_intel.projecte.emc.SimpleGraphMapper;
import moze_intel.projecte.emc.arithmetic.HiddenBigFractionArithmetic;
import moze_intel.projecte.shaded.org.apache.commons.math3.fraction.BigFraction;

import org.junit.jupiter.api.Test;

/** One test for each thing the mod does, run from the example's world as the example runs it. */
class JobsTest {
    /**
     * RulesTest writes its own invalid settings to this same path.
     */
    static final Path SETTINGS = Settings.directory().resolve("settings.json");

    /** Writes settings.json, or removes it for a first run when null, then maps as ProjectE does. */
    static SimpleGraphMapper<NormalizedSimpleStack, BigFraction, HiddenBigFractionArithmetic> map(String settings)
            throws Exception {
        // Creates the directory first, so writeString works in a fresh working directory.
        Files.createDirectories(SETTINGS.getParent());
        // Deleting the file is how a first run is simulated; the first test then expects the file
        // to have been written again.
        if (settings == null) Files.deleteIfExists(SETTINGS);
        else Files.writeString(SETTINGS, settings);
        return Example.map();
    }

    /** What the mapper submitted to the collector. */
    static Map<?, ?> submitted(SimpleGraphMapper<?, ?, ?> graph) throws Exception {
        // Reads the graph's private field by name; an empty map means GuardedMapper submitted
        // nothing.
        return (Map<?, ?>) BaselineSnapshot.field(graph, "fixValueAfterInherit");
    }

    static JsonObject report() throws Exception {
        // Re-reads the file on each call, so it reflects the latest run.
        return JsonParser.parseString(Files.readString(Settings.directory().resolve("report.json"))).getAsJsonObject();
    }

    static long value(String id) {
        // The stored value of the plain item, with no stack components.
        return IEMCProxy.INSTANCE.getValue(Example.item(id));
    }

    @Test
    void firstRunCreatesSettingsFromCatalogAndInvalidSettingsFail() throws Exception {
        map(null);
        // The written file carries the catalog price 294,912 for the wyvern core.
        assertTrue(Files.readString(SETTINGS).contains("\"draconicevolution:wyvern_core\": 294912"));
        assertEquals("report only; no values submitted", report().get("status").getAsString());

        // A scan limit of zero seconds must fail, and a failed run submits nothing.
        var graph = map("{\"enabled\": true, \"maximumScanSeconds\": 0}");
        assertTrue(report().get("status").getAsString().startsWith("FAILED"));
        assertTrue(submitted(graph).isEmpty());
    }

    @Test
    void reportOnlySortsEveryDraconicItemAndSubmitsNothing() throws Exception {
        var graph = map(null);
        Example.remap(graph);
        var report = report();
        // Matches the 23 Draconic ids that Example registers.
        assertEquals(23, report.get("registeredDraconicItems").getAsInt());
        // 20,480 = 4 × 1024 + 4 × 2048 + 8192, from Example's fixed values and conversions.
        assertEquals(20480, report.getAsJsonObject("preservedExisting").get("draconicevolution:draconium_core").getAsLong());
        // infused_obsidian has no conversion in Example, so the report names the catalog as its
        // source; wyvern_capacitor is priced from its name.
        assertEquals(4096, report.getAsJsonObject("proposed").get("draconicevolution:infused_obsidian").getAsLong());
        assertEquals(2_000_000, report.getAsJsonObject("proposed").get("draconicevolution:wyvern_capacitor").getAsLong());
        assertEquals("Configured price catalog; not a recipe-derived value",
                report.getAsJsonObject("priceSources").get("draconicevolution:infused_obsidian").getAsString());
        assertEquals("Configured-tier fallback; review this unknown item",
                report.getAsJsonObject("priceSources").get("draconicevolution:wyvern_capacitor").getAsString());
        // The key set must equal the ores that Example set to zero.
        assertEquals(GuardedMapper.ORES, report.getAsJsonObject("blocked").keySet());
        assertTrue(submitted(graph).isEmpty());
        // A report-only run proposes 4,096 here but stores 0, because nothing was submitted.
        assertEquals(0, value("infused_obsidian"));
        // Unchanged values verify.
        assertEquals(25, report.get("existingValuesChecked").getAsInt());
        assertEquals(0, report.getAsJsonArray("unexpectedExistingValueDifferences").size());
    }

    @Test
    void enabledRunSubmitsValuesUnlessTheGuardIsSwitchedOff() throws Exception {
        Example.remap(map("{\"enabled\": true}"));
        // With enabled set, the same item is stored at 65,536.
        assertEquals("submitted values", report().get("status").getAsString());
        assertEquals(65_536, value("infused_obsidian"));

        // MappingConfig is shared by later tests and by Example.emc, so the finally block restores
        // the flag.
        MappingConfig.setEnabled(Example.GUARD.getName(), false);
        try {
            var graph = map("{\"enabled\": true}");
            // A run refused for this reason must leave the submission empty.
            assertTrue(report().get("status").getAsString().contains("modified-stack guard must be enabled"));
            assertTrue(submitted(graph).isEmpty());
        } finally {
            MappingConfig.setEnabled(Example.GUARD.getName(), true);
        }
    }

    @Test
    void oreOverridePricesTheOresAsAuthorizedChanges() throws Exception {
        // Ores that were blocked with zero are now priced; each of the four appears once among the
        // overrides and once among the authorized value changes.
        Example.remap(map("{\"enabled\": true, \"overrideDraconiumOreBlocks\": true}"));
        var report = report();
        assertEquals(GuardedMapper.ORES.size(), report.getAsJsonArray("authorizedOreOverrides").size());
        assertEquals(65_536, value("overworld_draconium_ore"));
        assertEquals(GuardedMapper.ORES.size(), report.getAsJsonArray("authorizedOreValueChanges").size());
        assertEquals(0, report.getAsJsonArray("unexpectedExistingValueDifferences").size());
    }

    @Test
    void rebalanceAnchorsAndRaisesHighTierPricesAsAuthorizedChanges() throws Exception {
        Example.remap(map("{\"enabled\": true, \"rebalanceHighTierPrices\": true}"));
        var report = report();
        // The anchor value the report gives for the dragon heart.
        assertEquals(339_578_880, report.getAsJsonObject("rebalanceAnchors").get("draconicevolution:dragon_heart").getAsLong());
        // Four catalysts counted: (4 x 21,504 + 2 x 9,437,184) / 4.
        assertEquals(4_740_096, report.getAsJsonObject("rebalanceProposedValues").get("draconicevolution:draconic_relay_crystal").getAsLong());
        // The stored awakened core value after the rebalance.
        assertEquals(37_969_920, value("awakened_core"));
        // Every proposed rebalance value must also be listed as an authorized change.
        assertEquals(report.getAsJsonObject("rebalanceProposedValues").size(),
                report.getAsJsonArray("authorizedRebalanceValueChanges").size());
        assertEquals(0, report.getAsJsonArray("unexpectedExistingValueDifferences").size());
    }

    @Test
    void verificationListsAStoredValueThatDiffersFromTheBaseline() throws Exception {
        var graph = map(null);
        // The value is set on the graph after GuardedMapper has already run, so the solved value
        // of 999 differs from the 1,024 it recorded.
        graph.setValueBefore(nss("draconium_dust"), new BigFraction(999));
        Example.remap(graph);
        assertTrue(report().getAsJsonArray("unexpectedExistingValueDifferences").toString()
                .contains("draconicevolution:draconium_dust: expected 1024, got 999"));
    }

    @Test
    void stackGuardZeroesModifiedDraconicStacksAfterAnEnabledRun() throws Exception {
        // The stack is built once; its patch does not change, while its answer follows whichever
        // run was stored last.
        var chargedCore = Example.stack("draconium_core", "modular_energy_capability", 5L);
        Example.remap(map(null));
        // After a report-only run the guard does not zero the charged core.
        assertEquals(20480, Example.emc(chargedCore));

        Example.remap(map("{\"enabled\": true}"));
        assertEquals(0, Example.emc(chargedCore));
        var answers = new TreeMap<String, Long>();
        Example.STACKS.forEach((name, stack) -> answers.put(name, Example.emc(stack)));
        // Only the charged capacitor drops to 0. Empty initialization metadata keeps the 2,000,000
        // tier price, and the renamed diamond keeps its fixed 8,192 because it is not a Draconic
        // item.
        assertEquals(Map.of("charged wyvern capacitor", 0L, "unmodified wyvern capacitor", 2_000_000L,
                "wyvern capacitor with empty initialization metadata", 2_000_000L, "renamed diamond", 8192L), answers);
    }

    @Test
    void langFileNamesTheMapperAndTheProcessor() throws Exception {
        // If the resource is absent, in is null and the test fails with NullPointerException at
        // readAllBytes.
        try (var in = getClass().getResourceAsStream("/assets/draconic_emc/lang/en_us.json")) {
            var lang = JsonParser.parseString(new String(in.readAllBytes())).getAsJsonObject();
            assertTrue(lang.has(new GuardedMapper().getTranslationKey()));
            assertTrue(lang.has(Example.GUARD.getTranslationKey()));
        }
    }
}
