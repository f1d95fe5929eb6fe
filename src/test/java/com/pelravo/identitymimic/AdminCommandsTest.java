/*
 * Drives the /identity admin sub-commands end to end through StandinRun, which takes scripted
 * steps (joins, permissions, ticks, waits, console commands and "Name: /command" lines from
 * players) and checks the chat, log, action-bar and state lines they produce. Each test starts its
 * own run in a fresh temporary folder and closes it with try-with-resources, so no vault, disguise
 * or config change carries into another test. Beyond the printed lines, tests read the plug-in's
 * vault, disguise and identity managers directly to confirm what was stored. Expected lines show
 * the text with its colour codes removed.
 */
package com.pelravo.identitymimic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.pelravo.identitymimic.identity.Identity;
import com.pelravo.identitymimic.identity.IdentitySkin;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The admin sub-commands of /identity (debug read-outs, give, reset, reload and chaos events), from
 * permitted players and from the console.
 */
class AdminCommandsTest {

    /**
     * Built the way an offline-mode server derives a player's UUID, so vault lookups by ALICE find
     * the Alice who joined by name.
     */
    private static final UUID ALICE = offlineUuid("Alice");

    @TempDir
    Path dir;

    /**
     * A name-based UUID of "OfflinePlayer:" plus the name; the same name always gives the same
     * UUID, so tests can predict stored UUIDs without a lookup.
     */
    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Alice owns a RARE identity of Bob and wears it (channelling done). */
    private static void disguiseAliceAsBob(StandinRun run) {
        // The 60 ticks let the channelling finish; tests built on this rely on Alice being
        // disguised, owning one RARE Bob identity, and Bob being online as a second viewer.
        run.expect(new String[] {"join Alice", "join Bob", "identity give Alice Bob RARE",
                "Alice: /identity equip Bob", "tick 60"}, "[chat Alice] [✦ IdentityMimic] You are now disguised as Bob!");
    }

    /** Gives a player joining under the name its textures first, as an online-mode login does. */
    public static final class SkinAtLogin implements Listener {
        /**
         * Only a player with exactly this name, compared case-sensitively, gets the textures;
         * everyone else joins unchanged.
         */
        private final String name;
        private final String textures;

        SkinAtLogin(String name, String textures) {
            this.name = name;
            this.textures = textures;
        }

        /**
         * LOWEST handlers are called first in Bukkit, so handlers of any higher priority already
         * see the textures on the profile.
         */
        @EventHandler(priority = EventPriority.LOWEST)
        public void onJoin(PlayerJoinEvent event) {
            if (event.getPlayer().getName().equals(name)) {
                PlayerProfile profile = event.getPlayer().getPlayerProfile();
                // The signature "sig" is a fixed value; the tests compare only the texture value.
                profile.setProperty(new ProfileProperty("textures", textures, "sig"));
                event.getPlayer().setPlayerProfile(profile);
            }
        }
    }

    @Test
    void debugReadsOutForPermittedPlayersOpsAndTheConsole() throws Exception {
        // Each read-out comes from a different kind of sender: Carol through the permission node,
        // Dave as op, and the console; Dave's setheat of 12.5 is then read back from the console,
        // so heat set by one sender is seen by another.
        try (StandinRun run = StandinRun.start(dir)) {
            disguiseAliceAsBob(run);
            run.expect(new String[] {"join Carol", "perm Carol identitymimic.admin true", "join Dave op",
                    "identity debug list Alice", "Carol: /identity debug getdisguise Alice",
                    "Dave: /identity debug setheat Alice 12.5", "identity debug getheat Alice",
                    "Carol: /identity debug list Alice", "identity debug getdisguise Alice"},
                    "[log INFO] [IDENTITY] Bob", "[chat Carol] [DISGUISED_AS] Bob", "[chat Dave] 12.5",
                    "[log INFO] 12.5", "[chat Carol] [IDENTITY] Bob", "[log INFO] [DISGUISED_AS] Bob");
        }
    }

