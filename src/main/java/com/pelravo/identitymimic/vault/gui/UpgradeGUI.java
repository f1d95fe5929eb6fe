/*
 * Builds and shows a 45-slot menu where a player sees upgrade levels for one identity's four core
 * perks and five passive abilities. open() first paints a frame of panes. For each perk it then
 * reads the level with getUpgradeLevel and writes the current effect into the item's lore. Below
 * level 10 it also adds the XP level cost and an "upgrade_type" PDC key naming that perk, and it
 * places the item in a fixed slot. Maxed perks glow and carry no key. The menu is its own
 * inventory holder, so click handling can reach it and getIdentity.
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

public class UpgradeGUI implements InventoryHolder {

    private final IdentityMimic plugin;
    private final Player player;
    private final Identity identity;
    private final Inventory inventory;

    public UpgradeGUI(IdentityMimic plugin, Player player, Identity identity) {
        this.plugin = plugin;
        this.player = player;
        this.identity = identity;
        // 45 slots is five rows of nine. The fill loop and every slot index below, up to 40 in the
        // bottom row, depend on this size.
        this.inventory = Bukkit.createInventory(this, 45, TextUtils.color("&5&l✦ &d&lUpgrade Shard Perks &5&l✦"));
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public void open() {
        ItemStack borderFiller = new ItemBuilder(Material.GRAY_STAINED_GLASS_PANE).name(" ").build();
        ItemStack coreFiller = new ItemBuilder(Material.PURPLE_STAINED_GLASS_PANE).name(" ").build();
        ItemStack abilFiller = new ItemBuilder(Material.MAGENTA_STAINED_GLASS_PANE).name(" ").build();

        // Rows 0 and 4 are gray. Row 1 has purple panes at its ends (9 and 17) and row 3 has
        // magenta at its ends (27 and 35), bracketing the core and ability rows. Every other slot
        // gets gray, and some are overwritten by the perk items below.
        for (int i = 0; i < 45; i++) {
            if (i < 9 || i >= 36) {
                inventory.setItem(i, borderFiller);
            } else {
                if (i < 18 || i >= 27) {
                    if (i == 9 || i == 17) {
                        inventory.setItem(i, coreFiller);
                    } else if (i == 27 || i == 35) {
                        inventory.setItem(i, abilFiller);
                    } else {
                        inventory.setItem(i, borderFiller);
                    }
                } else {
                    inventory.setItem(i, borderFiller);
                }
            }
        }

        // ═══ CORE PERKS CONFIGURATION ═══

        // 1. Meditation Stability Decay Reduction (Slot 10)
        int medLvl = identity.getUpgradeLevel("meditation_rate");
        // The effect is 9% per level, so level 3 shows 27% and level 10 shows 90%.
        ItemBuilder medItem = new ItemBuilder(Material.ANVIL)
                .name("&e&lMeditation Decay Reduction")
                .addLore("&7Drastically slows down stability degradation.")
                .addLore("&7Makes your disguise persist longer in base form.")
                .addLore("")
                .addLore("&7Current Rank: &eLevel " + medLvl + "/10")
                .addLore("&7Effect: &a" + (medLvl * 9) + "% slower stability decay");
        // Only below the cap of 10 does the item get a price and the upgrade_type key. A maxed
        // item has no key and glows instead.
        if (medLvl < 10) {
            // The cost is for the next level, (level+1)*15, so level 0 costs 15 and level 9 costs
            // 150. Each perk below follows the same pattern with its own multiplier.
            int cost = (medLvl + 1) * 15;
            medItem.addLore("&7Upgrade Cost: &6" + cost + " XP Levels")
                    .addLore("")
                    .addLore("&e&lCLICK TO UPGRADE PERK")
                    .pdc("upgrade_type", "meditation_rate");
        } else {
            medItem.addLore("").addLore("&c&lMAX STAT LEVEL REACHED").glow();
        }
        inventory.setItem(10, medItem.build());

        // 2. Energy Capacity Expansion (Slot 12)
        int capLvl = identity.getUpgradeLevel("energy_capacity");
        // Capacity is 100 base plus 20 per level, so level 2 shows 140 and level 10 shows 300.
        ItemBuilder capItem = new ItemBuilder(Material.BREWING_STAND)
                .name("&b&lSoul Energy Capacity")
                .addLore("&7Increases your maximum Soul Energy capacity.")
                .addLore("&7Allows casting more powerful active spells.")
                .addLore("")
                .addLore("&7Current Rank: &bLevel " + capLvl + "/10")
                .addLore("&7Effect: &a" + (100 + capLvl * 20) + " Max Soul Energy");
        if (capLvl < 10) {
            int cost = (capLvl + 1) * 12;
            capItem.addLore("&7Upgrade Cost: &6" + cost + " XP Levels")
                    .addLore("")
                    .addLore("&e&lCLICK TO UPGRADE PERK")
                    .pdc("upgrade_type", "energy_capacity");
        } else {
            capItem.addLore("").addLore("&c&lMAX STAT LEVEL REACHED").glow();
        }
        inventory.setItem(12, capItem.build());

        // 3. Ability Strength Potency Scaling (Slot 14)
        int potLvl = identity.getUpgradeLevel("ability_potency");
        // Shows 15% per level, up to 150% at level 10. The cost below is (level+1)*20.
        ItemBuilder potItem = new ItemBuilder(Material.REDSTONE_TORCH)
                .name("&d&lAbility Potency Scaling")
                .addLore("&7Amplifies the strength and duration of skills.")
                .addLore("&7Increases wither time, healing, and shield absorption.")
                .addLore("")
                .addLore("&7Current Rank: &dLevel " + potLvl + "/10")
                .addLore("&7Effect: &a+" + (potLvl * 15) + "% Ability Potency Boost");
        if (potLvl < 10) {
            int cost = (potLvl + 1) * 20;
            potItem.addLore("&7Upgrade Cost: &6" + cost + " XP Levels")
                    .addLore("")
                    .addLore("&e&lCLICK TO UPGRADE PERK")
                    .pdc("upgrade_type", "ability_potency");
        } else {
            potItem.addLore("").addLore("&c&lMAX STAT LEVEL REACHED").glow();
        }
        inventory.setItem(14, potItem.build());

        // 4. Ritual Duration Slow-Drain (Slot 16)
        int durLvl = identity.getUpgradeLevel("ritual_duration");
        // Shows 8% per level, so level 10 reads -80%.
        ItemBuilder durItem = new ItemBuilder(Material.CLOCK)
                .name("&6&lRitual Bond Duration")
                .addLore("&7Slows down the energy drain rate while disguised.")
                .addLore("&7Extends active transformation time in the field.")
                .addLore("")
                .addLore("&7Current Rank: &6Level " + durLvl + "/10")
                .addLore("&7Effect: &a-" + (durLvl * 8) + "% Energy Drain Discount");
        if (durLvl < 10) {
            int cost = (durLvl + 1) * 12;
            durItem.addLore("&7Upgrade Cost: &6" + cost + " XP Levels")
                    .addLore("")
                    .addLore("&e&lCLICK TO UPGRADE PERK")
                    .pdc("upgrade_type", "ritual_duration");
        } else {
            durItem.addLore("").addLore("&c&lMAX STAT LEVEL REACHED").glow();
        }
        inventory.setItem(16, durItem.build());

        // ═══ ABILITY PERKS CONFIGURATION ═══

        // 5. Sprint Overdrive (Slot 28)
        int dashLvl = identity.getUpgradeLevel("speed_dash");
        // At level 0 an ability shows as locked and lists no effect. It still gets the level-1
        // cost and the PDC key, so the first level is offered like any other.
        ItemBuilder dashItem = new ItemBuilder(Material.FEATHER)
                .name("&a&lSprint Overdrive (Passive)")
                .addLore("&7Automatically grants speed bursts when sprinting.")
                .addLore("")
                .addLore("&7Current Rank: " + (dashLvl > 0 ? "&aLevel " + dashLvl + "/10" : "&8LOCKED (Upgrade to unlock)"));
        if (dashLvl > 0) {
            // Integer division steps the amplifier every two levels. Level 5 gives 2+2=4 (IV),
            // 5.5s and a cooldown of 10.0s. Level 10 gives VII, 8.0s and max(4, 5)=5.0s, so the 4s
            // floor is not reached within 10 levels.
            int speedAmp = Math.min(9, 2 + (dashLvl / 2));
            double duration = 3.0 + (dashLvl * 0.5);
            double cd = Math.max(4.0, 15.0 - (dashLvl * 1.0));
            dashItem.addLore("&7Effect: &aSpeed " + convertToRoman(speedAmp) + " for " + duration + "s")
                    .addLore("&7Cooldown: &e" + cd + "s");
        }
        if (dashLvl < 10) {
            int cost = (dashLvl + 1) * 15;
            dashItem.addLore("")
                    .addLore("&7Upgrade Cost: &6" + cost + " XP Levels")
                    .addLore("&e&lCLICK TO UPGRADE ABILITY")
                    .pdc("upgrade_type", "speed_dash");
        } else {
            dashItem.addLore("").addLore("&c&lMAX ABILITY LEVEL REACHED").glow();
        }
        inventory.setItem(28, dashItem.build());

        // 6. Phantom Escape Step (Slot 29)
        int stepLvl = identity.getUpgradeLevel("phantom_step");
        ItemBuilder stepItem = new ItemBuilder(Material.ENDER_PEARL)
                .name("&3&lPhantom Escape Step (Passive)")
                .addLore("&7Chance to vanish into invisibility when taking damage.")
                .addLore("")
                .addLore("&7Current Rank: " + (stepLvl > 0 ? "&3Level " + stepLvl + "/10" : "&8LOCKED (Upgrade to unlock)"));
        if (stepLvl > 0) {
            // At level 10 this gives a 55% chance, 14.0s, Speed min(9, 2+3)=5 (V) and a cooldown
            // of max(5, 5)=5.0s. The amplifier steps only at levels 3, 6 and 9.
            int chance = 25 + (3 * stepLvl);
            double duration = 4.0 + (1.0 * stepLvl);
            int speedAmp = Math.min(9, 2 + (stepLvl / 3));
            double cd = Math.max(5.0, 25.0 - (2.0 * stepLvl));
            stepItem.addLore("&7Effect: &aInvisibility & Speed " + convertToRoman(speedAmp) + " for " + duration + "s")
                    .addLore("&7Trigger Chance: &e" + chance + "%")
                    .addLore("&7Cooldown: &e" + cd + "s");
        }
        if (stepLvl < 10) {
            int cost = (stepLvl + 1) * 18;
            stepItem.addLore("")
                    .addLore("&7Upgrade Cost: &6" + cost + " XP Levels")
                    .addLore("&e&lCLICK TO UPGRADE ABILITY")
                    .pdc("upgrade_type", "phantom_step");
        } else {
            stepItem.addLore("").addLore("&c&lMAX ABILITY LEVEL REACHED").glow();
        }
        inventory.setItem(29, stepItem.build());

        // 7. Bloodlust Touch (Slot 30)
        int thirstLvl = identity.getUpgradeLevel("blood_thirst");
        ItemBuilder thirstItem = new ItemBuilder(Material.REDSTONE)
                .name("&c&lBloodlust Touch (Passive)")
                .addLore("&7Chance to siphon health and gain strength on attack.")
                .addLore("")
                .addLore("&7Current Rank: " + (thirstLvl > 0 ? "&cLevel " + thirstLvl + "/10" : "&8LOCKED (Upgrade to unlock)"));
        if (thirstLvl > 0) {
            int chance = 15 + (2 * thirstLvl);
            double duration = 3.0 + (0.7 * thirstLvl);
            // Heal is in health points and is halved for the heart display, so level 10 gives
            // 4+15=19, shown as 9.5 hearts.
            double heal = 4.0 + (1.5 * thirstLvl);
            // strAmp starts at 0, which is why 1 is added before converting. Levels 1 and 2 show
            // Strength I, and level 10 shows min(4, 3)+1, which is IV.
            int strAmp = Math.min(4, (thirstLvl / 3));
            double cd = Math.max(3.0, 10.0 - (0.7 * thirstLvl));
            thirstItem.addLore("&7Effect: &aStrength " + convertToRoman(strAmp + 1) + " for " + duration + "s & siphons +" + (heal / 2.0) + "❤")
                    .addLore("&7Trigger Chance: &e" + chance + "%")
                    .addLore("&7Cooldown: &e" + cd + "s");
        }
        if (thirstLvl < 10) {
            int cost = (thirstLvl + 1) * 20;
            thirstItem.addLore("")
                    .addLore("&7Upgrade Cost: &6" + cost + " XP Levels")
                    .addLore("&e&lCLICK TO UPGRADE ABILITY")
                    .pdc("upgrade_type", "blood_thirst");
        } else {
            thirstItem.addLore("").addLore("&c&lMAX ABILITY LEVEL REACHED").glow();
        }
        inventory.setItem(30, thirstItem.build());

        // 8. Venomous Touch (Slot 31)
        int venomLvl = identity.getUpgradeLevel("venomous_touch");
        ItemBuilder venomItem = new ItemBuilder(Material.SPIDER_EYE)
                .name("&5&lVenomous Touch (Passive)")
                .addLore("&7Chance to inject lethal Wither toxins on hit.")
                .addLore("")
                .addLore("&7Current Rank: " + (venomLvl > 0 ? "&5Level " + venomLvl + "/10" : "&8LOCKED (Upgrade to unlock)"));
        if (venomLvl > 0) {
            int chance = 20 + (3 * venomLvl);
            double duration = 4.0 + (1.0 * venomLvl);
            // Level 1 gives Wither I, a 23% chance and 5.0s, with the cooldown falling 0.6s per
            // level from 8s. At level 10 the amplifier is min(4, 1+3), which is IV.
            int witherAmp = Math.min(4, 1 + (venomLvl / 3));
            double cd = Math.max(2.0, 8.0 - (0.6 * venomLvl));
            venomItem.addLore("&7Effect: &aWither " + convertToRoman(witherAmp) + " toxin for " + duration + "s")
                    .addLore("&7Trigger Chance: &e" + chance + "%")
                    .addLore("&7Cooldown: &e" + cd + "s");
        }
        if (venomLvl < 10) {
            int cost = (venomLvl + 1) * 16;
            venomItem.addLore("")
                    .addLore("&7Upgrade Cost: &6" + cost + " XP Levels")
                    .addLore("&e&lCLICK TO UPGRADE ABILITY")
                    .pdc("upgrade_type", "venomous_touch");
        } else {
            venomItem.addLore("").addLore("&c&lMAX ABILITY LEVEL REACHED").glow();
        }
        inventory.setItem(31, venomItem.build());

        // 9. Soul Shield Protection (Slot 32)
        int shieldLvl = identity.getUpgradeLevel("soul_shield");
        ItemBuilder shieldItem = new ItemBuilder(Material.SHIELD)
                .name("&b&lSoul Shield Protection (Passive)")
                .addLore("&7Triggers at lethal damage under 2 hearts, preventing death.")
                .addLore("")
                .addLore("&7Current Rank: " + (shieldLvl > 0 ? "&bLevel " + shieldLvl + "/10" : "&8LOCKED (Upgrade to unlock)"));
        if (shieldLvl > 0) {
            // At level 10, heal is 21 (10.5 hearts), Absorption is min(9, 7) = VII, Regen is
            // min(9, 5) = V, the cooldown is max(20, 20) = 20.0s and the recovery bonus is 25%.
            // The cost below uses 25, the highest multiplier in this menu.
            double heal = 6.0 + (1.5 * shieldLvl);
            int absAmp = Math.min(9, 2 + (shieldLvl / 2));
            int regenAmp = Math.min(9, 2 + (shieldLvl / 3));
            double cd = Math.max(20.0, 120.0 - (10.0 * shieldLvl));
            int stRef = 5 + (2 * shieldLvl);
            shieldItem.addLore("&7Effect: &aAbsorption " + convertToRoman(absAmp) + " & Regen " + convertToRoman(regenAmp) + " (+" + (heal / 2.0) + "❤)")
                    .addLore("&7Bonus: &d+" + stRef + "% Stability Recovery")
                    .addLore("&7Cooldown: &e" + cd + "s");
        }
        if (shieldLvl < 10) {
            int cost = (shieldLvl + 1) * 25;
            shieldItem.addLore("")
                    .addLore("&7Upgrade Cost: &6" + cost + " XP Levels")
                    .addLore("&e&lCLICK TO UPGRADE ABILITY")
                    .pdc("upgrade_type", "soul_shield");
        } else {
            shieldItem.addLore("").addLore("&c&lMAX ABILITY LEVEL REACHED").glow();
        }
        inventory.setItem(32, shieldItem.build());

        // Return button (Slot 40)
        ItemStack returnBtn = new ItemBuilder(Material.BARRIER)
                .name("&c&l« Return to Ritual Settings")
                .addLore("&7Go back to the transformation chamber.")
                .build();
        // Slot 40 is the centre of the bottom row and replaces a border pane. This barrier carries
        // no PDC key.
        inventory.setItem(40, returnBtn);

        // The menu is opened only after all slots are set.
        player.openInventory(inventory);
        player.playSound(player.getLocation(), Sound.BLOCK_ENCHANTMENT_TABLE_USE, 1f, 1f);
    }

    /**
     * Maps 1 to 10 to numerals, and any other value, such as 0 or 11, falls back to its decimal
     * string. For levels 1 to 10, every amplifier passed in above lies between 1 and 9.
     */
    private String convertToRoman(int number) {
        switch (number) {
            case 1: return "I";
            case 2: return "II";
            case 3: return "III";
            case 4: return "IV";
            case 5: return "V";
            case 6: return "VI";
            case 7: return "VII";
            case 8: return "VIII";
            case 9: return "IX";
            case 10: return "X";
            default: return String.valueOf(number);
        }
    }

    /**
     * Returns the identity whose levels this menu shows.
     */
    public Identity getIdentity() {
        return identity;
    }
}
