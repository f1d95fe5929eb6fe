/*
 * Replaces how disguised players' nametags look to other players by using scoreboard team packets
 * that exist only on the client. The ProtocolLib listener from register() cancels outgoing team
 * packets that list a disguised player, unless they go to that player or belong to a team named
 * with TEAM_PREFIX. sendSpoofedNametag creates a per-identity team on one viewer's client, and
 * sendGlitchNametag briefly updates that team's display name and restores it a few ticks later.
 * createdTeams links creation to the later REMOVE packets from sendOriginalNametag,
 * removeDisguiseTeam and cleanupAllTeams. Team parameters are built through reflection on server
 * classes, and failures are swallowed or logged only in debug mode.
 */
package com.pelravo.identitymimic.packet.handlers;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.events.PacketEvent;
import com.pelravo.identitymimic.IdentityMimic;
import com.pelravo.identitymimic.disguise.DisguiseManager;
import com.pelravo.identitymimic.disguise.DisguiseSession;
import com.pelravo.identitymimic.identity.Identity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * Gestion des nametags au niveau paquet.
 * Utilise des équipes scoreboard par joueur pour changer le nom affiché.
 */
public class NametagPacketHandler {

    private final IdentityMimic plugin;
    private final DisguiseManager disguiseManager;
    private final ProtocolManager protocolManager;

    // Track which disguise team names we've created
    private final Set<String> createdTeams = ConcurrentHashMap.newKeySet();

    /**
     * handleTeamPacket lets any team whose name starts with this prefix through, so the handler's
     * own packets are never cancelled. The prefix's 5 characters also count toward the
     * 16-character team-name limit used by truncateForTeam.
     */
    private static final String TEAM_PREFIX = "im_d_";

    /**
     * Stays null until register() runs and is set back to null by unregister(), so calling
     * unregister() twice removes the listener only once.
     */
    private PacketAdapter teamListener;

    public NametagPacketHandler(IdentityMimic plugin, DisguiseManager disguiseManager) {
        this.plugin = plugin;
        this.disguiseManager = disguiseManager;
        this.protocolManager = ProtocolLibrary.getProtocolManager();
    }

    /**
     * Enregistre le listener de paquets pour SCOREBOARD_TEAM.
     */
    public void register() {
        // HIGH priority with a cancelled-event check in handleTeamPacket: if an earlier listener
        // has already cancelled the packet, it is left alone.
        teamListener = new PacketAdapter(plugin, ListenerPriority.HIGH,
                PacketType.Play.Server.SCOREBOARD_TEAM) {
            @Override
            public void onPacketSending(PacketEvent event) {
                handleTeamPacket(event);
            }
        };

        protocolManager.addPacketListener(teamListener);

        if (plugin.getConfigManager().isDebugMode()) {
            plugin.getLogger().info("[PACKET] NametagPacketHandler registered");
        }
    }

    /**
     * Supprime le listener de paquets et nettoie les équipes créées.
     */
    public void unregister() {
        if (teamListener != null) {
            protocolManager.removePacketListener(teamListener);
            teamListener = null;
        }

        // Runs even if register() was never called, sending REMOVE packets to every online player
        // for each team name still recorded.
        cleanupAllTeams();
    }

