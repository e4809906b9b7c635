/*
 * Builds a small item world in its static initializer: items, an iron tag, data component types
 * and two fusion recipes. It then registers GuardedMapper's scan entry and constructs DraconicEmc.
 * map() fills a LongToBigFractionCollector over a new SimpleGraphMapper with fixed values,
 * crafting conversions and fusion conversions, then runs TagMapper and GuardedMapper in that
 * order. remap() solves the graph, stores the long values and posts EMCRemapEvent. emc() reads the
 * stored value for a stack's item and passes it through GUARD when MappingConfig has that
 * processor enabled. main and both test classes share the static registries, RESOURCES and GUARD,
 * so map must run before remap, and remap before emc, for a stack to see a run's values.
 */
package dev.garlelor.draconicemc;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import com.brandon3055.draconicevolution.api.config.BooleanProperty;
import com.brandon3055.draconicevolution.api.crafting.FusionRecipe;

import moze_intel.projecte.api.ItemInfo;
import moze_intel.projecte.api.event.EMCRemapEvent;
import moze_intel.projecte.api.mapper.EMCMapper;
import moze_intel.projecte.api.nss.NSSItem;
import moze_intel.projecte.api.nss.NormalizedSimpleStack;
import moze_intel.projecte.api.proxy.IEMCProxy;
import moze_intel.projecte.config.MappingConfig;
import moze_intel.projecte.emc.EMCMappingHandler;
import moze_intel.projecte.emc.SimpleGraphMapper;
import moze_intel.projecte.emc.arithmetic.HiddenBigFractionArithmetic;
import moze_intel.projecte.emc.collector.LongToBigFractionCollector;
import moze_intel.projecte.emc.generator.BigFractionToLongGenerator;
import moze_intel.projecte.emc.mappers.TagMapper;
import moze_intel.projecte.shaded.org.apache.commons.math3.fraction.BigFraction;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforgespi.language.ModFileScanData;

import org.objectweb.asm.Type;

/**
 * Does the host's part, as NeoForge and ProjectE do in the game: registers a small Draconic
 * Evolution world, loads the mod, runs the mappers with GuardedMapper last, remaps, and asks the
 * stack guard about stacks. Settings come from config/draconic-emc/settings.json under the working
 * directory.
 */
public final class Example {
    /**
     * One processor instance, shared by emc() and by the tests that switch it on and off in
     * MappingConfig under its name.
     */
    static final ModifiedStackGuard GUARD = new ModifiedStackGuard();
    /**
     * Iron's fixed value is set on this tag rather than on the item, while the wyvern relay
     * crystal conversion names the item itself.
     */
    static final ResourceLocation IRON_INGOTS = ResourceLocation.parse("c:ingots/iron");
    /**
     * Assigned once in the static block; map() reads its fusion recipes and passes it to
     * GuardedMapper, and RulesTest reuses it as the unchanged recipe set.
     */
    static final ReloadableServerResources RESOURCES;

