/*
 * Builds a six-row chest menu that shows a player's stored identities and their current disguise
 * state, and animates how it fills in. open() clears and shows the inventory, then schedules tasks
 * 0, 3, 6, 9 and 12 ticks later. These draw the corner and border panes, then the chaos items and
 * status slots, then the identity heads. Every task first checks that the player is still viewing
 * this inventory and draws nothing otherwise. The last task starts a repeating flicker task that
 * stops itself once the menu is no longer open. Each identity icon is built by createIdentityIcon
 * and tagged with the identity's id.
 */
package com.pelravo.identitymimic.vault.gui;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.chaos.ChaosItemHandler;
import com.pelravo.identitymimic.disguise.DisguiseManager;
import com.pelravo.identitymimic.disguise.DisguiseSession;
import com.pelravo.identitymimic.identity.Identity;
import com.pelravo.identitymimic.util.ItemBuilder;
import com.pelravo.identitymimic.util.TextUtils;
import com.pelravo.identitymimic.vault.IdentityVault;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Inventory GUI for managing stored identities and disguises.
 */
public class VaultGUI implements InventoryHolder {

    private final IdentityMimic plugin;
    private final Player player;
    private final IdentityVault vault;
    private final Inventory inventory;

    /**
     * Slots are numbered row by row in a grid nine wide, so 0 and 8 are the top corners and 45 and
     * 53 the bottom corners; each phase array steps one column further inward along the top and
     * bottom rows, and phases 1 and 2 also cover the side columns.
     */
    private static final int[] CORNERS = {0, 8, 45, 53};
    private static final int[] BORDER_PHASE_1 = {1, 7, 9, 17, 36, 44, 46, 52};
    private static final int[] BORDER_PHASE_2 = {2, 6, 18, 26, 27, 35, 47, 51};
    private static final int[] BORDER_PHASE_3 = {3, 5, 48, 50};

    /**
     * Columns 1 to 7 of rows 1 to 4, giving 28 slots; the identity at list index i goes to
     * IDENTITY_SLOTS[i], so an identity at index 28 or later gets no slot.
     */
    private static final int[] IDENTITY_SLOTS = {
        10, 11, 12, 13, 14, 15, 16,
        19, 20, 21, 22, 23, 24, 25,
        28, 29, 30, 31, 32, 33, 34,
        37, 38, 39, 40, 41, 42, 43
    };

