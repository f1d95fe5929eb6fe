/*
 * Connects Bukkit gameplay events to the disguise system: each handler looks up the player's
 * session in the shared DisguiseManager and either passes the event on to the manager or changes
 * the session's stability and heat itself. Hits and attacks set combat tags and cost stability,
 * and block, container and chat actions add heat. Block clicks or damage during channeling
 * interrupt the transition. On quit, a synthetic tab entry keeps the disguised name visible, and a
 * delayed task later removes it and announces a fake leave; the task and session are kept in the
 * manager's maps. Chat formats are rewritten to the disguised name, with a chance of glitching or
 * revealing the real name at high heat.
 */
package com.pelravo.identitymimic.listeners;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.disguise.DisguiseManager;
import com.pelravo.identitymimic.disguise.DisguiseSession;
import com.pelravo.identitymimic.disguise.DisguiseState;
import com.pelravo.identitymimic.folialib.wrapper.task.WrappedTask;
import com.pelravo.identitymimic.identity.IdentitySkin;
import com.pelravo.identitymimic.util.AsyncTask;
import com.pelravo.identitymimic.util.PingUtil;
import com.pelravo.identitymimic.util.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.key.Key;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;

/**
 * Core gameplay listener for IdentityMimic.
 * Handles death, damage, quit, join, and interaction-based transitions.
 */
public class DisguiseEventListener implements Listener {

    private final IdentityMimic plugin;
    /**
     * Every handler reads and changes session state through this one manager, so it is the state
     * shared across all events.
     */
    private final DisguiseManager disguiseManager;

    public DisguiseEventListener(IdentityMimic plugin, DisguiseManager disguiseManager) {
        this.plugin = plugin;
        this.disguiseManager = disguiseManager;
    }

