/*
 * Lets a disguised player post a chat line under another name, or a colored line broadcast to
 * everyone, and charges each use against the sender's disguise session. initialize must run first
 * so the config values replace the field defaults. Both send methods check the disguise and a
 * per-player cooldown, apply costs and record an expiry time. The player-chat path then broadcasts
 * after a delay on the scheduler, and may send a corrupted copy back to an online player whose
 * name matches the fake name.
 */
package com.pelravo.identitymimic.chaos;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.disguise.DisguiseSession;
import com.pelravo.identitymimic.util.TextUtils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public class FakeChatManager {

    private final IdentityMimic plugin;
    /**
     * Maps a sender UUID to the epoch millisecond when their cooldown ends; both message kinds
     * share it, and isOnCooldown removes an entry only once it has expired.
     */
    private final Map<UUID, Long> fakeChatCooldowns = new ConcurrentHashMap<>();

    private long fakeChatCooldownMs = 10000L;
    private double fakeChatStabilityCost = 0.05;
    private double fakeChatHeatCost = 15.0;

    public FakeChatManager(IdentityMimic plugin) {
        this.plugin = plugin;
    }

    public void initialize() {
        loadConfig();
    }

    private void loadConfig() {
        FileConfiguration config = plugin.getConfigManager().getMainConfig();
        // The config value is in seconds, so the default 10 becomes 10000 ms.
        this.fakeChatCooldownMs = config.getLong("chaos.fake-chat.cooldown-seconds", 10) * 1000L;
        this.fakeChatStabilityCost = config.getDouble("chaos.fake-chat.stability-cost", 0.05);
        this.fakeChatHeatCost = config.getDouble("chaos.fake-chat.heat-cost", 15.0);
    }

    /**
     * Sends a fake chat message appearing to come from another player.
     * Uses delayed broadcast to feel natural (simulates typing delay).
     */
    public boolean sendFakePlayerChat(Player sender, String asName, String message) {
        UUID senderUUID = sender.getUniqueId();

        if (plugin.getDisguiseManager() == null || !plugin.getDisguiseManager().isDisguised(senderUUID)) {
            sender.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() + "&cYou must be disguised to use fake chat!"));
            return false;
        }

        if (isOnCooldown(senderUUID)) {
            sender.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() + 
                    "&cFake chat on cooldown! &7(" + getCooldownRemainingSeconds(senderUUID) + "s)"));
            return false;
        }

        // Sanitize display name
        String cleanName = sanitizeName(asName);

        // Apply costs
        applyCosts(senderUUID, 1.0);

        // Set cooldown
        fakeChatCooldowns.put(senderUUID, System.currentTimeMillis() + fakeChatCooldownMs);

        // Simulate typing delay (10 ticks base, plus 1.5 ticks per character, plus up to 20 random ticks)
        int typingDelayTicks = 10 + (int)(message.length() * 1.5) + (int)(Math.random() * 20);

        // Example: a 20-character message gives 10 + 30 + 0..19 = 40 to 59 ticks, shown as 2.0s to
        // 2.95s.
        sender.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() + 
                "&e[&oTyping fake message... " + (typingDelayTicks / 20.0) + "s&e]"));

        // Delayed broadcast using FoliaLib compatible scheduler
        plugin.getCoreManager().getFoliaLib().getImpl().runLater(() -> {
            // Costs and the cooldown were charged before scheduling, so if the sender logs off or
            // loses the disguise during the delay, those charges stay and nothing is broadcast.
            if (!sender.isOnline() || plugin.getDisguiseManager() == null || !plugin.getDisguiseManager().isDisguised(senderUUID)) return;

            // Occasionally lowercase the whole message (15% chance)
            String finalMessage = message;
            if (Math.random() < 0.15) {
                finalMessage = finalMessage.toLowerCase();
            }

            // Broadcast with exact format
            String fakeFormat = "§r<" + cleanName + "> " + finalMessage;
            
            // The line is sent directly to every online player, so it always shows in the fixed
            // <name> message layout.
            for (Player viewer : Bukkit.getOnlinePlayers()) {
                viewer.sendMessage(fakeFormat);
            }

            // Schedule ghosting echo for the victim
            Player victim = Bukkit.getPlayerExact(cleanName);
            // getPlayerExact looks up the cleaned name, so the echo can only happen when the fake
            // name is exactly an online player's name.
            if (victim != null && victim.isOnline()) {
                sendGhostlyEcho(victim, finalMessage);
            }

            // Log
            plugin.getLogger().info("[FAKE-CHAT] " + sender.getName() + " sent fake chat as '" + cleanName + "': " + finalMessage);

            // Visual/audio feedback to sender
            sender.playSound(sender.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 0.5f, 2.0f);
            sender.sendMessage(TextUtils.color("&8&o[Sent as " + cleanName + "]"));

        }, typingDelayTicks);

        return true;
    }

    /**
     * Sends a weird, ghostly echo of the original chat message back to the victim.
     */
    private void sendGhostlyEcho(Player player, String original) {
        // Math.random() returns a value in [0,1), so the method continues only when it draws 0.4
        // or less, about 40% of calls.
        if (Math.random() > 0.4) return; // Only happens 40% of the time

        // The echo arrives 15 to 54 ticks after the broadcast.
        plugin.getCoreManager().getFoliaLib().getImpl().runLater(() -> {
            if (!player.isOnline()) return;

            // Subtly alter the text (e.g., replace letters with symbols)
            String corrupted = original.replace("a", "@").replace("e", "3").replace("o", "0").replace("i", "1").replace("s", "§k#§r");
            
            // Example: "yes sir" becomes "y3§k#§r §k#§r1r". Only lowercase letters are swapped,
            // and "s" is replaced last because its replacement contains none of the other target
            // letters.
            player.sendMessage("§8§o<" + player.getName() + "> " + corrupted);
            player.playSound(player.getLocation(), Sound.BLOCK_CONDUIT_DEACTIVATE, 0.4f, 0.5f);
        }, 15 + (int)(Math.random() * 40));
    }

    /**
     * Sends a fake server/broadcast message to everyone.
     */
    public boolean sendFakeServerMessage(Player sender, String message) {
        UUID senderUUID = sender.getUniqueId();

        if (plugin.getDisguiseManager() == null || !plugin.getDisguiseManager().isDisguised(senderUUID)) {
            sender.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() + "&cYou must be disguised to send fake server messages!"));
            return false;
        }

        if (isOnCooldown(senderUUID)) {
            sender.sendMessage(TextUtils.color(plugin.getConfigManager().getPrefix() + 
                    "&cFake chat on cooldown! &7(" + getCooldownRemainingSeconds(senderUUID) + "s)"));
            return false;
        }

        // Apply higher cost for server-level messages
        applyCosts(senderUUID, 2.0);
        // Server messages double both the costs and the cooldown. With the defaults this is 0.10
        // stability, 30 heat and 20000 ms.
        fakeChatCooldowns.put(senderUUID, System.currentTimeMillis() + (fakeChatCooldownMs * 2));

        // Broadcast immediately
        String serverMsg = TextUtils.color(message);
        // The message text goes through color codes only and has no name prefix, so it reads like
        // a server broadcast.
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            viewer.sendMessage(serverMsg);
        }

        plugin.getLogger().info("[FAKE-SERVER] " + sender.getName() + " sent fake server msg: " + message);

        sender.playSound(sender.getLocation(), Sound.BLOCK_NOTE_BLOCK_BELL, 0.5f, 1.5f);
        sender.sendMessage(TextUtils.color("&8&o[Fake server message sent]"));
        return true;
    }

    private void applyCosts(UUID senderUUID, double multiplier) {
        // Both callers have already confirmed the disguise manager exists. If the sender has no
        // session, nothing is charged.
        DisguiseSession session = plugin.getDisguiseManager().getSession(senderUUID).orElse(null);
        if (session != null) {
            double newStability = session.getCurrentStability() - (fakeChatStabilityCost * multiplier);
            // Stability is routed through onStabilityChanged, while heat is added directly on the
            // session.
            plugin.getDisguiseManager().onStabilityChanged(senderUUID, newStability);
            session.addHeat(fakeChatHeatCost * multiplier);
        }
    }

    private String sanitizeName(String name) {
        // The (?i) flag covers the whole pattern. For example, "[Mod] Steve" loses its tag and is
        // trimmed to "Steve", while a name made only of tags falls back to "????".
        String clean = name.replaceAll("(?i)\\[ADMIN]|\\[MOD]|\\[OWNER]|\\[STAFF]|\\[CONSOLE]|\\[SERVER]", "").trim();
        return clean.isEmpty() ? "????" : clean;
    }

    public boolean isOnCooldown(UUID playerUUID) {
        Long expires = fakeChatCooldowns.get(playerUUID);
        if (expires == null) return false;
        // Reaching the expiry time counts as off cooldown, and the stale entry is removed here.
        if (System.currentTimeMillis() >= expires) {
            fakeChatCooldowns.remove(playerUUID);
            return false;
        }
        return true;
    }

    public int getCooldownRemainingSeconds(UUID playerUUID) {
        Long expires = fakeChatCooldowns.get(playerUUID);
        if (expires == null) return 0;
        long remaining = expires - System.currentTimeMillis();
        // Partial seconds round up, so 2300 ms left reports 3. Unlike isOnCooldown, this method
        // never removes an expired entry.
        return remaining > 0 ? (int) Math.ceil(remaining / 1000.0) : 0;
    }
}
