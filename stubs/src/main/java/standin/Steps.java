/*
 * Turns each console line into a simulated player action: a "name: text" line with a 1-16
 * character name becomes chat, a known first word fires the matching Bukkit event or player
 * change, and anything else goes to consoleCommand.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerToggleSprintEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

import standin.StandinServer.StepException;

/** Stand-in server: the console steps of README.md (anything else is a console command). */
final class Steps {

    private static final Pattern CHAT = Pattern.compile("^([A-Za-z0-9_]{1,16}): ?(.*)$");

    private Steps() {
    }

    static void run(StandinServer server, String s) {
        Matcher m = CHAT.matcher(s);
        if (m.matches()) {
            server.playerChat(need(server, m.group(1)), m.group(2));
            return;
        }
        String[] t = s.split("\\s+");
        switch (t[0].toLowerCase(Locale.ROOT)) {
            case "join" -> server.join(arg(t, 1), t.length > 2 && t[2].equalsIgnoreCase("op"));
            case "quit" -> server.quit(need(server, arg(t, 1)));
            case "perm" -> server.setStepPermission(need(server, arg(t, 1)), arg(t, 2),
                    Boolean.parseBoolean(arg(t, 3)));
            case "click" -> click(server, need(server, arg(t, 1)), num(arg(t, 2)),
                    t.length > 3 && t[3].equalsIgnoreCase("shift"));
            case "inv" -> {
                StandinPlayer p = need(server, arg(t, 1));
                StandinView v = p.openView();
                if (v == null) {
                    p.out("inv", "none");
                } else {
                    printInventory(p, "inv", "\"" + v.getTitle() + "\" " + v.getTopInventory().getSize(),
                            v.getTopInventory());
                }
            }
            case "items" -> {
                StandinPlayer p = need(server, arg(t, 1));
                printInventory(p, "items", "held " + p.inventory().getHeldItemSlot(), p.inventory());
            }
            case "hold" -> need(server, arg(t, 1)).inventory().setHeldItemSlot(num(arg(t, 2)));
            case "level" -> need(server, arg(t, 1)).setLevel(num(arg(t, 2)));
            case "damage" -> damage(server, need(server, arg(t, 1)), Double.parseDouble(arg(t, 2)),
                    t.length > 3 ? t[3] : null);
            case "kill" -> {
                StandinPlayer victim = need(server, arg(t, 1));
                Player killer = t.length > 2 ? need(server, t[2]) : null;
                server.die(victim, killer);
            }
            case "effect" -> effect(server, t);
            case "sprint" -> {
                StandinPlayer p = need(server, arg(t, 1));
                boolean on = onOff(arg(t, 2));
                PlayerToggleSprintEvent e = new PlayerToggleSprintEvent(p, on);
                server.getPluginManager().callEvent(e);
                if (!e.isCancelled()) {
                    p.setSprinting(on);
                }
            }
            case "sneak" -> need(server, arg(t, 1)).setSneaking(onOff(arg(t, 2)));
            case "move" -> {
                StandinPlayer p = need(server, arg(t, 1));
                Location l = p.getLocation();
                p.teleport(new Location(server.world(), Double.parseDouble(arg(t, 2)), Double.parseDouble(arg(t, 3)),
                        Double.parseDouble(arg(t, 4)), l.getYaw(), l.getPitch()));
            }
            case "use" -> use(server, need(server, arg(t, 1)), arg(t, 2), t.length > 3);
            case "place" -> {
                StandinPlayer p = need(server, arg(t, 1));
                ItemStack held = p.getInventory().getItemInMainHand();
                Location at = p.getLocation().add(1, 0, 0);
                Material type = held.isEmpty() ? Material.STONE : held.getType();
                BlockPlaceEvent e = new BlockPlaceEvent(new StandinBlock(type, at), new StandinBlock(Material.AIR, at),
                        new StandinBlock(Material.STONE, at.clone().add(0, -1, 0)), held, p, true, EquipmentSlot.HAND);
                server.getPluginManager().callEvent(e);
                // The block always goes one step along +x from the player, resting on stone, and
                // an empty hand places stone; one held item is used up unless the event is
                // cancelled.
                if (!e.isCancelled() && !held.isEmpty()) {
                    held.setAmount(held.getAmount() - 1);
                    p.getInventory().setItemInMainHand(held.getAmount() > 0 ? held : null);
                }
            }
            case "break" -> {
                StandinPlayer p = need(server, arg(t, 1));
                // Always breaks a stone block one step along +x, and nothing is removed or dropped
                // after the event.
                server.getPluginManager().callEvent(new BlockBreakEvent(
                        new StandinBlock(Material.STONE, p.getLocation().add(1, 0, 0)), p));
            }
            case "open" -> {
                StandinPlayer p = need(server, arg(t, 1));
                InventoryType type = InventoryType.valueOf(arg(t, 2).toUpperCase(Locale.ROOT));
                p.openInventory(new StandinInventory(null, type, type.getDefaultSize(), type.getDefaultTitle()));
            }
            case "consume" -> {
                StandinPlayer p = need(server, arg(t, 1));
                Material mat = VanillaCommands.material(arg(t, 2));
                if (mat == null) {
                    throw new StepException("unknown material " + t[2]);
                }
                PlayerItemConsumeEvent e = new PlayerItemConsumeEvent(p, new ItemStack(mat), EquipmentSlot.HAND);
                server.getPluginManager().callEvent(e);
                // Only milk has an effect after the event, clearing all potion effects; other food
                // changes nothing, unlike the game.
                if (!e.isCancelled() && mat == Material.MILK_BUCKET) {
                    p.clearEffects(EntityPotionEffectEvent.Cause.MILK);
                }
            }
            case "state" -> state(need(server, arg(t, 1)));
            case "tick" -> server.tick(Long.parseLong(arg(t, 1)));
            case "wait" -> server.scheduler().waitFor(Long.parseLong(arg(t, 1)));
            case "stop" -> server.stop();
            default -> server.consoleCommand(s);
        }
    }

