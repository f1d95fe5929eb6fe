package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Stand-in server: a player's inventory: slots 0-8 hotbar, 9-35 storage, 36-39 armour, 40 off
 * hand (as Bukkit numbers them); the held item is hotbar slot 0.
 */
final class StandinPlayerInventory extends StandinInventory implements PlayerInventory {

    private final StandinPlayer player;
    private int heldSlot;

    StandinPlayerInventory(StandinPlayer player) {
        super(player, InventoryType.PLAYER, 41, "Player");
        this.player = player;
    }

    @Override
    int storageSize() {
        return 36;
    }

    public ItemStack getItemInMainHand() {
        ItemStack i = getItem(heldSlot);
        return i == null ? new ItemStack(org.bukkit.Material.AIR) : i;
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(heldSlot, item);
    }

    public int getHeldItemSlot() {
        return heldSlot;
    }

    /** Selects the hotbar slot (0-8) held in the main hand. */
    public void setHeldItemSlot(int slot) {
        if (slot < 0 || slot > 8) {
            throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
        }
        heldSlot = slot;
    }

    @Override
    public HumanEntity getHolder() {
        return player;
    }
}
