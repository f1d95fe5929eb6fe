/*
 * Turns tagged items into one-shot abilities. The static factory builds an item and writes its
 * upper-cased type as a string under the plugin's "chaos_item" key. The right-click listener reads
 * that tag back, sends the click to one of five handlers and removes one item from the stack
 * whenever the handler returns true. Handlers that change disguises read sessions from the
 * DisguiseManager and adjust their heat and stability. The Glitch Device also goes through the
 * CoreManager's NPC manager, and the remaining effects reach players through sounds, particles,
 * messages and server-wide broadcasts.
 */
package com.pelravo.identitymimic.chaos;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.disguise.DisguiseSession;
import com.pelravo.identitymimic.identity.Identity;
import com.pelravo.identitymimic.util.ItemBuilder;
import com.pelravo.identitymimic.util.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Handles all Chaos Item interactions including the Chaos Orb.
 * 
 * <p><b>Chaos Orb Mechanic:</b></p>
 * <ul>
 *   <li>Right-click to unleash a random server-wide chaos event.</li>
 *   <li>Events are identity storms, chat distortions, mass particle
 *       flickers and phantom whispers.</li>
 * </ul>
 * 
 * <p><b>Other Chaos Items:</b></p>
 * <ul>
 *   <li>Stability Anchor: Restores stability and clears heat</li>
 *   <li>Glitch Device: Spawns illusion clones</li>
 *   <li>Reality Tear: Disorienting effects on two random nearby players</li>
 *   <li>Signal Flare: Broadcasts fake death messages</li>
 * </ul>
 */
public class ChaosItemHandler implements Listener {

    private final IdentityMimic plugin;

    // NamespacedKey for identifying Chaos Items
    private final NamespacedKey CHAOS_KEY;

    /**
     * The key is built from the plugin's namespace and "chaos_item", the same pair createChaosItem
     * uses, so items made there are recognised here.
     */
    public ChaosItemHandler(IdentityMimic plugin) {
        this.plugin = plugin;
        this.CHAOS_KEY = new NamespacedKey(plugin, "chaos_item");
    }