    static {
        // Vanilla items that the fixed values and conversions in map() refer to.
        for (String id : List.of("minecraft:iron_ingot", "minecraft:gold_ingot", "minecraft:diamond",
                "minecraft:nether_star")) {
            BuiltInRegistries.ITEM.register(id, new Item());
        }
        // Twenty-three Draconic items, the count JobsTest expects in registeredDraconicItems;
        // infused_obsidian and wyvern_capacitor get neither a fixed value nor a conversion in
        // map(), so any price for them has to come from elsewhere.
        for (String id : List.of("draconium_dust", "draconium_ingot", "draconium_block", "draconium_core",
                "wyvern_core", "dragon_heart", "awakened_draconium_nugget", "awakened_draconium_ingot",
                "awakened_draconium_block", "awakened_core", "small_chaos_frag", "medium_chaos_frag",
                "large_chaos_frag", "chaos_shard", "chaotic_core", "overworld_draconium_ore",
                "deepslate_draconium_ore", "nether_draconium_ore", "end_draconium_ore", "wyvern_relay_crystal",
                "draconic_relay_crystal", "infused_obsidian", "wyvern_capacitor")) {
            BuiltInRegistries.ITEM.register("draconicevolution:" + id, new Item());
        }
        // Binds the tag before map() sets a value on it.
        BuiltInRegistries.ITEM.bindTag(IRON_INGOTS, List.of(item("minecraft:iron_ingot")));
        // Component types that stack() and the tests look up by id, so they must exist before the
        // STACKS initializer runs; static initializers run in text order, and this block comes
        // first.
        for (String id : List.of("provider_identity", "module_entities", "config_properties",
                "modular_energy_capability", "energy_module_energy", "shield_module_points",
                "shield_module_cooldwn", "undying_module_charge", "auto_feed_module_food")) {
            BuiltInRegistries.DATA_COMPONENT_TYPE.register("draconicevolution:" + id, new DataComponentType<>());
        }
        // Lets a stack of a non-Draconic item carry a change, as the renamed diamond does.
        BuiltInRegistries.DATA_COMPONENT_TYPE.register("minecraft:custom_name", new DataComponentType<String>());
        // Registered before the RecipeManager is built; map() and RulesTest look the type up again
        // by id.
        var fusion = BuiltInRegistries.RECIPE_TYPE.register("draconicevolution:fusion_crafting",
                new RecipeType<FusionRecipe>());
        // The awakening recipe uses a draconium block catalyst with six cores and a dragon heart
        // as injectors; the relay crystal recipe uses a wyvern relay crystal catalyst and two
        // awakened ingots.
        RESOURCES = new ReloadableServerResources(new RecipeManager(Map.of(fusion, List.of(
                fusion("awakened_draconium_block", "draconium_block", "draconium_core", "draconium_core",
                        "draconium_core", "draconium_core", "draconium_core", "draconium_core", "dragon_heart"),
                fusion("draconic_relay_crystal", "wyvern_relay_crystal", "awakened_draconium_ingot",
                        "awakened_draconium_ingot")))));

        // Loading: FML's scan data of the mod, then its @Mod class.
        var scan = new ModFileScanData();
        // The priority is read from GuardedMapper's own annotation, so this scan entry always
        // matches the class; RulesTest adds a second entry at Integer.MIN_VALUE to provoke the
        // "last priority" status.
        scan.getAnnotations().add(new ModFileScanData.AnnotationData(Type.getType(EMCMapper.class),
                GuardedMapper.class.getName(),
                Map.of("priority", GuardedMapper.class.getAnnotation(EMCMapper.class).priority())));
        // Appended to ModList before DraconicEmc is constructed, so the scan data is already
        // visible during construction.
        ModList.get().getAllScanData().add(scan);
        // The instance is not kept; only the effects of its constructor matter.
        new DraconicEmc();
    }

    /** A Draconic Evolution id unless the namespace is given. */
    static ResourceLocation id(String id) {
        // For example, "wyvern_core" becomes draconicevolution:wyvern_core, while
        // "minecraft:diamond" is parsed as given.
        return ResourceLocation.parse(id.contains(":") ? id : "draconicevolution:" + id);
    }

    static Item item(String id) {
        return BuiltInRegistries.ITEM.get(id(id));
    }

    static NSSItem nss(String id) {
        return NSSItem.createItem(id(id));
    }

    /** A fusion of four: the catalyst counted four times, each injector drained once. */
    static RecipeHolder<FusionRecipe> fusion(String output, String catalyst, String... injectors) {
        // The result stack holds 4 and the catalyst stack holds 4; every injector is marked as
        // consumed. For example, the awakening recipe yields 4 blocks from 4 draconium blocks and
        // seven injectors.
        return new RecipeHolder<>(id(output), new FusionRecipe(new ItemStack(item(output), 4),
                new Ingredient(new ItemStack(item(catalyst), 4)),
                Arrays.stream(injectors).map(id -> new FusionRecipe.FusionIngredient(
                        new Ingredient(new ItemStack(item(id), 1)), true)).toList()));
    }

