package org.bukkit;

/** Stand-in for Bukkit's org.bukkit.Particle (1.21.1 names): the particles IdentityMimic and its configs use. */
public enum Particle {
    CLOUD, DRAGON_BREATH, DUST, END_ROD, FLAME, HEART, LARGE_SMOKE, PORTAL, REVERSE_PORTAL,
    SCULK_SOUL, SMOKE, SOUL, SOUL_FIRE_FLAME, SWEEP_ATTACK, WHITE_SMOKE, WITCH;

    /** Stand-in for Particle.DustOptions: colour and size of a DUST particle. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }
    }
}
