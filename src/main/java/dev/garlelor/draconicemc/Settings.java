package dev.garlelor.draconicemc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.TreeMap;

import net.neoforged.fml.loading.FMLPaths;

public final class Settings {
    static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Disabled by default, so a fresh install only writes a report.
     */
    public boolean enabled = false;
    /**
     * Allows prices for the four Draconium ores even when an existing mapping excludes them.
     * This can create ore/processing/fortune exploits and must be opt-in.
     */
    public boolean overrideDraconiumOreBlocks = false;
    /**
     * Raises awakened draconium, chaos fragment and dragon heart prices and recalculates the
     * dependent recipe values from them.
     */
    public boolean rebalanceHighTierPrices = false;
    public long minimumAwakenedNuggetEmc = 1_048_576L;
    public long minimumSmallChaosFragmentEmc = 1_048_576L;
    public int maximumScanSeconds = 20;
    /**
     * Must be between 1 and 2,000,000; enforced by load.
     */
    public int maximumGraphEdges = 500_000;
    /**
     * Capped at Long.MAX_VALUE / 64 by load, leaving room for small multiplications without
     * overflow.
     */
    public long maximumValue = 1_000_000_000_000L;
    public Map<String, Long> prices = new TreeMap<>();

    static Path directory() {
        return FMLPaths.CONFIGDIR.get().resolve("draconic-emc");
    }

    /**
     * Creates settings.json from the bundled default catalog on first run, then always parses the
     * file on disk so both paths get the same checks.
     */
    static Settings load() throws Exception {
        Path dir = directory();
        Files.createDirectories(dir);
        Path file = dir.resolve("settings.json");
        if (!Files.exists(file)) {
            var settings = new Settings();
            try (InputStream in = Settings.class.getResourceAsStream("/default-prices.json")) {
                if (in == null) throw new IllegalStateException("Default price catalog missing");
                var root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (var e : root.entrySet()) settings.prices.put(e.getKey(), e.getValue().getAsLong());
            }
            // CREATE_NEW fails instead of overwriting a file that appeared in the meantime.
            Files.writeString(file, GSON.toJson(settings), StandardOpenOption.CREATE_NEW);
        }
        // Fields absent from the file keep their declared defaults; an empty file parses to null
        // and is rejected below.
        Settings loaded = GSON.fromJson(Files.readString(file), Settings.class);
        if (loaded == null || loaded.prices == null || loaded.maximumScanSeconds < 1 || loaded.maximumScanSeconds > 60
                || loaded.maximumGraphEdges < 1 || loaded.maximumGraphEdges > 2_000_000
                || loaded.maximumValue < 1 || loaded.maximumValue > Long.MAX_VALUE / 64L) {
            throw new IllegalArgumentException("Invalid settings; no values submitted");
        }
        if (loaded.minimumAwakenedNuggetEmc < 1 || loaded.minimumSmallChaosFragmentEmc < 1) {
            throw new IllegalArgumentException("Rebalance unit prices must be positive");
        }
        for (var e : loaded.prices.entrySet()) {
            // Keys must be lowercase Draconic Evolution ids; values must be non-null and within 1
            // and maximumValue.
            if (!e.getKey().matches("draconicevolution:[a-z0-9_./-]+")
                    || e.getValue() == null || e.getValue() < 1 || e.getValue() > loaded.maximumValue) {
                throw new IllegalArgumentException("Invalid configured price: " + e.getKey());
            }
        }
        return loaded;
    }

    long price(String id) {
        Long configured = prices.get(id);
        if (configured != null) return configured;
        // Unlisted items get a fallback by the name after the namespace (which itself holds
        // "draconic"), checked in order, so a name containing both chaos and draconic gets the
        // chaos price.
        String name = id.substring(id.indexOf(':') + 1);
        long fallback = name.contains("chaotic") || name.contains("chaos") ? 32_000_000L
                : name.contains("draconic") || name.contains("awakened") ? 8_000_000L
                : name.contains("wyvern") ? 2_000_000L : 65_536L;
        if (fallback > maximumValue) throw new IllegalArgumentException("Fallback exceeds maximumValue: " + id);
        return fallback;
    }
}
