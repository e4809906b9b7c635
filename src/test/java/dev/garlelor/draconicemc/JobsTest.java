package dev.garlelor.draconicemc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** One test a job of the mod, run as the host runs it. */
class JobsTest {
    static final Path SETTINGS = Settings.directory().resolve("settings.json");

    @Test
    void firstRunCreatesSettingsFromCatalogAndInvalidSettingsFail() throws Exception {
        Files.deleteIfExists(SETTINGS);
        Example.map();
        assertTrue(Files.readString(SETTINGS).contains("\"draconicevolution:wyvern_core\": 294912"));
        assertEquals("report only; no values submitted", GuardedMapper.report.get("status"));

        Files.writeString(SETTINGS, "{\"enabled\": true, \"maximumScanSeconds\": 0}");
        var graph = Example.map();
        assertTrue(String.valueOf(GuardedMapper.report.get("status")).startsWith("FAILED"));
        assertTrue(((Map<?, ?>) BaselineSnapshot.field(graph, "fixValueAfterInherit")).isEmpty());
    }
}
