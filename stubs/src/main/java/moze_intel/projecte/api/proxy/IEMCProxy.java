// Stand-in for ProjectE's EMC lookup: the stored value of the plain item.
package moze_intel.projecte.api.proxy;

import moze_intel.projecte.api.ItemInfo;
import moze_intel.projecte.emc.EMCMappingHandler;

import net.minecraft.world.item.Item;

public interface IEMCProxy {
    IEMCProxy INSTANCE = item -> EMCMappingHandler.getStoredEmcValue(ItemInfo.fromItem(item));

    long getValue(Item item);
}