    // ----------------------------------------------------------------
    // DEATH
    // ----------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        
        // Capture the disguised name BEFORE onPlayerDeath clears the session
        if (disguiseManager.isDisguised(player.getUniqueId()) || disguiseManager.isChanneling(player.getUniqueId())) {
            DisguiseSession session = disguiseManager.getSession(player.getUniqueId()).orElse(null);
            // A channeling player may have no session, in which case disguisedAs is null and only
            // the manager is notified.
            String disguisedAs = session != null ? session.getDisguisedName() : null;
            
            disguiseManager.onPlayerDeath(player.getUniqueId());
            
            // Tweak the death message to show the disguised name if possible
            if (disguisedAs != null) {
                String deathMsg = event.getDeathMessage();
                if (deathMsg != null && deathMsg.contains(player.getName())) {
                    // String.replace swaps every occurrence of the real name, so "RealName fell
                    // from a high place" becomes "FakeName fell from a high place".
                    event.setDeathMessage(deathMsg.replace(player.getName(), disguisedAs));
                }
            }
        }
    }

    // ----------------------------------------------------------------
    // QUIT
    // ----------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID playerUUID = player.getUniqueId();

        // Only disguised players get the leave handling below; the logout call at the end runs for
        // every quitting player.
        if (disguiseManager.isDisguised(playerUUID)) {
            disguiseManager.getSession(playerUUID).ifPresent(session -> {
                // An entry is added by the illusion branch of an earlier quit and removed when its
                // task fires, so one still present means that quit's ghost name is still shown.
                boolean hasPendingStop = disguiseManager.getActiveStopTasks().containsKey(playerUUID);

                // 1. Session-Aware Original Logout: If they have a real join illusion active
                if (session.getIllusionStartTask() != null) {
                    // The start task would announce this leave again, so it is cancelled and the
                    // real-name clone dropped, as breakDisguise does.
                    disguiseManager.cancelIllusionStart(session);
                    String originalName = session.getOriginalPlayerName();
                    // A leave is announced under the original name only when that name is not
                    // reported as visibly online, so a name that is still shown is never also
                    // announced as leaving.
                    if (!disguiseManager.isNameVisiblyOnline(originalName, playerUUID)) {
                        disguiseManager.broadcastFakeLeave(originalName, playerUUID, playerUUID);
                        
                        // DISCORDSRV HOOK: Broadcast original vanilla quit message
                        if (plugin.getCoreManager().getDiscordSrvHook() != null) {
                            plugin.getCoreManager().getDiscordSrvHook().sendFakeQuitToDiscord(originalName, playerUUID);
                        }
                    }
                }

                // 2. Session-Aware Ghost Logout: If they have a pending illusion stop task
                if (hasPendingStop) {
                    String disguisedName = session.getDisguisedName();
                    if (!disguiseManager.isNameVisiblyOnline(disguisedName, playerUUID)) {
                        // The ghost left over from the earlier quit leaves now, under the
                        // identity's UUID rather than the player's own.
                        disguiseManager.broadcastFakeLeave(disguisedName, session.getActiveIdentityUUID(), playerUUID);
                        
                        // DISCORDSRV HOOK: Broadcast fake quit to Discord
                        if (plugin.getCoreManager().getDiscordSrvHook() != null) {
                            plugin.getCoreManager().getDiscordSrvHook().sendFakeQuitToDiscord(disguisedName, session.getActiveIdentityUUID());
                        }
                    }
                }

                // 3. Join/Leave Illusion Mechanic (The Real Illusion)
                if (session.getState() == DisguiseState.ACTIVE && !hasPendingStop) {
                    // When the key is missing from config.yml, the illusion counts as enabled.
                    boolean illusionEnabled = plugin.getConfigManager().getConfig("config.yml").getBoolean("disguise.mechanics.join-leave-illusion.enabled", true);

                    if (illusionEnabled) {
                        // Suppress the real vanilla leave message
                        event.setQuitMessage(null);

                        // Schedule the illusion to stop after a random configured delay
                        String disguisedName = session.getDisguisedName();
                        UUID activeIdentityUUID = session.getActiveIdentityUUID();

                        // If the identity can't be found, nothing is scheduled and the quit
                        // message stays suppressed, so no leave line appears.
                        plugin.getIdentityManager().getIdentity(activeIdentityUUID).ifPresent(targetIdentity -> {
                            // nameUUIDFromBytes returns the same type 3 UUID on every quit by this
                            // player, so the tab entry added here and the one removed by the stop
                            // task share an ID without storing it anywhere.
                            UUID syntheticB = UUID.nameUUIDFromBytes(
                                ("synthetic:disguised:" + playerUUID).getBytes(StandardCharsets.UTF_8));

                            // The cache is given the identity's original name and its stored skin;
                            // when it returns null, both the value and the signature stay null.
                            IdentitySkin skin = disguiseManager.getPacketManager().getSkinCache().getOrFetch(
                                    targetIdentity.getOriginalPlayerName(), targetIdentity.getSkin());
                            String skinVal = skin != null ? skin.getSkinValue() : null;
                            String skinSig = skin != null ? skin.getSkinSignature() : null;

                            // Add random jitter to (pre-removal) ping so tablist doesn't look static
                            int rawPing = PingUtil.getPing(player);
                            // Math.random() * 15 casts to 0..14, so the offset runs from -7 to +7;
                            // for example, a ping of 40 becomes 33..47, and any result below 5 is
                            // raised to 5.
                            int ping = rawPing + (int)(Math.random() * 15) - 7;
                            if (ping < 5) ping = 5;
                            GameMode gameMode = player.getGameMode();

                            // 1. Illusion Join: Keep the disguised name in other players' tab list
                            // SESSION-AWARE: Only show if the name is not already online for others
                            if (!disguiseManager.isNameVisiblyOnline(disguisedName, playerUUID)) {
                                // Only players online at quit time receive the entry; anyone
                                // joining during the delay is not sent it here.
                                for (Player viewer : Bukkit.getOnlinePlayers()) {
                                    disguiseManager.getPacketManager().addSyntheticPlayerToTab(
                                        viewer,
                                        syntheticB,
                                        targetIdentity.getOriginalPlayerName(),
                                        disguisedName,
                                        skinVal,
                                        skinSig,
                                        ping,
                                        gameMode
                                    );
                                }
                            }

                            // 2. Schedule Tit-for-Tat Stop (random delay between configured min and max)
                            int stopMin = disguiseManager.getIllusionStopDelayMinSeconds();
                            int stopMax = disguiseManager.getIllusionStopDelayMaxSeconds();
                            // The range is inclusive: with min 30 and max 90, the random part
                            // casts to 0..60, giving 30..90 seconds, and at 20 ticks per second 45
                            // seconds becomes 900 ticks.
                            int randomStopSeconds = stopMin + (int)(Math.random() * (stopMax - stopMin + 1));
                            long delayTicks = randomStopSeconds * 20L;

                            WrappedTask logoutTask = AsyncTask.runSyncDelayed(plugin, () -> {
                                // Both map entries are dropped first, so the name check below and
                                // any later quit no longer treat this stop as pending.
                                disguiseManager.getActiveStopTasks().remove(playerUUID);
                                disguiseManager.getActiveCoExistenceStopSessions().remove(playerUUID);

                                // Post-removal: If the name isn't online for anyone else, send vanilla leave
                                for (Player viewer : Bukkit.getOnlinePlayers()) {
                                    // Removal is sent to everyone online when the task fires,
                                    // using the same derived UUID that was added.
                                    disguiseManager.getPacketManager().removeSyntheticPlayerFromTab(viewer, syntheticB);
                                }

                                // The name is checked again when the task fires, since it may have
                                // become visible again during the delay.
                                if (!disguiseManager.isNameVisiblyOnline(disguisedName, playerUUID)) {
                                    disguiseManager.broadcastFakeLeave(disguisedName, activeIdentityUUID, playerUUID);
                                    
                                    // DISCORDSRV HOOK
                                    if (plugin.getCoreManager().getDiscordSrvHook() != null) {
                                        plugin.getCoreManager().getDiscordSrvHook().sendFakeQuitToDiscord(disguisedName, activeIdentityUUID);
                                    }
                                }
                            }, delayTicks);

                            // Storing the task lets a rejoin or a later quit find it, and the
                            // stored session keeps a reference to the quitting session's disguise.
                            disguiseManager.getActiveStopTasks().put(playerUUID, logoutTask);
                            disguiseManager.getActiveCoExistenceStopSessions().put(playerUUID, session);
                        });
                    } else {
                        // Legacy behavior: just report the disguised identity's "leave" message
                        // but SESSION-AWARE: Only show if not already online
                        if (!disguiseManager.isNameVisiblyOnline(session.getDisguisedName(), playerUUID)) {
                            // Rebuilds the vanilla leave line for the disguised name: clicking it
                            // suggests a /tell, hovering shows the identity's UUID as a player
                            // entity, and shift-click inserts the name.
                            Component nameComponent = Component.text(session.getDisguisedName())
                                    .clickEvent(ClickEvent.suggestCommand("/tell " + session.getDisguisedName()))
                                    .hoverEvent(HoverEvent.showEntity(Key.key("minecraft:player"), session.getActiveIdentityUUID(), Component.text(session.getDisguisedName())))
                                    .insertion(session.getDisguisedName());

                            // Each client renders the multiplayer.player.left key in its own
                            // language with the name as the argument; the decorations are set to
                            // false explicitly so none is inherited.
                            Component quitMsg = Component.translatable("multiplayer.player.left")
                                    .color(NamedTextColor.YELLOW)
                                    .args(nameComponent)
                                    .decoration(TextDecoration.ITALIC, false)
                                    .decoration(TextDecoration.BOLD, false)
                                    .decoration(TextDecoration.UNDERLINED, false)
                                    .decoration(TextDecoration.STRIKETHROUGH, false)
                                    .decoration(TextDecoration.OBFUSCATED, false);
                            event.quitMessage(quitMsg);
                        } else {
                            // While the disguised name is still visibly online, no leave line is
                            // shown at all.
                            event.quitMessage(null);
                        }
                    }
                }
            });
        }
        // Runs last for every quitting player, after the illusion task and both map entries have
        // been stored.
        disguiseManager.onPlayerLogout(playerUUID); // This handles the actual session cleanup
    }

    // ----------------------------------------------------------------
    // JOIN
    // ----------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Delay resume by 5 ticks to ensure player data is fully loaded
        plugin.getServer().getScheduler().runTaskLater(plugin,
                () -> disguiseManager.onPlayerJoin(player), 5L);
    }

    // ----------------------------------------------------------------
    // DAMAGE → Disguise instability
    // ----------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDamage(EntityDamageEvent event) {
        if (!(event.getEntity() instanceof Player player))
            return;

        EntityDamageEvent.DamageCause cause = event.getCause();
        // These causes count as environmental: they neither combat-tag the player nor cost
        // stability, though they still reach the channeling check. Every other cause, such as
        // ENTITY_ATTACK, PROJECTILE or FIRE, is treated as a threat.
        boolean isEnvironmental = cause == EntityDamageEvent.DamageCause.FALL ||
                cause == EntityDamageEvent.DamageCause.LAVA ||
                cause == EntityDamageEvent.DamageCause.DROWNING ||
                cause == EntityDamageEvent.DamageCause.STARVATION ||
                cause == EntityDamageEvent.DamageCause.VOID ||
                cause == EntityDamageEvent.DamageCause.SUFFOCATION ||
                cause == EntityDamageEvent.DamageCause.FIRE_TICK;

        if (!isEnvironmental) {
            // Combat Tag for ALL threats (Mobs, Players, etc.)
            disguiseManager.applyCombatTag(player.getUniqueId());
        }

        // Channeling players are reported to the manager for any cause, including falls and
        // drowning.
        if (disguiseManager.isChanneling(player.getUniqueId())) {
            disguiseManager.onPlayerDamage(player.getUniqueId());
        }

        if (!isEnvironmental && disguiseManager.isDisguised(player.getUniqueId())) {
            // Reduce stability + add heat when attacked (but not for environmental events)
            DisguiseSession session = disguiseManager.getSession(player.getUniqueId()).orElse(null);
            if (session != null) {
                // Each hit costs 0.02 stability and adds 10 heat; for example, 0.50 becomes 0.48.
                // The raw difference is passed on, so a value below zero reaches
                // onStabilityChanged unchanged.
                double newStability = session.getCurrentStability() - 0.02;
                disguiseManager.onStabilityChanged(player.getUniqueId(), newStability);
                session.addHeat(10);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerAttack(EntityDamageByEntityEvent event) {
        // Only a Player as the direct damager counts; for arrows and other projectiles the damager
        // is the projectile, so those hits return here.
        if (!(event.getDamager() instanceof Player attacker))
            return;

        // Combat Tag for ALL combat (PvP or PvE)
        disguiseManager.applyCombatTag(attacker.getUniqueId());

        if (disguiseManager.isDisguised(attacker.getUniqueId())) {
            // Attacking while disguised → heat up significantly
            DisguiseSession session = disguiseManager.getSession(attacker.getUniqueId()).orElse(null);
            if (session != null) {
                // EntityDamageByEntityEvent is also an EntityDamageEvent, so when one disguised
                // player hits another, the attacker pays here and the victim pays in
                // onPlayerDamage.
                double newStability = session.getCurrentStability() - 0.02;
                disguiseManager.onStabilityChanged(attacker.getUniqueId(), newStability);
                session.addHeat(10);
            }
        }
    }

    // ----------------------------------------------------------------
    // INTERACT (block clicks during channeling)
    // ----------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        // With MONITOR priority and cancelled events not ignored, even clicks that another plugin
        // cancelled still interrupt channeling.
        if (!disguiseManager.isChanneling(player.getUniqueId()))
            return;

        Action action = event.getAction();
        // Air clicks and physical actions such as stepping on pressure plates leave channeling
        // running.
        if (action == Action.RIGHT_CLICK_BLOCK || action == Action.LEFT_CLICK_BLOCK) {
            // Use the transition's cancel method so cooldown is applied correctly
            disguiseManager.getActiveTransition(player.getUniqueId()).ifPresent(t -> {
                t.cancelFromAction();
            });
        }
    }

    // ----------------------------------------------------------------
    // CHAT (monitoring disguise holding)
    // ----------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        
        // SECURITY: Refuse to spoof if player is in bypass mode
        if (disguiseManager.shouldBypassChatSpoof(player.getUniqueId())) {
            // The bypass stays for ChatListener, which runs after this; RealChatSubCommand removes
            // it a tick later.

            // Enforce REAL username from the session instead of the spoofed profile name
            String realName = disguiseManager.getSession(player.getUniqueId())
                    .map(DisguiseSession::getOriginalPlayerName).orElse(player.getName());
            
            // The %1$s slot, which would take the display name, is replaced with the literal real
            // name, and any literal copy of the display name is replaced as well; with no session,
            // the profile name is used.
            event.setFormat(event.getFormat().replace("%1$s", realName).replace(player.getDisplayName(), realName));
            return;
        }

        if (!disguiseManager.isDisguised(player.getUniqueId()))
            return;

        DisguiseSession session = disguiseManager.getSession(player.getUniqueId()).orElse(null);
        // Channeling and other sessions that are not ACTIVE chat with the format unchanged.
        if (session == null || session.getState() != DisguiseState.ACTIVE) {
            return;
        }

        // Chat Rate Limiting
        if (!session.canChat(disguiseManager.getChatRateLimitMs())) {
            // A rejected message is not recorded, so the wait is measured from the last accepted
            // message.
            event.setCancelled(true);
            TextUtils.sendWarningMessage(player, "&oYou're speaking too quickly... &7(disguise chat is rate-limited)");
            return;
        }
        session.recordChat();

        // Chat Stability Cost (Run on Main Thread for real-time metadata updates)
        double stabCost = disguiseManager.getChatStabilityCost();
        // The chat event is asynchronous, so the stability change is scheduled on the main thread,
        // and the session is looked up again there because it may have ended in the meantime.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            disguiseManager.getSession(player.getUniqueId()).ifPresent(s -> {
                disguiseManager.onStabilityChanged(player.getUniqueId(), s.getCurrentStability() - stabCost);
            });
        });

        // Talking upsets the disguise
        session.addHeat(5);

        // INTELLIGENT PARTIAL REVERT - Conditional Logic
        String originalFormat = event.getFormat();
        String spoofedName = session.getDisguisedName();

        // The rolls are independent: above 90 heat there is a 5% chance of the reveal and, failing
        // that, a further 5% chance of the glitch, about 9.75% of messages in all. Above 75 and up
        // to 90, only the glitch applies, at 5%.
        if (session.getHeat() > 90 && Math.random() < 0.05) {
            // Dual reveal: Fake name + True name
            // Use raw section symbols \u00a7 for legacy formatting codes
            spoofedName = "\u00a78\u00a7k" + session.getDisguisedName() + "\u00a7r " + player.getName() + " \u00a78\u00a7k" + session.getDisguisedName() + "\u00a7r";
            player.playSound(player.getLocation(), Sound.ENTITY_ZOMBIE_VILLAGER_CURE, 0.5f, 0.5f);
            TextUtils.sendWarningMessage(player, "&oYour true identity slipped through the disguise...");
        } else if (session.getHeat() > 75 && Math.random() < 0.05) {
            // Glitch effect: Obfuscate the fake name
            spoofedName = "\u00a78\u00a7k" + session.getDisguisedName() + "\u00a7r";
        }

        // Replace the player name in the format
        String spoofedFormat = originalFormat.replace(player.getName(), spoofedName);
        
        // FINAL SECURITY: Ensure any hardcoded staff or admin prefixes in the format string 
        // are completely purged from the resulting spoofed string before it hits the chat.
        spoofedFormat = spoofedFormat.replaceAll("(?i)\\[ADMIN\\]", "")
                                     .replaceAll("(?i)\\[MOD\\]", "")
                                     .replaceAll("(?i)\\[OWNER\\]", "")
                                     .replaceAll("(?i)\\[STAFF\\]", "");
                                     
        // Only literal copies of the real name in the format are replaced, and each bracket tag is
        // removed regardless of case; for example, "[Admin] <RealName> %2$s" becomes " <FakeName>
        // %2$s", keeping the space after the tag.
        event.setFormat(spoofedFormat);

        if (plugin.getConfigManager().isDebugMode()) {
            // %.0f rounds heat to a whole number for the log, so 92.5 prints as 93.
            plugin.getLogger().info("[CHAT] " + player.getName() + " chatted as " + session.getDisguisedName()
                    + " | heat: " + String.format("%.0f", session.getHeat()));
        }
    }

    // ----------------------------------------------------------------
    // POTION EFFECTS → Block invisibility while disguised
    // ----------------------------------------------------------------

    @EventHandler(priority = EventPriority.HIGH)
    public void onPotionEffect(EntityPotionEffectEvent event) {
        if (!(event.getEntity() instanceof Player player))
            return;
        // Only new or changed effects are checked; removals carry a null new effect and pass
        // through, and invisibility that was already active is left alone.
        if (disguiseManager.isDisguised(player.getUniqueId())) {
            if (event.getNewEffect() != null &&
                    event.getNewEffect().getType() == PotionEffectType.INVISIBILITY) {
                // Invisibility would break the disguise illusion - cancel it
                event.setCancelled(true);
                TextUtils.sendWarningMessage(player, "&cYou cannot use invisibility while disguised!");
            }
        }
    }

    // ----------------------------------------------------------------
    // BLOCK ACTIONS → Mine/Place → Heat
    // ----------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // Placing or breaking a block adds 2 heat, and opening a storage container adds 3.
        addHeatIfDisguised(event.getPlayer(), 2.0);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        addHeatIfDisguised(event.getPlayer(), 2.0);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (!(event.getPlayer() instanceof Player player))
            return;
        // Only chests, barrels, ender chests and shulker boxes count; furnaces, crafting tables
        // and other inventories add no heat.
        org.bukkit.event.inventory.InventoryType type = event.getInventory().getType();
        if (type == org.bukkit.event.inventory.InventoryType.CHEST ||
                type == org.bukkit.event.inventory.InventoryType.BARREL ||
                type == org.bukkit.event.inventory.InventoryType.ENDER_CHEST ||
                type == org.bukkit.event.inventory.InventoryType.SHULKER_BOX) {
            addHeatIfDisguised(player, 3.0);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerConsume(PlayerItemConsumeEvent event) {
        Player player = event.getPlayer();
        ItemStack item = event.getItem();

        if (item.getType() == Material.MILK_BUCKET) {
            // Milk clears potion effects; re-apply passives on the next tick
            plugin.getServer().getScheduler().runTask(plugin, () -> reapplyPassiveAbilities(player));
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerRespawn(org.bukkit.event.player.PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        // Re-apply passive buffs on the next tick after respawn
        plugin.getServer().getScheduler().runTask(plugin, () -> reapplyPassiveAbilities(player));
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerChangedWorld(org.bukkit.event.player.PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        // When moving to another dimension, re-apply passive buffs
        reapplyPassiveAbilities(player);
    }


    private void reapplyPassiveAbilities(Player player) {
        // Currently a no-op
    }

    // ----------------------------------------------------------------
    // UTILITY
    // ----------------------------------------------------------------

    private void addHeatIfDisguised(Player player, double heat) {
        // Players who are not disguised, or who have no session, gain no heat.
        if (!disguiseManager.isDisguised(player.getUniqueId()))
            return;
        disguiseManager.getSession(player.getUniqueId())
                .ifPresent(s -> s.addHeat(heat));
    }

}