    @Test
    void debugRefusesOthersAbsentTargetsAndBadHeat() throws Exception {
        try (StandinRun run = StandinRun.start(dir)) {
            // Alice is not disguised here, so getdisguise answers "Not disguised"; getheat without
            // a player gets the usage line, and "poke" is no known action.
            List<String> lines = run.expect(new String[] {"join Alice", "join Bob", "Bob: /identity debug list Alice",
                    "identity debug list Zed", "identity debug getheat", "identity debug setheat Alice 5",
                    "identity debug setheat Alice lots", "identity debug getdisguise Alice", "identity debug poke Alice"},
                    "[chat Bob] [✦ IdentityMimic] You don't have permission to use this command!",
                    "[log INFO] [✦ IdentityMimic] Player 'Zed' is not online!",
                    "[log INFO] [✦ IdentityMimic] Usage: /identity debug <list|getdisguise|getheat|setheat> <player>",
                    "[log INFO] Not disguised", "[log INFO] [✦ IdentityMimic] Unknown admin action: poke");
            // These two replies carry no prefix and are checked only for presence; on failure the
            // assertion message lists every captured line.
            assertTrue(lines.contains("[log INFO] Player is not disguised!"), String.join("\n", lines));
            assertTrue(lines.contains("[log INFO] Invalid heat amount!"), String.join("\n", lines));
        }
    }

    @Test
    void giveStoresTheSourcesSkinFromThePlayerTheMojangApiOrTheDefault() throws Exception {
        try (StandinRun run = StandinRun.start(dir)) {
            // Registered before Bob joins, so his profile holds "bob-textures" when give reads the
            // skin from the online player.
            run.server().getPluginManager().registerEvents(new SkinAtLogin("Bob", "bob-textures"), run.plugin());
            // Without a tier the give defaults to COMMON. Notch and Nobodyxyz are not online, so
            // their skins go through the Mojang lookup; "wait 2000" gives that lookup time and one
            // tick then passes before the notice to Alice is expected.
            run.expect(new String[] {"join Alice", "join Bob", "join Dave op", "identity give Alice Bob RARE",
                    "Dave: /identity give Alice Notch", "identity give Alice Nobodyxyz", "wait 2000", "tick 1"},
                    "[log INFO] [✦ IdentityMimic] Given RARE identity of Bob to Alice",
                    "[chat Dave] [✦ IdentityMimic] Given COMMON identity of Notch to Alice (skin resolved via Mojang)",
                    "[log INFO] [✦ IdentityMimic] Given COMMON identity of Nobodyxyz to Alice (skin resolved via Mojang)",
                    "[chat Alice] [✦ IdentityMimic] You have received a new soul: Notch!");

            var vault = run.plugin().getVaultManager().getVault(ALICE);
            Identity bob = vault.getIdentityByName("Bob").orElseThrow();
            // Bob's UUID comes from the joined player, which here is the offline one.
            assertEquals(offlineUuid("Bob"), bob.getOriginalPlayerUUID());
            assertEquals("bob-textures", bob.getSkin().getSkinValue());

            Map<?, ?> notchData = mojangPlayer("Notch");
            Identity notch = vault.getIdentityByName("Notch").orElseThrow();
            // Notch's identity keeps the UUID the lookup returned, unlike Bob's and Nobodyxyz's.
            assertEquals(UUID.fromString("069a79f4-44e9-4726-a5be-fca90e38aaf5"), notch.getOriginalPlayerUUID());
            assertEquals(notchData.get("textures"), notch.getSkin().getSkinValue());
            assertEquals(notchData.get("signature"), notch.getSkin().getSkinSignature());

            // A name the lookup cannot resolve still yields an identity, with the offline UUID and
            // the default skin.
            Identity nobody = vault.getIdentityByName("Nobodyxyz").orElseThrow();
            assertEquals(offlineUuid("Nobodyxyz"), nobody.getOriginalPlayerUUID());
            assertEquals(IdentitySkin.defaultSkin().getSkinValue(), nobody.getSkin().getSkinValue());
        }
    }

