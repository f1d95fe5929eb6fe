package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.destroystokyo.paper.profile.PlayerProfile;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.chat.ChatType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

import standin.item.StandinPersistentDataContainer;

/**
 * Stand-in server: an online player (Paper's CraftPlayer). What the player receives is printed
 * through {@link Output} under the login name; getName() answers the current profile's name, as
 * Paper does after setPlayerProfile.
 */
public final class StandinPlayer implements Player {

    private final StandinServer server;
    private final String loginName;
    private final UUID uuid;
    private final int entityId;
    private StandinProfile profile;
    private Component displayName;
    private String listName;
    private final List<PermissionAttachment> attachments = new ArrayList<>();
    private double health = 20;
    private int level;
    private float exp;
    private GameMode gameMode = GameMode.SURVIVAL;
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private boolean sprinting;
    private boolean sneaking;
    private boolean flying;
    private boolean allowFlight;
    private boolean online = true;
    private boolean dead;
    private Player killer;
    /** Active effects with the tick they end at (-1: infinite). */
    private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final Map<PotionEffectType, Long> effectEnds = new HashMap<>();
    private final Map<Attribute, StandinAttribute> attributes = new EnumMap<>(Attribute.class);
    private final StandinPlayerInventory inventory;
    private StandinView openView;
    /** Viewer side: players hidden from this player, with the plug-ins that hid them. */
    private final Map<UUID, Set<Plugin>> hidden = new HashMap<>();
    private final PersistentDataContainer pdc = new StandinPersistentDataContainer();

    StandinPlayer(StandinServer server, String loginName, int entityId, Location location) {
        this.server = server;
        this.loginName = loginName;
        this.uuid = StandinServer.offlineUuid(loginName);
        this.entityId = entityId;
        this.profile = new StandinProfile(uuid, loginName);
        this.location = location;
        this.inventory = new StandinPlayerInventory(this);
        attributes.put(Attribute.GENERIC_MAX_HEALTH, new StandinAttribute(Attribute.GENERIC_MAX_HEALTH, 20));
    }

    /** The name the player logged in with (used for output lines). */
    public String getLoginName() {
        return loginName;
    }

    StandinProfile profile() {
        return profile;
    }

    void setOnline(boolean value) {
        online = value;
    }

    /** Prints one received line per text line. */
    void out(String kind, String text) {
        if (!online) {
            return;
        }
        for (String l : text.split("\n", -1)) {
            Output.to(this, kind, l);
        }
    }

    // ---- CommandSender / Audience ----

    public void sendMessage(String message) {
        if (message != null) {
            out("chat", message);
        }
    }