    /**
     * Handles right-click interactions with Chaos Items.
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Left-clicks and physical triggers are ignored, so only right-clicks can use an item.
        if (!event.getAction().isRightClick()) return;
        // Only the main-hand event is handled, so an item held in the off hand never triggers
        // anything.
        if (event.getHand() != EquipmentSlot.HAND) return;

        ItemStack item = event.getItem();
        // An empty hand gives a null item, and plain items without meta cannot carry the tag, so
        // both return early.
        if (item == null || !item.hasItemMeta()) return;

        ItemMeta meta = item.getItemMeta();
        if (!meta.getPersistentDataContainer().has(CHAOS_KEY, PersistentDataType.STRING)) return;

        // The value was checked with has() just above, but get() is still null-guarded before the
        // switch uses it.
        String itemId = meta.getPersistentDataContainer().get(CHAOS_KEY, PersistentDataType.STRING);
        if (itemId == null) return;

        // Cancelling and denying both the item and block results stops the item's normal
        // right-click use and any clicked block's use from running alongside the chaos effect.
        event.setCancelled(true);
        event.setUseItemInHand(Event.Result.DENY);
        event.setUseInteractedBlock(Event.Result.DENY);

        Player player = event.getPlayer();
        boolean consumed = false;

        // Matching ignores case. An unrecognised id leaves consumed false, so nothing is removed,
        // although the click has already been cancelled.
        switch (itemId.toUpperCase()) {
            case "CHAOS_ORB" -> consumed = handleChaosOrb(player);
            case "STABILITY_ANCHOR" -> consumed = handleStabilityAnchor(player);
            case "GLITCH_DEVICE" -> consumed = handleGlitchDevice(player);
            case "REALITY_TEAR" -> consumed = handleRealityTear(player);
            case "SIGNAL_FLARE" -> consumed = handleSignalFlare(player);
        }

        // One item is spent only when the handler reports success; failed uses such as "must be
        // disguised" keep the item.
        if (consumed) {
            item.setAmount(item.getAmount() - 1);
        }
    }

    // ======================== CHAOS ORB ========================

    /**
     * The Chaos Orb unleashes a server-wide chaos event.
     * Randomly selects from available chaos effects.
     */
    private boolean handleChaosOrb(Player player) {
        String prefix = plugin.getConfigManager().getPrefix();

        // Select a random chaos event
        String[] chaosEvents = {"identity_storm", "chat_distortion", "mass_flicker", "phantom_whispers"};
        // Each of the four events has a 1 in 4 chance per use.
        String event = chaosEvents[new Random().nextInt(chaosEvents.length)];

        switch (event) {
            case "identity_storm" -> {
                // All disguised players get massive heat spike
                for (var session : plugin.getDisguiseManager().getActiveSessions()) {
                    // Every active session gets 30 heat. Sessions whose player cannot be found
                    // still receive the heat but get no action bar or sound.
                    session.addHeat(30.0);
                    Player p = Bukkit.getPlayer(session.getPlayerUUID());
                    if (p != null) {
                        TextUtils.sendActionBar(p, "§4§l⚡ IDENTITY STORM ⚡ §7Reality is fragmenting!");
                        p.playSound(p.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.5f, 0.8f);
                    }
                }
                // This broadcast reaches every online player, not only disguised ones.
                Bukkit.broadcastMessage(TextUtils.color("&4&l⚡ &cA wave of chaos ripples through reality..."));
            }
            case "chat_distortion" -> {
                // Send distorted messages to a random half of the players
                String[] glitchMsgs = {
                    "&k||||&r &5T̷h̵e̶ ̸v̵o̷i̸d̴ ̸w̶a̸t̸c̷h̸e̷s̷ &k||||",
                    "&8[&4???&8] &cI know who you really are...",
                    "&7<&c???&7> &oWho am I? Who are &nyou&o?",
                    "&4&k||&r &c&lWARNING: &7Identity matrix destabilizing &4&k||"
                };

                for (Player p : Bukkit.getOnlinePlayers()) {
                    // Each online player, including the user, is rolled separately at 50%. With 10
                    // players about 5 are hit on average, but any number from 0 to 10 can be.
                    if (Math.random() < 0.5) {
                        p.sendMessage(TextUtils.color(glitchMsgs[new Random().nextInt(glitchMsgs.length)]));
                        p.playSound(p.getLocation(), Sound.BLOCK_NOTE_BLOCK_BIT, 0.3f, 0.3f);
                    }
                }
            }
            case "mass_flicker" -> {
                // Flicker particle effects on all disguised players
                for (var session : plugin.getDisguiseManager().getActiveSessions()) {
                    Player p = Bukkit.getPlayer(session.getPlayerUUID());
                    if (p != null) {
                        // Sends 40 particles centred one block above each disguised player's feet,
                        // spread 0.5 horizontally and 1.0 vertically.
                        p.getWorld().spawnParticle(Particle.REVERSE_PORTAL,
                            p.getLocation().add(0, 1, 0), 40, 0.5, 1.0, 0.5, 0.05);
                    }
                }
            }
            case "phantom_whispers" -> {
                // Play ambient whisper sounds across the server
                for (Player p : Bukkit.getOnlinePlayers()) {
                    // Each online player has a separate 40% chance of hearing the whisper sound
                    // and message.
                    if (Math.random() < 0.4) {
                        p.playSound(p.getLocation(), Sound.ENTITY_VEX_AMBIENT, 0.4f, 0.5f);
                        p.sendMessage(TextUtils.color("&8&o*You hear a distant whisper...*"));
                    }
                }
            }
        }

        // Chaos Orb activation effects
        player.playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 0.5f, 1.5f);
        player.getWorld().spawnParticle(Particle.DRAGON_BREATH,
            player.getLocation().add(0, 1, 0), 60, 1.0, 1.0, 1.0, 0.05);
        // The event id is shown with underscores turned into spaces, so "mass_flicker" reads "mass
        // flicker".
        player.sendMessage(TextUtils.color(prefix + "&d✦ &5Chaos Orb activated! &7Event: &e" + event.replace("_", " ")));

