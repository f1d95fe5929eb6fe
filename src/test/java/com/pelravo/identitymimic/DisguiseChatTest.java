/*
 * Checks what other players see and hear from a disguised player: chat under the alias and its
 * heat and stability cost, the level and rate gates on chat, private messages, mirrored potion
 * effects, kill and death messages, command logging and the Discord relay lines. Every test starts
 * through start(), which pins the real name's fake-leave delay, then disguises Alice and reads her
 * live state through session().
 */
package com.pelravo.identitymimic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelravo.identitymimic.disguise.DisguiseSession;

/**
 * A disguised player in chat and in the world: chat under the alias, whispers, potion mirror, kill
 * and death messages, command log, DiscordSRV.
 */
class DisguiseChatTest {

    @TempDir
    Path dir;

    /** Alice disguised as Notch, Bob watching; the real name's fake leave one second in. */
    private StandinRun start() throws Exception {
        // Min and max are both 1, so the fake leave of the real name fires at a fixed time that
        // the Discord test can expect within its 30 ticks.
        StandinRun run = StandinRun.start(dir,
                "disguise.mechanics.join-leave-illusion.leave-delay-min=1",
                "disguise.mechanics.join-leave-illusion.leave-delay-max=1");
        run.run("join Alice", "join Bob", "tick 10");
        return run;
    }

    private static DisguiseSession session(StandinRun run, String name) {
        // orElseThrow fails the test at once if the player has no session.
        return run.plugin().getDisguiseManager().getSession(run.server().player(name).getUniqueId()).orElseThrow();
    }

    @Test
    void disguisedChatShowsTheAliasAndCostsHeatAndStability() throws Exception {
        try (StandinRun run = start()) {
            run.disguise("Alice", "Notch");
            DisguiseSession session = session(run, "Alice");
            double stability = session.getCurrentStability();
            double heat = session.getHeat();

            // Level 5 unlocks disguised chat, and one tick is run before the session is read.
            run.expect(new String[] {"level Alice 5", "Alice: hello", "tick 1"}, "[chat Bob] <Notch> hello");
            // Each message adds exactly 5 heat and takes at least 0.01 stability; the 1e-9 margins
            // absorb floating-point rounding.
            assertEquals(heat + 5, session.getHeat(), 1e-9);
            assertTrue(session.getCurrentStability() <= stability - 0.01 + 1e-9, String.valueOf(session.getCurrentStability()));
        }
    }

    @Test
    void disguisedChatIsRefusedBelowLevelFiveAndWhenTooQuick() throws Exception {
        try (StandinRun run = start()) {
            run.disguise("Alice", "Notch");
            // Alice is below level 5 here, so she is refused and Bob receives nothing.
            List<String> lines = run.expect(new String[] {"Alice: hello"}, "[chat Alice] [✦ IdentityMimic] Your voice is too unstable!");
            assertTrue(StandinRun.grep(lines, "[chat Bob]").isEmpty(), String.join("\n", lines));

            // Once she reaches level 5, the second line follows the first too quickly, so the rate
            // limit refuses it.
            lines = run.expect(new String[] {"level Alice 5", "Alice: again"}, "You're speaking too quickly");
            assertTrue(StandinRun.grep(lines, "[chat Bob]").isEmpty(), String.join("\n", lines));
        }
    }

    @Test
    void whispersToTheAliasReachTheWearerAndTheRealNameIsUnreachable() throws Exception {
        try (StandinRun run = start()) {
            run.disguise("Alice", "Notch");
            // A whisper to the alias is delivered to Alice, and Bob's echo shows the alias.
            run.expect(new String[] {"Bob: /msg Notch meet me"},
                    "[chat Alice] [Bob -> Notch] meet me", "[chat Bob] [Bob -> Notch] meet me");
            // The real name cannot be found while disguised, and no part of the message reaches
            // Alice.
            List<String> lines = run.expect(new String[] {"Bob: /msg Alice psst"}, "[chat Bob] Error: Player not found.");
            assertTrue(StandinRun.grep(lines, "psst").stream().noneMatch(l -> l.startsWith("[chat Alice]")));
        }
    }

    @Test
    void potionEffectsOfTheRealPlayerAreMirroredOntoTheWearer() throws Exception {
        try (StandinRun run = start()) {
            run.disguise("Alice", "Bob");
            // Alice wears Bob, so an effect set on Bob appears on her as SPEED:1:600, and removing
            // it from Bob removes it from her too.
            run.expect(new String[] {"effect Bob SPEED 1 30", "state Alice"}, "SPEED:1:600");
            List<String> lines = run.run("effect Bob remove SPEED", "state Alice");
            assertTrue(StandinRun.grep(lines, "SPEED").stream().noneMatch(l -> l.startsWith("[state Alice]")));
        }
    }

    @Test
    void killAndDeathMessagesNameTheAliasAndDeathBreaksTheDisguise() throws Exception {
        try (StandinRun run = start()) {
            run.disguise("Alice", "Notch");
            // Kill messages in both directions name the alias. The second kill, Alice's own death,
            // also ends her disguise.
            run.expect(new String[] {"kill Bob Alice", "tick 5"}, "[chat Bob] Bob was slain by Notch");
            run.expect(new String[] {"kill Alice Bob", "tick 5"}, "[chat Bob] Notch was slain by Bob");
            assertFalse(run.plugin().getDisguiseManager().isDisguised(run.server().player("Alice").getUniqueId()));
        }
    }

    @Test
    void pluginCommandsAreLogged() throws Exception {
        try (StandinRun run = start()) {
            // Player and console commands are both logged with their source and the cancelled
            // flag.
            run.expect(new String[] {"Alice: /identity stats", "identity debug list Alice"},
                    "[DEBUG-RAW] Player Command: /identity stats from Alice (Cancelled: false)",
                    "[DEBUG-RAW] Server Command: identity debug list Alice from CONSOLE");
        }
    }

    @Test
    void discordGetsAliasChatFakeJoinAndLeaveAndRenamedDeaths() throws Exception {
        try (StandinRun run = start()) {
            List<String> lines = run.disguise("Alice", "Notch");
            // Disguising itself posts a fake join under the alias.
            assertTrue(lines.contains("[discord #global] :arrow_right: **Notch** joined the game"));
            // The 30 ticks let the pinned fake leave of the real name post, and the kill then
            // names the alias.
            run.expect(new String[] {"level Alice 5", "Alice: hi all", "tick 30", "kill Bob Alice"},
                    "[discord #global] **Notch**: hi all",
                    "[discord #global] :arrow_left: **Alice** left the game",
                    "[discord #global] Bob was slain by Notch");
        }
    }
}
