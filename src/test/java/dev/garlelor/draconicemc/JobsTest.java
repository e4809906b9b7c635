package dev.garlelor.draconicemc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import moze_intel.projecte.api.nss.NormalizedSimpleStack;
import moze_intel.projecte.emc.SimpleGraphMapper;
import moze_intel.projecte.emc.arithmetic.HiddenBigFractionArithmetic;
import moze_intel.projecte.emc.collector.LongToBigFractionCollector;
import moze_intel.projecte.shaded.org.apache.commons.math3.fraction.BigFraction;

import org.junit.jupiter.api.Test;

/** One test a job of the mod, run as the host runs it. */
class JobsTest {
    static final Path SETTINGS = Settings.directory().resolve("settings.json");

    /** Runs the mapper on ProjectE's collector chain and returns the graph it filled. */
    static SimpleGraphMapper<NormalizedSimpleStack, BigFraction, HiddenBigFractionArithmetic> map() {
        var graph = new SimpleGraphMapper<NormalizedSimpleStack, BigFraction, HiddenBigFractionArithmetic>(
                new HiddenBigFractionArithmetic());
        new GuardedMapper().addMappings(new LongToBigFractionCollector<>(graph), null, null, null);
        return graph;
    }

    @Test
    void firstRunCreatesSettingsFromCatalogAndInvalidSettingsFail() throws Exception {
        Files.deleteIfExists(SETTINGS);
        map();
        assertTrue(Files.readString(SETTINGS).contains("\"draconicevolution:wyvern_core\": 294912"));
        assertEquals("report only; no values submitted", GuardedMapper.report.get("status"));

        Files.writeString(SETTINGS, "{\"enabled\": true, \"maximumScanSeconds\": 0}");
        var graph = map();
        assertTrue(String.valueOf(GuardedMapper.report.get("status")).startsWith("FAILED"));
        assertEquals(Map.of(), BaselineSnapshot.field(graph, "fixValueAfterInherit"));
    }
}
