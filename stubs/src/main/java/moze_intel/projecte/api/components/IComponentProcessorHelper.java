// Stand-in for ProjectE's processor helper; no processor here keeps any component.
package moze_intel.projecte.api.components;

import moze_intel.projecte.api.ItemInfo;

public interface IComponentProcessorHelper {
    IComponentProcessorHelper INSTANCE = info -> ItemInfo.fromItem(info.getItem());

    /** The info without the components that no processor keeps. */
    ItemInfo getPersistentInfo(ItemInfo info);
}
