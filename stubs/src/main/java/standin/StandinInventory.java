package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** Stand-in server: an inventory (chest GUI, crafting grid) with its title. */
public class StandinInventory implements Inventory {

    private final InventoryHolder holder;
    private final InventoryType type;
    private final ItemStack[] items;
    private final String title;
    private final List<HumanEntity> viewers = new ArrayList<>();

    public StandinInventory(InventoryHolder holder, InventoryType type, int size, String title) {
        if (type == InventoryType.CHEST && (size < 9 || size > 54 || size % 9 != 0)) {
            throw new IllegalArgumentException("Invalid inventory size (" + size + "); must be a multiple of 9 "
                    + "between 9 and 54");
        }
        this.holder = holder;
        this.type = type;
        this.items = new ItemStack[size];
        this.title = title;
    }

    public String title() {
        return title;
    }

    List<HumanEntity> viewers() {
        return viewers;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int index) {
        ItemStack i = items[index];
        return i == null || i.isEmpty() ? null : i;
    }

    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.isEmpty() ? null : item.clone();
    }

    /** Merges with similar stacks (up to 64), then fills empty slots; returns what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < add.length; n++) {
            ItemStack stack = add[n];
            if (stack == null) {
                throw new IllegalArgumentException("Item cannot be null");
            }
            int amount = stack.getAmount();
            for (int i = 0; i < storageSize() && amount > 0; i++) {
                ItemStack have = items[i];
                if (have != null && have.isSimilar(stack) && have.getAmount() < 64) {
                    // Stacks are capped at 64 for every item here, while the server uses each
                    // item's own maximum stack size, which is 16 for ender pearls and 1 for tools.
                    int move = Math.min(amount, 64 - have.getAmount());
                    have.setAmount(have.getAmount() + move);
                    amount -= move;
                }
            }
            for (int i = 0; i < storageSize() && amount > 0; i++) {
                if (items[i] == null) {
                    ItemStack put = stack.clone();
                    // The same fixed 64 applies when an empty slot is filled, so items that stack
                    // to fewer than 64 still get one slot per 64.
                    int move = Math.min(amount, 64);
                    put.setAmount(move);
                    items[i] = put;
                    amount -= move;
                }
            }
            if (amount > 0) {
                ItemStack rest = stack.clone();
                rest.setAmount(amount);
                left.put(n, rest);
            }
        }
        return left;
    }

    /** Slots addItem may use. */
    int storageSize() {
        return items.length;
    }

    public ItemStack[] getContents() {
        ItemStack[] out = new ItemStack[items.length];
        for (int i = 0; i < items.length; i++) {
            out[i] = getItem(i);
        }
        return out;
    }

    public void clear() {
        Arrays.fill(items, null);
    }

    public InventoryType getType() {
        return type;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public Iterator<ItemStack> iterator() {
        return Arrays.asList(getContents()).iterator();
    }
}
