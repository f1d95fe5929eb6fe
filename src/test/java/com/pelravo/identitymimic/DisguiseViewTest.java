/*
 * Checks the packets and chat lines that other players receive in four cases: when a disguise
 * starts, when it ends by re-emerging, when two players wear the same source, and when a glitch is
 * forced through the packet manager. Tests read StandinRun output and match it with any(), which
 * needs a single line with the given prefix that holds every fragment. start() pins the decoy
 * leave after re-emerging to 1, so its timing is predictable.
 */
package com.pelravo.identitymimic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelravo.identitymimic.chaos.IdentityConflictManager;
import com.pelravo.identitymimic.disguise.DisguiseSession;
import com.pelravo.identitymimic.identity.Identity;

/**
 * What other players see of a disguise: the identity's name and skin, nametag team and fake join;
 * re-emerging (real name and skin back, fake join, decoy leave later); an identity conflict (heat,
 * faster stability drain, kept over a restart); and the CHAOS-tier glitch (out of place and real
 * for a moment, then back).
 */
class DisguiseViewTest {

    /** Start of Notch's textures value in the Mojang stand-in's data. */
    private static final String NOTCH_SKIN = "textures=eyJ0aW1lc3RhbXAiOjE3MDAwMDAwMDAwMDAsInByb2ZpbGVJZCI6IjA2OWE3OWY0";
    /**
     * A fixed UUID of the shared source identity; the conflict manager's hasConflict is keyed by
     * it.
     */
    private static final UUID NOTCH = UUID.fromString("069a79f4-44e9-4726-a5be-fca90e38aaf5");

    @TempDir
    Path dir;

    private StandinRun start() throws Exception {
        // Min and max are both 1, so the decoy leave after re-emerging stays out of the first 10
        // ticks and arrives within the next 20.
        StandinRun run = StandinRun.start(dir,
                "disguise.mechanics.join-leave-illusion.leave-delay-after-stop-min=1",
                "disguise.mechanics.join-leave-illusion.leave-delay-after-stop-max=1");
        run.run("join Alice", "join Bob", "tick 10");
        return run;
    }

    private static boolean any(List<String> lines, String start, String... fragments) {
        // The prefix selects the receiver and packet type, and all fragments must appear in that
        // same line rather than spread over several.
        return lines.stream().anyMatch(l -> l.startsWith(start) && List.of(fragments).stream().allMatch(l::contains));
    }

    @Test
    void viewersGetTheIdentityNameSkinAndNametagAndAFakeJoin() throws Exception {
        // A TTL of 0 makes the cached skin stale at once, for the join checks further down.
        try (StandinRun run = StandinRun.start(dir, "api.skin-cache-ttl-seconds=0")) {
            run.run("join Alice", "join Bob", "tick 10");
            List<String> lines = run.disguise("Alice", "Notch");
            assertTrue(any(lines, "[packet Bob] PLAYER_INFO [ADD_PLAYER", "name=Notch " + NOTCH_SKIN, "display=Notch"),
                    String.join("\n", lines));
            // The nametag team is named from the alias with the im_d_ prefix and lists the alias
            // as its member.
            assertTrue(any(lines, "[packet Bob] SCOREBOARD_TEAM im_d_Notch CREATE", "players=[Notch]"));
            assertTrue(lines.contains("[chat Bob] Notch joined the game"));

            // The skin cache entry has expired: its refresh is queued, and joiners meanwhile still
            // get the skin.
            lines = run.run("wait 5", "join Carol", "join Dave");
            for (String viewer : List.of("Carol", "Dave")) {
                assertTrue(any(lines, "[packet " + viewer + "] PLAYER_INFO [ADD_PLAYER", "name=Notch " + NOTCH_SKIN),
                        String.join("\n", lines));
            }
        }
    }

    @Test
    void reemergeBringsBackRealNameAndSkinWithFakeJoinAndLaterDecoyLeave() throws Exception {
        try (StandinRun run = start()) {
            run.run("join Carol", "tick 10");
            run.disguise("Alice", "Notch");
            run.disguise("Bob", "jeb_");
            List<String> lines = run.run("Alice: /identity reemerge", "tick 10", "state Alice");
            // Alice re-emerging must not remove, as Carol sees it, the team of Bob's separate
            // disguise.
            assertFalse(any(lines, "[packet Carol] SCOREBOARD_TEAM im_d_jeb_ REMOVE"), String.join("\n", lines));
            // Alice's own state returns to her real name with no textures.
            assertTrue(any(lines, "[state Alice] name=Alice display=Alice list=Alice profile=Alice textures=none"),
                    String.join("\n", lines));
            assertTrue(any(lines, "[packet Bob] PLAYER_INFO [ADD_PLAYER", "name=Alice textures=none"));
            assertTrue(lines.contains("[chat Bob] Alice joined the game"));
            // An entry under the alias with its skin is also sent, while its leave message is held
            // back until the later ticks.
            assertTrue(any(lines, "[packet Bob] PLAYER_INFO [ADD_PLAYER", "name=Notch " + NOTCH_SKIN));
            assertFalse(lines.contains("[chat Bob] Notch left the game"));

            // The 20 further ticks reach the pinned delay and post the decoy leave.
            assertTrue(run.run("tick 20").contains("[chat Bob] Notch left the game"));
        }
    }

