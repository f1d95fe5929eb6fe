/*
 * Keeps a registry of fake player entities that exist only as packets sent to each online client.
 * Target NPCs are written to npcs.yml and reloaded at start. Decoys and clones live in memory
 * until a scheduled removal. Each creation path fills an NpcData, resolves its skin where needed,
 * and calls spawnForAll, which lists the NPC in the tab list, sends spawn, metadata and
 * head-rotation packets two ticks later, and drops the tab entry ten ticks after that. Each NPC id
 * maps to one negative entity id that every destroy packet uses. Clicks near a target either
 * capture or slay it, and both turn its skin owner into an identity in the clicking player's
 * vault.
 */
package com.pelravo.identitymimic.npc;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.WrappedDataValue;
import com.comphenix.protocol.wrappers.WrappedDataWatcher;
import com.comphenix.protocol.wrappers.WrappedGameProfile;
import com.comphenix.protocol.wrappers.WrappedSignedProperty;
import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.identity.IdentityTier;
import com.pelravo.identitymimic.util.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * ╔══════════════════════════════════════════════════════════════════════╗
 * ║  IdentityMimic — Built-in NPC Manager                                ║
 * ║  Single-class ProtocolLib-based NPC engine.                          ║
 * ║                                                                      ║
 * ║  FEATURES:                                                           ║
 * ║   • TARGET NPCs  — persistent, saved to npcs.yml. Right-click        ║
 * ║     captures the identity, left-click slays the NPC and harvests it. ║
 * ║   • DECOY NPCs   — temporary, auto-despawn, not saved.               ║
 * ║   • Skin lookup via online player, skin cache, then skin resolver.   ║
 * ║   • Per-player packets — each online player sees them.              ║
 * ╚══════════════════════════════════════════════════════════════════════╝
 */
public class NpcManager implements Listener {

    /**
     * DECOY covers both owner decoys and glitch clones: neither is saved or loaded, and clicks
     * ignore both.
     */
    public enum NpcType { TARGET, DECOY }

    private final IdentityMimic plugin;
    /**
     * Read by loadNpcs and rewritten in full by saveNpcs; the file need not exist yet.
     */
    private final File dataFile;
    /**
     * Holds the loaded file; saveNpcs clears and rebuilds its npcs section each time, so the file
     * mirrors the target NPCs in the map.
     */
    private YamlConfiguration config;

    /**
     * Keyed by NPC id. Insertion order decides which target wins when several are in reach of one
     * click, and the order of saving and of spawning on join.
     */
    private final Map<String, NpcData> npcs = new LinkedHashMap<>();
    /**
     * Counts down: the first NPC gets -4,000,001 and the next -4,000,002, so every assigned entity
     * id is negative and none is reused while the plugin runs.
     */
    private final AtomicInteger nextEntityId = new AtomicInteger(-4_000_000);
    /**
     * One entity id per NPC id, shared by all players, so a single destroy id hides it for
     * everyone. Removing the entry makes the next spawn draw a fresh id.
     */
    private final Map<String, Integer> entityIds = new ConcurrentHashMap<>();
    // Cooldown per player to avoid double-click spam
    private final Map<UUID, Long> interactCooldown = new ConcurrentHashMap<>();

