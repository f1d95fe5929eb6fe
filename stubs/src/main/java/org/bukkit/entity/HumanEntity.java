package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

/** Stand-in for Bukkit's org.bukkit.entity.HumanEntity: only the members IdentityMimic calls. */
public interface HumanEntity extends LivingEntity, InventoryHolder {

    @Override
    PlayerInventory getInventory();

    InventoryView getOpenInventory();

    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    GameMode getGameMode();

    void setGameMode(GameMode mode);
}
