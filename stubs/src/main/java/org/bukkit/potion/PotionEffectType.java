package org.bukkit.potion;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.NamespacedKey;

/**
 * Stand-in for Bukkit's org.bukkit.potion.PotionEffectType (1.21.1 names): the effect types IdentityMimic
 * uses, and getByName (by key, case-insensitive).
 */
public abstract class PotionEffectType {

    private static final Map<String, PotionEffectType> BY_KEY = new LinkedHashMap<>();

    public static final PotionEffectType SPEED = register("speed");
    public static final PotionEffectType SLOWNESS = register("slowness");
    public static final PotionEffectType STRENGTH = register("strength");
    public static final PotionEffectType NAUSEA = register("nausea");
    public static final PotionEffectType REGENERATION = register("regeneration");
    public static final PotionEffectType INVISIBILITY = register("invisibility");
    public static final PotionEffectType BLINDNESS = register("blindness");
    public static final PotionEffectType WEAKNESS = register("weakness");
    public static final PotionEffectType WITHER = register("wither");
    public static final PotionEffectType ABSORPTION = register("absorption");
    public static final PotionEffectType DARKNESS = register("darkness");

    private final NamespacedKey key;

    protected PotionEffectType(NamespacedKey key) {
        this.key = key;
    }

    private static PotionEffectType register(String name) {
        PotionEffectType type = new PotionEffectType(NamespacedKey.minecraft(name)) {
        };
        BY_KEY.put(name, type);
        return type;
    }

    /** The upper-case name, e.g. "SLOWNESS". */
    public String getName() {
        return key.getKey().toUpperCase(Locale.ROOT);
    }

    /** The type whose key is that name (case-insensitive, "minecraft:" allowed), or null. */
    public static PotionEffectType getByName(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        // Only the eleven types registered above exist in this stub, so any other effect name
        // gives null, unlike Bukkit, whose registry holds every vanilla effect.
        return BY_KEY.get(lower.startsWith("minecraft:") ? lower.substring(10) : lower);
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + key + "]";
    }
}
