/*
 * Keeps one boss bar for each player whose disguise session is ACTIVE, showing the disguised name,
 * stability and heat. Each run walks the online players, creating or refreshing bars for active
 * sessions and removing bars for everyone else. activeBars is the state shared by run, removeBar
 * and shutdown, and shutdown hides every bar and empties the map.
 */
package com.pelravo.identitymimic.stability;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.disguise.DisguiseSession;
import com.pelravo.identitymimic.disguise.DisguiseState;
import com.pelravo.identitymimic.util.TextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;

public class SoulBarTask implements Runnable {

    private final IdentityMimic plugin;
    /**
     * Bars created by updateBar, keyed by player UUID, and reused on later runs so each player
     * keeps a single bar.
     */
    private final Map<UUID, BossBar> activeBars = new HashMap<>();

    public SoulBarTask(IdentityMimic plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            UUID uuid = player.getUniqueId();
            
            Optional<DisguiseSession> sessionOpt = plugin.getDisguiseManager().getSession(uuid);
            // A missing session or any state other than ACTIVE removes the bar, so it stops
            // showing once the disguise is no longer active.
            if (sessionOpt.isEmpty() || sessionOpt.get().getState() != DisguiseState.ACTIVE) {
                removeBar(uuid);
                continue;
            }

            updateBar(player, sessionOpt.get());
        }

        // Clean up disconnected players
        activeBars.keySet().removeIf(uuid -> Bukkit.getPlayer(uuid) == null);
    }

    private void updateBar(Player player, DisguiseSession session) {
        // Created once per player; a failing addPlayer is swallowed, so the bar is still stored
        // and later updates still run.
        BossBar bar = activeBars.computeIfAbsent(player.getUniqueId(), k -> {
            BossBar b = Bukkit.createBossBar("", BarColor.GREEN, BarStyle.SEGMENTED_10, new BarFlag[0]);
            try {
                b.addPlayer(player);
            } catch (Throwable e) {
                // Ignored: the bar is still tracked even if the player could not be added
            }
            return b;
        });

        double stability = session.getCurrentStability();

        // Stability is a fraction shown as a percent, e.g. 0.734 gives 73%; the heat part appears
        // only above 5 and prints heat's raw value.
        String title = TextUtils.color("&d&lIDENTITY: &f" + session.getDisguisedName() + " &8| &bStability: &f" + String.format("%.0f%%", stability * 100) + 
                (session.getHeat() > 5 ? " &8| &cHeat: &f" + String.format("%.0f%%", session.getHeat()) : ""));
        
        bar.setTitle(title);
        // Clamped because Bukkit rejects progress outside 0.0 to 1.0; e.g. 1.2 becomes 1.0.
        bar.setProgress(Math.max(0.0, Math.min(1.0, stability)));

        // Dynamic Color 
        if (stability > 0.6) {
            // Above 0.6 is green, above 0.3 yellow, otherwise red; e.g. 0.45 is yellow.
            bar.setColor(BarColor.GREEN);
        } else if (stability > 0.3) {
            bar.setColor(BarColor.YELLOW);
        } else {
            bar.setColor(BarColor.RED);
        }

        // Finer segments when heat is high
        if (session.getHeat() > 50.0) {
            bar.setStyle(BarStyle.SEGMENTED_20);
        } else {
            bar.setStyle(BarStyle.SEGMENTED_10);
        }

        // Flashing purple when heat is very high
        if (session.getHeat() > 80.0 && System.currentTimeMillis() % 1000 < 500) {
            // Set after the stability color so it overrides it, but only during the first 500 ms
            // of a wall-clock second.
            bar.setColor(BarColor.PURPLE); // extreme danger
        }
    }

    public void removeBar(UUID uuid) {
        BossBar bar = activeBars.remove(uuid);
        if (bar != null) {
            // Detaches all viewers once the bar has been taken out of the map.
            bar.removeAll();
        }
    }
    
    public void shutdown() {
        activeBars.values().forEach(BossBar::removeAll);
        activeBars.clear();
    }
}