    /**
     * Takes the first map under "players" in the test resource mojang-players.yml whose "name"
     * equals the given name; orElseThrow fails the test when there is none.
     */
    private static Map<?, ?> mojangPlayer(String name) throws Exception {
        try (Reader in = new InputStreamReader(
                AdminCommandsTest.class.getClassLoader().getResourceAsStream("mojang-players.yml"),
                StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(in).getMapList("players").stream()
                    .filter(p -> name.equals(p.get("name"))).findFirst().orElseThrow();
        }
    }

    @Test
    void giveRefusesBadTierAbsentReceiverAndFullVault() throws Exception {
        try (StandinRun run = StandinRun.start(dir)) {
            // "identity give Alice" lacks the source, "MYTHIC" is no tier and Zed is offline; Bob
            // is then given four times without a tier, and the vault refuses once it is full.
            run.expect(new String[] {"join Alice", "join Bob", "identity give Alice",
                    "identity give Alice Bob MYTHIC", "identity give Zed Bob",
                    "identity give Alice Bob", "identity give Alice Bob", "identity give Alice Bob",
                    "identity give Alice Bob"},
                    "[log INFO] [✦ IdentityMimic] Usage: /identity give <receiver> <source> [tier]",
                    "[log INFO] [✦ IdentityMimic] Invalid tier! Valid tiers: COMMON, RARE, ANCIENT, CELESTIAL",
                    "[log INFO] [✦ IdentityMimic] Receiver 'Zed' is not online!",
                    "[log INFO] [✦ IdentityMimic] Alice's vault is full!");
            // Used slots stay at 3 after the refused give, so a refusal stores nothing.
            assertEquals(3, run.plugin().getVaultManager().getVault(ALICE).getUsedSlots());
        }
    }

    @Test
    void resetEmptiesTheVaultAndBreaksTheDisguise() throws Exception {
        try (StandinRun run = StandinRun.start(dir)) {
            disguiseAliceAsBob(run);
            // After the reset every name the state line reports reads Alice again, so the disguise
            // is undone on the player and not only in the manager.
            run.expect(new String[] {"identity reset Alice", "state Alice"},
                    "[log INFO] [✦ IdentityMimic] Active disguise broken for Alice",
                    "[log INFO] [✦ IdentityMimic] Reset identity data for Alice",
                    "[chat Alice] [✦ IdentityMimic] Your IdentityMimic data has been reset by an admin!",
                    "[state Alice] name=Alice display=Alice list=Alice profile=Alice");
            assertFalse(run.plugin().getCoreManager().getDisguiseManager().isDisguised(ALICE));
            assertTrue(run.plugin().getVaultManager().getVault(ALICE).getIdentities().isEmpty());
            // Reset takes only an online player; Zed gets the not-online reply.
            run.expect(new String[] {"identity reset Zed"}, "[log INFO] [✦ IdentityMimic] Player 'Zed' is not online!");
        }
    }

    @Test
    void reloadReadsTheChangedConfigurationAndDefinitions() throws Exception {
        try (StandinRun run = StandinRun.start(dir)) {
            Path config = run.dataFolder().resolve("config.yml");
            // The replace only hits the default prefix line as written; if config.yml words it
            // differently, the file stays unchanged and the "[Reloaded]" lines are not found.
            Files.writeString(config, Files.readString(config)
                    .replace("prefix: \"&8[&d✦ IdentityMimic&8] &r\"", "prefix: \"&7[Reloaded] \""));
            // Overwrites identities.yml with a single definition, so the loaded count of 1 and the
            // "notch" lookup prove the file was read again.
            Files.writeString(run.dataFolder().resolve("identities.yml"),
                    "identities:\n  notch:\n    display_name: \"&6Notch\"\n    duration: 3600\n");
            run.expect(new String[] {"identity reload"},
                    "[log INFO] [IdentityMimic] Successfully loaded 1 identity definitions.",
                    "[log INFO] [Reloaded] ✓ Reload complete!");
            assertTrue(run.plugin().getIdentityManager().getDefinition("notch").isPresent());
            // A player's reload gets a different confirmation from the console's, still under the
            // reloaded prefix.
            run.expect(new String[] {"join Dave op", "Dave: /identity reload"},
                    "[chat Dave] [Reloaded] SYSTEM READY Configurations synchronized successfully.");
        }
    }

    @Test
    void eventTriggersEachChaosEvent() throws Exception {
        try (StandinRun run = StandinRun.start(dir)) {
            disguiseAliceAsBob(run);
            // identity_storm shows an action bar to the disguised Alice and a chat line to Bob,
            // and Alice's heat then reads 30.0.
            run.expect(new String[] {"identity event trigger identity_storm", "identity debug getheat Alice"},
                    "[actionbar Alice] ⚡ IDENTITY STORM ⚡ Reality is fragmenting!",
                    "[chat Bob] ⚡ A wave of chaos ripples through reality...",
                    "[log INFO] [✦ IdentityMimic] Successfully triggered identity_storm event.", "[log INFO] 30.0");
            // The other three events are checked only for their confirmation line.
            for (String event : List.of("chat_distortion", "mass_flicker", "phantom_whispers")) {
                run.expect(new String[] {"identity event trigger " + event},
                        "[log INFO] [✦ IdentityMimic] Successfully triggered " + event + " event.");
            }
            // Dave, an op, gets the unknown-event reply with the list of events; "fire" is no
            // sub-action, so the console gets the usage line.
            run.expect(new String[] {"join Dave op", "Dave: /identity event trigger bogus", "identity event fire x"},
                    "[chat Dave] [✦ IdentityMimic] Unknown chaos event: bogus",
                    "[chat Dave] Available events: identity_storm, chat_distortion, mass_flicker, phantom_whispers",
                    "[log INFO] [✦ IdentityMimic] Usage: /identity event trigger <event>");
        }
    }
}
