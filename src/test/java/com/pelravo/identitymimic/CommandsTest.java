/*
 * Exercises the /identity player sub-commands by scripting joins, commands and ticks in a
 * StandinRun and matching the chat and log lines they produce, with a few direct checks on the
 * disguise manager and the vault. Most tests give Alice a RARE identity of Bob through the console
 * give command. disguiseAliceAsBob adds the equip and 60 ticks of channelling for tests that need
 * a worn identity. Operator-only paths are checked through Dave, who joins with op, and the
 * console path through script lines that have no player prefix.
 */
package com.pelravo.identitymimic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The player sub-commands of /identity (help, equip, discard, info, stats, realchat and energy), run
 * through the plug-in on the host.
 */
class CommandsTest {

    /**
     * A name-derived offline UUID, used to query the managers directly; the assertions rely on the
     * host giving Alice this same id.
     */
    private static final UUID ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));

    @TempDir
    Path dir;

    /** Alice owns a RARE identity of Bob and wears it (channelling done). */
    private static void disguiseAliceAsBob(StandinRun run) {
        // The 60 ticks cover the channel, and the expected chat line confirms it completed.
        run.expect(new String[] {"join Alice", "join Bob", "identity give Alice Bob RARE",
                "Alice: /identity equip Bob", "tick 60"}, "[chat Alice] [✦ IdentityMimic] You are now disguised as Bob!");
    }

    @Test
    void helpListsTheSubCommandsThePlayerMayUse() throws Exception {
        try (StandinRun run = StandinRun.start(dir)) {
            List<String> player = run.expect(new String[] {"join Alice", "Alice: /identity"},
                    "[chat Alice] /identity vault - Open your identity vault",
                    "[chat Alice] /identity realchat <message>", "[chat Alice] /identity help");
            // The non-op help must not list operator commands such as give, while Dave, joined as
            // op, sees them.
            assertTrue(StandinRun.grep(player, "/identity give").isEmpty());
            run.expect(new String[] {"join Dave op", "Dave: /identity help"},
                    "[chat Dave] /identity give <receiver> <source> [tier]", "[chat Dave] /identity energy",
                    "[chat Dave] /identity stats");
        }
    }

    @Test
    void equipByNameChannelsIntoTheDisguise() throws Exception {
        try (StandinRun run = StandinRun.start(dir)) {
            // disguise works as an alias of equip and starts a channel rather than an instant
            // disguise.
            run.expect(new String[] {"join Alice", "join Bob", "identity give Alice Bob RARE",
                    "Alice: /identity disguise Bob"}, "[actionbar Alice] ✦ Channeling...");
            assertTrue(run.plugin().getCoreManager().getDisguiseManager().isChanneling(ALICE));
            run.expect(new String[] {"tick 60"}, "[chat Alice] [✦ IdentityMimic] You are now disguised as Bob!");
            assertTrue(run.plugin().getCoreManager().getDisguiseManager().isDisguised(ALICE));
        }
    }

    @Test
    void byNameCommandsRefuseMissingAndUnownedNames() throws Exception {
        try (StandinRun run = StandinRun.start(dir)) {
            // A bare equip prints usage. Equip, discard and info with an unknown name each print
            // the not-owned message, three in all. The failed equip must not leave a channel
            // running.
            List<String> lines = run.expect(new String[] {"join Alice", "Alice: /identity equip",
                    "Alice: /identity equip Nope", "Alice: /identity discard Nope", "Alice: /identity info Nope"},
                    "[chat Alice] [✦ IdentityMimic] Usage: /identity equip <identity-name>");
            assertEquals(3, StandinRun.grep(lines, "You don't own an identity named 'Nope'!").size());
            assertFalse(run.plugin().getCoreManager().getDisguiseManager().isChanneling(ALICE));
        }
    }

    @Test
    void discardRemovesTheIdentityFromTheVault() throws Exception {
        try (StandinRun run = StandinRun.start(dir)) {
            // Discarding by the lower-case 'bob' still finds Bob's identity, so the name lookup
            // ignores case.
            run.expect(new String[] {"join Alice", "join Bob", "identity give Alice Bob RARE",
                    "Alice: /identity discard bob"},
                    "[chat Alice] [✦ IdentityMimic] Identity shard for Bob has been discarded.");
            assertTrue(run.plugin().getVaultManager().getVault(ALICE).getIdentities().isEmpty());
            // Vault slots drop back to 0 of the 3 available.
            run.expect(new String[] {"Alice: /identity stats"}, "[chat Alice] ✦ Vault Slots: 0/3");
        }
    }

    @Test
    void infoShowsTheNamedIdentity() throws Exception {
        try (StandinRun run = StandinRun.start(dir)) {
            run.expect(new String[] {"join Alice", "join Bob", "identity give Alice Bob RARE",
                    "Alice: /identity info Bob"},
                    "[chat Alice] ✦ Identity: Bob", "[chat Alice] ✦ Tier: RARE", "[chat Alice] ✦ Stability: 100%",
                    "[chat Alice] ✦ Corruption: 0% (PURE)", "[chat Alice] ✦ Times Used: 0",
                    "[chat Alice] ✦ Abilities: ");
        }
    }

    @Test
    void infoWithoutNameShowsTheWornIdentityOrUsage() throws Exception {
        try (StandinRun run = StandinRun.start(dir)) {
            // Carol wears nothing, so info without a name falls back to usage.
            run.expect(new String[] {"join Carol", "Carol: /identity info"},
                    "[chat Carol] [✦ IdentityMimic] Usage: /identity info [identity-name] (no name: the identity you wear)");
            disguiseAliceAsBob(run);
            // Times Used reads 1 after the single equip in disguiseAliceAsBob.
            run.expect(new String[] {"Alice: /identity info"},
                    "[chat Alice] ✦ Identity: Bob", "[chat Alice] ✦ Times Used: 1");
        }
    }

    @Test
    void statsShowLevelXpEnergySlotsAndIdentities() throws Exception {
        try (StandinRun run = StandinRun.start(dir)) {
            run.expect(new String[] {"join Alice", "join Bob", "identity give Alice Bob RARE",
                    "Alice: /identity stats"},
                    "[chat Alice] ✦ Level: 1", "[chat Alice] ✦ XP: 0/", "[chat Alice] ✦ Energy: 100/100",
                    "[chat Alice] ✦ Vault Slots: 1/3", "[chat Alice] ✦ Identities Stashed:",
                    "[chat Alice]   - Bob (Tier: RARE, Stability: 100%)");
        }
    }

    @Test
    void realchatSpeaksUnderTheRealNameWhileDisguised() throws Exception {
        try (StandinRun run = StandinRun.start(dir)) {
            disguiseAliceAsBob(run);
            // Level 5 is set because disguised chat needs it. The sub-command, /realchat and the
            // rc alias all reach Bob under the real name.
            run.expect(new String[] {"level Alice 5", "Alice: /identity realchat hey", "Alice: /realchat hi there",
                    "Alice: /identity rc yo"},
                    "[chat Bob] <Alice> hey", "[chat Bob] <Alice> hi there", "[chat Bob] <Alice> yo");
            // Plain chat after a short pause goes out under the alias, so realchat did not end the
            // disguise.
            run.expect(new String[] {"tick 2", "Alice: hello"}, "[chat Bob] <Bob> hello");
        }
    }

    @Test
    void realchatRefusesUndisguisedPlayersEmptyLinesAndTheConsole() throws Exception {
        try (StandinRun run = StandinRun.start(dir)) {
            // The console's realchat is refused as player-only. Carol's two attempts are refused
            // because she is not disguised, and nothing is sent under her name.
            List<String> lines = run.expect(new String[] {"join Carol", "Carol: /identity realchat hi",
                    "Carol: /realchat hi", "realchat hi"},
                    "[log INFO] ⚠ This command can only be used by players!");
            assertEquals(2, StandinRun.grep(lines, "[chat Carol] [✦ IdentityMimic] You are not currently disguised!").size());
            assertTrue(StandinRun.grep(lines, "<Carol> hi").isEmpty());
            disguiseAliceAsBob(run);
            // Even while disguised, an empty message prints usage.
            run.expect(new String[] {"Alice: /identity realchat"},
                    "[chat Alice] [✦ IdentityMimic] Usage: /identity realchat <message>");
        }
    }

    @Test
    void energyReadsAndSetsAPlayersEnergy() throws Exception {
        try (StandinRun run = StandinRun.start(dir)) {
            // With a player and no amount the command reports energy, with an amount it sets it,
            // and with no player it reports the sender's own.
            run.expect(new String[] {"join Alice", "join Dave op", "Dave: /identity energy Alice",
                    "Dave: /identity energy Alice 30", "Dave: /identity energy"},
                    "[chat Dave] [✦ IdentityMimic] Energy of Alice: 100/100",
                    "[chat Dave] [✦ IdentityMimic] Set energy of Alice to 30/100",
                    "[chat Dave] [✦ IdentityMimic] Energy of Dave: 100/100");
            run.expect(new String[] {"Alice: /identity stats"}, "[chat Alice] ✦ Energy: 30/100");
        }
    }

    @Test
    void energyClampsAndRefusesBadInputOthersAndTheConsole() throws Exception {
        try (StandinRun run = StandinRun.start(dir)) {
            // 500 is clamped to the 100 maximum, a non-number and an offline name are refused,
            // non-op Alice lacks permission, and the console is refused as not a player.
            run.expect(new String[] {"join Alice", "join Dave op", "Dave: /identity energy Alice 500",
                    "Dave: /identity energy Alice lots", "Dave: /identity energy Nobody",
                    "Alice: /identity energy Dave 0", "identity energy Alice"},
                    "[chat Dave] [✦ IdentityMimic] Set energy of Alice to 100/100",
                    "[chat Dave] [✦ IdentityMimic] Invalid energy amount! Usage: /identity energy [player] [amount]",
                    "[chat Dave] [✦ IdentityMimic] Player 'Nobody' is not online!",
                    "[chat Alice] [✦ IdentityMimic] You don't have permission to use this command!",
                    "[log INFO] ⚠ This command can only be used by players!");
            // Dave's own energy is still 100 after the refused and failed calls.
            run.expect(new String[] {"Dave: /identity energy"}, "[chat Dave] [✦ IdentityMimic] Energy of Dave: 100/100");
        }
    }
}