    @Test
    void twoPlayersAsTheSameOriginalConflictAndHeatUpUntilOneStops() throws Exception {
        try (StandinRun run = start()) {
            run.run("identity give Bob Notch RARE");
            run.disguise("Alice", "Notch");
            // Bob equips the same source and channels for 60 ticks while Alice already wears it,
            // which gives two wearers of one source.
            run.run("Bob: /identity equip Notch", "tick 60");
            IdentityConflictManager conflicts = run.plugin().getCoreManager().getIdentityConflictManager();
            assertTrue(conflicts.hasConflict(NOTCH));

            // The drain during the conflict is measured now, to compare later with the drain when
            // Alice wears the identity alone.
            double conflictDrop = stabilityDrop(run, "Alice");
            for (String name : List.of("Alice", "Bob")) {
                assertTrue(session(run, name).getHeat() > 0, name);
            }

            run.stop();
            // After restart(true), the wait and rejoins let the plug-in load again, and the
            // conflict manager is fetched anew because the plug-in instance was restarted.
            run.restart(true);
            run.run("wait 300", "tick 1", "join Alice", "join Bob", "tick 10");
            conflicts = run.plugin().getCoreManager().getIdentityConflictManager();
            assertTrue(conflicts.hasConflict(NOTCH));

            run.run("Bob: /identity reemerge");
            // Bob re-emerging ends the conflict at once, without any ticks being run.
            assertFalse(conflicts.hasConflict(NOTCH));
            double soloDrop = stabilityDrop(run, "Alice");
            // During the conflict, stability must drain more than 1.5 times as fast as when the
            // identity is worn alone.
            assertTrue(conflictDrop > 1.5 * soloDrop, conflictDrop + " vs " + soloDrop);
        }
    }

    /** How much the player's worn identity loses in 10 seconds of standing still. */
    private static double stabilityDrop(StandinRun run, String name) {
        // Stability is read from the stored identity that the session points to, not from the
        // session.
        Identity identity = run.plugin().getIdentityManager().getIdentity(session(run, name).getActiveIdentityUUID()).orElseThrow();
        double before = identity.getStability();
        // 200 ticks with no input make up the 10 seconds.
        run.run("tick 200");
        return before - identity.getStability();
    }

    @Test
    void chaosGlitchShowsTheViewerTheDisguisedPlayerOutOfPlaceAndRealThenBack() throws Exception {
        try (StandinRun run = StandinRun.start(dir)) {
            run.run("join Alice", "join Dave", "join Bob", "tick 10");
            run.disguise("Alice", "Notch");
            // Dave is moved away before the glitch, and only Bob's packets are counted below.
            run.sendToOtherWorld("Dave");
            run.plugin().getPacketManager().sendConflictGlitch(session(run, "Alice"));
            List<String> lines = run.run("tick 5");
            // The trailing space keeps this entity id from matching longer ids that start with the
            // same digits.
            String teleport = "[packet Bob] ENTITY_TELEPORT id=" + run.server().player("Alice").getEntityId() + " ";
            List<String> moves = StandinRun.grep(lines, teleport);
            // The glitch sends exactly two teleports, first away from the spawn point x=0.5 y=64.0
            // z=0.5 and then back to it. The list entries likewise show the real name first and
            // the alias after.
            assertEquals(2, moves.size(), String.join("\n", lines));
            assertFalse(moves.get(0).endsWith("x=0.5 y=64.0 z=0.5"));
            assertTrue(moves.get(1).endsWith("x=0.5 y=64.0 z=0.5"));
            List<String> entries = StandinRun.grep(lines, "[packet Bob] PLAYER_INFO [ADD_PLAYER");
            assertEquals(2, entries.size(), String.join("\n", lines));
            assertTrue(entries.get(0).contains("name=Alice textures=none"), entries.get(0));
            assertTrue(entries.get(1).contains("name=Notch " + NOTCH_SKIN), entries.get(1));

            session(run, "Alice").setCurrentStability(0.0); // SHATTERED: the glitch roll always passes
            // This call is only required to run at zero stability without throwing.
            run.plugin().getPacketManager().sendInstabilityGlitches(session(run, "Alice"));
        }
    }

    private static DisguiseSession session(StandinRun run, String name) {
        return run.plugin().getDisguiseManager().getSession(run.server().player(name).getUniqueId()).orElseThrow();
    }
}