    public VaultGUI(IdentityMimic plugin, Player player, IdentityVault vault) {
        this.plugin = plugin;
        this.player = player;
        this.vault = vault;
        // Passing this as the holder makes the inventory report this object from getHolder, and 54
        // slots is the six-row layout all the slot arrays assume.
        this.inventory = Bukkit.createInventory(this, 54, TextUtils.color("&5&l✦ &d&lIdentity Vault &5&l✦"));
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void open() {
        // Initial open with empty inventory
        inventory.clear();
        // The menu opens empty and every pane and item arrives later from the scheduled tasks
        // below.
        player.openInventory(inventory);

        // --- MYSTICAL OPENING RITUAL ---
        
        // 1. Mystical Chime & Corners
        ItemStack cornerFiller = new ItemBuilder(Material.MAGENTA_STAINED_GLASS_PANE).name(" ").build();
        ItemStack phase1Filler = new ItemBuilder(Material.PURPLE_STAINED_GLASS_PANE).name(" ").build();
        ItemStack phase2Filler = new ItemBuilder(Material.BLUE_STAINED_GLASS_PANE).name(" ").build();
        ItemStack phase3Filler = new ItemBuilder(Material.CYAN_STAINED_GLASS_PANE).name(" ").build();
        
        new BukkitRunnable() {
            @Override
            public void run() {
                // A delay of 0 still runs on a later tick, after the open has taken effect; if the
                // player has closed or switched inventories by then, the equality check skips the
                // drawing and the sound.
                if (!player.getOpenInventory().getTopInventory().equals(inventory)) return;
                for (int slot : CORNERS) inventory.setItem(slot, cornerFiller);
                player.playSound(player.getLocation(), "identitymimic.ritual.heartbeat", 0.5f, 0.5f);
            }
        }.runTaskLater(plugin, 0L);

        // 2. Materialize Borders in Phases (Wavefront effect)
        new BukkitRunnable() {
            @Override
            public void run() {
                // The rising pitch across the phases (0.5, 0.6, 0.7, 0.8) is only carried by these
                // separate delays, so reordering the delays reorders the sounds.
                if (!player.getOpenInventory().getTopInventory().equals(inventory)) return;
                for (int slot : BORDER_PHASE_1) inventory.setItem(slot, phase1Filler);
                player.playSound(player.getLocation(), "identitymimic.ritual.heartbeat", 0.5f, 0.6f);
            }
        }.runTaskLater(plugin, 3L);

        new BukkitRunnable() {
            @Override
            public void run() {
                if (!player.getOpenInventory().getTopInventory().equals(inventory)) return;
                for (int slot : BORDER_PHASE_2) inventory.setItem(slot, phase2Filler);
                player.playSound(player.getLocation(), "identitymimic.ritual.heartbeat", 0.5f, 0.7f);
            }
        }.runTaskLater(plugin, 6L);

        new BukkitRunnable() {
            @Override
            public void run() {
                // Slots 45 to 48 and 50 to 52 already hold corner or phase panes at this point, so
                // the chaos items below overwrite those panes; putting them in any earlier task
                // would let a later phase cover them.
                if (!player.getOpenInventory().getTopInventory().equals(inventory)) return;
                for (int slot : BORDER_PHASE_3) inventory.setItem(slot, phase3Filler);
                player.playSound(player.getLocation(), "identitymimic.ritual.heartbeat", 0.5f, 0.8f);
                
                // Chaos items along the bottom row
                inventory.setItem(45, ChaosItemHandler.createChaosItem(plugin, "CHAOS_ORB"));
                inventory.setItem(46, ChaosItemHandler.createChaosItem(plugin, "STABILITY_ANCHOR"));
                inventory.setItem(47, ChaosItemHandler.createChaosItem(plugin, "GLITCH_DEVICE"));
                inventory.setItem(48, ChaosItemHandler.createChaosItem(plugin, "SIGNAL_FLARE"));
                inventory.setItem(50, ChaosItemHandler.createChaosItem(plugin, "VOID_BOMB"));
                inventory.setItem(51, ChaosItemHandler.createChaosItem(plugin, "REALITY_TEAR"));
                inventory.setItem(52, ChaosItemHandler.createChaosItem(plugin, "IDENTITY_TRACKER"));
                
                // Status and break-ritual items
                updateDynamicElements();
            }
        }.runTaskLater(plugin, 9L);

        // 3. Materialize Identities (Popping effect)
        new BukkitRunnable() {
            @Override
            public void run() {
                // Heads are drawn last, at tick 12, and the flicker starts only if the menu is
                // still open at that moment.
                if (!player.getOpenInventory().getTopInventory().equals(inventory)) return;
                populateIdentities();
                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.2f);
                
                // --- PSYCHOLOGICAL FLICKER EFFECT ---
                startCursedFlicker();
            }
        }.runTaskLater(plugin, 12L);
    }

