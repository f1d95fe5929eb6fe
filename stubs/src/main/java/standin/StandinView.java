package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * Stand-in server: what a player has open: a top inventory over the player's own. Raw slots past
 * the top are the player's storage (9-35) then hotbar (0-8), as in the game.
 */
final class StandinView implements InventoryView {

    private final StandinPlayer player;
    private final Inventory top;
    private final StandinPlayerInventory bottom;

    StandinView(StandinPlayer player, Inventory top, StandinPlayerInventory bottom) {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return bottom;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public String getTitle() {
        return top instanceof StandinInventory si && si.title() != null ? si.title() : top.getType().getDefaultTitle();
    }

    /** Bottom raw slots: storage rows first (player slots 9-35), then the hotbar (0-8). */
    @Override
    public int convertSlot(int rawSlot) {
        int topSize = top.getSize();
        if (rawSlot < topSize) {
            return rawSlot;
        }
        int s = rawSlot - topSize;
        if (top.getType() == InventoryType.CRAFTING) {
            // the player's own view: 5-8 armour, 9-35 storage, 36-44 hotbar, 45 off hand
            if (s < 4) {
                return 39 - s;
            }
            s -= 4;
            if (s == 36) {
                return 40;
            }
        }
        return s < 27 ? s + 9 : s - 27;
    }
}