    public void sendMessage(Component message) {
        out("chat", Texts.plain(message));
    }

    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type) {
        sendMessage(message);
    }

    public void sendMessage(Component message, ChatType.Bound boundChatType) {
        sendMessage(message);
    }

    public void sendActionBar(Component message) {
        out("actionbar", Texts.plain(message));
    }

    public void sendActionBar(String message) {
        out("actionbar", message);
    }

    public void showTitle(Title title) {
        sendTitle(Texts.plain(title.title()), Texts.plain(title.subtitle()), 0, 0, 0);
    }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        String t = title == null ? "" : title;
        String s = subtitle == null ? "" : subtitle;
        out("title", s.isEmpty() ? t : t + " | " + s);
    }

    public Server getServer() {
        return server;
    }

    public String getName() {
        return profile.getName();
    }

    // ---- permissions ----

    public boolean isOp() {
        return server.isOp(uuid);
    }

    private Map<String, Boolean> effectivePermissions() {
        Map<String, Boolean> eff = new HashMap<>();
        boolean op = isOp();
        for (Permission p : server.pluginManager().permissionMap().values()) {
            if (p.getDefault().getValue(op)) {
                eff.put(p.getName().toLowerCase(Locale.ROOT), true);
                children(eff, p.getChildren(), false);
            }
        }
        List<PermissionAttachment> all = new ArrayList<>(attachments);
        PermissionAttachment byStep = server.stepPermissions(uuid);
        if (byStep != null) {
            all.add(byStep);
        }
        for (PermissionAttachment a : all) {
            for (Map.Entry<String, Boolean> e : a.getPermissions().entrySet()) {
                eff.put(e.getKey(), e.getValue());
                Permission p = server.pluginManager().getPermission(e.getKey());
                if (p != null) {
                    children(eff, p.getChildren(), !e.getValue());
                }
            }
        }
        return eff;
    }

    private void children(Map<String, Boolean> eff, Map<String, Boolean> children, boolean invert) {
        for (Map.Entry<String, Boolean> c : children.entrySet()) {
            boolean value = c.getValue() ^ invert;
            String name = c.getKey().toLowerCase(Locale.ROOT);
            eff.put(name, value);
            Permission p = server.pluginManager().getPermission(name);
            if (p != null && !p.getChildren().isEmpty()) {
                children(eff, p.getChildren(), !value);
            }
        }
    }

    public boolean hasPermission(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        Boolean v = effectivePermissions().get(n);
        if (v != null) {
            return v;
        }
        Permission p = server.pluginManager().getPermission(n);
        return p != null ? p.getDefault().getValue(isOp()) : Permission.DEFAULT_PERMISSION.getValue(isOp());
    }

    public PermissionAttachment addAttachment(Plugin plugin) {
        PermissionAttachment a = new PermissionAttachment(plugin, this);
        attachments.add(a);
        return a;
    }

    public void removeAttachment(PermissionAttachment attachment) {
        if (!attachments.remove(attachment)) {
            throw new IllegalArgumentException("Given attachment is not part of Permissible object " + this);
        }
    }

    // ---- entity ----

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public int getEntityId() {
        return entityId;
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    public void setVelocity(Vector v) {
        velocity = v.clone();
    }

    public boolean teleport(Location to) {
        // Always moves and returns true: no PlayerTeleportEvent is fired, so plug-ins cannot
        // cancel or alter the teleport as they can on the server.
        location = to.clone();
        if (location.getWorld() == null) {
            location.setWorld(server.world());
        }
        return true;
    }

    public boolean isValid() {
        return online && !dead;
    }

    public boolean isDead() {
        return dead;
    }

    void setDead(boolean d, Player killer) {
        this.dead = d;
        this.killer = killer;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return pdc;
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double h) {
        double max = getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
        if (h < 0 || h > max) {
            throw new IllegalArgumentException("Health value (" + h + ") must be between 0 and " + max);
        }
        health = h;
        if (h == 0 && !dead && online) {
            server.die(this, null);
        }
    }

    void setHealthRaw(double h) {
        health = h;
    }

    /** Every attribute a player has; base values as vanilla's for the few the stand-in knows. */
    public AttributeInstance getAttribute(Attribute attribute) {
        // Never null here: an attribute the player lacks is created with a fixed base value, while
        // the server returns null for attributes a player does not have.
        return attributes.computeIfAbsent(attribute, a -> new StandinAttribute(a, switch (a.name()) {
            case "GENERIC_MOVEMENT_SPEED" -> 0.1;
            case "GENERIC_ATTACK_DAMAGE", "GENERIC_ATTACK_KNOCKBACK" -> 1.0;
            case "GENERIC_ATTACK_SPEED" -> 4.0;
            default -> 0.0;
        }));
    }

    public Location getEyeLocation() {
        // Always 1.62 blocks above the feet, even when sneaking, whereas the server's eye height
        // follows the pose.
        return location.clone().add(0, 1.62, 0);
    }

    public Player getKiller() {
        return killer;
    }

    public boolean isSwimming() {
        // Always false, unlike the server, which reports the swimming pose.
        return false;
    }

    // ---- potion effects ----

    /** Adds an effect from a plug-in (Cause.PLUGIN). */
    public boolean addPotionEffect(PotionEffect effect) {
        return addPotionEffect(effect, EntityPotionEffectEvent.Cause.PLUGIN);
    }

    boolean addPotionEffect(PotionEffect effect, EntityPotionEffectEvent.Cause cause) {
        PotionEffect old = getPotionEffect(effect.getType());
        EntityPotionEffectEvent.Action action = old == null ? EntityPotionEffectEvent.Action.ADDED
                : EntityPotionEffectEvent.Action.CHANGED;
        EntityPotionEffectEvent event = new EntityPotionEffectEvent(this, old, effect, cause, action, true);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        // Always replaces the current effect of this type, while the server keeps an existing
        // stronger effect under vanilla rules.
        effects.put(effect.getType(), effect);
        effectEnds.put(effect.getType(), effect.isInfinite() ? -1L : server.scheduler().getCurrentTick()
                + effect.getDuration());
        return true;
    }

    public void removePotionEffect(PotionEffectType type) {
        removePotionEffect(type, EntityPotionEffectEvent.Cause.PLUGIN, EntityPotionEffectEvent.Action.REMOVED);
    }

    boolean removePotionEffect(PotionEffectType type, EntityPotionEffectEvent.Cause cause,
            EntityPotionEffectEvent.Action action) {
        PotionEffect old = getPotionEffect(type);
        if (old == null) {
            return false;
        }
        EntityPotionEffectEvent event = new EntityPotionEffectEvent(this, old, null, cause, action, false);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return false;
        }
        effects.remove(type);
        effectEnds.remove(type);
        return true;
    }

    /** Ends effects whose time is up (called each tick). */
    void tickEffects(long tick) {
        for (PotionEffectType type : new ArrayList<>(effects.keySet())) {
            Long end = effectEnds.get(type);
            if (end != null && end >= 0 && end <= tick) {
                removePotionEffect(type, EntityPotionEffectEvent.Cause.EXPIRATION,
                        EntityPotionEffectEvent.Action.REMOVED);
            }
        }
    }

    /** Clears all effects (death, milk). */
    void clearEffects(EntityPotionEffectEvent.Cause cause) {
        for (PotionEffectType type : new ArrayList<>(effects.keySet())) {
            removePotionEffect(type, cause, EntityPotionEffectEvent.Action.CLEARED);
        }
    }

    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    /** The effect with its remaining duration. */
    public PotionEffect getPotionEffect(PotionEffectType type) {
        PotionEffect e = effects.get(type);
        if (e == null || e.isInfinite()) {
            return e;
        }
        long left = effectEnds.get(type) - server.scheduler().getCurrentTick();
        return e.withDuration((int) Math.max(0, left));
    }

    public Collection<PotionEffect> getActivePotionEffects() {
        List<PotionEffect> out = new ArrayList<>();
        for (PotionEffectType t : effects.keySet()) {
            out.add(getPotionEffect(t));
        }
        return out;
    }

    // ---- inventory ----

    public PlayerInventory getInventory() {
        return inventory;
    }

    StandinPlayerInventory inventory() {
        return inventory;
    }

    /** The open view; the player's own (crafting) view when no other inventory is open. */
    public InventoryView getOpenInventory() {
        return openView != null ? openView : new StandinView(this, new StandinInventory(null,
                org.bukkit.event.inventory.InventoryType.CRAFTING, 5, "Crafting"), inventory);
    }

    /** The open inventory other than the player's own, or null. */
    StandinView openView() {
        return openView;
    }

    public InventoryView openInventory(Inventory inv) {
        if (openView != null) {
            closeInventory();
        }
        StandinView view = new StandinView(this, inv, inventory);
        InventoryOpenEvent event = new InventoryOpenEvent(view);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return null;
        }
        openView = view;
        if (inv instanceof StandinInventory si) {
            si.viewers().add(this);
        }
        out("inventory", "open \"" + view.getTitle() + "\" " + inv.getSize());
        return view;
    }

    public void closeInventory() {
        if (openView != null) {
            if (openView.getTopInventory() instanceof StandinInventory si) {
                si.viewers().remove(this);
            }
            // No InventoryCloseEvent is fired on close, unlike the server; this also holds when
            // openInventory closes a previous view first.
            openView = null;
            out("inventory", "close");
        }
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        // Only stores the mode: no PlayerGameModeChangeEvent is fired and the mode is not checked
        // for null.
        gameMode = mode;
    }

    // ---- player ----

    public String getDisplayName() {
        return LegacyComponentSerializer.legacySection().serialize(displayName());
    }

    public void setDisplayName(String name) {
        displayName = name == null ? null : LegacyComponentSerializer.legacySection().deserialize(name);
    }

    public Component displayName() {
        return displayName != null ? displayName : Component.text(getName());
    }

    public void displayName(Component name) {
        displayName = name;
    }

    public String getPlayerListName() {
        return listName != null ? listName : getName();
    }

    public void setPlayerListName(String name) {
        listName = name;
    }

    public PlayerProfile getPlayerProfile() {
        return profile.clone();
    }

    /** Replaces the profile (name and textures); the others get the player's tab entry again. */
    public void setPlayerProfile(PlayerProfile newProfile) {
        profile = StandinProfile.copyOf(newProfile);
        if (profile.getId() == null) {
            profile.setId(uuid);
        }
        if (online) {
            server.refreshProfile(this);
        }
    }

    public void playSound(Location where, Sound sound, float volume, float pitch) {
        out("sound", sound.name());
    }

    public void playSound(Location where, String sound, float volume, float pitch) {
        out("sound", sound);
    }

    /**
     * Does nothing, unlike the server, which stops the sound on the client.
     */
    public void stopSound(Sound sound) {
    }

    public void chat(String msg) {
        server.playerChat(this, msg);
    }

    public void hidePlayer(Plugin plugin, Player other) {
        if (other == this || other == null) {
            return;
        }
        boolean wasVisible = canSee(other);
        hidden.computeIfAbsent(other.getUniqueId(), k -> new HashSet<>()).add(plugin);
        if (wasVisible && online && other.isOnline()) {
            server.packets().entityDestroy(this, other.getEntityId());
            server.packets().playerInfoRemove(this, other.getUniqueId());
        }
    }

    public void showPlayer(Plugin plugin, Player other) {
        if (other == this || other == null) {
            return;
        }
        Set<Plugin> by = hidden.get(other.getUniqueId());
        if (by == null || !by.remove(plugin)) {
            return;
        }
        if (by.isEmpty()) {
            hidden.remove(other.getUniqueId());
            if (online && other.isOnline()) {
                server.packets().playerInfoAdd(this, other);
                server.packets().spawnPlayer(this, other);
            }
        }
    }

    /**
     * As Paper's CraftPlayer#refreshPlayer (private there too; plug-ins reach it by reflection):
     * the player gets its own tab entry again, so its client shows the current profile's skin.
     */
    @SuppressWarnings("unused")
    private void refreshPlayer() {
        if (online) {
            server.packets().playerInfoRemove(this, uuid);
            server.packets().playerInfoAdd(this, this);
        }
    }

    public boolean canSee(Player other) {
        return !hidden.containsKey(other.getUniqueId());
    }

    public int getPing() {
        // Always 0, whereas the server reports the client's measured latency.
        return 0;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = Math.max(0, level);
    }

    public void setExp(float exp) {
        this.exp = exp;
    }

    public boolean isSprinting() {
        return sprinting;
    }

    void setSprinting(boolean v) {
        sprinting = v;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    void setSneaking(boolean v) {
        sneaking = v;
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean value) {
        // Accepts true even when flight is not allowed, where the server throws
        // IllegalArgumentException.
        flying = value;
    }

    public boolean getAllowFlight() {
        return allowFlight;
    }

    public void setAllowFlight(boolean flight) {
        allowFlight = flight;
        if (!flight) {
            flying = false;
        }
    }

    /** Particles are not printed. */
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX,
            double offsetY, double offsetZ, double extra, T data) {
    }

    // ---- OfflinePlayer ----

    public boolean isOnline() {
        return online;
    }

    /** As Paper: equal when the same UUID and entity id. */
    @Override
    public boolean equals(Object o) {
        return o instanceof StandinPlayer p && p.uuid.equals(uuid) && p.entityId == entityId;
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return "CraftPlayer{name=" + getName() + "}";
    }
}