    public NpcManager(IdentityMimic plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "npcs.yml");
    }

    // ─────────────────────────────────────────────────────────────────────────
    // LIFECYCLE
    // ─────────────────────────────────────────────────────────────────────────

    public void initialize() {
        // Loading comes first, so the join handler always finds the saved targets already in the
        // map.
        loadNpcs();
        Bukkit.getPluginManager().registerEvents(this, plugin);
        plugin.getLogger().info("§a✓ Built-in NPC Manager initialized — " + npcs.size() + " NPC(s) loaded.");
    }

    /**
     * Destroy packets reach only players online now. entityIds keeps its entries, and saveNpcs
     * writes targets only.
     */
    public void shutdown() {
        // Hide all NPCs from all players
        for (Player p : Bukkit.getOnlinePlayers()) {
            for (String id : npcs.keySet()) {
                Integer eid = entityIds.get(id);
                if (eid != null) destroyForPlayer(p, eid);
            }
        }
        saveNpcs();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // PUBLIC API
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Create and persist a new TARGET NPC.
     * Skin is fetched asynchronously; broadcast to all players on completion.
     */
    public NpcData createTargetNpc(String id, String skinOwner, IdentityTier tier, Location location) {
        // A duplicate id returns null and leaves the existing NPC untouched.
        if (npcs.containsKey(id)) return null;

        // Name-based UUID: the same id always gives the same UUID, so a target keeps its UUID
        // across restarts.
        UUID npcUUID = UUID.nameUUIDFromBytes(("npc:" + id).getBytes());
        // The tier's colour prefix, then a bold code, then the owner name; a null tier gets
        // tierColor's default prefix.
        String display = tierColor(tier) + "§l" + skinOwner;

        NpcData data = new NpcData(id, npcUUID, display, skinOwner, tier, NpcType.TARGET, null, null, location);
        // The NPC enters the map before its skin resolves, so a player joining in between is sent
        // it with the skin values it has now. Players online at this point only see it once the
        // callback runs.
        npcs.put(id, data);

        // The callback runs on the main thread after the lookup ends, whether or not a skin was
        // found, and then saves and shows the NPC.
        resolveSkinAsync(data, () -> {
            saveNpcs();
            spawnForAll(data);
        });

        return data;
    }

    /**
     * Spawn a temporary decoy NPC of the owner's active identity at the given location.
     */
    public boolean spawnDecoy(Player owner, Location location, int durationSeconds) {
        // Returns false only when the owner is not disguised; true does not tell whether the
        // session and identity lookups below produced a decoy.
        if (!plugin.getDisguiseManager().isDisguised(owner.getUniqueId())) return false;

        plugin.getDisguiseManager().getSession(owner.getUniqueId()).ifPresent(session -> {
            com.pelravo.identitymimic.identity.Identity identity = 
                    plugin.getIdentityManager().getIdentity(session.getActiveIdentityUUID()).orElse(null);
            if (identity == null) return;

            // Joins the lower-cased owner name and the millisecond clock, so decoys spawned in
            // different milliseconds get different ids.
            String id = "decoy_" + owner.getName().toLowerCase() + "_" + System.currentTimeMillis();
            // A random UUID, unlike targets, since decoys are never reloaded.
            UUID npcUUID = UUID.randomUUID();
            String skinOwner = identity.getOriginalPlayerName();
            String display = "§f" + identity.getEffectiveName();
            String sVal = null;
            String sSig = null;

            // Without a skin on the identity, the decoy spawns with null value and signature;
            // decoys get no skin lookup.
            if (identity.getSkin() != null) {
                sVal = identity.getSkin().getSkinValue();
                sSig = identity.getSkin().getSkinSignature();
            }

            NpcData data = new NpcData(id, npcUUID, display, skinOwner, null, NpcType.DECOY, sVal, sSig, location);
            npcs.put(id, data);
            spawnForAll(data);

            TextUtils.sendPremiumMessage(owner, "§dDecoy projected at your target location! It will dissolve in §b" + durationSeconds + "s§d.");

            // durationSeconds times 20L gives ticks: 10 seconds is 200 ticks. removeNpc also
            // rewrites npcs.yml, which holds no decoys.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                removeNpc(id);
                if (owner.isOnline()) {
                    TextUtils.sendActionBar(owner, "§c§oYour decoy has dissolved...");
                }
            }, durationSeconds * 20L);
        });
        return true;
    }

    /**
     * Spawn a temporary visual clone in the world that despawns after the given duration.
     */
    public void spawnTemporaryClone(String skinOwner, String display, String skinValue, String skinSignature,
            Location loc, int durationSeconds) {
        // The random 0–999 suffix keeps two clones of one owner made in the same millisecond apart
        // unless both draw the same number.
        String id = "glitch_" + skinOwner.toLowerCase() + "_" + System.currentTimeMillis() + "_"
                + new java.util.Random().nextInt(1000);
        UUID npcUUID = UUID.randomUUID();

        // Typed DECOY, so it is not saved and clicks ignore it.
        NpcData data = new NpcData(id, npcUUID, display, skinOwner, null, NpcType.DECOY,
                skinValue, skinSignature, loc);
        npcs.put(id, data);
        spawnForAll(data);

        Bukkit.getScheduler().runTaskLater(plugin, () -> removeNpc(id), durationSeconds * 20L);
    }

    /** Remove an NPC by ID. Returns true if it existed. */
    public boolean removeNpc(String id) {
        // Leaving the map means no later join or respawn sends this NPC again.
        NpcData data = npcs.remove(id);
        if (data == null)
            return false;

        Integer eid = entityIds.remove(id);
        if (eid != null) {
            for (Player p : Bukkit.getOnlinePlayers())
                destroyForPlayer(p, eid);
        }
        // Saves on every removal, including decoy and clone expiry.
        saveNpcs();
        return true;
    }

    /** Update the skin target for an NPC. */
    public boolean updateSkin(String id, String newSkinOwner) {
        NpcData data = npcs.get(id);
        if (data == null)
            return false;
        // Value and signature are cleared before resolving, so a failed lookup leaves the NPC with
        // no skin data rather than the old skin.
        data.setSkinOwner(newSkinOwner);
        data.setSkinValue(null);
        data.setSkinSignature(null);

        // Hidden from everyone at once. The callback's spawnForAll draws a new entity id, since
        // this one was removed.
        Integer eid = entityIds.remove(id);
        if (eid != null) {
            for (Player p : Bukkit.getOnlinePlayers())
                destroyForPlayer(p, eid);
        }
        resolveSkinAsync(data, () -> {
            saveNpcs();
            spawnForAll(data);
        });
        return true;
    }

    /** Force respawn for all players. */
    public boolean respawnNpc(String id) {
        NpcData data = npcs.get(id);
        if (data == null)
            return false;
        // Removing the id forces a fresh entity id; the NPC keeps its data and skin, and no lookup
        // is made.
        Integer eid = entityIds.remove(id);
        if (eid != null) {
            for (Player p : Bukkit.getOnlinePlayers())
                destroyForPlayer(p, eid);
        }
        spawnForAll(data);
        return true;
    }

    public Collection<NpcData> getAllNpcs() {
        // A read-only view backed by the live map, so it shows later additions and removals.
        return Collections.unmodifiableCollection(npcs.values());
    }

    public NpcData getNpc(String id) {
        return npcs.get(id);
    }

    public boolean exists(String id) {
        return npcs.containsKey(id);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // EVENTS
    // ─────────────────────────────────────────────────────────────────────────

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // Delay to let the player fully load before sending spawn packets
        Bukkit.getScheduler().runTaskLater(plugin,
                () -> npcs.values().forEach(data -> spawnForPlayer(event.getPlayer(), data)),
                5L);
    }

    /**
     * Handle clicking a TARGET NPC — right-click captures their identity,
     * left-click slays the NPC and harvests it.
     * Uses a cooldown to prevent spam from double-packet clients.
     */
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // Only the four click actions pass; physical actions are ignored.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK
                && event.getAction() != Action.LEFT_CLICK_AIR && event.getAction() != Action.LEFT_CLICK_BLOCK) return;

        Player player = event.getPlayer();

        // 1500 ms window per player: a click at t=0 sets it, one at t=1200 is dropped, one at
        // t=1600 passes.
        long now = System.currentTimeMillis();
        Long lastCd = interactCooldown.get(player.getUniqueId());
        if (lastCd != null && now - lastCd < 1500)
            return;

        // Find any TARGET npc within 3 blocks of the player
        for (NpcData data : npcs.values()) {
            // Decoys and clones can be neither captured nor slain.
            if (data.getType() != NpcType.TARGET) continue;

            Location npcLoc = data.getLocation();
            // The world check comes first, since Bukkit's distanceSquared throws for locations in
            // different worlds.
            if (!npcLoc.getWorld().equals(player.getWorld())) continue;
            // Reach runs from the player's position to the NPC's, not along the player's view. A
            // squared distance above 9 means more than 3 blocks: 2.5 blocks gives 6.25 and passes.
            if (player.getLocation().distanceSquared(npcLoc) > 9.0) continue;

            // The cooldown starts only when a target is in reach, so clicks elsewhere never start
            // it.
            interactCooldown.put(player.getUniqueId(), now);

            if (event.getAction() == Action.LEFT_CLICK_AIR || event.getAction() == Action.LEFT_CLICK_BLOCK) {
                // Slay the NPC and take its identity
                simulateNpcDeath(player, data);
            } else {
                // Capture the NPC identity
                captureIdentityFromNpc(player, data);
            }
            // Each click handles only the first matching target in map order.
            return;
        }
    }

    private void simulateNpcDeath(Player player, NpcData data) {
        // A missing tier falls back to COMMON, both for the harvested identity and for the
        // messages.
        IdentityTier tier = data.getTier() != null ? data.getTier() : IdentityTier.COMMON;

        // Play kill sounds/effects client-side
        Location npcLoc = data.getLocation().clone().add(0, 1.0, 0);
        // Sounds and particles go to the clicking player only.
        player.playSound(npcLoc, Sound.ENTITY_PLAYER_DEATH, 1.0f, 1.0f);
        player.playSound(npcLoc, Sound.ENTITY_ITEM_BREAK, 0.8f, 0.8f);
        player.spawnParticle(Particle.SWEEP_ATTACK, npcLoc, 1);

        // Red dust death particles ("DUST" on newer versions, "REDSTONE" on older ones)
        try {
            // valueOf throws when this server's enum lacks the name, which moves on to the older
            // name; if both fail, no dust is shown.
            Particle dustParticle = Particle.valueOf("DUST");
            player.spawnParticle(dustParticle, npcLoc, 35, 0.25, 0.4, 0.25,
                    new Particle.DustOptions(Color.fromRGB(180, 0, 0), 1.5f));
        } catch (Throwable t) {
            try {
                Particle legacyDust = Particle.valueOf("REDSTONE");
                player.spawnParticle(legacyDust, npcLoc, 35, 0.25, 0.4, 0.25,
                        new Particle.DustOptions(Color.fromRGB(180, 0, 0), 1.5f));
            } catch (Throwable e) { /* particles safely skipped */ }
        }

        // Remove the NPC from the world instantly
        removeNpc(data.getId());

        // The identity UUID comes from the killer's UUID and the skin owner, so one player
        // harvesting the same name twice gets the same UUID. The NPC is already gone by now, even
        // if the vault turns out to be full.
        UUID uuid = UUID.nameUUIDFromBytes(("npc:" + player.getUniqueId() + ":" + data.getSkinOwner()).getBytes());
        plugin.getIdentityManager().resolveAndCreateIdentityAsync(uuid, data.getSkinOwner(), tier, player.getUniqueId(), identity -> {
            if (plugin.getVaultManager().addToVault(player.getUniqueId(), identity)) {
                String tc = tierColor(tier);
                TextUtils.sendPremiumMessage(player, "§dYou have §4slain §d" + tc + "§l" + data.getSkinOwner()
                        + " §dand harvested their identity!");
                TextUtils.sendActionBar(player, tc + "☠ Identity Slain: §f" + data.getSkinOwner());
            } else {
                TextUtils.sendWarningMessage(player, "Your vault is full! Delete an identity first.");
            }
        });
    }

    private void captureIdentityFromNpc(Player player, NpcData data) {
        IdentityTier tier = data.getTier() != null ? data.getTier() : IdentityTier.COMMON;

        // Same derivation as in simulateNpcDeath, so capturing or slaying a given name yields the
        // same identity UUID for that player. The NPC stays in the world here.
        UUID uuid = UUID
                .nameUUIDFromBytes(("npc:" + player.getUniqueId() + ":" + data.getSkinOwner()).getBytes());
        plugin.getIdentityManager().resolveAndCreateIdentityAsync(uuid, data.getSkinOwner(), tier, player.getUniqueId(), identity -> {

            // Effects and messages fire only when the vault accepts the identity.
            if (plugin.getVaultManager().addToVault(player.getUniqueId(), identity)) {
                // Fire VFX
                player.playSound(player.getLocation(), Sound.BLOCK_ENCHANTMENT_TABLE_USE, 1.0f, 1.2f);
                // Particles appear one block above the NPC, while both sounds play at the player.
                player.spawnParticle(Particle.SOUL_FIRE_FLAME, data.getLocation().clone().add(0, 1, 0), 30, 0.3, 0.6, 0.3, 0.05);
                player.playSound(player.getLocation(), Sound.ENTITY_EXPERIENCE_ORB_PICKUP, 0.8f, 1.5f);

                String tc = tierColor(tier);
                TextUtils.sendPremiumMessage(player, "§dYou have §bcaptured §dthe identity of "
                        + tc + "§l" + data.getSkinOwner() + " §d(" + tc + tier.name() + "§d)!");
                TextUtils.sendActionBar(player, tc + "✦ Identity Captured: §f" + data.getSkinOwner());
            } else {
                TextUtils.sendWarningMessage(player, "Your vault is full! Delete an identity first.");
            }
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    // PACKET HELPERS
    // ─────────────────────────────────────────────────────────────────────────

    private void spawnForAll(NpcData data) {
        // Covers players online now; later joiners get NPCs through the join handler.
        for (Player p : Bukkit.getOnlinePlayers()) spawnForPlayer(p, data);
    }

    private void spawnForPlayer(Player player, NpcData data) {
        if (!player.isOnline()) return;

        // Allocated on the NPC's first spawn for any player; later players and later spawns reuse
        // it until it is removed.
        int eid = entityIds.computeIfAbsent(data.getId(), k -> nextEntityId.decrementAndGet());

        // Add to tab so tablist shows skin
        plugin.getDisguiseManager().getPacketManager().addSyntheticPlayerToTab(
                player,
                data.getNpcUUID(),
                data.getSkinOwner(),
                data.getDisplayName(),
                data.getSkinValue(),
                data.getSkinSignature(),
                0,
                org.bukkit.GameMode.SURVIVAL);

        // Delay spawn by 2 ticks so the player's client processes tab packet first
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Checked again, since the player may leave during the two-tick wait.
            if (!player.isOnline()) return;
            sendSpawnPacket(player, eid, data);
            // Spawn, then metadata, then head rotation, all sent to the same entity id.
            sendSkinMetadata(player, eid);
            sendLookPacket(player, eid, data.getLocation());

            // Remove from tab after 10 ticks
            Bukkit.getScheduler().runTaskLater(plugin, () -> plugin.getDisguiseManager().getPacketManager()
                    .removeSyntheticPlayerFromTab(player, data.getNpcUUID()), 10L);
        }, 2L);
    }

    /**
     * Any failure is swallowed without logging.
     */
    private void destroyForPlayer(Player player, int entityId) {
        try {
            PacketContainer destroy = new PacketContainer(PacketType.Play.Server.ENTITY_DESTROY);
            try {
                // Newer packet layouts hold the destroyed ids as a list. Older ones hold an int
                // array: writing a list field they lack throws, and this branch writes the array.
                destroy.getIntLists().write(0, List.of(entityId));
            } catch (NoSuchMethodError | RuntimeException e) {
                destroy.getIntegerArrays().write(0, new int[] { entityId });
            }
            ProtocolLibrary.getProtocolManager().sendServerPacket(player, destroy);
        } catch (Exception ignored) {
        }
    }

    private void sendSpawnPacket(Player player, int eid, NpcData data) {
        try {
            PacketContainer spawn;
            // Selects the byte order written below.
            boolean modern = false;
            // Servers before 1.20.2 still have the named-player spawn packet, and only it shows a
            // player; later ones spawn players with the generic packet.
            if (!PacketType.Play.Server.NAMED_ENTITY_SPAWN.isSupported()) {
                spawn = new PacketContainer(PacketType.Play.Server.SPAWN_ENTITY);
                modern = true;
            } else {
                spawn = new PacketContainer(PacketType.Play.Server.NAMED_ENTITY_SPAWN);
            }

            Location loc = data.getLocation();
            // Both layouts take the entity id as the first int, then the UUID, then x, y and z as
            // doubles.
            spawn.getIntegers().write(0, eid);
            spawn.getUUIDs().write(0, data.getNpcUUID());
            spawn.getDoubles().write(0, loc.getX());
            spawn.getDoubles().write(1, loc.getY());
            spawn.getDoubles().write(2, loc.getZ());

            // Yaw/pitch as byte (0-255 maps 0-360 degrees)
            byte yaw = (byte) ((loc.getYaw() * 256.0f / 360.0f));
            // Scales degrees to 256 steps: yaw 90 gives 64, and yaw 270 gives 192, which the cast
            // stores as -64 with the same bits.
            byte pitch = (byte) ((loc.getPitch() * 256.0f / 360.0f));

            if (modern) {
                // Generic spawn packet: pitch at byte idx 0, yaw at idx 1, plus the entity type
                spawn.getBytes().write(0, pitch);
                spawn.getBytes().write(1, yaw);
                try {
                    // A failed entity-type write is ignored and the packet is still sent.
                    spawn.getEntityTypeModifier().write(0, EntityType.PLAYER);
                } catch (Throwable ignored) {
                }
            } else {
                spawn.getBytes().write(0, yaw);
                spawn.getBytes().write(1, pitch);
            }

            ProtocolLibrary.getProtocolManager().sendServerPacket(player, spawn);
        } catch (Exception e) {
            // Only spawn failures are logged; metadata and look failures are dropped silently.
            plugin.getLogger().log(Level.WARNING, "[NPC] Spawn packet failed: " + e.getMessage());
        }
    }

    private void sendSkinMetadata(Player player, int eid) {
        try {
            PacketContainer meta = new PacketContainer(PacketType.Play.Server.ENTITY_METADATA);
            meta.getIntegers().write(0, eid);
            try {
                List<WrappedDataValue> dataValues = new ArrayList<>();
                WrappedDataWatcher.Serializer byteSerializer = WrappedDataWatcher.Registry.get(Byte.class);
                // 0x7F sets the seven low bits of the byte.
                dataValues.add(new WrappedDataValue(17, byteSerializer, (byte) 0x7F)); // index 17 = skin layer
                meta.getDataValueCollectionModifier().write(0, dataValues);
            } catch (Throwable t) {
                // Fallback when the data-value list fails; it writes the same index and value
                // through a watcher.
                WrappedDataWatcher watcher = new WrappedDataWatcher();
                watcher.setObject(new WrappedDataWatcher.WrappedDataWatcherObject(17, WrappedDataWatcher.Registry.get(Byte.class)), (byte) 0x7F);
                meta.getWatchableCollectionModifier().write(0, watcher.getWatchableObjects());
            }
            ProtocolLibrary.getProtocolManager().sendServerPacket(player, meta);
        } catch (Throwable ignored) {}
    }

    private void sendLookPacket(Player player, int eid, Location loc) {
        try {
            // Same byte conversion as the spawn packet. Head rotation carries yaw only; pitch
            // comes from the spawn packet.
            byte yaw = (byte) ((loc.getYaw() * 256.0f / 360.0f));
            PacketContainer head = new PacketContainer(PacketType.Play.Server.ENTITY_HEAD_ROTATION);
            head.getIntegers().write(0, eid);
            head.getBytes().write(0, yaw);
            ProtocolLibrary.getProtocolManager().sendServerPacket(player, head);
        } catch (Exception ignored) {
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // SKIN RESOLUTION
    // ─────────────────────────────────────────────────────────────────────────

    private void resolveSkinAsync(NpcData data, Runnable callback) {
        // With no owner, the callback still runs on the next tick on the main thread, and the skin
        // values stay as they are.
        if (data.getSkinOwner() == null) {
            Bukkit.getScheduler().runTask(plugin, callback);
            return;
        }

        // Check online player first (instant)
        Player online = Bukkit.getPlayerExact(data.getSkinOwner());
        // An online player with exactly that name supplies textures from their profile, using the
        // first property only.
        if (online != null) {
            try {
                WrappedGameProfile prof = WrappedGameProfile.fromPlayer(online);
                WrappedSignedProperty prop = prof.getProperties().get("textures").stream()
                        .findFirst().orElse(null);
                if (prop != null) {
                    data.setSkinValue(prop.getValue());
                    data.setSkinSignature(prop.getSignature());
                    // Scheduled for the next tick even on this synchronous path, so callers always
                    // see the callback run later.
                    Bukkit.getScheduler().runTask(plugin, callback);
                    return;
                }
            } catch (Exception ignored) {
            }
        }

        // Check skin cache; for a name not cached yet getOrFetch answers Steve's skin, which is no hit
        var skinCache = plugin.getDisguiseManager().getPacketManager().getSkinCache();
        var cached = skinCache.getOrFetch(data.getSkinOwner(), null);
        // A cached entry counts only if its value differs from Steve's value.
        if (cached != null && cached.getSkinValue() != null
                && !cached.getSkinValue().equals(skinCache.getSteveSkin().getSkinValue())) {
            data.setSkinValue(cached.getSkinValue());
            data.setSkinSignature(cached.getSkinSignature());
            Bukkit.getScheduler().runTask(plugin, callback);
            return;
        }

        // Async fetch via resolver
        plugin.getIdentityManager().getSkinResolver().resolve(data.getSkinOwner(), optSkin -> {
            Bukkit.getScheduler().runTask(plugin, () -> {
                // An empty result leaves the skin fields as they were, which after updateSkin
                // means null; the callback runs regardless.
                optSkin.ifPresent(sd -> {
                    data.setSkinValue(sd.getTexture());
                    data.setSkinSignature(sd.getSignature());
                });
                callback.run();
            });
        });
    }

    // ─────────────────────────────────────────────────────────────────────────
    // HELPERS
    // ─────────────────────────────────────────────────────────────────────────

    private String tierColor(IdentityTier tier) {
        // A null tier, as decoys and clones carry, gets a separate default prefix.
        if (tier == null)
            return "§f";
        return switch (tier) {
            case COMMON -> "§7";
            case RARE -> "§9";
            case ANCIENT -> "§5";
            case CELESTIAL -> "§6";
        };
    }

    // ─────────────────────────────────────────────────────────────────────────
    // PERSISTENCE
    // ─────────────────────────────────────────────────────────────────────────

    private void loadNpcs() {
        // A missing file gives an empty config and no NPCs; the first saveNpcs creates the file.
        if (!dataFile.exists()) {
            config = new YamlConfiguration();
            return;
        }
        config = YamlConfiguration.loadConfiguration(dataFile);

        ConfigurationSection section = config.getConfigurationSection("npcs");
        if (section == null)
            return;

        for (String id : section.getKeys(false)) {
            try {
                ConfigurationSection s = section.getConfigurationSection(id);
                if (s == null)
                    continue;

                // A missing uuid draws a random one on each load, and the next save writes it out.
                UUID uuid = UUID.fromString(s.getString("uuid", UUID.randomUUID().toString()));
                String dn = s.getString("displayName", id);
                String skinOwner = s.getString("skinOwner");
                String skinVal = s.getString("skinValue");
                String skinSig = s.getString("skinSignature");
                // A missing type means TARGET; an unknown name throws, and the catch skips the
                // entry.
                NpcType type = NpcType.valueOf(s.getString("type", "TARGET"));
                // parseTier maps a missing or unknown tier to COMMON, so a target created with a
                // null tier reloads as COMMON.
                IdentityTier tier = parseTier(s.getString("tier"));
                Location location = (Location) s.get("location");

                // Entries without a location are skipped, and so are decoys.
                if (location == null || type == NpcType.DECOY)
                    continue;

                NpcData data = new NpcData(id, uuid, dn, skinOwner, tier, type, skinVal, skinSig, location);
                npcs.put(id, data);
            } catch (Exception e) {
                // A failure skips only this entry; the rest still load.
                plugin.getLogger().warning("[NPC] Failed to load NPC '" + id + "': " + e.getMessage());
            }
        }
    }

    public void saveNpcs() {
        if (config == null)
            config = new YamlConfiguration();
        // Clearing first drops the entries of removed NPCs from the file.
        config.set("npcs", null);

        for (NpcData data : npcs.values()) {
            if (data.getType() == NpcType.DECOY)
                continue;
            String path = "npcs." + data.getId();
            config.set(path + ".uuid", data.getNpcUUID().toString());
            config.set(path + ".displayName", data.getDisplayName());
            config.set(path + ".skinOwner", data.getSkinOwner());
            config.set(path + ".skinValue", data.getSkinValue());
            config.set(path + ".skinSignature", data.getSkinSignature());
            config.set(path + ".type", data.getType().name());
            // Setting null removes the key in a Bukkit configuration, so a null tier or skin is
            // left out of the file.
            config.set(path + ".tier", data.getTier() != null ? data.getTier().name() : null);
            config.set(path + ".location", data.getLocation());
        }
        try {
            // Writes synchronously on the calling thread.
            config.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "[NPC] Failed to save npcs.yml", e);
        }
    }

    private IdentityTier parseTier(String s) {
        // A missing or unparseable tier falls back to COMMON.
        if (s == null)
            return IdentityTier.COMMON;
        try {
            return IdentityTier.valueOf(s.toUpperCase());
        } catch (Exception e) {
            return IdentityTier.COMMON;
        }
    }
}
