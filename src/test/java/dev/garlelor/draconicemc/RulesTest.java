/*
 * Checks the rules the jobs depend on: Settings loading and validation, name-based price lookup,
 * ProgressionPrices arithmetic, Limit's step and time caps, the refusals GuardedMapper reports,
 * and the stack guard's zero answers for changed components. status() calls GuardedMapper directly
 * on a prepared collector and resources and reads its static report. These tests share
 * settings.json, ModList's scan data and the stored values with JobsTest and Example, so the added
 * scan entry is removed in a finally block, and the guard test performs its own enabled run first.
 */
package dev.garlelor.draconicemc;

import static dev.garlelor.draconicemc.Example.nss;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.brandon3055.draconicevolution.api.config.BooleanProperty;

import moze_intel.projecte.api.mapper.EMCMapper;
import moze_intel.projecte.api.mapper.collector.IMappingCollector;
import moze_intel.projecte.api.nss.NormalizedSimpleStack;
import moze_intel.projecte.emc.collector.LongToBigFractionCollector;
import moze_intel.projecte.shaded.org.apache.commons.math3.fraction.BigFraction;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.ModFileScanData;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.Type;

/** The rules that the jobs rest on. */
class RulesTest {
    /** Runs the mapper as ProjectE would on the given collector and returns the report's status. */
    static String status(IMappingCollector<NormalizedSimpleStack, Long> collector, ReloadableServerResources resources) {
        // Same null arguments that Example passes.
        new GuardedMapper().addMappings(collector, resources, null, null);
        // String.valueOf turns a missing status into "null" instead of throwing.
        return String.valueOf(GuardedMapper.report.get("status"));
    }

    @Test
    void settingsLoadRefusesInvalidSettings() throws Exception {
        Files.createDirectories(Settings.directory());
        // Every string must make load throw: an empty file, a scan limit of 61, an oversized
        // maximumValue, a zero nugget minimum, a price for a non-Draconic id, and a price above
        // maximumValue.
        for (String settings : List.of("", "{\"maximumScanSeconds\": 61}", "{\"maximumValue\": 144115188075855872}",
                "{\"minimumAwakenedNuggetEmc\": 0}", "{\"prices\": {\"minecraft:dirt\": 1}}",
                "{\"maximumValue\": 10, \"prices\": {\"draconicevolution:dust\": 11}}")) {
            Files.writeString(JobsTest.SETTINGS, settings);
            // The settings string is the failure message, so a failing case names itself.
            assertThrows(IllegalArgumentException.class, Settings::load, settings);
        }
    }

    @Test
    void priceTakesTheCatalogThenTheFirstMatchingTierByName() {
        var settings = new Settings();
        settings.prices.put("draconicevolution:wyvern_core", 5L);
        // A catalog entry takes precedence over any tier.
        assertEquals(5, settings.price("draconicevolution:wyvern_core"));
        assertEquals(32_000_000, settings.price("draconicevolution:draconic_chaos_crystal"));
        // A name containing both "awakened" and "wyvern" gets 8,000,000, not the 2,000,000 that
        // wyvern_capacitor gets, so only one tier applies.
        assertEquals(8_000_000, settings.price("draconicevolution:awakened_wyvern_thing"));
        assertEquals(2_000_000, settings.price("draconicevolution:wyvern_capacitor"));
        assertEquals(65_536, settings.price("draconicevolution:crystal_binder"));
        // Lowering the cap below the 2,000,000 tier price makes price throw instead of returning a
        // clamped value.
        settings.maximumValue = 1_000_000;
        assertThrows(IllegalArgumentException.class, () -> settings.price("draconicevolution:wyvern_capacitor"));
    }

    @Test
    void progressionPricesRoundUpStayUnderTheCapAndDeriveTheDragonHeart() {
        // Rounding up: 100 / 9 ≈ 11.1 gives 12, 99 / 9 = 11 exactly gives 11, and a first argument
        // of 20 above that result comes back as 20.
        assertEquals(12, ProgressionPrices.minimumUnit(1, 100, 9));
        assertEquals(11, ProgressionPrices.minimumUnit(1, 99, 9));
        assertEquals(20, ProgressionPrices.minimumUnit(20, 100, 9));
        // 10 × 10 = 100 is over the cap of 99; a product that overflows long throws
        // ArithmeticException instead.
        assertThrows(IllegalArgumentException.class, () -> ProgressionPrices.product(10, 10, 99));
        assertThrows(ArithmeticException.class, () -> ProgressionPrices.product(Long.MAX_VALUE, 2, Long.MAX_VALUE));

        // 729 = 9 × 9 × 9, the fragments per shard in Example's conversions; the extra 1 keeps
        // 3,646 from dividing evenly, and the expected 6 for a small fragment is 3,646 / 729
        // rounded up.
        var known = Map.of("draconium_block", 3000L, "draconium_core", 3000L, "chaos_shard", 729 * 5 + 1L);
        var anchors = ProgressionPrices.anchors(1000, 1, 1_000_000, id -> known.getOrDefault(id, 0L));
        assertEquals(81_000, anchors.get("draconicevolution:awakened_draconium_block"));
        assertEquals(294_000, anchors.get("draconicevolution:dragon_heart"));
        assertEquals(6, anchors.get("draconicevolution:small_chaos_frag"));
        // A dragon heart worth 2,000 is over the maximumValue of 1,000.
        var heart = assertThrows(IllegalArgumentException.class,
                () -> ProgressionPrices.anchors(1, 1, 1000, id -> id.equals("dragon_heart") ? 2000L : 0L));
        assertEquals("Dragon heart exceeds maximumValue", heart.getMessage());
    }

