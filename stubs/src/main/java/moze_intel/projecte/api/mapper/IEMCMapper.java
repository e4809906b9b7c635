// Stand-in for ProjectE's EMC mapper: adds values and conversions to the collector.
package moze_intel.projecte.api.mapper;

import moze_intel.projecte.api.mapper.collector.IMappingCollector;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.packs.resources.ResourceManager;

public interface IEMCMapper<S, T> {
    String getName();

    String getTranslationKey();

    String getDescription();

    void addMappings(IMappingCollector<S, T> collector, ReloadableServerResources resources,
                     RegistryAccess registries, ResourceManager manager);
}
