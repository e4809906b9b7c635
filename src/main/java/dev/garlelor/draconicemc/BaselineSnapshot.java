/*
 * Rebuilds an EMC value graph from the graph that ProjectE's collector has already filled, solves
 * it with arithmetic that calls `limit.check()` at each step, and returns the long values together
 * with the keys whose values were fixed. `read` first rejects any other mapper that has the lowest
 * priority. It then unwraps the collector by reflection to reach its `SimpleGraphMapper` and
 * copies that mapper's fixed values, conversions and overwrites, plus tag links when the tag
 * mapper is on, into a new graph. When explicit values are given, `verifyFusionCounts` first
 * checks the fusion recipes whose catalyst is counted, and `read` raises the catalyst amount in
 * their conversions before it finishes and solves the graph. `limit.check()` is called in each
 * loop and in each arithmetic operation, and `settings.maximumGraphEdges` caps the key and edge
 * counts.
 */
package dev.garlelor.draconicemc;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import moze_intel.projecte.api.mapper.arithmetic.IValueArithmetic;
import moze_intel.projecte.api.mapper.collector.IMappingCollector;
import moze_intel.projecte.api.nss.AbstractNSSTag;
import moze_intel.projecte.api.nss.NSSItem;
import moze_intel.projecte.api.nss.NSSTag;
import moze_intel.projecte.api.nss.NormalizedSimpleStack;
import moze_intel.projecte.config.MappingConfig;
import moze_intel.projecte.emc.SimpleGraphMapper;
import moze_intel.projecte.emc.arithmetic.HiddenBigFractionArithmetic;
import moze_intel.projecte.emc.generator.BigFractionToLongGenerator;
import moze_intel.projecte.emc.mappers.TagMapper;
import moze_intel.projecte.shaded.org.apache.commons.math3.fraction.BigFraction;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.ModFileScanData;

/**
 * Result of `read`: the computed values keyed by stack, and the keys taken from fixed values, tag
 * expansion and overwrites.
 */
final class BaselineSnapshot {
    /**
     * Long values produced by `BigFractionToLongGenerator` from the solved graph.
     */
    final Map<NormalizedSimpleStack, Long> values;
    /**
     * Fixed before and after keys with each element of any tag, the resource-location-only form of
     * each non-tag item, and each overwrite target.
     */
    final Set<NormalizedSimpleStack> protectedKeys;

    private BaselineSnapshot(
            Map<NormalizedSimpleStack, Long> values,
            Set<NormalizedSimpleStack> protectedKeys
    ) {
        this.values = values;
        this.protectedKeys = protectedKeys;
    }

    /**
     * Walks from the runtime class up the superclass chain, so a field declared in a parent class
     * is still found; the first class that declares the name wins. It throws
     * `NoSuchFieldException` naming the runtime class when no class in the chain declares it.
     */
    static Object field(Object object, String name) throws ReflectiveOperationException {
        Class<?> type = object.getClass();

        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);

