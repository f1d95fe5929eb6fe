package com.pelravo.identitymimic.listeners;

import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.disguise.DisguiseManager;
import com.pelravo.identitymimic.disguise.DisguiseSession;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

/**
 * Names a disguised killer by its alias in the death message: "Alice was slain by Bob", Bob
 * disguised as Steve, reads "Alice was slain by Steve". DisguiseEventListener.onPlayerDeath does
 * the same for a disguised victim.
 */
public class KillMessageListener implements Listener {

    private final IdentityMimic plugin;

    public KillMessageListener(IdentityMimic plugin) {
        this.plugin = plugin;
    }

    /**
     * Works on the message as it stands, so it does not matter whether the victim's alias was put
     * in before or after. Vanilla death messages start with the victim, so a match at the very
     * start is the victim's slot (its alias may equal the killer's real name) and is left alone;
     * only whole-name matches after it are replaced.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player killer = event.getEntity().getKiller();
        if (killer == null) return;

        DisguiseManager dm = plugin.getCoreManager().getDisguiseManager();
        if (dm == null || !dm.isDisguised(killer.getUniqueId())) return;

        DisguiseSession session = dm.getSession(killer.getUniqueId()).orElse(null);
        String message = event.getDeathMessage();
        if (session == null || session.getDisguisedName() == null || message == null) return;
        String alias = session.getDisguisedName();
        // The real name as the session kept it: once the disguise has set the player's profile,
        // getName() already answers the alias, and the message then names the alias already.
        String realName = session.getOriginalPlayerName() != null ? session.getOriginalPlayerName() : killer.getName();

        // Player names are letters, digits and underscores: a match must not touch those on
        // either side, so "Bob" does not match inside "Bobby".
        Pattern name = Pattern.compile("(?<![A-Za-z0-9_])" + Pattern.quote(realName) + "(?![A-Za-z0-9_])");
        Matcher matcher = name.matcher(message);
        StringBuilder renamed = new StringBuilder();
        boolean changed = false;
        while (matcher.find()) {
            if (matcher.start() == 0) continue;
            matcher.appendReplacement(renamed, Matcher.quoteReplacement(alias));
            changed = true;
        }
        if (!changed) return;
        matcher.appendTail(renamed);
        event.setDeathMessage(renamed.toString());
    }
}
