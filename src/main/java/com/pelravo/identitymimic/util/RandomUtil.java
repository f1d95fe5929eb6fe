package com.pelravo.identitymimic.util;

import com.pelravo.identitymimic.identity.IdentityTier;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Random rolls: a number in [0, 1) and a random identity tier.
 */
public class RandomUtil {

    private RandomUtil() {
    }

    /**
     * Returns a random number in [0, 1).
     */
    public static double random() {
        return ThreadLocalRandom.current().nextDouble();
    }

    /**
     * Picks a tier with a chance inversely proportional to its weight (the vault room it takes),
     * so heavier tiers are rarer: COMMON about 49%, RARE 24%, ANCIENT 16%, CELESTIAL 10%.
     */
    public static IdentityTier randomTier() {
        IdentityTier[] tiers = IdentityTier.values();
        double total = 0;
        for (IdentityTier tier : tiers) {
            total += 1.0 / tier.getWeight();
        }
        double roll = random() * total;
        for (IdentityTier tier : tiers) {
            roll -= 1.0 / tier.getWeight();
            if (roll < 0) return tier;
        }
        return tiers[0];
    }
}
