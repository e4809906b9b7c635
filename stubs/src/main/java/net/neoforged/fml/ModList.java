// Stand-in for NeoForge's mod list: the scan data of the loaded mods, which the host's part fills.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.neoforgespi.language.ModFileScanData;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final List<ModFileScanData> scanData = new ArrayList<>();

    public static ModList get() {
        return INSTANCE;
    }

    public List<ModFileScanData> getAllScanData() {
        return scanData;
    }
}
