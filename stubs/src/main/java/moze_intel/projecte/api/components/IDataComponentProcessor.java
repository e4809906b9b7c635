// Stand-in for ProjectE's component processor: adjusts the EMC of a stack by its components.
package moze_intel.projecte.api.components;

import moze_intel.projecte.api.ItemInfo;

public interface IDataComponentProcessor {
    String getName();

    String getTranslationKey();

    String getDescription();

    long recalculateEMC(ItemInfo info, long lastEmc);
}