    /**
     * First runs 40 ticks after it is scheduled and then every 60 ticks, and cancels itself as
     * soon as the player views another inventory or none.
     */
    private void startCursedFlicker() {
        new BukkitRunnable() {
            @Override
            public void run() {
                if (!player.getOpenInventory().getTopInventory().equals(inventory)) {
                    cancel();
                    return;
                }

                List<Identity> identities = vault.getIdentities();
                if (identities.isEmpty()) return;
                
                // Math.random() lies in [0, 1), so the cast gives an index from 0 to size-1; with
                // 30 identities, an index of 28 or 29 has no slot and that run does nothing.
                int rIndex = (int) (Math.random() * identities.size());
                if (rIndex >= IDENTITY_SLOTS.length) return;
                int rSlot = IDENTITY_SLOTS[rIndex];
                
                ItemStack item = inventory.getItem(rSlot);
                // The slot may be empty or hold something other than a head, for example if the
                // vault list changed after the heads were drawn.
                if (item == null || item.getType() != Material.PLAYER_HEAD) return;

                SkullMeta meta = (SkullMeta) item.getItemMeta();
                
                // 1. Identity Swap (Glitch)
                if (Math.random() < 0.02) { // 2% chance for a full "Mirror Glitch"
                    meta.setOwningPlayer(player);
                    item.setItemMeta(meta);
                    ItemBuilder builder = new ItemBuilder(item)
                        .name("&4&k&l" + player.getName())
                        .lore("&c&oIt's you...");
                    builder.glow();
                    inventory.setItem(rSlot, builder.build());
                    
                    player.playSound(player.getLocation(), Sound.ENTITY_ELDER_GUARDIAN_CURSE, 0.1f, 0.5f);
                    
                    // Restore the real icon shortly after
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            if (player.getOpenInventory().getTopInventory().equals(inventory)) {
                                inventory.setItem(rSlot, createIdentityIcon(identities.get(rIndex)));
                            }
                        }
                    }.runTaskLater(plugin, 10L);
                } 
                // 2. Faint ambient whisper
                else if (Math.random() < 0.05) {
                    player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_AMBIENT, 0.1f, 0.5f);
                }
            }
        }.runTaskTimer(plugin, 40L, 60L);
    }

    /**
     * Fills slot 4 with a status item and slot 49 with the break-ritual item. In this class it is
     * called only from the tick-9 task, so both show the state at that moment.
     */
    private void updateDynamicElements() {
        DisguiseManager dm = plugin.getDisguiseManager();
        boolean disguised = dm.isDisguised(player.getUniqueId());
        
        // Info Element (Slot 4)
        if (disguised) {
            // If isDisguised is true but no session is found, the fallbacks make the status read
            // "Unknown" with a full bar and 100%.
            DisguiseSession session = dm.getSession(player.getUniqueId()).orElse(null);
            double stability = session != null ? session.getStability() : 1.0;
            String disguisedName = session != null ? session.getDisguisedName() : "Unknown";
            String bar = generateStabilityBar(stability, getStabilityColor(stability));
            
            // The percentage is truncated, not rounded, so a stability of 0.999 shows 99%.
            inventory.setItem(4, new ItemBuilder(Material.BEACON)
                .name("&b&lACTIVE RITUAL")
                .lore(
                    "&7Status: &aMimicking " + disguisedName,
                    "&7Stability: " + bar + " &f(" + (int)(stability*100) + "%)",
                    "&7Energy: &e" + player.getLevel() + " Levels",
                    "",
                    "&eThe ritual is holding strong."
                ).glow().build());
        } else {
            inventory.setItem(4, new ItemBuilder(Material.NETHER_STAR)
                .name("&f&lHUMAN FORM")
                .lore(
                    "&7Status: &fSoul Intact",
                    "&7Energy: &e" + player.getLevel() + " Levels",
                    "",
                    "&7Select a shard below to begin",
                    "&7the shapeshifting ritual."
                ).build());
        }

        // Break Ritual (Slot 49)
        if (disguised) {
            inventory.setItem(49, new ItemBuilder(Material.TOTEM_OF_UNDYING)
                .name("&6&lBreak Ritual")
                .lore(
                    "&7Return to your original form.",
                    "&7This will &cshatter &7the current",
                    "&7identity's stability bond.",
                    "",
                    "&eClick to de-transform."
                ).build());
        } else {
            inventory.setItem(49, new ItemBuilder(Material.GRAY_DYE)
                .name("&8&lBreak Ritual")
                .lore(
                    "&7You are already in your",
                    "&7original human form."
                ).build());
        }
    }

    /**
     * Heads follow the vault's list order; the loop stops after 28 because that is how many slots
     * exist.
     */
    private void populateIdentities() {
        List<Identity> identities = vault.getIdentities();
        for (int i = 0; i < identities.size(); i++) {
            if (i >= IDENTITY_SLOTS.length) break;
            
            inventory.setItem(IDENTITY_SLOTS[i], createIdentityIcon(identities.get(i)));
        }
    }

    /**
     * Builds one head for an identity: its display name, lore with tier, stability, corruption,
     * mastery, remaining time and whether the original player is online, a glow when in use or of
     * a high tier, the identity_id data tag, and finally a profile carrying the stored skin.
     */
    private ItemStack createIdentityIcon(Identity identity) {
        String displayName = identity.getOriginalPlayerName();
        // Corruption glitch effect: chance to obfuscate the name, scaled by corruption
        if (Math.random() < identity.getCorruption()) {
            displayName = "&k" + displayName;
        }
        ItemBuilder builder = new ItemBuilder(Material.PLAYER_HEAD)
            .name(TextUtils.getTierColor(identity.getTier().name()) + "&l" + displayName);

        // The profile set at the end of this method is also applied to the head's meta, after this
        // skull call.
        if (identity.getSkin() != null) {
            builder.skull(identity.getSkin().getSkinValue(), identity.getSkin().getSkinSignature());
        }

        // --- ENHANCED STABILITY RENDERING ---
        String stabilityColor = getStabilityColor(identity.getStability());
        // Truncates, so a stability of 0.857 shows 85%.
        int stabilityPercent = (int) (identity.getStability() * 100);
        String stabilityBar = generateStabilityBar(identity.getStability(), stabilityColor);

        builder.addLore("&8Identity Shard");
        builder.addLore("");
        builder.addLore("&7Tier: " + TextUtils.getTierColor(identity.getTier().name()) + "&l" + identity.getTier().name());
        builder.addLore("&7Stability: " + stabilityColor + stabilityBar + " &f" + stabilityPercent + "%");
        builder.addLore("&7Corruption: &8" + (int)(identity.getCorruption() * 100) + "% &7(" + identity.getCorruptionState().name() + ")");
        
        // Integer division drops partial minutes: 150000 ms shows as 2m.
        long totalMins = identity.getTotalUsageTimeMs() / 60000;
        builder.addLore("&7Mastery: &dLevel " + identity.getMasteryLevel() + " &8(" + totalMins + "m total)");

        // The difference is passed as is, so an identity past its expiry time gives formatDuration
        // a negative value.
        builder.addLore("&7Time Left: &e" + TextUtils.formatDuration(identity.getExpiryTime() - System.currentTimeMillis()));
        builder.addLore("");

        // --- SOULBOUND PRESSURE TRIGGER ---
        org.bukkit.entity.Player victim = org.bukkit.Bukkit.getPlayer(identity.getOriginalPlayerUUID());
        // Bukkit.getPlayer gives null when no matching player is online, so both checks are needed
        // before the player is treated as online.
        boolean isOnline = victim != null && victim.isOnline();
        builder.addLore("&7Soul Status: " + (isOnline ? "&a&lRESONATING" : "&8&lDORMANT"));
        if (isOnline) {
            builder.addLore("&8  (Stability decays faster nearby)");
        }
        builder.addLore("");

        // Active status
        DisguiseManager dm = plugin.getDisguiseManager();
        // An identity in use by any disguise session gets the active line and a glow.
        if (dm.isIdentityInUse(identity.getId())) {
            builder.addLore("&b&l▶ ACTIVE RITUAL ◀");
            builder.glow();
        }

        builder.addLore("&d&l▶ &e&lCLICK TO TRANSFORM");
        builder.addLore("&c&l▶ &4&lSHIFT-CLICK TO SHATTER");

        // Tiers are matched by enum constant name, so a renamed constant silently loses the glow.
        if (identity.getTier().name().equals("ANCIENT") || identity.getTier().name().equals("CELESTIAL")) {
            builder.glow();
        }

        // The tag is stored under the key identity_id as the string form of the id.
        builder.pdc("identity_id", identity.getId().toString());
        
        ItemStack item = builder.build();
        
        // Apply the original player's profile with the stored skin textures
        if (item.getType() == Material.PLAYER_HEAD) {
            SkullMeta meta = (SkullMeta) item.getItemMeta();
            if (meta != null) {
                // The profile takes the original player's UUID and name, and the textures property
                // gets the stored value and signature only when a skin exists.
                PlayerProfile profile = Bukkit.createProfile(identity.getOriginalPlayerUUID(), identity.getOriginalPlayerName());
                if (identity.getSkin() != null) {
                    profile.setProperty(new ProfileProperty("textures", identity.getSkin().getSkinValue(), identity.getSkin().getSkinSignature()));
                }
                meta.setPlayerProfile(profile);
                item.setItemMeta(meta);
            }
        }
        
        return item;
    }

    /**
     * Turns an underscore-separated id into spaced title case, so "SHADOW_STEP" becomes "Shadow
     * Step"; empty pieces from doubled underscores are skipped and null gives an empty string.
     */
    private String formatAbilityName(String abilityId) {
        if (abilityId == null) return "";
        String[] words = abilityId.split("_");
        StringBuilder sb = new StringBuilder();
        for (String word : words) {
            if (word.isEmpty()) continue;
            sb.append(Character.toUpperCase(word.charAt(0)))
              .append(word.substring(1).toLowerCase())
              .append(" ");
        }
        return sb.toString().trim();
    }

    /**
     * Both lower bounds are inclusive: 0.8 gives green, 0.5 gives yellow, 0.39 gives red.
     */
    private String getStabilityColor(double stability) {
        if (stability >= 0.8) return "&a";
        if (stability >= 0.4) return "&e";
        return "&c";
    }

    /**
     * The active count is truncated, so 0.67 gives 6 coloured bars and 4 dark-gray bars, and 1.0
     * gives all ten coloured.
     */
    private String generateStabilityBar(double stability, String color) {
        int totalBars = 10;
        int activeBars = (int) (stability * totalBars);
        StringBuilder bar = new StringBuilder(color);
        for (int i = 0; i < activeBars; i++) bar.append("█");
        bar.append("&8");
        for (int i = activeBars; i < totalBars; i++) bar.append("█");
        return bar.toString();
    }

    public IdentityVault getVault() {
        return vault;
    }
}
