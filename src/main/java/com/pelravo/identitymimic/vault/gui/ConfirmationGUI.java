/*
 * Builds and shows a 27-slot chest menu that asks a player to confirm a ritual for one identity.
 * The constructor creates the inventory with this object as its holder, so code that holds only
 * the inventory can reach this menu and, through getIdentity, the identity it shows. open() first
 * fills every slot with a blank pane and then overwrites four slots with the confirm, identity
 * info, cancel and upgrade buttons. Only after that does it show the inventory and play a sound,
 * so it must be called after construction.
 */
package com.pelravo.identitymimic.vault.gui;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.identity.Identity;
import com.pelravo.identitymimic.util.ItemBuilder;
import com.pelravo.identitymimic.util.TextUtils;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class ConfirmationGUI implements InventoryHolder {

    private final IdentityMimic plugin;
    private final Player player;
    private final Identity identity;
    private final Inventory inventory;

    public ConfirmationGUI(IdentityMimic plugin, Player player, Identity identity) {
        this.plugin = plugin;
        this.player = player;
        this.identity = identity;
        // Size 27 is three rows of nine, and the fill loop in open() uses the same bound, so the
        // two must change together.
        this.inventory = Bukkit.createInventory(this, 27, TextUtils.color("&0&l✦ &c&lFinal Warning &0&l✦"));
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void open() {
        ItemStack filler = new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build();
        // Every slot is blanked first so that slots without a button show a nameless pane instead
        // of being empty.
        for (int i = 0; i < 27; i++) {
            inventory.setItem(i, filler);
        }

        // Confirm button
        ItemStack confirm = new ItemBuilder(Material.SOUL_LANTERN)
                .name("&b&lINITIATE RITUAL")
                .addLore("&7You are about to discard your human")
                .addLore("&7form and embrace the mimicry.")
                .addLore("")
                .addLore("&b&lEFFECTS:")
                .addLore("&8- &7Complete Skin Spoofing")
                .addLore("&8- &7Identity Stability Decay")
                .addLore("&8- &7Unique Soul Abilities")
                .addLore("")
                .addLore("&e&lCLICK TO EMBRACE THE VOID")
                .glow()
                .build();
        
        // Cancel button
        ItemStack cancel = new ItemBuilder(Material.BARRIER)
                .name("&c&lABORT RITUAL")
                .addLore("&7Preserve your original human soul.")
                .build();
                
        // Identity details overview slot
        ItemBuilder idInfo = new ItemBuilder(Material.PLAYER_HEAD)
                .name("&d&lIdentity: &f" + identity.getOriginalPlayerName())
                .addLore("&7Tier: " + TextUtils.getTierColor(identity.getTier().name()) + "&l" + identity.getTier().name())
                .addLore("&7Time Left: &e" + TextUtils.formatDuration(identity.getExpiryTime() - System.currentTimeMillis()));

        // Upgrade perks screen button
        ItemStack upgradePerks = new ItemBuilder(Material.NETHER_STAR)
                .name("&d&lUPGRADE IDENTITY PERKS")
                .addLore("&7Enhance and master this shard's visual,")
                .addLore("&7passive, and ritual properties:")
                .addLore("")
                .addLore(" &8- &eMeditation Stability Decay &7(Slower)")
                .addLore(" &8- &bSoul Energy Capacity &7(More energy)")
                .addLore(" &8- &dAbility Potency &7(Stronger skills)")
                .addLore(" &8- &6Ritual Bond Duration &7(Slow drain)")
                .addLore("")
                .addLore("&d&lCURRENT UPGRADES:")
                .addLore(" &7• Meditation Level: &e" + identity.getUpgradeLevel("meditation_rate") + "/10")
                .addLore(" &7• Energy Capacity Level: &b" + identity.getUpgradeLevel("energy_capacity") + "/10")
                .addLore(" &7• Ability Potency Level: &d" + identity.getUpgradeLevel("ability_potency") + "/10")
                .addLore(" &7• Ritual Duration Level: &6" + identity.getUpgradeLevel("ritual_duration") + "/10")
                .addLore("")
                .addLore("&e&lCLICK TO UPGRADE ABILITIES")
                .glow()
                .build();
        // These calls come after the fill loop so the buttons replace panes. Slots 11, 13 and 15
        // sit in the middle row and 22 in the bottom row.
        inventory.setItem(11, confirm);
        // The Time Left lore is expiry minus now in milliseconds, computed once when the menu
        // opens. It turns negative once the expiry has passed and does not refresh while the menu
        // stays open.
        inventory.setItem(13, idInfo.build());
        inventory.setItem(15, cancel);
        inventory.setItem(22, upgradePerks);

        player.openInventory(inventory);
        player.playSound(player.getLocation(), Sound.ENTITY_WITHER_AMBIENT, 0.5f, 0.5f);
    }

    /**
     * Turns an underscore id into spaced title case, so "soul_shield" gives "Soul Shield". Empty
     * pieces from doubled or edge underscores are skipped, and null yields an empty string.
     */
    private String formatAbilityName(String abilityId) {
        if (abilityId == null) return "";
        String[] words = abilityId.split("_");
        StringBuilder sb = new StringBuilder();
        for (String word : words) {
            if (!word.isEmpty()) {
                sb.append(Character.toUpperCase(word.charAt(0)))
                  .append(word.substring(1).toLowerCase())
                  .append(" ");
            }
        }
        // trim drops the space appended after the last word.
        return sb.toString().trim();
    }

    public Identity getIdentity() {
        return identity;
    }
}