    /**
     * ProjectE's mapping run up to solving: the other mappers fill the collector chain, then
     * GuardedMapper runs last. Returns the graph, to be solved by remap.
     */
    static SimpleGraphMapper<NormalizedSimpleStack, BigFraction, HiddenBigFractionArithmetic> map() {
        // A new graph on each call, so what one run submits is never mixed with another's, and
        // JobsTest can inspect the graph that a single run filled.
        var graph = new SimpleGraphMapper<NormalizedSimpleStack, BigFraction, HiddenBigFractionArithmetic>(
                new HiddenBigFractionArithmetic());
        // Takes the long values and amounts given below and forwards them to the graph's
        // BigFraction arithmetic.
        var collector = new LongToBigFractionCollector<NormalizedSimpleStack>(graph);
        // Fixed values of ProjectE and of the pack, which blacklists the ores with an explicit zero.
        collector.setValueBefore(NSSItem.createTag(IRON_INGOTS), 256L);
        collector.setValueBefore(nss("minecraft:gold_ingot"), 2048L);
        collector.setValueBefore(nss("minecraft:diamond"), 8192L);
        collector.setValueBefore(nss("minecraft:nether_star"), 139264L);
        collector.setValueBefore(nss("draconium_dust"), 1024L);
        collector.setValueBefore(nss("dragon_heart"), 262144L);
        collector.setValueBefore(nss("chaos_shard"), 4194304L);
        // Each ore gets an explicit zero; JobsTest expects the report's blocked keys to equal
        // exactly this set.
        for (String ore : GuardedMapper.ORES) collector.setValueBefore(nss(ore), 0L);
        // Crafting.
        collector.addConversion(1, nss("draconium_ingot"), Map.of(nss("draconium_dust"), 1));
        collector.addConversion(1, nss("draconium_block"), Map.of(nss("draconium_ingot"), 9));
        // Together with the line above, this forms a two-way cycle between ingot and block: 9
        // ingots make a block and a block makes 9 ingots.
        collector.addConversion(9, nss("draconium_ingot"), Map.of(nss("draconium_block"), 1));
        // From the fixed values: 4 × 1024 (ingot from dust) + 4 × 2048 + 8192 = 20,480, the core
        // value that JobsTest expects to be preserved.
        collector.addConversion(1, nss("draconium_core"), Map.of(nss("draconium_ingot"), 4,
                nss("minecraft:gold_ingot"), 4, nss("minecraft:diamond"), 1));
        // 4 × 20,480 + 139,264 = 221,184.
        collector.addConversion(1, nss("wyvern_core"), Map.of(nss("draconium_core"), 4, nss("minecraft:nether_star"), 1));
        collector.addConversion(9, nss("awakened_draconium_ingot"), Map.of(nss("awakened_draconium_block"), 1));
        collector.addConversion(9, nss("awakened_draconium_nugget"), Map.of(nss("awakened_draconium_ingot"), 1));
        collector.addConversion(1, nss("awakened_core"), Map.of(nss("awakened_draconium_ingot"), 4, nss("wyvern_core"), 1));
        // 4,194,304 / 9 does not divide evenly, so the fragment values are fractions; that is why
        // the graph uses BigFraction arithmetic.
        collector.addConversion(9, nss("large_chaos_frag"), Map.of(nss("chaos_shard"), 1));
        collector.addConversion(9, nss("medium_chaos_frag"), Map.of(nss("large_chaos_frag"), 1));
        collector.addConversion(9, nss("small_chaos_frag"), Map.of(nss("medium_chaos_frag"), 1));
        collector.addConversion(1, nss("chaotic_core"), Map.of(nss("large_chaos_frag"), 4, nss("awakened_core"), 1));
        // 20,480 + 4 × 256 = 21,504, the relay crystal value used in the rebalance arithmetic in
        // JobsTest.
        collector.addConversion(1, nss("wyvern_relay_crystal"), Map.of(nss("draconium_core"), 1, nss("minecraft:iron_ingot"), 4));
        // Fusion, as the fusion mapper records it: the catalyst once, each drained injector once.
        for (var holder : RESOURCES.getRecipeManager().getAllRecipesFor(
                BuiltInRegistries.RECIPE_TYPE.get(id("fusion_crafting")))) {
            // The holder's value is typed generically, so the cast is needed; every recipe of this
            // type is a FusionRecipe.
            var recipe = (FusionRecipe) holder.value();
            var ingredients = new HashMap<NormalizedSimpleStack, Integer>();
            // Only the first item of the catalyst ingredient counts, and it counts once even
            // though its stack holds 4.
            ingredients.put(NSSItem.createItem(recipe.getCatalyst().getItems()[0].getItem()), 1);
            for (var injector : recipe.fusionIngredients()) {
                // merge sums repeated injectors, so the six draconium_core injectors become a
                // single entry with amount 6.
                ingredients.merge(NSSItem.createItem(injector.get().getItems()[0].getItem()), 1, Integer::sum);
            }
            // The output amount is the result's count, 4 for both recipes.
            collector.addConversion(recipe.result().getCount(), NSSItem.createItem(recipe.result().getItem()), ingredients);
        }
        // TagMapper runs before GuardedMapper, which keeps GuardedMapper last as the class comment
        // describes.
        new TagMapper().addMappings(collector, RESOURCES, null, null);
        // Only the collector and RESOURCES are passed; the last two arguments are null.
        new GuardedMapper().addMappings(collector, RESOURCES, null, null);
        return graph;
    }