        // The orb is always spent, even when the chosen event reached nobody, for example with no
        // active sessions.
        return true;
    }

    // ======================== STABILITY ANCHOR ========================

    /**
     * Stability Anchor: Restores stability by 25% and clears all heat.
     */
    private boolean handleStabilityAnchor(Player player) {
        UUID uuid = player.getUniqueId();

        // The manager is null-checked before use, and an undisguised player gets the warning
        // branch and keeps the item.
        if (plugin.getDisguiseManager() != null && plugin.getDisguiseManager().isDisguised(uuid)) {
            // If isDisguised is true but no session is returned, the method returns false so the
            // item is not spent.
            var session = plugin.getDisguiseManager().getSession(uuid).orElse(null);
            if (session == null) return false;

            // Use getCurrentStability() and update via onStabilityChanged
            double oldStab = session.getCurrentStability();
            // Stability is a fraction capped at 1.0. For example, 0.50 becomes 0.75, while 0.90
            // becomes 1.0 rather than 1.15.
            double newStab = Math.min(1.0, oldStab + 0.25);
            // The new value is passed to the manager's onStabilityChanged instead of being set on
            // the session here. Heat is reset afterwards.
            plugin.getDisguiseManager().onStabilityChanged(uuid, newStab);
            session.resetHeat();

            // Effects
            player.playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1.0f, 1.2f);
            player.getWorld().spawnParticle(Particle.END_ROD,
                player.getLocation().add(0, 1, 0), 40, 0.5, 1.0, 0.5, 0.05);
            // Both values are shown as whole percentages, so 0.5 to 0.75 prints "50% → 75%".
            player.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() +
                "&a✦ Stability restored! &7" +
                String.format("%.0f%%", oldStab * 100) + " → " +
                String.format("%.0f%%", newStab * 100)));
            return true;
        } else {
            player.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() +
                "&cYou must be disguised to use this!"));
            return false;
        }
    }

    // ======================== GLITCH DEVICE ========================

    /**
     * Glitch Device: Spawns 3 temporary clones that mimic the player.
     */
    private boolean handleGlitchDevice(Player player) {
        UUID uuid = player.getUniqueId();

        // Get the disguised identity info or use real player info
        boolean isDisguised = plugin.getDisguiseManager().isDisguised(uuid);
        // The real name and null skin data are the defaults. They are replaced only when a
        // disguise session exists.
        String skinOwner = player.getName();
        String display = "§7§k||§r " + player.getName() + " §7§k||";
        String skinValue = null;
        String skinSignature = null;

        if (isDisguised) {
            DisguiseSession session = plugin.getDisguiseManager().getSession(uuid).orElse(null);
            if (session != null) {
                skinOwner = session.getDisguisedName();
                display = "§7§k||§r " + session.getDisguisedName() + " §7§k||";
                // Get skin data from identity
                Identity identity = plugin.getIdentityManager().getIdentity(session.getActiveIdentityUUID()).orElse(null);
                // Skin data is copied only when the active identity resolves and has a skin;
                // otherwise the clones get null skin value and signature.
                if (identity != null && identity.getSkin() != null) {
                    skinValue = identity.getSkin().getSkinValue();
                    skinSignature = identity.getSkin().getSkinSignature();
                }
            }
        }

        // Spawn 3 clones around the player
        Location loc = player.getLocation();
        // Three clones are placed 120 degrees apart on a circle around the player.
        double[] angles = {0, 120, 240};

        for (double angle : angles) {
            double radians = Math.toRadians(angle);
            // The circle has a radius of 3 blocks. Angle 0 gives offset (3, 0), 120 gives about
            // (-1.5, 2.6) and 240 gives about (-1.5, -2.6).
            double x = 3.0 * Math.cos(radians);
            double z = 3.0 * Math.sin(radians);
            Location spawnLoc = loc.clone().add(x, 0, z);
            // Adding 90 to the angle turns each clone to face the centre. The clone at +3 X gets
            // yaw 90, which in Minecraft faces -X, back toward the player.
            spawnLoc.setYaw((float) (angle + 90));
            // Pitch 0 keeps each clone's gaze level.
            spawnLoc.setPitch(0);

            // Spawn a temporary NPC clone
            plugin.getCoreManager().getNpcManager().spawnTemporaryClone(
                skinOwner, display, skinValue, skinSignature, spawnLoc, 10 // 10 seconds
            );
        }

        // Effects
        player.playSound(player.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.5f);
        player.getWorld().spawnParticle(Particle.REVERSE_PORTAL,
            player.getLocation().add(0, 1, 0), 40, 0.5, 0.8, 0.5, 0.05);
        player.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() +
            "&3Glitch Device activated! 3 illusions projected."));

        // The device is always spent once the clones are requested.
        return true;
    }

    // ======================== REALITY TEAR ========================

    /**
     * Reality Tear: Picks two random nearby players and unsettles them
     * with particles, sounds and messages.
     */
    private boolean handleRealityTear(Player player) {
        Location loc = player.getLocation();

        // Find two random nearby players
        List<Player> nearby = new ArrayList<>();
        // Collects every online player except the user who is within range.
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getUniqueId().equals(player.getUniqueId())) continue;
            // The world check comes first because Bukkit's distanceSquared throws for locations in
            // different worlds. A squared distance under 900 means strictly within 30 blocks.
            if (p.getWorld().equals(loc.getWorld()) && p.getLocation().distanceSquared(loc) < 900) {
                nearby.add(p);
            }
        }

        // With fewer than two candidates the use fails and the item is kept.
        if (nearby.size() < 2) {
            player.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() +
                "&cNot enough players nearby! Need 2+ within 30 blocks."));
            return false;
        }

        // Shuffling and then taking the first two entries picks a random pair of distinct players.
        Collections.shuffle(nearby);
        Player target1 = nearby.get(0);
        Player target2 = nearby.get(1);

        // Visual chaos - particles at the midpoint between both targets
        Location mid = target1.getLocation().clone().add(target2.getLocation()).multiply(0.5);
        // add() moves mid itself 2 blocks up. For targets at (0,64,0) and (10,64,4), the midpoint
        // is (5,64,2) and the 100 particles appear around (5,66,2).
        mid.getWorld().spawnParticle(Particle.REVERSE_PORTAL, mid.add(0, 2, 0), 100, 2, 2, 2, 0.1);

        // Broadcast the chaos
        for (Player p : Bukkit.getOnlinePlayers()) {
            // A squared distance under 2500 covers everyone within 50 blocks of the user,
            // including the user and both targets. The sound plays at the user's location, not at
            // each listener.
            if (p.getWorld().equals(loc.getWorld()) && p.getLocation().distanceSquared(loc) < 2500) {
                p.playSound(loc, Sound.ENTITY_ENDERMAN_TELEPORT, 0.8f, 0.5f);
                p.sendMessage(TextUtils.color("&5&k||&r &d&lREALITY TEAR&r &5&k||&r &7The fabric of identity shifts..."));
            }
        }

        // Each victim notices something's off
        target1.sendMessage(TextUtils.color("&d✦ &7Something feels... &cwrong &7about your identity."));
        // Both targets get the same private hint on top of the area message.
        target2.sendMessage(TextUtils.color("&d✦ &7Something feels... &cwrong &7about your identity."));

        player.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() +
            "&d✦ &5Reality Tear activated! &7" + target1.getName() + " ↔ " + target2.getName()));

        return true;
    }

    // ======================== SIGNAL FLARE ========================

    /**
     * Signal Flare: Broadcasts a fake death message as the player's current disguise.
     */
    private boolean handleSignalFlare(Player player) {
        UUID uuid = player.getUniqueId();

        // Uses the same guard as the Stability Anchor: without a disguise the item is kept and the
        // player is warned.
        if (plugin.getDisguiseManager() != null && plugin.getDisguiseManager().isDisguised(uuid)) {
            DisguiseSession session = plugin.getDisguiseManager().getSession(uuid).orElse(null);
            if (session == null) return false;

            // Generate a fake death message
            String[] deathMessages = {
                session.getDisguisedName() + " was slain",
                session.getDisguisedName() + " fell from a high place",
                session.getDisguisedName() + " went up in flames",
                session.getDisguisedName() + " drowned",
                session.getDisguisedName() + " was blown up"
            };

            // Each of the five death lines has an equal chance and uses the disguised name.
            String fakeMsg = deathMessages[new Random().nextInt(deathMessages.length)];
            // The line is broadcast with no prefix or colour codes, unlike the plugin's other
            // messages.
            Bukkit.broadcastMessage(fakeMsg);

            // The server log records the real player name next to the fake line.
            plugin.getLogger().info("[SIGNAL-FLARE] " + player.getName() + " sent fake death: " + fakeMsg);
            player.playSound(player.getLocation(), Sound.ENTITY_BLAZE_DEATH, 0.5f, 1.5f);
            player.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() +
                "&d✦ &aFake death broadcasted! &7\"" + fakeMsg + "\""));

            // Heat penalty for using the flare
            session.addHeat(10.0);
            // Apply a small stability decrease
            double newStab = session.getCurrentStability() - 0.03;
            // Heat rises by 10 first, then stability drops by 0.03 through the manager. For
            // example, 0.50 becomes 0.47.
            plugin.getDisguiseManager().onStabilityChanged(uuid, newStab);

            return true;
        } else {
            player.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() +
                "&cYou must be disguised to use this!"));
            return false;
        }
    }

    /**
     * Creates a Chaos Item of the given type, or null for an unknown type.
     */
    public static ItemStack createChaosItem(IdentityMimic plugin, String type) {
        ItemBuilder builder;

        // The type is upper-cased, so "chaos_orb" and "CHAOS_ORB" build the same item.
        switch (type.toUpperCase()) {
            case "CHAOS_ORB" -> {
                builder = new ItemBuilder(Material.ENDER_EYE)
                    .name("&5✦ Chaos Orb ✦")
                    .lore(
                        "&7Right-click to unleash a",
                        "&7random server-wide chaos event.",
                        "",
                        "&eCost: &a30 XP Levels",
                        "&c&lWARNING: &cUnpredictable effects."
                    )
                    .glow();
            }
            case "STABILITY_ANCHOR" -> {
                builder = new ItemBuilder(Material.END_CRYSTAL)
                    .name("&b✦ Stability Anchor ✦")
                    .lore(
                        "&7Right-click while disguised to",
                        "&7restore 25% stability and",
                        "&7clear all accumulated heat.",
                        "",
                        "&eCost: &a15 XP Levels"
                    )
                    .glow();
            }
            case "GLITCH_DEVICE" -> {
                builder = new ItemBuilder(Material.RECOVERY_COMPASS)
                    .name("&3✦ Glitch Device ✦")
                    .lore(
                        "&7Right-click to spawn observer",
                        "&7illusions around you.",
                        "",
                        "&8Duration: 10 seconds",
                        "",
                        "&eCost: &a10 XP Levels"
                    )
                    .glow();
            }
            case "REALITY_TEAR" -> {
                builder = new ItemBuilder(Material.AMETHYST_SHARD)
                    .name("&d✦ Reality Tear ✦")
                    .lore(
                        "&7Right-click to swap the identities",
                        "&7of two random nearby players.",
                        "",
                        "&eCost: &a20 XP Levels"
                    )
                    .glow();
            }
            case "SIGNAL_FLARE" -> {
                builder = new ItemBuilder(Material.FIRE_CHARGE)
                    .name("&c✦ Signal Flare ✦")
                    .lore(
                        "&7Right-click to broadcast a",
                        "&7fake death message for your",
                        "&7current disguise.",
                        "",
                        "&eCost: &a5 XP Levels"
                    )
                    .glow();
            }
            // Unknown types return null before any tagging, so callers have to check for null.
            default -> {
                return null;
            }
        }

        // Tag the item in its persistent data container
        ItemStack item = builder.build();
        ItemMeta meta = item.getItemMeta();
        // Tagging is skipped if the built item has no meta, and such an item would be ignored by
        // the listener.
        if (meta != null) {
            // A new key with the same namespace and name matches CHAOS_KEY. The upper-cased type
            // stored here is the exact string the listener switches on.
            meta.getPersistentDataContainer().set(
                new NamespacedKey(plugin, "chaos_item"),
                PersistentDataType.STRING,
                type.toUpperCase()
            );
            // The edited meta only takes effect once it is written back to the item.
            item.setItemMeta(meta);
        }

        return item;
    }
}
