/*
 * Routes clicks in three custom inventory screens, told apart by the top inventory's holder type:
 * the identity vault, the confirmation screen and the upgrade screen. Each click in those screens
 * is cancelled, so no item moves, and then either the clicked item's persistent data tags or the
 * raw slot picks the action. Vault heads lead to the confirmation screen, which leads to a
 * disguise, back to the vault, or to upgrades, and upgrades lead back again. Opening the next
 * screen is deferred with runTask to a later tick rather than done inside the click handler, and
 * XP levels pay for shop items and perk ranks.
 */
package com.pelravo.identitymimic.vault.gui;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.chaos.ChaosItemHandler;
import com.pelravo.identitymimic.identity.Identity;
import com.pelravo.identitymimic.util.TextUtils;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public class VaultGUIListener implements Listener {

    /**
     * Source of the namespaced keys, the identity, disguise, vault and core managers, and the
     * owner of every scheduled task.
     */
    private final IdentityMimic plugin;

    public VaultGUIListener(IdentityMimic plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Only players can use these screens, so clicks by any other HumanEntity are ignored.
        if (!(event.getWhoClicked() instanceof Player)) {
            return;
        }
        Player player = (Player) event.getWhoClicked();

        // getInventory returns the top inventory, so clicks in the player's own lower inventory
        // also land in a branch and are cancelled while a custom screen is open.
        org.bukkit.inventory.InventoryHolder holderObj = event.getInventory().getHolder();
        if (holderObj instanceof VaultGUI) {
            event.setCancelled(true); // Always block item taking in Custom GUIs

            VaultGUI vaultGUI = (VaultGUI) holderObj;
            ItemStack clickedItem = event.getCurrentItem();

            // Empty slots and items without meta end handling here, so every vault button, head
            // and shop item needs item meta to react.
            if (clickedItem == null || !clickedItem.hasItemMeta()) {
                return;
            }

            // Check if clicked slotted item is a player head belonging to an Identity
            if (clickedItem.getType() == org.bukkit.Material.PLAYER_HEAD) {
                // Identity heads carry their identity's UUID as a string under this key.
                NamespacedKey idKey = new NamespacedKey(plugin, "identity_id");
                if (clickedItem.getItemMeta().getPersistentDataContainer().has(idKey, PersistentDataType.STRING)) {
                    String idStr = clickedItem.getItemMeta().getPersistentDataContainer().get(idKey, PersistentDataType.STRING);
                    // UUID.fromString throws IllegalArgumentException if the stored text is not a
                    // valid UUID.
                    UUID idUUID = UUID.fromString(idStr);

                    // If no identity matches, the head gets no special handling and control falls
                    // through to the slot 49 and shop checks below.
                    Optional<Identity> optIdentity = plugin.getIdentityManager().getIdentity(idUUID);
                    if (optIdentity.isPresent()) {
                        Identity identity = optIdentity.get();

                        if (event.isShiftClick()) {
                            // Single Shift-Click: Discard Identity
                            vaultGUI.getVault().removeIdentity(identity.getId());
                            // Player#playSound and Player#spawnParticle play only for the clicking
                            // player.
                            player.playSound(player.getLocation(), Sound.BLOCK_GLASS_BREAK, 1f, 0.5f);
                            player.spawnParticle(org.bukkit.Particle.LARGE_SMOKE, player.getLocation().add(0, 1, 0), 20, 0.3, 0.5, 0.3, 0.05);
                            
                            // The message shows the name captured in the identity.
                            TextUtils.sendPremiumMessage(player, "&cIdentity shard for &f" + identity.getOriginalPlayerName() + " &chas been shattered.");
                            
                            // Re-open vault inventory
                            Bukkit.getScheduler().runTask(plugin, () -> vaultGUI.open());
                        } else {
                            // Normal click to inspect/confirm
                            player.playSound(player.getLocation(), Sound.BLOCK_NOTE_BLOCK_HAT, 1f, 1f);
                            
                            // Extra particles for rare IDs
                            if (identity.getTier().name().equals("ANCIENT") || identity.getTier().name().equals("CELESTIAL")) {
                                // Tiers are compared by enum constant name, so only ANCIENT and
                                // CELESTIAL get the extra flame particles.
                                player.spawnParticle(org.bukkit.Particle.SOUL_FIRE_FLAME, player.getEyeLocation(), 15, 0.2, 0.2, 0.2, 0.05);
                            }

                            // The confirmation screen opens on the next tick, carrying the chosen
                            // identity.
                            Bukkit.getScheduler().runTask(plugin, () -> {
                                new ConfirmationGUI(plugin, player, identity).open();
                            });
                        }
                        // Returning here keeps a handled head click from also reaching the unmask
                        // and shop checks.
                        return;
                    }
                }
            }

            // If Unmask disguise button clicked in slot 49
            if (event.getRawSlot() == 49) {
                // Unmasking works only while a disguise is active; otherwise the player just hears
                // a refusal sound.
                if (plugin.getDisguiseManager().isDisguised(player.getUniqueId())) {
                    plugin.getDisguiseManager().stopDisguise(player);
                    player.playSound(player.getLocation(), Sound.BLOCK_GLASS_BREAK, 1f, 0.5f);
                    TextUtils.sendPremiumMessage(player, "&6&l[Ritual] &eThe identity bond has been shattered.");
                    player.closeInventory();
                } else {
                    player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                }
                return;
            }

            // Chaos Item Shop: Check if they clicked an item in the shop shelf
            if (clickedItem.getItemMeta().getPersistentDataContainer().has(new NamespacedKey(plugin, "chaos_item"), PersistentDataType.STRING)) {
                String type = clickedItem.getItemMeta().getPersistentDataContainer().get(new NamespacedKey(plugin, "chaos_item"), PersistentDataType.STRING);
                if (type != null) {
                    // Costs are fixed level prices; a tag value outside this list leaves cost at
                    // 0.
                    int cost = 0;
                    switch (type) {
                        case "STABILITY_ANCHOR": cost = 15; break;
                        case "REALITY_TEAR": cost = 20; break;
                        case "SIGNAL_FLARE": cost = 5; break;
                        case "VOID_BOMB": cost = 40; break;
                        case "GLITCH_DEVICE": cost = 10; break;
                        case "CHAOS_ORB": cost = 30; break;
                        case "IDENTITY_TRACKER": cost = 50; break;
                    }

                    // A player at level 45 buying VOID_BOMB (40) passes the check and ends at
                    // level 5; at level 39 the purchase is refused and nothing changes.
                    if (player.getLevel() >= cost) {
                        // Deduct levels
                        player.setLevel(player.getLevel() - cost);
                        
                        // Grant item
                        player.getInventory().addItem(ChaosItemHandler.createChaosItem(plugin, type));
                        
                        player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 2f);
                        // Underscores become spaces for display, so REALITY_TEAR reads as REALITY
                        // TEAR.
                        TextUtils.sendPremiumMessage(player, "&aPurchased &e" + type.replace("_", " ") + "&a for &e" + cost + " XP Levels&a!");
                    } else {
                        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                        TextUtils.sendWarningMessage(player, "&cYou need &e" + cost + " XP Levels&c to purchase this!");
                    }
                }
            }
        } else if (holderObj instanceof com.pelravo.identitymimic.vault.gui.ConfirmationGUI) {
            // The confirmation screen acts by raw slot alone: 11 disguises, 15 goes back, 22 opens
            // upgrades, and any other slot does nothing.
            event.setCancelled(true);
            com.pelravo.identitymimic.vault.gui.ConfirmationGUI confirmGUI = (com.pelravo.identitymimic.vault.gui.ConfirmationGUI) holderObj;

            if (event.getRawSlot() == 11) {
                // Disguise confirm
                player.closeInventory();
                player.playSound(player.getLocation(), Sound.BLOCK_IRON_DOOR_CLOSE, 1f, 0.8f);
                // The disguise starts right after the inventory is closed, using the identity the
                // confirmation screen was built with.
                plugin.getDisguiseManager().startDisguise(player, confirmGUI.getIdentity());
            } else if (event.getRawSlot() == 15) {
                // Back to Vault
                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // The vault is fetched again from the vault manager by the player's UUID
                    // rather than taken from an earlier screen.
                    new VaultGUI(plugin, player, plugin.getVaultManager().getVault(player.getUniqueId())).open();
                });
            } else if (event.getRawSlot() == 22) {
                // Open Upgrades GUI
                player.playSound(player.getLocation(), Sound.BLOCK_ENCHANTMENT_TABLE_USE, 1f, 1.2f);
                Bukkit.getScheduler().runTask(plugin, () -> {
                    // The upgrade screen is built for the same identity the confirmation screen
                    // showed.
                    new UpgradeGUI(plugin, player, confirmGUI.getIdentity()).open();
                });
            }
        } else if (holderObj instanceof UpgradeGUI) {
            event.setCancelled(true);
            UpgradeGUI upgradeGUI = (UpgradeGUI) holderObj;
            // Every upgrade action below reads and changes this identity object held by the
            // screen.
            Identity identity = upgradeGUI.getIdentity();
            ItemStack clickedItem = event.getCurrentItem();

            if (clickedItem == null || !clickedItem.hasItemMeta()) {
                return;
            }

            // Handle Back button
            if (clickedItem.getType() == org.bukkit.Material.BARRIER) {
                player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1f, 1f);
                Bukkit.getScheduler().runTask(plugin, () -> {
                    new ConfirmationGUI(plugin, player, identity).open();
                });
                return;
            }

            // Check if clicked item is an ability upgrade perk
            org.bukkit.NamespacedKey upgradeKey = new org.bukkit.NamespacedKey(plugin, "upgrade_type");
            // Perk items carry their upgrade type string under the upgrade_type key, and that
            // string is also the key for the identity's upgrade level.
            if (clickedItem.getItemMeta().getPersistentDataContainer().has(upgradeKey, PersistentDataType.STRING)) {
                String upgradeType = clickedItem.getItemMeta().getPersistentDataContainer().get(upgradeKey, PersistentDataType.STRING);
                if (upgradeType != null) {
                    int currentLvl = identity.getUpgradeLevel(upgradeType);
                    // Ranks are capped at 10; a perk at rank 10 or above is refused before any
                    // cost is worked out.
                    if (currentLvl >= 10) {
                        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                        TextUtils.sendWarningMessage(player, "&cThis perk is already at its maximum rank (Rank 10)!");
                        return;
                    }

                    // Scaling cost (baseCost * next level)
                    int costFactor = 0;
                    switch (upgradeType) {
                        case "ability_potency": costFactor = 20; break;
                        case "speed_dash": costFactor = 15; break;
                        case "venomous_touch": costFactor = 16; break;
                        case "phantom_step": costFactor = 18; break;
                        case "soul_shield": costFactor = 25; break;
                        case "blood_thirst": costFactor = 20; break;
                        case "energy_capacity": costFactor = 12; break;
                        case "meditation_rate": costFactor = 15; break;
                        case "ritual_duration": costFactor = 12; break;
                    }

                    // The price grows with the rank bought: speed_dash from rank 3 to 4 costs 15 *
                    // 4 = 60 levels, and soul_shield from 9 to 10 costs 25 * 10 = 250.
                    int cost = costFactor * (currentLvl + 1);
                    if (player.getLevel() >= cost) {
                        // Complete purchase
                        player.setLevel(player.getLevel() - cost);
                        // The in-memory identity is updated first, so the asynchronous save and
                        // the reopened screen both see the new rank.
                        identity.setUpgradeLevel(upgradeType, currentLvl + 1);
                        
                        // Save upgraded identity to database
                        plugin.getCoreManager().getDatabaseManager().saveIdentityAsync(identity);

                        player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_USE, 1f, 1.2f);
                        // World#spawnParticle shows the effect to nearby players as well, unlike
                        // the player-only effects used elsewhere.
                        player.getWorld().spawnParticle(org.bukkit.Particle.WITCH, player.getLocation().add(0, 1, 0), 30, 0.3, 0.3, 0.3, 0.1);

                        TextUtils.sendPremiumMessage(player, "&d&lUPGRADED! &fEnhanced &e" + upgradeType.replace("_", " ") + " &fto &a&lRank " + (currentLvl + 1) + " &7(-" + cost + " XP Levels)!");
                        
                        // Refresh active GUI
                        Bukkit.getScheduler().runTask(plugin, () -> {
                            // A new UpgradeGUI for the same identity is opened on the next tick so
                            // the screen reflects the rank just bought.
                            new UpgradeGUI(plugin, player, identity).open();
                        });
                    } else {
                        player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
                        TextUtils.sendWarningMessage(player, "&cYou need &e" + cost + " XP Levels&c to purchase this upgrade!");
                    }
                }
            }
        }
    }
}