    /**
     * Annule les paquets d'équipe qui contiennent un joueur disguisé,
     * sauf pour le joueur disguisé lui-même et pour nos propres équipes.
     */
    private void handleTeamPacket(PacketEvent event) {
        // Nothing is filtered while no disguise is active, which skips the reflective member
        // lookup for most packets.
        if (event.isCancelled()) return;
        if (!disguiseManager.hasActiveDisguises()) return;

        try {
            PacketContainer packet = event.getPacket();
            
            // On annule le paquet de team si il inclut un joueur disguisé
            String teamName = packet.getStrings().read(0);
            // String slot 0 of a team packet is the team name; the same slot is written by every
            // packet this class builds.
            if (teamName != null && teamName.startsWith(TEAM_PREFIX)) return;
            
            // getPlayersCollection can return null when no collection field is found or readable,
            // so the member check is skipped rather than failing.
            Optional<Collection<String>> entries = Optional.ofNullable(getPlayersCollection(packet));
            if (entries.isPresent()) {
                Player receiver = event.getPlayer();
                
                for (String memberName : entries.get()) {
                    // Members are looked up by exact online name; entries that match no online
                    // player, such as non-player entries, give null and are skipped.
                    Player member = Bukkit.getPlayerExact(memberName);
                    if (member != null && disguiseManager.isDisguised(member.getUniqueId())) {
                        // Le joueur disguisé reçoit toujours ses propres paquets d'équipe
                        if (!receiver.getUniqueId().equals(member.getUniqueId())) {
                            // One disguised member the receiver is not is enough to drop the whole
                            // packet for that receiver. If the receiver is the disguised member,
                            // the loop moves on to the other names.
                            event.setCancelled(true);
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Gestion silencieuse
        }
    }

    /**
     * Extrait la collection des Strings de joueurs du paquet de manière réflexive.
     */
    @SuppressWarnings("unchecked")
    private Collection<String> getPlayersCollection(PacketContainer packet) {
        // Returns the first declared field of the underlying packet object whose type is a
        // Collection, so it relies on the member list being the first such field in declaration
        // order.
        Object nmsPacket = packet.getHandle();
        if (plugin.getConfigManager().isDebugMode()) {
            plugin.getLogger().info("[DEBUG-TEAM] getPlayersCollection: packet class is " + nmsPacket.getClass().getName());
        }
        for (Field f : nmsPacket.getClass().getDeclaredFields()) {
            if (plugin.getConfigManager().isDebugMode()) {
                plugin.getLogger().info("[DEBUG-TEAM]   Field: " + f.getName() + " Type: " + f.getType().getName());
            }
            if (Collection.class.isAssignableFrom(f.getType())) {
                try {
                    f.setAccessible(true);
                    return (Collection<String>) f.get(nmsPacket);
                } catch (Exception ignored) {
                    // Passer au champ suivant
                }
            }
        }
        // Reached only when no Collection field could be read by reflection; readSafely gives null
        // instead of throwing when slot 0 does not exist.
        return packet.getSpecificModifier(Collection.class).readSafely(0);
    }

    /**
     * Définit la collection de joueurs dans un paquet de manière réflexive.
     */
    @SuppressWarnings("unchecked")
    private void setPlayersCollection(PacketContainer packet, Collection<String> players) {
        // Mirrors getPlayersCollection: it writes to the same first Collection-typed field, so a
        // list read and later written goes to the same slot.
        Object nmsPacket = packet.getHandle();
        if (plugin.getConfigManager().isDebugMode()) {
            plugin.getLogger().info("[DEBUG-TEAM] setPlayersCollection: packet class is " + nmsPacket.getClass().getName());
        }
        for (Field f : nmsPacket.getClass().getDeclaredFields()) {
            if (plugin.getConfigManager().isDebugMode()) {
                plugin.getLogger().info("[DEBUG-TEAM]   Field: " + f.getName() + " Type: " + f.getType().getName());
            }
            if (Collection.class.isAssignableFrom(f.getType())) {
                try {
                    f.setAccessible(true);
                    f.set(nmsPacket, players);
                    return;
                } catch (Exception ignored) {
                    // Passer au champ suivant
                }
            }
        }
        // Reached only when every Collection field rejected the write.
        packet.getSpecificModifier(Collection.class).write(0, players);
    }

    // ===== API Publique =====

    /**
     * Envoie un paquet d'équipe client pour remplacer temporairement le nametag d'un joueur.
     *
     * @param viewer        ce joueur voit le nametag modifié
     * @param disguisedPlayer le joueur disguisé sur qui on change le nametag
     * @param identity      le nom d'identité de remplacement
     */
    public void sendSpoofedNametag(Player viewer, Player disguisedPlayer, Identity identity) {
        try {
            // The team is named from the identity, truncated so the prefix plus name fits in 16
            // characters, while the untruncated name becomes the display name.
            String teamName = TEAM_PREFIX + truncateForTeam(identity.getOriginalPlayerName());
            String displayName = identity.getOriginalPlayerName();

            // 1. Créer l'équipe (mode CREATE)
            PacketContainer createTeam = protocolManager.createPacket(PacketType.Play.Server.SCOREBOARD_TEAM);
            createTeam.getStrings().write(0, teamName); // Team name

            // L'entier d'index 0 définit l'action ("Mode")
            createTeam.getIntegers().write(0, 0); // Action 0 CREATE
            // Initialise prefix/suffix proprement
            setTeamParameters(createTeam, displayName, "", "");

            // The member list holds the disguised player's real name, since team membership is
            // matched by name on the viewer's client.
            setPlayersCollection(createTeam, List.of(disguisedPlayer.getName()));

            protocolManager.sendServerPacket(viewer, createTeam);
            // The name is recorded only after the send returns without an exception, so later
            // REMOVE packets are sent only for teams that were actually created.
            createdTeams.add(teamName);

        } catch (Exception e) {
            if (plugin.getConfigManager().isDebugMode()) {
                plugin.getLogger().warning("[PACKET] Error sending spoofed nametag: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Envoie un paquet pour restaurer le nametag original.
     * Only the team of the given identity name is removed; other disguised players keep theirs.
     */
    public void sendOriginalNametag(Player viewer, Player realPlayer, String identityName) {
        try {
            // Supprimer l'équipe (mode REMOVE)
            String teamName = TEAM_PREFIX + truncateForTeam(identityName);
            // A REMOVE is sent only for a team this handler created. The name stays in
            // createdTeams, so removeDisguiseTeam or cleanupAllTeams can still target it later.
            if (createdTeams.contains(teamName)) {
                PacketContainer removeTeam = protocolManager.createPacket(PacketType.Play.Server.SCOREBOARD_TEAM);
                removeTeam.getStrings().write(0, teamName);

                removeTeam.getIntegers().write(0, 1); // Action 1 REMOVE

                protocolManager.sendServerPacket(viewer, removeTeam);
            }
        } catch (Exception e) {
            // Swallow
        }
    }

    /**
     * Supprime l'équipe personnalisée créée pour un nom spécifique.
     */
    public void removeDisguiseTeam(String identityName) {
        String teamName = TEAM_PREFIX + truncateForTeam(identityName);
        // Set.remove returns true only the first time, so a repeated call for the same identity
        // sends nothing.
        if (createdTeams.remove(teamName)) {
            // REMOVE goes to every online player, including those who never received the CREATE
            // for this team.
            for (Player player : Bukkit.getOnlinePlayers()) {
                try {
                    PacketContainer removeTeam = protocolManager.createPacket(PacketType.Play.Server.SCOREBOARD_TEAM);
                    removeTeam.getStrings().write(0, teamName);

                    removeTeam.getIntegers().write(0, 1); // Action 1 REMOVE
                    protocolManager.sendServerPacket(player, removeTeam);
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Applique un tag en mode glitch pour les niveaux d'instabilité dégradés/chaotiques.
     */
    public void sendGlitchNametag(Player viewer, Player disguisedPlayer, DisguiseSession session) {
        try {
            // The team name comes from the session's disguised name, truncated the same way as in
            // sendSpoofedNametag.
            String teamName = TEAM_PREFIX + truncateForTeam(session.getDisguisedName());

            // Flash de couleur aléatoire
            ChatColor[] glitchColors = {ChatColor.RED, ChatColor.DARK_RED, ChatColor.GRAY,
                    ChatColor.DARK_GRAY, ChatColor.YELLOW, ChatColor.DARK_PURPLE};
            // Math.random() is in [0, 1), so the product with 6 truncates to an index from 0 to 5
            // and never goes out of range.
            ChatColor glitchColor = glitchColors[(int) (Math.random() * glitchColors.length)];

            // Mettre à jour à nouveau l'équipe avec un préfixe de couleur glitch (mode UPDATE = 2)
            PacketContainer updateTeam = protocolManager.createPacket(PacketType.Play.Server.SCOREBOARD_TEAM);
            updateTeam.getStrings().write(0, teamName);
            // Mode 2 updates the existing team's parameters and leaves its members unchanged.
            updateTeam.getIntegers().write(0, 2); // Action 2 UPDATE
            
            String title = glitchColor.toString();
            switch (session.getStabilityTier()) {
                case DEGRADING:
                    title += session.getDisguisedName();
                    break;
                case UNSTABLE:
                    title += "" + ChatColor.STRIKETHROUGH + scramblePartial(session.getDisguisedName(), 0.3);
                    break;
                case CHAOS:
                    // For "Notch": "Not" is shown with the MAGIC format, then RESET clears it, and
                    // glitchColor is applied again to "ch". For names of three characters or
                    // fewer, the second substring is empty.
                    title += "" + ChatColor.MAGIC + session.getDisguisedName().substring(0, Math.min(3, session.getDisguisedName().length()))
                            + ChatColor.RESET + glitchColor + session.getDisguisedName().substring(Math.min(3, session.getDisguisedName().length()));
                    break;
                default:
                    title = session.getDisguisedName();
                    break;
            }

            setTeamParameters(updateTeam, title, "", "");
            protocolManager.sendServerPacket(viewer, updateTeam);

            // Restaurer le nom correct après un très court délai (5-14 ticks)
            long restoreDelay = 5 + (long)(Math.random() * 10);
            // The delay is 5 plus a truncated value in [0, 10), so 5 to 14 ticks. The task sends a
            // second UPDATE that puts back the plain disguised name.
            Bukkit.getScheduler().runTaskLater(plugin, () -> {
                try {
                    // The viewer may log out before the delay ends, and sending to an offline
                    // player is skipped.
                    if (!viewer.isOnline()) return;
                    PacketContainer restoreTeam = protocolManager.createPacket(PacketType.Play.Server.SCOREBOARD_TEAM);
                    restoreTeam.getStrings().write(0, teamName);
                    restoreTeam.getIntegers().write(0, 2);
                    setTeamParameters(restoreTeam, session.getDisguisedName(), "", "");

                    protocolManager.sendServerPacket(viewer, restoreTeam);
                } catch (Exception ignored) {}
            }, restoreDelay);

        } catch (Exception e) {
            // Swallow silencieusement
        }
    }

    /**
     * Définit le nom d'affichage, le préfixe et le suffixe d'un paquet d'équipe.
     * Utilise la réflexion pour injecter des objets NMS Component et Parameters.
     */
    private void setTeamParameters(PacketContainer packet, String displayName, String prefix, String suffix) {
        try {
            Object nmsPacket = packet.getHandle();
            // Any exception from createNmsParameters, such as a missing class or method, is caught
            // below, and the packet is sent without parameters.
            Optional<?> optParams = Optional.of(createNmsParameters(displayName, prefix, suffix));

            for (Field f : nmsPacket.getClass().getDeclaredFields()) {
                // The parameters go into the first declared field whose type is exactly Optional;
                // fields of other types are skipped.
                if (f.getType().equals(Optional.class)) {
                    f.setAccessible(true);
                    f.set(nmsPacket, optParams);
                    return;
                }
            }
        } catch (Exception e) {
            if (plugin.getConfigManager().isDebugMode()) {
                plugin.getLogger().warning("[PACKET] Failed to set team parameters: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    private Object createNmsParameters(String displayName, String prefix, String suffix) throws Exception {
        // These lookups use the server's internal class names; the throws clause passes any
        // failure up to setTeamParameters.
        Class<?> componentClass = Class.forName("net.minecraft.network.chat.Component");
        Method literalMethod = componentClass.getMethod("literal", String.class);

        Object displayNameComp = literalMethod.invoke(null, displayName);
        Object prefixComp = literalMethod.invoke(null, prefix);
        Object suffixComp = literalMethod.invoke(null, suffix);

        Class<?> scoreboardClass = Class.forName("net.minecraft.world.scores.Scoreboard");
        // A new empty Scoreboard and a PlayerTeam named "dummy_team" are created on each call only
        // to carry the three text components into the Parameters constructor; they are never
        // attached to the live server scoreboard.
        Object dummyScoreboard = scoreboardClass.getConstructor().newInstance();

        Class<?> playerTeamClass = Class.forName("net.minecraft.world.scores.PlayerTeam");
        Constructor<?> playerTeamConstructor = playerTeamClass.getConstructor(scoreboardClass, String.class);
        Object playerTeam = playerTeamConstructor.newInstance(dummyScoreboard, "dummy_team");

        Method setDisplayName = playerTeamClass.getMethod("setDisplayName", componentClass);
        Method setPlayerPrefix = playerTeamClass.getMethod("setPlayerPrefix", componentClass);
        Method setPlayerSuffix = playerTeamClass.getMethod("setPlayerSuffix", componentClass);

        setDisplayName.invoke(playerTeam, displayNameComp);
        setPlayerPrefix.invoke(playerTeam, prefixComp);
        setPlayerSuffix.invoke(playerTeam, suffixComp);

        // The Parameters object copies its values from the given team, so the team is set up fully
        // before this constructor runs.
        Class<?> paramsClass = Class.forName("net.minecraft.network.protocol.game.ClientboundSetPlayerTeamPacket$Parameters");
        Constructor<?> paramsConstructor = paramsClass.getConstructor(playerTeamClass);
        paramsConstructor.setAccessible(true);

        return paramsConstructor.newInstance(playerTeam);
    }

    // ===== Helpers =====

    private String scramblePartial(String input, double percentage) {
        char[] chars = input.toCharArray();
        Random random = new Random();
        String glitchChars = "§k▓░█▒╬╫╪";
        for (int i = 0; i < chars.length; i++) {
            // Each character is replaced on its own with probability percentage, so at 0.3 a
            // 10-character name gets about 3 replacements, and the length never changes.
            if (random.nextDouble() < percentage) {
                chars[i] = glitchChars.charAt(random.nextInt(glitchChars.length()));
            }
        }
        return new String(chars);
    }

    private String truncateForTeam(String name) {
        // The limit is 16 - 5 = 11 characters, so "AlexanderTheGreat" becomes "AlexanderTh" and
        // the team name "im_d_AlexanderTh".
        int maxLen = 16 - TEAM_PREFIX.length(); // Nom d'équipe complet limité à 16 caractères
        return name.length() > maxLen ? name.substring(0, maxLen) : name;
    }

    private void cleanupAllTeams() {
        // Each recorded team gets a REMOVE to each online player; one failed send is ignored and
        // does not stop the others.
        for (String teamName : createdTeams) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                try {
                    PacketContainer removeTeam = protocolManager.createPacket(PacketType.Play.Server.SCOREBOARD_TEAM);
                    removeTeam.getStrings().write(0, teamName);

                    removeTeam.getIntegers().write(0, 1); // Action 1 REMOVE
                    protocolManager.sendServerPacket(player, removeTeam);
                } catch (Exception ignored) {}
            }
        }
        // Cleared only after all removals have been attempted, so later calls to
        // sendOriginalNametag or removeDisguiseTeam send nothing for these names.
        createdTeams.clear();
    }
}
