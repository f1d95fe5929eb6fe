package org.bukkit.potion;

import java.util.Objects;

/** Stand-in for Bukkit's org.bukkit.potion.PotionEffect: type, duration (ticks), amplifier and flags. */
public class PotionEffect {

    public static final int INFINITE_DURATION = -1;

    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;
    private final boolean icon;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles,
            boolean icon) {
        // A null type throws NullPointerException here, unlike Bukkit, which rejects it with
        // IllegalArgumentException through its argument check.
        this.type = Objects.requireNonNull(type, "effect type cannot be null");
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
        this.icon = icon;
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
        this(type, duration, amplifier, ambient, particles, particles);
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient) {
        this(type, duration, amplifier, ambient, true);
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this(type, duration, amplifier, false);
    }

    public PotionEffectType getType() {
        return type;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isInfinite() {
        return duration == INFINITE_DURATION;
    }

    public int getAmplifier() {
        return amplifier;
    }

    /** A copy with another duration. */
    public PotionEffect withDuration(int newDuration) {
        return new PotionEffect(type, newDuration, amplifier, ambient, particles, icon);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PotionEffect e && e.type == type && e.duration == duration && e.amplifier == amplifier
                && e.ambient == ambient && e.particles == particles && e.icon == icon;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, duration, amplifier, ambient, particles, icon);
    }

    @Override
    public String toString() {
        return type.getName() + (ambient ? ":(" : ":") + duration + "t-x" + amplifier + (ambient ? ")" : "");
    }
}