    private static String arg(String[] t, int i) {
        if (i >= t.length) {
            throw new StepException("missing argument " + i + " in: " + String.join(" ", t));
        }
        return t[i];
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new StepException("not a number: " + s);
        }
    }

    private static boolean onOff(String s) {
        return s.equalsIgnoreCase("on") || s.equalsIgnoreCase("true");
    }

    private static StandinPlayer need(StandinServer server, String name) {
        StandinPlayer p = server.player(name);
        if (p == null) {
            throw new StepException("no player " + name + " online");
        }
        return p;
    }

    private static void click(StandinServer server, StandinPlayer p, int raw, boolean shift) {
        InventoryView view = p.getOpenInventory();
        int topSize = view.getTopInventory().getSize();
        InventoryType.SlotType slotType;
        if (raw < 0) {
            slotType = InventoryType.SlotType.OUTSIDE;
        } else if (raw >= topSize && view.convertSlot(raw) < 9) {
            slotType = InventoryType.SlotType.QUICKBAR;
        } else {
            slotType = InventoryType.SlotType.CONTAINER;
        }
        ItemStack current = raw < 0 ? null : view.getItem(raw);
        InventoryAction action = current == null ? InventoryAction.NOTHING
                : shift ? InventoryAction.MOVE_TO_OTHER_INVENTORY : InventoryAction.PICKUP_ALL;
        InventoryClickEvent e = new InventoryClickEvent(view, slotType, raw < 0 ? InventoryView.OUTSIDE : raw,
                shift ? ClickType.SHIFT_LEFT : ClickType.LEFT, action);
        server.getPluginManager().callEvent(e);
        // Only a shift-click changes items, moving them into the other inventory while the same
        // view is still open; a plain click fires PICKUP_ALL but, unlike the game, leaves the slot
        // as it was.
        if (!e.isCancelled() && shift && current != null && p.openView() == view) {
            Inventory other = raw < topSize ? view.getBottomInventory() : view.getTopInventory();
            var left = other.addItem(current);
            view.setItem(raw, left.isEmpty() ? null : left.get(0));
        }
    }

    private static void printInventory(StandinPlayer p, String kind, String header, Inventory inv) {
        p.out(kind, header);
        for (int i = 0; i < inv.getSize(); i++) {
            ItemStack item = inv.getItem(i);
            if (item == null) {
                continue;
            }
            StringBuilder b = new StringBuilder().append(i).append(' ').append(item.getType());
            if (item.getAmount() != 1) {
                b.append(" x").append(item.getAmount());
            }
            ItemMeta meta = item.getItemMeta();
            if (meta != null && meta.hasDisplayName()) {
                b.append(" \"").append(meta.getDisplayName()).append('"');
            }
            if (meta != null && meta.hasLore()) {
                for (String l : meta.getLore()) {
                    b.append(" | ").append(l);
                }
            }
            p.out(kind, b.toString());
        }
    }

    private static void damage(StandinServer server, StandinPlayer victim, double amount, String by) {
        StandinPlayer attacker = by == null ? null : server.player(by);
        EntityDamageEvent e;
        if (attacker != null) {
            e = new EntityDamageByEntityEvent(attacker, victim, EntityDamageEvent.DamageCause.ENTITY_ATTACK, amount);
        } else {
            EntityDamageEvent.DamageCause cause;
            try {
                cause = by == null ? EntityDamageEvent.DamageCause.CUSTOM
                        : EntityDamageEvent.DamageCause.valueOf(by.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ex) {
                throw new StepException("no player or damage cause " + by);
            }
            e = new EntityDamageEvent(victim, cause, amount);
        }
        server.getPluginManager().callEvent(e);
        if (e.isCancelled() || victim.isDead()) {
            return;
        }
        // Health drops by the event's final damage, floored at 0; e.g. 20 health and 25 damage
        // gives 0, and the death is credited to the attacker, or to no one for a damage cause.
        double health = Math.max(0, victim.getHealth() - e.getFinalDamage());
        victim.setHealthRaw(health);
        if (health <= 0) {
            server.die(victim, attacker);
        }
    }

    private static void effect(StandinServer server, String[] t) {
        StandinPlayer p = need(server, arg(t, 1));
        if (arg(t, 2).equalsIgnoreCase("remove")) {
            PotionEffectType type = type(arg(t, 3));
            p.removePotionEffect(type, EntityPotionEffectEvent.Cause.COMMAND, EntityPotionEffectEvent.Action.REMOVED);
            return;
        }
        PotionEffectType type = type(t[2]);
        int amplifier = num(arg(t, 3));
        int seconds = num(arg(t, 4));
        // Seconds become ticks at 20 per second, so 5 gives 100, and a negative count gives an
        // infinite effect.
        p.addPotionEffect(new PotionEffect(type, seconds < 0 ? PotionEffect.INFINITE_DURATION : seconds * 20,
                amplifier), EntityPotionEffectEvent.Cause.COMMAND);
    }

    private static PotionEffectType type(String name) {
        PotionEffectType type = PotionEffectType.getByName(name);
        if (type == null) {
            throw new StepException("unknown effect " + name);
        }
        return type;
    }

    private static void use(StandinServer server, StandinPlayer p, String hand, boolean block) {
        boolean left = hand.equalsIgnoreCase("left");
        Action action = left ? (block ? Action.LEFT_CLICK_BLOCK : Action.LEFT_CLICK_AIR)
                : (block ? Action.RIGHT_CLICK_BLOCK : Action.RIGHT_CLICK_AIR);
        ItemStack held = p.getInventory().getItemInMainHand();
        // A block click always targets stone one step along +x, hit on its top face.
        StandinBlock clicked = block ? new StandinBlock(Material.STONE, p.getLocation().add(1, 0, 0)) : null;
        PlayerInteractEvent e = new PlayerInteractEvent(p, action, held.isEmpty() ? null : held, clicked,
                block ? org.bukkit.block.BlockFace.UP : null, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(e);
    }

    private static void state(StandinPlayer p) {
        List<String> effects = new ArrayList<>();
        for (PotionEffect e : p.getActivePotionEffects()) {
            effects.add(e.getType().getName() + ":" + e.getAmplifier() + ":" + (e.isInfinite() ? "inf"
                    : String.valueOf(e.getDuration())));
        }
        String textures = p.profile().textures();
        p.out("state", "name=" + p.getName() + " display=" + p.getDisplayName() + " list=" + p.getPlayerListName()
                + " profile=" + p.profile().getName() + " textures=" + (textures == null ? "none" : textures)
                + " health=" + p.getHealth() + " level=" + p.getLevel() + " effects=" + effects);
    }
}