    /** The end of ProjectE's run: solves the graph, stores the values and posts the remap event. */
    static void remap(SimpleGraphMapper<NormalizedSimpleStack, BigFraction, HiddenBigFractionArithmetic> graph) {
        // Solves the collected graph; values become available only after this call.
        graph.finishCollection(null);
        // Stores the solved values as longs, where IEMCProxy reads them in emc() and in JobsTest.
        EMCMappingHandler.store(new BigFractionToLongGenerator<>(graph).generateValues());
        // Posted after the store, so listeners see the new values.
        NeoForge.EVENT_BUS.post(new EMCRemapEvent());
    }

    /** A stack's EMC as ProjectE gives it: the item's stored value, through the enabled processor. */
    static long emc(ItemStack stack) {
        // Looked up by item alone; the stack's components affect the result only through GUARD.
        long value = IEMCProxy.INSTANCE.getValue(stack.getItem());
        // For example, a draconium core with energy set gives 20,480 after a report-only run, and
        // JobsTest expects 0 after an enabled run.
        return MappingConfig.isEnabled(GUARD) ? GUARD.recalculateEMC(ItemInfo.fromStack(stack), value) : value;
    }

    /**
     * Arguments come in pairs: a component id string, then its value. An odd count throws
     * ArrayIndexOutOfBoundsException, a non-String id throws ClassCastException, and a null value
     * fails in Optional.of. Component removals cannot be written this way.
     */
    static ItemStack stack(String id, Object... componentsAndValues) {
        var patch = new HashMap<DataComponentType<?>, Optional<?>>();
        for (int i = 0; i < componentsAndValues.length; i += 2) {
            patch.put(BuiltInRegistries.DATA_COMPONENT_TYPE.get(id((String) componentsAndValues[i])),
                    Optional.of(componentsAndValues[i + 1]));
        }
        // A single-item stack carrying the patch built above.
        return new ItemStack(item(id), 1, new DataComponentPatch(patch));
    }

    /** The stacks that main asks the guard about, by what they show. */
    static final Map<String, ItemStack> STACKS = new TreeMap<>(Map.of(
            "unmodified wyvern capacitor", stack("wyvern_capacitor"),
            "charged wyvern capacitor", stack("wyvern_capacitor",
                    "modular_energy_capability", 5_000_000L),
            "wyvern capacitor with empty initialization metadata", stack("wyvern_capacitor",
                    "provider_identity", UUID.randomUUID(),
                    "module_entities", List.of(),
                    "config_properties", List.of(new BooleanProperty("enabled", true)),
                    "modular_energy_capability", 0L),
            "renamed diamond", stack("minecraft:diamond", "minecraft:custom_name", "Shiny")));

    public static void main(String[] args) {
        // Runs with whatever settings.json is present, and creates it on a first run, as JobsTest
        // shows.
        remap(map());
        STACKS.forEach((name, stack) -> System.out.println(name + ": " + emc(stack) + " EMC"));
        // report is GuardedMapper's static map, so it holds the status of the most recent run.
        System.out.println("Status: " + GuardedMapper.report.get("status"));
        // Prints where the reports are; it does not read them.
        System.out.println("Report: " + Settings.directory().resolve("report.json") + " and report.txt");
    }
}