                return field.get(object);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }

        throw new NoSuchFieldException(object.getClass().getName() + "." + name);
    }

    /**
     * Overload with no explicit values; an empty map makes `read` skip the counted-fusion recipe
     * check.
     */
    static BaselineSnapshot read(
            IMappingCollector<NormalizedSimpleStack, Long> collector,
            ReloadableServerResources resources,
            RegistryAccess registries,
            ResourceManager resourceManager,
            Settings settings,
            Limit limit
    ) throws Exception {
        return read(collector, resources, registries, resourceManager, settings, limit, Map.of());
    }

    /**
     * Requires a `LongToBigFractionCollector`, optionally wrapped once in a `DumpToFileCollector`,
     * whose inner object is exactly `SimpleGraphMapper`; any other shape throws instead of reading
     * fields that may not exist.
     */
    @SuppressWarnings("unchecked")
    static BaselineSnapshot read(
            IMappingCollector<NormalizedSimpleStack, Long> collector,
            ReloadableServerResources resources,
            RegistryAccess registries,
            ResourceManager resourceManager,
            Settings settings,
            Limit limit,
            Map<String, Long> explicitValues
    ) throws Exception {
        // Refuses to run when any other mapper also claims last priority.
        for (ModFileScanData scan : ModList.get().getAllScanData()) {
            for (ModFileScanData.AnnotationData annotation : scan.getAnnotations()) {
                // Only annotations of the EMC mapper type are checked; every other annotation in
                // the scan data is skipped.
                if (!annotation.annotationType().getClassName().equals("moze_intel.projecte.api.mapper.EMCMapper")) {
                    continue;
                }

                // The guarded mapper itself may hold last priority, so it is exempt.
                if (annotation.memberName().equals(GuardedMapper.class.getName())) {
                    continue;
                }

                // A mapper with no declared priority counts as 0, so it never triggers the check.
                int priority = ((Number) annotation.annotationData().getOrDefault("priority", 0)).intValue();

                if (priority == Integer.MIN_VALUE) {
                    throw new IllegalStateException("Another mapper has last priority: " + annotation.memberName());
                }
            }
        }

        Object current = collector;

        // Only a single dump wrapper is removed; deeper nesting falls through to the collector
        // check and throws.
        if (current.getClass().getName().equals("moze_intel.projecte.emc.collector.DumpToFileCollector")) {
            current = field(current, "inner");
        }

        if (
                !current.getClass()
                        .getName()
                        .equals("moze_intel.projecte.emc.collector.LongToBigFractionCollector")
        ) {
            throw new IllegalStateException("Unsupported collector " + current.getClass());
        }

        current = field(current, "inner");

        // Exact class comparison, so a subclass of `SimpleGraphMapper` is also rejected.
        if (current.getClass() != SimpleGraphMapper.class) {
            throw new IllegalStateException("Unsupported graph " + current.getClass());
        }

        // This one instance serves as the graph's arithmetic and each conversion's arithmetic, so
        // every operation during solving passes through `limit.check()`.
        var arithmetic = new BoundedArithmetic(limit);
        SimpleGraphMapper<NormalizedSimpleStack, BigFraction, HiddenBigFractionArithmetic> graph =
                new SimpleGraphMapper<>(arithmetic);
        var before = (Map<NormalizedSimpleStack, BigFraction>) field(current, "fixValueBeforeInherit");
        var after = (Map<NormalizedSimpleStack, BigFraction>) field(current, "fixValueAfterInherit");

        var protectedKeys = new HashSet<NormalizedSimpleStack>();
        // The size cap applies to the combined set from both maps. For example, with a cap of 10
        // the eleventh distinct key or tag element throws.
        for (var source : List.of(before, after)) {
            for (var entry : source.entrySet()) {
                limit.check();

                entry.getKey().forSelfAndEachElement(key -> {
                    limit.check();
                    protectedKeys.add(key);

                    if (protectedKeys.size() > settings.maximumGraphEdges) {
                        throw new IllegalStateException("Fixed-value/tag expansion limit exceeded");
                    }
                });
            }
        }

        // Iterates over a copy because the loop adds to the set. A non-tag item also protects the
        // form built from its resource location alone.
        for (var key : List.copyOf(protectedKeys)) {
            if (key instanceof NSSItem item && !item.representsTag()) {
                protectedKeys.add(NSSItem.createItem(item.getResourceLocation()));
            }
        }

        // The collector's fixed values are copied before conversions, so the new graph starts from
        // the same anchors.
        for (var entry : before.entrySet()) {
            limit.check();
            graph.setValueBefore(entry.getKey(), entry.getValue());
        }

        for (var entry : after.entrySet()) {
            limit.check();
            graph.setValueAfter(entry.getKey(), entry.getValue());
        }

        // The recipe check runs only when explicit values are supplied; otherwise `counted` is
        // empty, and the later checks on it pass trivially.
        var counted = explicitValues.isEmpty() ? Map.<NormalizedSimpleStack, NormalizedSimpleStack>of() : verifyFusionCounts(resources, registries, limit);

        var preserved = new HashSet<NormalizedSimpleStack>();
        // Counts conversions across all outputs; the tag loop continues from this total, so normal
        // and tag edges share one cap.
        int normalEdges = 0;

        var conversions = (Map<NormalizedSimpleStack, Set<?>>) field(current, "conversionsFor");
        for (var group : conversions.values()) {
            for (var conversion : group) {
                limit.check();
                normalEdges++;

                if (normalEdges > settings.maximumGraphEdges) {
                    throw new IllegalStateException("Normal graph edge limit exceeded");
                }

                // Each conversion must use exactly `HiddenBigFractionArithmetic`, because its
                // values are replayed into a graph built on a subclass of it.
                var conversionArithmetic = (IValueArithmetic<?>) field(conversion, "arithmeticForConversion");

                if (conversionArithmetic.getClass() != HiddenBigFractionArithmetic.class) {
                    throw new IllegalStateException(
                            "Unsupported arithmetic: " + conversionArithmetic.getClass().getName()
                    );
                }

                var stack = (NormalizedSimpleStack) field(conversion, "output");
                var ingredients = (Object2IntMap<NormalizedSimpleStack>) field(
                        conversion,
                        "ingredientsWithAmount"
                );
                // Non-null only for the counted fusion outputs, mapping each one to its catalyst
                // item.
                var expectedCatalyst = counted.get(stack);

                // The counted catalyst appears once in the collected conversion; raise it to the recipe's four.
                if (expectedCatalyst != null && ingredients.containsKey(expectedCatalyst)) {
                    // The collected form must have one catalyst and an outnumber of 4; any other
                    // shape means the recipe is not the one `verifyFusionCounts` checked.
                    if (ingredients.getInt(expectedCatalyst) != 1 ||
                            (int) field(conversion, "outnumber") != 4) {
                        throw new IllegalStateException("Unsupported counted fusion graph: " + stack);
                    }

                    // Copies the map so the collector's own ingredient map stays unchanged. For
                    // example, {catalyst:1, core:6} with outnumber 4 becomes {catalyst:4, core:6},
                    // so each output now carries one full catalyst.
                    ingredients = new Object2IntOpenHashMap<>(ingredients);
                    ingredients.put(expectedCatalyst, 4);
                    // Records that this counted output's conversion was found and adjusted; the
                    // check after the tag loop relies on it.
                    preserved.add(stack);
                }

                graph.addConversion((int) field(conversion, "outnumber"), stack, ingredients, arithmetic);
            }
        }

        // Overwrite targets are protected, and each target's value is set from its own conversion
        // instead of being solved.
        var fixed = (Map<NormalizedSimpleStack, ?>) field(current, "overwriteConversion");
        for (var entry : fixed.entrySet()) {
            limit.check();
            protectedKeys.add(entry.getKey());
            graph.setValueFromConversion(
                    (int) field(entry.getValue(), "outnumber"),
                    entry.getKey(),
                    (Object2IntMap<NormalizedSimpleStack>) field(entry.getValue(), "ingredientsWithAmount")
            );
        }

        // Tag links are added only when the tag mapper is enabled in the config. Each element adds
        // two one-to-one conversions (tag to element and element to tag), so a tag and its
        // elements share one value.
        if (MappingConfig.isEnabled(new TagMapper())) {
            for (NSSTag tag : AbstractNSSTag.getAllCreatedTags()) {
                limit.check();
                // Uses a one-slot array because the lambda cannot assign the local counter. For
                // example, with 100 normal edges, a three-element tag brings the count to 106.
                var edges = new int[]{normalEdges};

                tag.forEachElement(element -> {
                    limit.check();

                    if ((edges[0] += 2) > settings.maximumGraphEdges) {
                        throw new IllegalStateException("Tag graph limit exceeded");
                    }

                    graph.addConversion(1, tag, List.of(element));
                    graph.addConversion(1, element, List.of(tag));
                });

                normalEdges = edges[0];
            }
        }

        // Each counted output must have matched a collected conversion; if one is missing, its
        // catalyst was never raised to four.
        if (!preserved.containsAll(counted.keySet())) {
            throw new IllegalStateException(
                    "Rebalance requires enabled native fusion mapping (ProjectE Integration 8.3.1)"
            );
        }

        // Explicit values are applied last, as before-values keyed by item id. An id that cannot
        // be parsed makes `ResourceLocation.parse` throw.
        for (var entry : explicitValues.entrySet()) {
            limit.check();

            graph.setValueBefore(
                    NSSItem.createItem(ResourceLocation.parse(entry.getKey())),
                    new BigFraction(entry.getValue().longValue())
            );
        }

        // Must follow every value and conversion and come before value generation.
        graph.finishCollection(registries);

        // Copied into a `HashMap` so the snapshot holds its own map.
        Map<NormalizedSimpleStack, Long> values = new HashMap<>(new BigFractionToLongGenerator<>(graph).generateValues());
        limit.check();

        return new BaselineSnapshot(values, protectedKeys);
    }

    /**
     * Scans every fusion recipe and accepts a counted catalyst only in the two expected recipes:
     * one catalyst of count 4 and an output of 4. It rejects consumed injectors with any count
     * other than 1 and requires the awakening recipe's consumed items to be exactly six cores and
     * one heart. It returns the output-to-catalyst map only when both counted recipes were seen.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Map<NormalizedSimpleStack, NormalizedSimpleStack> verifyFusionCounts(
            ReloadableServerResources resources,
            RegistryAccess registries,
            Limit limit
    ) throws Exception {
        Map<NormalizedSimpleStack, NormalizedSimpleStack> expected = Map.of(
                NSSItem.createItem(
                        ResourceLocation.parse("draconicevolution:awakened_draconium_block")
                ),
                NSSItem.createItem(
                        ResourceLocation.parse("draconicevolution:draconium_block")
                ),
                NSSItem.createItem(
                        ResourceLocation.parse("draconicevolution:draconic_relay_crystal")
                ),
                NSSItem.createItem(
                        ResourceLocation.parse("draconicevolution:wyvern_relay_crystal")
                )
        );

        var verified = new HashSet<NormalizedSimpleStack>();

        var type = BuiltInRegistries.RECIPE_TYPE.get(
                ResourceLocation.parse("draconicevolution:fusion_crafting")
        );

        // A null result means the fusion recipe type is not registered.
        if (type == null) {
            throw new IllegalStateException("Draconic fusion recipe type missing");
        }

        for (Object value : resources.getRecipeManager().getAllRecipesFor((RecipeType) type)) {
            limit.check();
            var holder = (RecipeHolder<?>) value;
            Recipe<?> recipe = holder.value();

            if (!recipe.getClass().getName().equals("com.brandon3055.draconicevolution.api.crafting.FusionRecipe")) {
                throw new IllegalStateException("Unknown fusion implementation");
            }

            // The catalyst is read by reflection; `getItems` returns every stack the ingredient
            // accepts.
            Ingredient catalysts = (Ingredient) recipe.getClass().getMethod("getCatalyst").invoke(recipe);
            ItemStack[] catalystStacks = catalysts.getItems();
            ItemStack output = recipe.getResultItem(registries);
            NormalizedSimpleStack result = NSSItem.createItem(output);

            // Any accepted catalyst stack with a count other than 1 marks the recipe as counted.
            boolean countedFusionResult = Arrays.stream(catalystStacks).anyMatch(stack -> stack.getCount() != 1);

            if (countedFusionResult) {
                // For example, a single catalyst of 4 draconium blocks with 4 awakened blocks as
                // output passes. An output that is not in `expected` maps to null and fails the
                // equality test.
                if (catalystStacks.length != 1 || catalystStacks[0].getCount() != 4 || output.getCount() != 4 ||
                        !NSSItem.createItem(catalystStacks[0]).equals(expected.get(result))) {
                    throw new IllegalStateException("Unknown counted fusion catalyst: " + holder.id());
                }

                verified.add(result);
            }

            List<?> injectors = (List<?>) recipe.getClass().getMethod("fusionIngredients").invoke(recipe);
            var drainedMaterials = new TreeMap<String, Integer>();

            for (var injector : injectors) {
                var consume = (boolean) injector.getClass().getMethod("consume").invoke(injector);
                var ingredient = (Ingredient) injector.getClass().getMethod("get").invoke(injector);
                var injectorStacks = ingredient.getItems();

                if (consume && Arrays.stream(injectorStacks).anyMatch(stack -> stack.getCount() != 1)) {
                    throw new IllegalStateException("Unsupported counted fusion injector: " + holder.id());
                }

                // Only consumed injectors with a single accepted item are tallied, keyed by
                // registry id; injectors that accept several items are left out of the tally.
                if (consume && injectorStacks.length == 1) {
                    drainedMaterials.merge(
                            BuiltInRegistries.ITEM.getKey(injectorStacks[0].getItem()).toString(),
                            1,
                            Integer::sum
                    );
                }
            }

            // The tally must match exactly. One extra core, or a missing heart, changes the map
            // and throws.
            if (result.equals(NSSItem.createItem(ResourceLocation.parse("draconicevolution:awakened_draconium_block"))) &&
                    !drainedMaterials.equals(Map.of(
                            "draconicevolution:draconium_core", 6,
                            "draconicevolution:dragon_heart", 1
                    ))) {
                throw new IllegalStateException("Awakening recipe changed; review the dragon-heart anchor");
            }
        }

        // Both counted recipes must be present; an unexpected counted recipe has already thrown
        // above.
        if (!verified.equals(expected.keySet())) {
            throw new IllegalStateException("Expected counted fusion recipes missing");
        }

        return expected;
    }

    /**
     * Calls `limit.check()` before delegating each arithmetic and comparison operation, so the
     * limit is checked at every step of solving the graph.
     */
    private static final class BoundedArithmetic extends HiddenBigFractionArithmetic {
        private final Limit limit;

        BoundedArithmetic(Limit limit) {
            this.limit = limit;
        }

        @Override
        public BigFraction add(BigFraction left, BigFraction right) {
            limit.check();

            return super.add(left, right);
        }

        @Override
        public BigFraction mul(long multiplicand, BigFraction multiplier) {
            limit.check();

            return super.mul(multiplicand, multiplier);
        }

        @Override
        public BigFraction div(BigFraction fraction, long divisor) {
            limit.check();

            return super.div(fraction, divisor);
        }

        @Override
        public boolean isZero(BigFraction value) {
            limit.check();

            return super.isZero(value);
        }

        @Override
        public boolean isFree(BigFraction value) {
            limit.check();

            return super.isFree(value);
        }

        @Override
        public boolean isLessThanZero(BigFraction value) {
            limit.check();

            return super.isLessThanZero(value);
        }
    }
}