    @Test
    void limitStopsAfterTwentyMillionStepsOrAtItsDeadline() throws Exception {
        var limit = new Limit(60);
        // Exactly 20,000,000 checks pass within 60 seconds; the next check throws.
        for (int i = 0; i < 20_000_000; i++) limit.check();
        assertThrows(IllegalStateException.class, limit::check);
        var expired = new Limit(0);
        // With a zero-second limit, a 2 ms sleep puts the deadline behind the check.
        Thread.sleep(2);
        assertThrows(IllegalStateException.class, expired::check);
    }

    @Test
    void snapshotRefusesWhatItCannotReadSafely() throws Exception {
        // Rebalance is set but enabled is not, so a plain run over the same graph only reports.
        var graph = JobsTest.map("{\"rebalanceHighTierPrices\": true}");
        var collector = new LongToBigFractionCollector<>(graph);
        assertEquals("report only; no values submitted", status(collector, Example.RESOURCES));

        // An extra mapper entry at Integer.MIN_VALUE competes for last place; removing it in
        // finally keeps later runs free of it.
        var scan = new ModFileScanData();
        scan.getAnnotations().add(new ModFileScanData.AnnotationData(Type.getType(EMCMapper.class), "pack.LastMapper",
                Map.of("priority", Integer.MIN_VALUE)));
        ModList.get().getAllScanData().add(scan);
        try {
            assertTrue(status(collector, Example.RESOURCES).contains("Another mapper has last priority: pack.LastMapper"));
        } finally {
            ModList.get().getAllScanData().remove(scan);
        }

        // A proxy whose every method returns null, so the collector is not the
        // LongToBigFractionCollector type that map() builds.
        @SuppressWarnings("unchecked")
        var other = (IMappingCollector<NormalizedSimpleStack, Long>) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IMappingCollector.class}, (proxy, method, arguments) -> null);
        assertTrue(status(other, Example.RESOURCES).contains("Unsupported collector"));

        // The awakening recipe now has one core instead of six, and the relay crystal recipe has
        // no injectors.
        var changed = new ReloadableServerResources(new RecipeManager(Map.of(
                BuiltInRegistries.RECIPE_TYPE.get(Example.id("fusion_crafting")), List.of(
                        Example.fusion("awakened_draconium_block", "draconium_block", "draconium_core", "dragon_heart"),
                        Example.fusion("draconic_relay_crystal", "wyvern_relay_crystal")))));
        assertTrue(status(collector, changed).contains("Awakening recipe changed"));

        // A zero set directly on the graph.
        graph.setValueBefore(nss("awakened_draconium_dust"), BigFraction.ZERO);
        assertTrue(status(collector, Example.RESOURCES).contains("Rebalance anchor explicitly excluded"));
        // The dust's zero is still on the graph, yet the expected status names the heart.
        graph.setValueBefore(nss("dragon_heart"), BigFraction.ZERO);
        assertTrue(status(collector, Example.RESOURCES).contains("Missing trusted awakening ingredient: dragon_heart"));
    }

    @Test
    void snapshotKeepsToTheGraphLimit() throws Exception {
        // The example's graph: 12 fixed keys with the tag's element, 17 collected edges, 2 more for the tag.
        for (var limit : Map.of(11, "Fixed-value/tag expansion limit exceeded", 16, "Normal graph edge limit exceeded",
                18, "Tag graph limit exceeded", 19, "report only").entrySet()) {
            // Each limit is one below what a stage needs (12, 17, 19); 19 = 17 + 2 is the first
            // limit that lets the run reach report only.
            JobsTest.map("{\"maximumGraphEdges\": " + limit.getKey() + "}");
            // The entry serves as the failure message, so a failure names the limit.
            assertTrue(String.valueOf(GuardedMapper.report.get("status")).contains(limit.getValue()), limit.toString());
        }
    }

    @Test
    void stackGuardRejectsEveryOtherComponentChange() throws Exception {
        // An enabled run first, so the guard has values to answer for.
        Example.remap(JobsTest.map("{\"enabled\": true}"));
        // A removal needs Optional.empty, which Example.stack cannot express.
        var removed = new ItemStack(Example.item("wyvern_capacitor"), 1, new DataComponentPatch(
                Map.of(BuiltInRegistries.DATA_COMPONENT_TYPE.get(Example.id("module_entities")), Optional.empty())));
        // Each stack differs from the accepted initialization metadata in one way: a removed
        // component, a non-empty module list, a non-UUID identity, an unknown property type, 65
        // properties, NaN shield points, or a custom name on a Draconic item, which JobsTest's
        // renamed diamond shows is kept only off Draconic items.
        for (var stack : List.of(removed,
                Example.stack("wyvern_capacitor", "module_entities", List.of("module")),
                Example.stack("wyvern_capacitor", "provider_identity", "player"),
                Example.stack("wyvern_capacitor", "config_properties", List.of(new Object())),
                Example.stack("wyvern_capacitor", "config_properties", Collections.nCopies(65, new BooleanProperty("x", true))),
                Example.stack("wyvern_capacitor", "shield_module_points", Double.NaN),
                Example.stack("wyvern_capacitor", "minecraft:custom_name", "Named"))) {
            // The stack's text is the failure message.
            assertEquals(0, Example.emc(stack), stack.toString());
        }
    }
}
