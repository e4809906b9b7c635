// Stand-in for ProjectE's tag mapper: links each created tag with its elements both ways.
package moze_intel.projecte.emc.mappers;

import java.util.Map;

import moze_intel.projecte.api.mapper.IEMCMapper;
import moze_intel.projecte.api.mapper.collector.IMappingCollector;
import moze_intel.projecte.api.nss.AbstractNSSTag;
import moze_intel.projecte.api.nss.NormalizedSimpleStack;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.packs.resources.ResourceManager;

public final class TagMapper implements IEMCMapper<NormalizedSimpleStack, Long> {
    @Override
    public String getName() {
        return "TagMapper";
    }

    @Override
    public String getTranslationKey() {
        return "projecte.mapper.tags";
    }

    @Override
    public String getDescription() {
        return "Gives tags and their elements the same value.";
    }

    @Override
    public void addMappings(IMappingCollector<NormalizedSimpleStack, Long> collector, ReloadableServerResources resources,
                            RegistryAccess registries, ResourceManager manager) {
        for (var tag : AbstractNSSTag.getAllCreatedTags()) {
            tag.forEachElement(element -> {
                collector.addConversion(1, tag, Map.of(element, 1));
                collector.addConversion(1, element, Map.of(tag, 1));
            });
        }
    }
}
