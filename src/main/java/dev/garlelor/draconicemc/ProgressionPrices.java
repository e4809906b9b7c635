/*
 * Computes the anchor prices used by GuardedMapper's rebalance. Unit prices for awakened draconium
 * and chaos fragments start from settings and are raised so every tier, priced as unit times tier
 * size, is at least its existing value. The dragon heart is then sized so four awakened blocks are
 * not cheaper than four draconium blocks, six cores and the heart.
 */
package dev.garlelor.draconicemc;

import java.util.Map;
import java.util.TreeMap;
import java.util.function.ToLongFunction;

final class ProgressionPrices {
    /**
     * Overflow throws ArithmeticException from multiplyExact; a result below 1 or above cap throws
     * IllegalArgumentException.
     */
    static long product(long a, long b, long cap) {
        long value = Math.multiplyExact(a, b);
        if (value < 1 || value > cap) throw new IllegalArgumentException("Rebalance price exceeds maximumValue");
        return value;
    }

    /**
     * Returns the larger of configured and the ceiling of observed divided by multiplier; for
     * example configured 1,048,576, observed 10,000,000 and multiplier 9 give 1,111,112 because 9
     * times 1,111,111 falls short by one.
     */
    static long minimumUnit(long configured, long observed, long multiplier) {
        if (configured < 1 || observed < 0 || multiplier < 1) throw new IllegalArgumentException("Invalid progression price");
        return Math.max(configured, observed / multiplier + (observed % multiplier == 0 ? 0 : 1));
    }

    /** Anchor prices for awakened draconium, chaos fragments and the dragon heart. */
    static Map<String, Long> anchors(Settings settings, ToLongFunction<String> existing) {
        return anchors(settings.minimumAwakenedNuggetEmc, settings.minimumSmallChaosFragmentEmc,
                settings.maximumValue, existing);
    }

    static Map<String, Long> anchors(long nugget, long chaos, long cap, ToLongFunction<String> existing) {
        var out = new TreeMap<String, Long>();
        var awakenedIds = new String[]{
                "awakened_draconium_nugget", "awakened_draconium_ingot",
                "awakened_draconium_block", "awakened_draconium_dust"};
        var awakenedSizes = new long[]{1, 9, 81, 9};
        var chaosIds = new String[]{
                "small_chaos_frag", "medium_chaos_frag", "large_chaos_frag", "chaos_shard"};
        var chaosSizes = new long[]{1, 9, 81, 729};
        // Each call passes the already raised unit, so after the loop the unit covers the largest
        // requirement across all four tiers.
        for (int i = 0; i < awakenedIds.length; i++)
            nugget = minimumUnit(nugget, existing.applyAsLong(awakenedIds[i]), awakenedSizes[i]);
        for (int i = 0; i < chaosIds.length; i++)
            chaos = minimumUnit(chaos, existing.applyAsLong(chaosIds[i]), chaosSizes[i]);
        // Every tier is priced from the same final unit, so the tiers stay in exact 1, 9 and 81
        // ratios, with dust priced like an ingot.
        for (int i = 0; i < awakenedIds.length; i++)
            out.put("draconicevolution:" + awakenedIds[i], product(nugget, awakenedSizes[i], cap));
        for (int i = 0; i < chaosIds.length; i++)
            out.put("draconicevolution:" + chaosIds[i], product(chaos, chaosSizes[i], cap));

        long awakenedBlock = product(out.get("draconicevolution:awakened_draconium_block"), 4, cap);
        long knownCost = Math.addExact(
                Math.multiplyExact(existing.applyAsLong("draconium_block"), 4),
                Math.multiplyExact(existing.applyAsLong("draconium_core"), 6));
        // For example nugget 1,048,576 gives an awakened block of 84,934,656 and four of them
        // 339,738,624; with draconium block 1,000,000 and core 500,000 the known cost is
        // 7,000,000, so the heart becomes 332,738,624 unless its existing value is higher, and
        // never less than 1.
        long dragonHeart = Math.max(existing.applyAsLong("dragon_heart"),
                Math.max(1, Math.subtractExact(awakenedBlock, knownCost)));
        if (dragonHeart > cap) throw new IllegalArgumentException("Dragon heart exceeds maximumValue");
        out.put("draconicevolution:dragon_heart", dragonHeart);
        return out;
    }
}
